/*
 * Shows a vertically scrolling list of up to 50 strings inside frame 0 of its Sprite3 base, with a
 * ScrollBar in frame 1. The inherited frameCount holds the number of items and currentFrame holds
 * the selected row. scrollOffset is the first visible row and visibleRows is how many rows fit.
 * Key and pointer handlers go through selectIndex and keepSelectionVisible, so the selection stays
 * in view and the bar stays at scrollOffset * rowHeight. Three paint methods draw the same visible
 * range in different styles.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollList extends Sprite3 {

    /**
     * Fixed capacity of 50, allocated in the constructor. Slots at frameCount and beyond are null.
     */
    public String[] items;
    public int scrollOffset;
    /**
     * Recomputed in the constructor from the inner height.
     */
    public int visibleRows = 8;
    public int rowHeight;
    public int rowGap;
    /**
     * Kept after construction because paintPopup uses it as the height of its title bar.
     */
    public short topInset;
    public short leftInset;
    ScrollBar scrollBar = null;

    /**
     * The default field values are overwritten by the arguments. Frame 0 shrinks by the insets,
     * and visibleRows is the inner height divided by the row pitch (rowHeight + rowGap). For
     * example, height 200 with insets 20 and 10 and pitch 19 gives 170 / 19 = 8 rows.
     */
    public ScrollList(String[] initialItems, byte id, int width, int height, int x,
            int y, int align, short[] frame, int topInset, int bottomInset,
            int leftInset, int rightInset, int rowHeight, int rowGap) {
        super(id, (short) width, (short) height, (short) x, (short) y, (short) align,
                frame);
        this.rowGap = 1;
        this.rowHeight = 18;
        this.scrollOffset = 0;
        this.confirmed = false;
        this.needsRedraw = true;
        this.enabled = true;
        this.setKind((byte) 1);
        this.topInset = (short) topInset;
        this.leftInset = (short) leftInset;
        this.rowHeight = rowHeight;
        this.rowGap = rowGap;
        this.setRowCount(2);
        this.frames[0][0] = (short) (this.frames[0][0] + leftInset);
        this.frames[0][1] = (short) (this.frames[0][1] + topInset);
        this.frames[0][2] = (short) (this.frames[0][2] - (leftInset + rightInset));
        this.frames[0][3] = (short) (this.frames[0][3] - (topInset + bottomInset));
        this.visibleRows = (short) (this.frames[0][3] / (rowHeight + rowGap));
        // The bar sits just right of the base width and spans exactly visibleRows pitches.
        // frames[1] then refers to the bar's own frame array.
        this.scrollBar = new ScrollBar((byte) 17, this.baseRect[0] + this.baseWidth, this.baseRect[1] + topInset, 8,
                this.visibleRows * (rowGap + rowHeight), 24);
        this.frames[1] = this.scrollBar.frames[0];
        // frameCount is reset so each initial item is appended at the current end. Null entries
        // are skipped.
        this.frameCount = 0;
        this.items = new String[50];
        if (initialItems != null) {
            for (int i = 0; i < initialItems.length; i++) {
                if (initialItems[i] != null) {
                    this.insertItem(initialItems[i], this.frameCount);
                }
            }
        }
    }

    /**
     * Moves the view by one row, stopping at 0 or once the last item is visible. The bar position
     * is scrollOffset * rowHeight, without the gap. Afterwards the selection is pulled into view,
     * so here the selection follows the view rather than the reverse.
     */
    private void scroll(boolean up) {
        if (up) {
            if (this.scrollOffset > 0) {
                this.scrollOffset -= 1;
                this.scrollBar.scrollTo((short) (this.scrollOffset * this.rowHeight));
                this.clampSelection();
            }
        } else if (this.scrollOffset + this.visibleRows < this.frameCount) {
            this.scrollOffset += 1;
            this.scrollBar.scrollTo((short) (this.scrollOffset * this.rowHeight));
            this.clampSelection();
        }
    }

    public final void insertItem(String item, int index) {
        // Ignored when the list is full or the index is outside 0..frameCount. Equal to frameCount
        // appends.
        if (this.frameCount < 50 && index >= 0 && index <= this.frameCount) {
            if (this.frameCount > 0) {
                for (int i = this.frameCount - 1; i >= index; i--) {
                    this.items[i + 1] = this.items[i];
                }
            }
            this.items[index] = item;
            this.frameCount++;
            // The bar range is the total content height against the visible height, both in rows
            // times rowHeight.
            this.scrollBar.setRange((short) (this.frameCount * this.rowHeight),
                    (short) (this.visibleRows * this.rowHeight));
        }
    }

    /**
     * Only pointer action 0 inside frame 0 counts. The row is (pointerY - top) / pitch +
     * scrollOffset. For example, top 40, pitch 19, pointerY 100 and offset 3 give 60 / 19 = 3, so
     * row 6. This only selects and never opens.
     */
    public final void update(int pointerAction) {
        int row;
        if (pointerAction == 0 && GameState.isInsideRect(GameCanvas.pointerX, GameCanvas.pointerY, this.frames[0])
                && (row = (GameCanvas.pointerY - this.frames[0][1]) / (this.rowHeight + this.rowGap) + this.scrollOffset) < this.frameCount
                && row - this.scrollOffset < this.visibleRows) {
            this.selectIndex(row);
        }
    }

    /**
     * Pulls the selection into the range from scrollOffset to scrollOffset + visibleRows - 1.
     */
    private void clampSelection() {
        if (this.currentFrame < this.scrollOffset) {
            this.currentFrame = this.scrollOffset;
        }
        int lastVisible = this.scrollOffset + this.visibleRows - 1;
        if (this.currentFrame > lastVisible) {
            this.currentFrame = lastVisible;
        }
    }

    /**
     * Moves the view as little as needed to show the selection. If the view then runs past the
     * end, it is pulled back so the last page is full, or to 0 for a short list. For example, 10
     * items with 8 visible rows and selection 9 give offset 2.
     */
    private void keepSelectionVisible() {
        if (this.currentFrame >= this.scrollOffset + this.visibleRows) {
            this.scrollOffset = this.currentFrame - this.visibleRows + 1;
            this.scrollBar.scrollTo((short) (this.scrollOffset * this.rowHeight));
        }
        if (this.currentFrame < this.scrollOffset) {
            this.scrollOffset = this.currentFrame;
            this.scrollBar.scrollTo((short) (this.scrollOffset * this.rowHeight));
        }
        if (this.scrollOffset > 0 && this.scrollOffset + this.visibleRows > this.frameCount) {
            this.scrollOffset = this.frameCount - this.visibleRows > 0 ? this.frameCount - this.visibleRows : 0;
            this.scrollBar.scrollTo((short) (this.scrollOffset * this.rowHeight));
        }
    }

    /**
     * Removes the item and shifts later items left. The selection is clamped to the new last row,
     * or to 0 when the list becomes empty, and then kept visible.
     */
    public final void removeItem(int index) {
        if (this.frameCount > 0 && index >= 0 && index < this.frameCount) {
            for (int i = index; i < this.frameCount - 1; i++) {
                this.items[i] = this.items[i + 1];
            }
            this.items[this.frameCount - 1] = null;
            this.frameCount--;
            if (this.currentFrame >= this.frameCount) {
                this.currentFrame = this.frameCount - 1;
            }
            if (this.currentFrame < 0) {
                this.currentFrame = 0;
            }
            this.scrollBar.setRange((short) (this.frameCount * this.rowHeight),
                    (short) (this.visibleRows * this.rowHeight));
            this.keepSelectionVisible();
        }
    }

    public final void paint(Graphics g) {
        int offsetY = 0;
        short left = this.frames[0][0];
        short top = this.frames[0][1];
        short width = this.frames[0][2];
        int end = this.visibleRows + this.scrollOffset;
        // Rows run from scrollOffset while both the visible count and frameCount allow, each one
        // pitch below the last. The selected row gets its own single text colour and an outline.
        for (int row = this.scrollOffset; row < end && row < this.frameCount; row++) {
            g.setColor(11180373);
            g.fillRect(left, top + offsetY, width, this.rowHeight);
            if (this.currentFrame == row) {
                GameState.drawColoredText(g, this.items[row], new int[]{8013066}, new int[]{0}, left, top + offsetY, width);
                g.setColor(16776960);
                g.drawRect(left, top + offsetY, width, this.rowHeight);
            } else {
                GameState.drawColoredText(g, this.items[row], new int[]{16777215, 0}, new int[]{0, 2}, left, top + offsetY, width);
            }
            offsetY = offsetY + this.rowHeight + this.rowGap;
        }
        this.scrollBar.draw(g, 11553323, 16777215);
    }

    /**
     * Draws only the centred text of the visible rows, with no backgrounds and no selection
     * marker.
     */
    public final void paintLabels(Graphics g) {
        int centerX = this.frames[0][0] + (this.frames[0][2] >> 1);
        int textY = this.frames[0][1];
        int end = this.visibleRows + this.scrollOffset;
        for (int row = this.scrollOffset; row < end && row < this.frameCount; row++) {
            g.setColor(122, 69, 10);
            g.drawString(this.items[row], centerX, textY, Graphics.TOP | Graphics.HCENTER);
            textY = textY + this.rowHeight + this.rowGap;
        }
        this.scrollBar.draw(g, 11553323, 16777215);
    }

    public final void paintPopup(Graphics g, String title, int[] textColors) {
        // Draws only when enabled. A border 2 pixels outside the base rectangle, the body and a
        // title bar topInset high are drawn around the rows, and the title is centred 6 pixels
        // below the bar's top.
        if (this.enabled) {
            int[] frame = this.getFrameCopy(0);
            g.setColor(94, 11, 11);
            g.fillRect(frame[0] - this.leftInset - 2, frame[1] - this.topInset - 2, this.baseRect[2] + 4,
                    this.baseRect[3] + 4);
            g.setColor(235, 222, 211);
            g.fillRect(frame[0] - this.leftInset, frame[1] - this.topInset, this.baseRect[2], this.baseRect[3]);
            g.setColor(208, 177, 144);
            g.fillRect(frame[0] - this.leftInset, frame[1] - this.topInset, this.baseRect[2], this.topInset);
            g.setColor(177, 104, 26);
            g.drawRect(frame[0] - this.leftInset + 1, frame[1] - this.topInset + 1, this.baseRect[2] - 3, this.topInset - 2);
            GameState.drawOutlinedText(g, title, frame[0] + (frame[2] >> 1), frame[1] - this.topInset + 6, 16777215, 1, Graphics.TOP | Graphics.HCENTER);
            short left = this.frames[0][0];
            int top = this.frames[0][1];
            int width = frame[2];
            int height = this.rowHeight;
            int end = this.visibleRows + this.scrollOffset;
            for (int row = this.scrollOffset; row < end && row < this.frameCount; row++) {
                g.setColor(16777215);
                g.fillRect(left, top, width, height);
                g.setColor(189, 188, 189);
                g.drawRect(left, top, width, height - 1);
                // Rows past the end of the colour list reuse its last colour
                int colorIndex = row < textColors.length ? row : textColors.length - 1;
                if (this.currentFrame == row) {
                    GameState.drawColoredText(g, this.items[row], new int[]{textColors[colorIndex]}, new int[]{0},
                            left + 2, top + 1, width - 4);
                } else {
                    GameState.drawColoredText(g, this.items[row], new int[]{textColors[colorIndex]}, new int[]{0}, left + 2,
                            top + 1, width - 4);
                }
                top = top + height + this.rowGap;
            }
            this.scrollBar.draw(g, 11553323, 16777215);
        }
    }

    /**
     * Returns null when the list is empty. Index 0 gives the selected row's rectangle on screen,
     * with y = (currentFrame - scrollOffset) * pitch + top. For example, selection 5, offset 3,
     * pitch 19 and top 40 give y 78. Any other index copies that frame.
     */
    public final int[] getFrame(int index) {
        int[] rect = null;
        if (this.frameCount > 0) {
            rect = new int[4];
            if (index == 0) {
                rect[0] = this.frames[0][0];
                rect[1] = (this.currentFrame - this.scrollOffset) * (this.rowHeight + this.rowGap)
                        + this.frames[0][1];
                rect[2] = this.frames[0][2];
                rect[3] = this.rowHeight;
            } else {
                rect[0] = this.frames[index][0];
                rect[1] = this.frames[index][1];
                rect[2] = this.frames[index][2];
                rect[3] = this.frames[index][3];
            }
        }
        return rect;
    }

    public final short getScrollBarPosition() {
        return this.scrollBar.getPosition();
    }

    public final int getCurrentFrameIndex() {
        return this.currentFrame;
    }

    @Override
    public final int getOffset() {
        return this.scrollOffset;
    }

    public final int getFirstVisibleIndex() {
        return this.scrollOffset;
    }

    @Override
    public final void onEvent(byte key) {
        // Every event first clears confirmed and sets kind 1, so only this event's outcome is
        // reported.
        this.confirmed = false;
        this.setKind((byte) 1);
        // Key 0 is a pointer press. Tapping the selected row opens it and sets confirmed, and
        // tapping another row selects it. The hit height covers only the rows actually shown.
        if (key == 0) {
            int shownRows;
            if (this.frameCount > this.visibleRows) {
                shownRows = this.visibleRows;
            } else {
                shownRows = this.frameCount;
            }
            if (GameState.isInsideRect(GameCanvas.pointerX, GameCanvas.pointerY, this.frames[0][0],
                    this.frames[0][1], this.frames[0][2], (this.rowHeight + this.rowGap) * shownRows)) {
                int row = (GameCanvas.pointerY - this.frames[0][1]) / (this.rowHeight + this.rowGap)
                        + this.scrollOffset;
                if (row < this.frameCount && row - this.scrollOffset < this.visibleRows) {
                    if (this.frameCount > 0 && this.currentFrame == row) {
                        this.openSelected();
                        this.confirmed = true;
                    } else {
                        this.selectIndex(row);
                    }
                }
            }
            // A bar-arrow press scrolls by one row, unless the selection is already at that end,
            // in which case kind -1 is set instead.
            if (this.scrollBar.isShown() && GameState.isInsideRect(GameCanvas.pointerX, GameCanvas.pointerY, this.scrollBar.getUpArrow())) {
                if (this.currentFrame != 0) {
                    this.scroll(true);
                } else {
                    this.setKind((byte) -1);
                }
            } else if (this.scrollBar.isShown() && GameState.isInsideRect(GameCanvas.pointerX, GameCanvas.pointerY, this.scrollBar.getDownArrow())) {
                if (this.currentFrame < this.frameCount - 1) {
                    this.scroll(false);
                } else {
                    this.setKind((byte) -1);
                }
            }
            return;
        }
        switch (key) {
            // Keys 1 and 2 move the selection up or down. At the first or last row, or in an empty
            // list, they set kind -1 instead of moving.
            case 1:
                if (this.frameCount > 0) {
                    if (this.currentFrame == 0) {
                        this.setKind((byte) -1);
                    } else {
                        this.selectIndex(this.currentFrame - 1);
                    }
                    this.keepSelectionVisible();
                    return;
                }
                this.setKind((byte) -1);
                return;
            case 2:
                if (this.frameCount > 0) {
                    if (this.currentFrame < this.frameCount - 1) {
                        this.selectIndex((this.currentFrame + 1) % this.frameCount);
                        this.keepSelectionVisible();
                        return;
                    }
                    this.setKind((byte) -1);
                    return;
                }
                this.setKind((byte) -1);
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
            case 6:
                if (this.frameCount > 0) {
                    this.openSelected();
                    this.confirmed = true;
                }
                return;
            // Key 7 clears the selection to -1 and reports confirmed.
            case 7:
                this.currentFrame = -1;
                this.confirmed = true;
        }
    }

    /**
     * Only categories 18 and 81 queue a Command2 on the context inventory and show its dialog.
     * Every other category does nothing.
     */
    private void openSelected() {
        if (this.frameCount > 0) {
            switch (this.category) {
                case 18:
                    Sprite3.context.inventory.add(new Command2((byte) 8, (byte) 3));
                    Sprite3.context.inventory.showDialog();
                    break;
                case 81:
                    Sprite3.context.inventory.add(new Command2((byte) 8, (byte) 18));
                    Sprite3.context.inventory.showDialog();
                    break;
                default:
            }
        }
    }

    /**
     * Changes only the count and leaves the items array untouched, so the caller must have filled
     * it. A count of 0 leaves the selection as it was.
     */
    public final void setItemCount(int count) {
        this.frameCount = count;
        if (this.currentFrame >= count && count > 0) {
            this.currentFrame = count - 1;
        }
        this.scrollBar.setRange((short) (count * this.rowHeight), (short) (this.visibleRows * this.rowHeight));
        this.keepSelectionVisible();
    }

    /**
     * Needs a valid selection. After key 7 sets it to -1, this throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void renameSelected(String text) {
        this.items[this.currentFrame] = text;
    }

    private void selectIndex(int index) {
        if (index != this.currentFrame) {
            // The shared selection timer restarts only when the selection actually changes.
            GameState.selectionTimer = 0;
        }
        this.currentFrame = index;
        this.keepSelectionVisible();
    }

    /**
     * The restored selection is clamped to the last item. keepSelectionVisible may then change the
     * offset and move the bar away from the restored position.
     */
    public final void restoreState(int scrollOffset, int index, short scrollBarPosition) {
        this.scrollOffset = scrollOffset;
        this.currentFrame = index;
        this.scrollBar.restorePosition(scrollBarPosition);
        if (this.currentFrame >= this.frameCount && this.frameCount > 0) {
            this.currentFrame = this.frameCount - 1;
        }
        this.keepSelectionVisible();
    }

    /**
     * An offset at or beyond the item count falls back to 0. The selection is not changed here.
     */
    public final void onHit(int offset) {
        this.scrollOffset = offset >= this.frameCount ? 0 : offset;
        this.scrollBar.scrollTo((short) (this.scrollOffset * this.rowHeight));
    }
}
