import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The player's bag: its items, each in cell slot of bag source (Item3 fields; Equipment's own
 * slot is the battle slot, so positions are always read through Item3). Also makes items from
 * the tables and reads them from streams.
 */
public class Inventory2 {

    private static Inventory2 instance;

    private final Vector items = new Vector();

    /**
     * One bag for the whole game, made on first use.
     */
    public static Inventory2 getInstance() {
        if (instance == null) {
            instance = new Inventory2();
        }
        return instance;
    }

    /**
     * Reads one item (the bag's 32867, a hero's worn equipment). Little-endian, as GameState
     * reads:
     * <pre>
     * byte kind        0 equipment (table 4), 1 stackable item (table 7)
     * byte bag         the bag it is in (0 the bag)
     * byte slot        its cell there
     * kind 0:
     *   byte category  its template's category: 0..3 worn pieces, 6..8 weapons
     *   byte equipSlot the body slot it is worn in, -1 when not worn
     *   byte bindState 2 when bound to the player
     *   int templateId, int counter, short level,
     *   byte n, n x (byte statId 0..16, short value),
     *   byte grade, short durabilityReq (stat 17), short attackReq (stat 18),
     *   short defenseReq (stat 19), short maxDurability, short durability,
     *   categories 6..8 only: byte typeCode, byte iconIndex, byte subType
     * kind 1:
     *   int itemId, int count
     * </pre>
     * An unknown kind, an id the tables lack or a stream cut short throws IOException.
     */
    public static Item3 readItem(DataInputStream in) throws IOException {
        byte kind = GameState.readByte(in);
        byte bag = GameState.readByte(in);
        byte slot = GameState.readByte(in);
        Item3 item;
        // The constructors fail with runtime exceptions (a cut stream comes as
        // IllegalStateException). They are turned into IOException so callers catch one kind.
        try {
            if (kind == 0) {
                byte category = GameState.readByte(in);
                byte equipSlot = GameState.readByte(in);
                byte bindState = GameState.readByte(in);
                Equipment equipment = new Equipment(in, category);
                StaticItemTemplate template = equipment.getTemplate();
                // The id comes from the template, not the stream.
                equipment.id = template.id;
                equipment.equipSlot = equipSlot;
                equipment.bindState = bindState;
                // An effectId of -1 means the template has no effect.
                if (template.effectId != -1) {
                    equipment.effect = new Effect(template.effectId, false, false);
                }
                item = equipment;
            } else if (kind == 1) {
                Item2 stack = new Item2(in, -1);
                // Type 1 marks a stack, as a chat link or price row gives it.
                stack.id = stack.data.id;
                stack.type = 1;
                item = stack;
            } else {
                throw new IOException("item kind " + kind);
            }
        } catch (RuntimeException ex) {
            throw new IOException("item not read: " + ex);
        }
        // The cell is set after construction, so the header's bag and slot always win.
        item.source = bag;
        item.slot = slot;
        return item;
    }

    /** 32867: the bag, an int count and that many items; it replaces what the bag held. */
    public void readItems(DataInputStream in) throws IOException {
        // Emptied first. If a read fails midway, the bag holds only the items read before it.
        items.removeAllElements();
        int count = GameState.readInt(in);
        for (int i = 0; i < count; i++) {
            addItem(readItem(in));
        }
    }

    /**
     * A stack of count of table 7 item id, in no cell yet; null when the table lacks it. A count
     * of -1 (a price row's sample) draws no number.
     */
    public static Item3 createItem(int id, int count) {
        Item2 stack = new Item2(id, count);
        // No table 7 row for id.
        if (stack.data == null) {
            return null;
        }
        stack.id = id;
        stack.type = 1;
        return stack;
    }

    /**
     * Equipment of template id made as Equipment(id, attributes) makes it: {grade, pattern, seed},
     * -1 to roll; a price row gives only the grade. Null when the table lacks the template.
     */
    public static Item3 createWithAttributes(int id, int[] attributes) {
        Equipment equipment = new Equipment(id, attributes);
        if (equipment.getTemplate() == null) {
            return null;
        }
        equipment.id = id;
        return equipment;
    }

    /** A battle unit's weapon: template id at grade 0 with its base stats. */
    public static Equipment createEquipment(int id) {
        Equipment weapon = new Equipment(id, null);
        weapon.id = id;
        return weapon;
    }

    /** The item in that cell, or null. */
    public Item3 getItem(int bag, byte slot) {
        for (int i = 0; i < items.size(); i++) {
            Item3 item = (Item3) items.elementAt(i);
            if (item.source == bag && item.slot == slot) {
                return item;
            }
        }
        return null;
    }

    /** The id of the item in that cell, -1 when the cell is empty. */
    public int findSlot(byte bag, byte slot) {
        Item3 item = getItem(bag, slot);
        return item == null ? -1 : item.id;
    }

    /**
     * Puts the item in its cell (item.source, item.slot), in place of what was there. An item
     * with no cell (slot -1) takes the first free one of its bag.
     */
    public void addItem(Item3 item) {
        // A byte counter, so it only looks at cells 0 and up.
        if (item.slot < 0) {
            byte free = 0;
            while (getItem(item.source, free) != null) {
                free++;
            }
            item.slot = free;
        }
        // Whatever held that cell is dropped, so two items never share one cell.
        removeSlot(item.source, item.slot);
        items.addElement(item);
    }

    public void removeSlot(byte bag, byte slot) {
        Item3 item = getItem(bag, slot);
        if (item != null) {
            items.removeElement(item);
        }
    }

    /** How many of table 7 item id the bag holds, over all its stacks. */
    public int countItem(int id) {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            // Only stacks count; equipment with the same id is skipped.
            if (item instanceof Item2 && ((Item2) item).id == id) {
                count += ((Item2) item).getCount();
            }
        }
        return count;
    }

    /** How many pieces of equipment template id (equipment set) or of table 7 item id it holds. */
    public int countItems(boolean equipment, int id) {
        if (!equipment) {
            return countItem(id);
        }
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            if (item instanceof Equipment && ((Equipment) item).id == id) {
                count++;
            }
        }
        return count;
    }

    /**
     * How many free cells count more of table 7 item id need: the stacks held are filled up
     * first, the rest takes a cell per full stack. An item the table lacks takes a cell each.
     */
    public int computeValue(int count, int id) {
        Item2 sample = new Item2(id, 0);
        // An id the table lacks, or a stack size of 0 or less, counts as one item per cell.
        int maxStack = sample.data == null ? 1 : sample.getMaxCount();
        if (maxStack <= 0) {
            maxStack = 1;
        }
        int rest = count;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            if (item instanceof Item2 && ((Item2) item).id == id && ((Item2) item).getCount() < maxStack) {
                rest -= maxStack - ((Item2) item).getCount();
            }
        }
        // For example, with a stack size of 20, held stacks of 15 and 20, and 30 to add: rest = 30
        // - 5 = 25, and (25 + 19) / 20 = 2 cells.
        return rest <= 0 ? 0 : (rest + maxStack - 1) / maxStack;
    }

    /** One use of a stack: one piece goes, and an emptied stack leaves the bag. */
    public void consumeItem(Item2 item) {
        // A result of 0 or less takes the stack out of the bag.
        if (item.consume(1) <= 0) {
            items.removeElement(item);
        }
    }

    /** One use of a piece of equipment: it loses a point of durability, down to 0. */
    public void consumeEquipment(Equipment equipment) {
        // Durability never goes below 0. A weapon at 0 is left out of the battle's choices.
        if (equipment.durability > 0) {
            equipment.durability--;
        }
    }
}
