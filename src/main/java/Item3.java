import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An item of the bag: Equipment (a table 4 template, rolled or read) or Item2 (a stack of a table
 * 7 item). It sits in cell slot of bag source; the shared tooltip (GameState.tooltip) shows it.
 */
public abstract class Item3 {

    /** The name colour of each equipment grade, 0 to 5. */
    public static int[] gradeColors = {0x000000, 0x1e9e1e, 0x1e5ae6, 0x9628c8, 0xe68c00, 0xdc1e78};

    /** The table id: the template of an Equipment, the table 7 row of an Item2. */
    public int id;
    /** 0 for equipment, 1 for a stackable item: the kind a chat link and a price row give. */
    public byte type;
    /** The bag the item is in (0 the bag) and its cell there; -1 before it has one. */
    public byte source;
    /**
     * A slot of -1 makes Inventory2.addItem pick the first free cell.
     */
    public byte slot = -1;
    /** The body slot an equipment piece is worn in, -1 when it is not worn. */
    public int equipSlot = -1;
    /** The equipment category, an index of GameState.categoryNames; a stack read has -1. */
    public int category;
    public int level;
    /** As the template's bindType: 2 is bound to the player. */
    public int bindState;
    public Effect effect;
    public byte subType;
    /** Rounds left before the item can be used again; 0 when it is ready. */
    public int cooldown;
    public int layer;
    public int bonus;
    /** 2 for an item that cannot be traded. */
    public int tier;
    public StaticItemTemplate template;

    /** A weapon's shield roll was made this turn (CombatUnit.fireWeapon); the battle clears it. */
    public boolean triggered;

    protected Item3() {
    }

    /**
     * Reads the item in the layout Inventory2.readItem describes. The category comes from the
     * header, before load runs, because Equipment reads three more bytes for categories 6..8. The
     * subclass constructors declare no IOException, so a stream cut short ends in an
     * IllegalStateException.
     */
    protected Item3(DataInputStream in, int category) {
        // Set before load, because Equipment's load reads extra bytes depending on the category.
        this.category = category;
        try {
            load(in);
        } catch (IOException ex) {
            throw new IllegalStateException(ex.toString());
        }
    }

    /** Reads what follows the header: the subclass's own fields. */
    protected abstract void load(DataInputStream in) throws IOException;

    public abstract String getName();

    /** Draws the item's icon with its top left at x,y. */
    public abstract void draw(Graphics g, int x, int y);

    /** Starts the short tooltip of the item, at x,y and width wide. */
    public abstract void place(int x, int y, int width);

    /** Draws the shared tooltip, when one was made. */
    public static void drawDialog(Graphics g) {
        if (GameState.tooltip != null) {
            GameState.tooltip.paint(g);
        }
    }

    public int getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    /** The item joins the bag, in its first free cell. */
    public void apply() {
        // The slot is reset first, so the item takes a free cell of bag 0 instead of replacing
        // what sits in its old cell.
        source = 0;
        slot = -1;
        Inventory2.getInstance().addItem(this);
    }

    /** Records are read anew on each lookup, so a battle item has nothing to give back. */
    public void dispose() {
    }

    /** A weapon's own change to the damage it deals (CombatUnit.computeDamage): none here. */
    public int modifyDamage(int damage) {
        return damage;
    }

    /** The battle data of a weapon: its row of table 11, by template id; null for other items. */
    public WeaponData getWeaponData() {
        // The cast assumes every row of table 11 is a WeaponData.
        return (WeaponData) ResourceManager.getInstance().getRecord((byte) 11, id, false);
    }
}
