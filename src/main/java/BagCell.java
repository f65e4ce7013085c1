/**
 * A pop-up grid of cells: the chat's emote grid (29) and bag picker (60). frames[0] is the
 * pop-up; its cells sit in rows under a title strip, as many to a row as its width holds.
 * frameCount is the number of cells, currentFrame the selected one, and -1 once the grid was
 * cancelled; confirmed is set when a cell was chosen or the grid cancelled.
 */
public class BagCell extends Sprite3 {

    private static final int TITLE_HEIGHT = 20;
    private static final int MARGIN = 4;
    private static final int GAP = 2;

    public int cellWidth;
    public int cellHeight;
    private final int columns;
    // the bag whose items fill the cells, -1 for a grid without items
    private final int bag;

    public BagCell(byte category, short width, short height, short x, short y, short anchor, int cellWidth, int cellHeight, int cellCount, int bag) {
        super(category, width, height, x, y, anchor, null);
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        // n cells need n - 1 gaps, so one GAP is added back before dividing. Example: width 180
        // with 24 px cells gives (180 - 8 + 2) / 26 = 6 a row. At least 1, so index % columns
        // never divides by zero.
        this.columns = Math.max(1, (width - 2 * MARGIN + GAP) / (cellWidth + GAP));
        this.bag = bag;
        this.frameCount = cellCount;
        this.confirmed = false;
        this.setKind((byte) 1);
    }

    /** The screen position of cell index's top left, into out[0], out[1]. */
    public void cellPosition(int index, int[] out) {
        // Cells are numbered row by row: index % columns is the column and index / columns the
        // row, counted from the pop-up's placed box.
        out[0] = this.frames[0][0] + MARGIN + index % this.columns * (this.cellWidth + GAP);
        out[1] = this.frames[0][1] + TITLE_HEIGHT + index / this.columns * (this.cellHeight + GAP);
    }

    /** The bag's item in cell index, or null. */
    public Item3 itemAt(int index) {
        // Out-of-range indexes, -1 after a cancel among them, give null; so does a grid with no
        // bag.
        if (this.bag < 0 || index < 0 || index >= this.frameCount) {
            return null;
        }
        return Inventory2.getInstance().getItem(this.bag, (byte) index);
    }

    public Item3 selectedItem() {
        return this.itemAt(this.currentFrame);
    }

    /**
     * 0 a tap: on the selected cell it chooses it, on another one it selects it. 1..4 move up,
     * down, left and right (kind -1 past an edge); 5 and 6 choose the selected cell; 7 cancels.
     */
    public void onEvent(byte key) {
        // Every key starts unconfirmed and handled (kind 1); only a move off the grid sets kind
        // -1.
        this.confirmed = false;
        this.setKind((byte) 1);
        int target = this.currentFrame;
        switch (key) {
            case 0:
                int[] cell = new int[2];
                for (int i = 0; i < this.frameCount; i++) {
                    this.cellPosition(i, cell);
                    if (GameState.pointInRect(GameCanvas.pointerX, GameCanvas.pointerY, cell[0], cell[1], this.cellWidth, this.cellHeight)) {
                        if (i == this.currentFrame) {
                            this.confirmed = true;
                        } else {
                            this.currentFrame = i;
                        }
                        // A tap on a cell ends here; a tap that misses every cell changes nothing.
                        return;
                    }
                }
                return;
            case 1:
                // Up and down move a whole row; from the first or last row the target falls out of
                // range and is refused below.
                target -= this.columns;
                break;
            case 2:
                target += this.columns;
                break;
            case 3:
                // Left and right step through the flat index, so at a row's end they wrap to the
                // next or previous row; only the first and last cells stop.
                target--;
                break;
            case 4:
                target++;
                break;
            case 5:
            case 6:
                // A grid with no cells cannot be chosen.
                this.confirmed = this.frameCount > 0;
                return;
            case 7:
                this.currentFrame = -1;
                this.confirmed = true;
                return;
            default:
                return;
        }
        // The range check keeps currentFrame on a real cell; a refused move leaves it where it
        // was.
        if (target < 0 || target >= this.frameCount) {
            this.setKind((byte) -1);
        } else {
            this.currentFrame = target;
        }
    }
}
