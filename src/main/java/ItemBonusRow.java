/*
 * Holds one row of three bonus values and an optional item, built either from a binary stream or
 * from an ItemData record. Both constructors set the same fields and choose the item the same way
 * by kind. Kind 0 builds an item with a single attribute. Kind 1 builds a plain item with -1. Any
 * other kind leaves item null. drawBonuses lays out each positive bonus as an icon followed by its
 * digits, and applyItem passes straight through to the item.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class ItemBonusRow {

    private int primaryBonus;
    private int secondaryBonus;
    private int tertiaryBonus;
    private int itemId;
    private Item3 item;

    public final int getPrimaryBonus() {
        return primaryBonus;
    }

    public final int getSecondaryBonus() {
        return secondaryBonus;
    }

    public final int getTertiaryBonus() {
        return tertiaryBonus;
    }

    public final int getItemId() {
        return itemId;
    }

    public final Item3 getItem() {
        return item;
    }

    /**
     * Reads in a fixed order: id, a skipped string, then primary, tertiary and secondary (not the
     * getter order), one skipped int, the kind byte and the item reference. Kind 0 then reads an
     * attribute byte and skips two more ints. Any exception is swallowed. Fields read before the
     * failure keep their values, and the rest stay at zero or null.
     */
    public ItemBonusRow(DataInputStream stream) {
        try {
            this.itemId = GameState.readInt(stream);
            GameState.readString(stream);
            this.primaryBonus = GameState.readInt(stream);
            this.tertiaryBonus = GameState.readInt(stream);
            this.secondaryBonus = GameState.readInt(stream);
            GameState.readInt(stream);
            byte kind = stream.readByte();
            int itemRef = GameState.readInt(stream);
            switch (kind) {
                case 0:
                    byte attribute = GameState.readByte(stream);
                    GameState.readInt(stream);
                    GameState.readInt(stream);
                    Inventory2.getInstance();
                    this.item = Inventory2.createWithAttributes(itemRef, new int[]{attribute});
                    break;
                case 1:
                    Inventory2.getInstance();
                    this.item = Inventory2.createItem(itemRef, -1);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the same row as the stream constructor from fields already read. A kind other than 0
     * or 1 leaves item null.
     */
    public ItemBonusRow(ItemData data) {
        this.itemId = data.id;
        this.primaryBonus = data.primaryBonus;
        this.tertiaryBonus = data.tertiaryBonus;
        this.secondaryBonus = data.secondaryBonus;
        switch (data.itemKind) {
            case 0:
                Inventory2.getInstance();
                this.item = Inventory2.createWithAttributes(data.itemRef, new int[]{data.attribute});
                break;
            case 1:
                Inventory2.getInstance();
                this.item = Inventory2.createItem(data.itemRef, -1);
        }
    }

    public final void drawBonuses(Graphics g, int x, int y) {
        GameState.drawText(g, "\u5355\u4ef7", x, y, 13676944, false);
        // The cursor starts two label widths right of the label. Each shown bonus advances it by
        // 12 for the icon, 5 per digit and a 3-pixel gap. For example, a primary bonus of 150 has
        // 3 digits, so the cursor moves 12 + 15 + 3 = 30.
        int cursorX = x + (GameCanvas.labelWidth << 1);
        if (this.primaryBonus > 0) {
            GameState.uiIcon.drawIcon(g, cursorX, y + 2, 17, 20);
            cursorX += 12;
            GameState.drawNumber(g, GameCanvas.getInstance().blackNumberImages, this.primaryBonus, cursorX, y + 3, 65280, Graphics.TOP | Graphics.LEFT);
            byte digits = GameState.digitCount(this.primaryBonus);
            // A 11-pixel divider is drawn at the right edge of the digits only when another
            // positive value will follow it.
            if (this.secondaryBonus > 0 || this.tertiaryBonus > 0) {
                g.setColor(0);
                g.drawLine(cursorX + digits * 5, y, cursorX + digits * 5, y + 11);
            }
            cursorX += digits * 5 + 3;
        }
        if (this.secondaryBonus > 0) {
            GameState.uiIcon.drawIcon(g, cursorX, y + 2, 19, 20);
            cursorX += 12;
            GameState.drawNumber(g, GameCanvas.getInstance().blackNumberImages, this.secondaryBonus, cursorX, y + 3, 65280, Graphics.TOP | Graphics.LEFT);
            byte digits = GameState.digitCount(this.secondaryBonus);
            if (this.tertiaryBonus > 0) {
                g.setColor(0);
                g.drawLine(cursorX + digits * 5, y, cursorX + digits * 5, y + 11);
            }
            cursorX += digits * 5 + 3;
        }
        if (this.tertiaryBonus > 0) {
            GameState.uiIcon.drawIcon(g, cursorX, y + 2, 18, 20);
            // The last value is placed 13 pixels after its icon, and the cursor is not advanced
            // because nothing follows.
            GameState.drawNumber(g, GameCanvas.getInstance().blackNumberImages, this.tertiaryBonus, cursorX + 13, y + 3, 65280, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Call this only when the kind was 0 or 1 and reading succeeded; with item null this throws
     * NullPointerException.
     */
    public final void applyItem() {
        this.item.apply();
    }
}
