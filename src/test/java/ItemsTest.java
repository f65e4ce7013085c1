import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bag and its items, on the tables the MIDlet loads (table 4 equipment, table 7 items),
 * in MicroEmulator (see Emulator).
 */
public class ItemsTest {

    /**
     * The colour the tooltip gives a requirement the player does not meet.
     */
    private static final int RED = 0xff0000;

    @BeforeClass
    public static void startMIDlet() {
        Emulator.start();
    }

    /** The shared tooltip, keeping what was written to it since it was last started. */
    static class Tooltip extends Button2 {
        final Vector texts = new Vector();
        final Vector colors = new Vector();

        public void addLine(String text, int color) {
            super.addLine(text, color);
            texts.addElement(text);
            colors.addElement(new Integer(color));
        }

        int colorOf(String text) {
            // Finds the first line with this exact text; a missing text gives index -1, which
            // makes elementAt throw.
            return ((Integer) colors.elementAt(texts.indexOf(text))).intValue();
        }
    }

    /** Writes an item header as Inventory2.readItem reads it. */
    private static void header(DataOutputStream out, int kind, int bag, int slot) throws IOException {
        // Kind 0 is equipment and 1 a stack. Bag and slot follow as single bytes.
        GameState.writeByte(out, kind);
        GameState.writeByte(out, bag);
        GameState.writeByte(out, slot);
    }

    /** An equipment piece as Inventory2.readItem reads it, its requirements those of its template. */
    private static void writeEquipment(DataOutputStream out, Equipment item, int bag, int slot, int equipSlot, int maxDurability) throws IOException {
        StaticItemTemplate template = item.getTemplate();
        header(out, 0, bag, slot);
        GameState.writeByte(out, template.category);
        GameState.writeByte(out, equipSlot);
        GameState.writeByte(out, item.bindState);
        GameState.writeInt(out, template.id);
        GameState.writeInt(out, item.counter);
        // The level is cut to a short on the wire.
        GameState.writeShort(out, (short) item.level);
        short[] stats = item.getStats();
        // Only non-zero stats are sent, each as a byte index and a short value, so the count must
        // skip zeros or the reader would run into the next field.
        int count = 0;
        for (int i = 0; i < stats.length; i++) {
            count += stats[i] != 0 ? 1 : 0;
        }
        GameState.writeByte(out, count);
        for (int i = 0; i < stats.length; i++) {
            if (stats[i] != 0) {
                GameState.writeByte(out, i);
                GameState.writeShort(out, stats[i]);
            }
        }
        GameState.writeByte(out, item.grade);
        // The requirements come from the template, so a piece read back keeps its template's
        // requirements.
        GameState.writeShort(out, template.durabilityReq);
        GameState.writeShort(out, template.attackReq);
        GameState.writeShort(out, template.defenseReq);
        GameState.writeShort(out, (short) maxDurability);
        GameState.writeShort(out, item.durability);
        // The three trailing bytes are written only for armor; a reader that takes them for other
        // pieces would shift every later item.
        if (item.isArmor()) {
            GameState.writeByte(out, item.typeCode);
            GameState.writeByte(out, item.iconIndex);
            GameState.writeByte(out, item.subType);
        }
    }

    private static void writeStack(DataOutputStream out, int id, int count, int bag, int slot) throws IOException {
        header(out, 1, bag, slot);
        GameState.writeInt(out, id);
        GameState.writeInt(out, count);
    }

    /** A level-1 role of class 0 entered as GroupScene makes it. */
    private static CombatUnit player(int level) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        GameState.writeInt(out, 5);
        GameState.writeString(out, "tester");
        GameState.writeString(out, "");
        GameState.writeByte(out, 0);
        GameState.writeByte(out, 0);
        GameState.writeShort(out, (short) level);
        GameState.writeInt(out, 0);
        GameState.writeInt(out, 0);
        for (int i = 0; i < 4; i++) {
            GameState.writeShort(out, (short) 0);
        }
        return new CombatUnit(GameState.toStream(bytes.toByteArray()));
    }

    @Test
    public void bagFromTheServerWithTooltipsAndRequirements() throws Exception {
        // mainPlayer is static and shared by every test, so it is put back in the finally block
        // even if an assertion fails.
        CombatUnit saved = GameState.mainPlayer;
        GameState.mainPlayer = player(1);
        try {
            // 32867: a wooden gun worn, chain mail (level 8) in cell 1, 12 small potions and 3
            // bombs, which cannot be traded.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The leading int is the number of items that follow.
            GameState.writeInt(out, 4);
            // Equip slot 0 marks the gun as worn. The mail's -1 goes out as byte 0xff, meaning not
            // worn.
            writeEquipment(out, (Equipment) Inventory2.createWithAttributes(1, new int[] {0}), 0, 0, 0, 80);
            writeEquipment(out, (Equipment) Inventory2.createWithAttributes(6, new int[] {1}), 0, 1, -1, 150);
            writeStack(out, 1, 12, 0, 2);
            writeStack(out, 7, 3, 0, 3);
            Inventory2 bag = Inventory2.getInstance();
            bag.readItems(GameState.toStream(bytes.toByteArray()));

            Equipment gun = (Equipment) bag.getItem(0, (byte) 0);
            Equipment mail = (Equipment) bag.getItem(0, (byte) 1);
            Item2 potions = (Item2) bag.getItem(0, (byte) 2);
            assertEquals("Wooden gun", gun.getName());
            assertEquals(0, gun.equipSlot);
            assertEquals(8, mail.getLevel());
            assertEquals(12, bag.countItem(1));
            // Counts one, the mail, among the equipment matching 6.
            assertEquals(1, bag.countItems(true, 6));
            // The chat picker shows the same cells, and a link names the item by kind and id.
            BagCell picker = new BagCell((byte) 60, (short) 150, (short) 120, (short) 0, (short) 0, (short) 20, 20, 20, 12, 0);
            picker.onEvent((byte) 4);
            assertSame(mail, picker.selectedItem());
            assertEquals(0, mail.type);
            assertEquals(1, potions.type);

            // The short tooltip, as the picker places it: the player meets the gun's needs but
            // not the mail's level 8.
            Tooltip tip = new Tooltip();
            GameState.tooltip = tip;
            gun.place(0, 95, 150);
            assertEquals("Wooden gun ,", tip.texts.elementAt(0));
            assertEquals(" Sung , Muc do thiet bi:1", tip.texts.elementAt(1));
            // No red line appears, because a level-1 role meets all of the gun's requirements.
            assertFalse(tip.colors.contains(new Integer(RED)));
            assertTrue(gun.canUse());

            tip = new Tooltip();
            GameState.tooltip = tip;
            mail.place(0, 95, 150);
            assertEquals(Item3.gradeColors[1], tip.colorOf("Chain mail ,"));
            // The grade colours the name; only the unmet line is red.
            assertEquals(RED, tip.colorOf("Khong trang bi,"));
            assertFalse(mail.canUse());

            // The details mark each unmet need: level, defence (stat 19), constitution (17).
            tip = new Tooltip();
            GameState.tooltip = tip;
            // The argument is the dialog's box (x, y, width, height), used by drawDialog below.
            mail.showDetails(new int[] {10, 60, 220, 200});
            assertEquals(RED, tip.colorOf(" Level:8"));
            assertEquals(RED, tip.colorOf(" Quoc phong can:12"));
            assertEquals(RED, tip.colorOf(" De co the chat:15"));
            // Lines that are not requirements get colour 0.
            assertEquals(0, tip.colorOf(" Moi nghe"));
            assertEquals(0, tip.colorOf(" Do ben:150/150"));
            Item3.drawDialog(Emulator.screen);

            tip = new Tooltip();
            GameState.tooltip = tip;
            ((Item2) bag.getItem(0, (byte) 3)).showDetail(new int[] {10, 60, 220, 200});
            assertEquals(" khong the doi pho", tip.texts.elementAt(0));
            assertEquals("So luong:3", tip.texts.elementAt(1));

            // At level 8 with the points, the mail can be worn.
            GameState.mainPlayer.level = 8;
            // A 32-entry array is given, because the test role has no attributes of its own.
            GameState.mainPlayer.attributes = new short[32];
            GameState.mainPlayer.attributes[17] = 15;
            GameState.mainPlayer.attributes[19] = 12;
            // canUse looks at the level and at attributes 17 and 19 against the template's
            // requirements.
            assertTrue(mail.canUse());
        } finally {
            GameState.mainPlayer = saved;
        }
    }

    @Test
    public void equipmentRollFromTemplateAndSeed() {
        // Chain mail: durability 150, base stats 2 = 80, 11 = 120, 12 = 40, patterns {12,11,2}
        // and {11,12,2}. Seed 16: durability 132 + 16 % 37 = 148; the next seed's roll 81 of
        // 1000 gives grade 2, the next picks pattern 0, and each stat rolls base + [base*16/128,
        // base*24/128] on a seed of its own.
        int[] params = {-1, -1, 16};
        Equipment mail = new Equipment(6, params);
        assertEquals(2, mail.grade);
        assertEquals(148, mail.durability);
        short[] stats = mail.getStats();
        assertEquals(46, stats[12]);
        assertEquals(139, stats[11]);
        assertEquals(95, stats[2]);
        assertEquals(2, mail.mainStat);
        assertEquals(-943777083, params[2]);
        // The same seed makes the same item.
        assertArrayEquals(stats, new Equipment(6, new int[] {-1, -1, 16}).getStats());
        // Seed 37's next seeds are negative: they roll 98 of 1000 (grade 2) and pick pattern 1.
        assertEquals(2, new Equipment(6, new int[] {-1, -1, 37}).grade);

        // A fixed grade and pattern with no seed: each stat gains base * 16 / 128.
        Equipment fixed = new Equipment(6, new int[] {2, 1});
        // With grade 2 and pattern 1 fixed and no seed: 120 + 120 * 16 / 128 = 135, 40 + 5 = 45
        // and 80 + 10 = 90. Durability stays at the template's 150.
        assertEquals(135, fixed.getStats()[11]);
        assertEquals(45, fixed.getStats()[12]);
        assertEquals(90, fixed.getStats()[2]);
        assertEquals(150, fixed.durability);
    }

    @Test
    public void equipmentStreamRoundTrip() throws Exception {
        // Grade 1 and pattern 0 are fixed with no seed, so the stats do not depend on any random
        // roll.
        Equipment cannon = new Equipment(2, new int[] {1, 0});
        cannon.counter = 77;
        cannon.bindState = 2;
        cannon.typeCode = 4;
        cannon.iconIndex = 5;
        cannon.subType = 6;
        cannon.durability = 50;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A maximum durability of 120 against the durability of 50 set above leaves 70 missing,
        // which is what the repair cost uses.
        writeEquipment(out, cannon, 0, 7, 2, 120);
        writeStack(out, 3, 4, 0, 8);
        java.io.DataInputStream in = GameState.toStream(bytes.toByteArray());

        Item3 read = Inventory2.readItem(in);
        Equipment copy = (Equipment) read;
        assertEquals(2, copy.getId());
        assertEquals(6, copy.category);
        assertEquals(0, read.source);
        assertEquals(7, read.slot);
        assertEquals(2, copy.equipSlot);
        assertEquals(2, copy.bindState);
        assertEquals(77, copy.getCounter());
        // The level written was item.level, which is 5 for this template; nothing in the test sets
        // it.
        assertEquals(5, copy.getLevel());
        assertEquals(1, copy.grade);
        assertArrayEquals(cannon.getStats(), copy.getStats());
        assertEquals(4, copy.typeCode);
        assertEquals(5, copy.iconIndex);
        assertEquals(6, copy.subType);
        // twoHanded is not in the stream; reading the piece sets it.
        assertTrue(copy.twoHanded);
        assertEquals(cannon.getRepairCost(), copy.getRepairCost());
        // level 5, grade 1, 70 of 120 missing: 5 * 4 * 10 * 70 / 120
        assertEquals(116, copy.getRepairCost());
        // The weapon bytes were read, so the next item starts where it should.
        Item2 next = (Item2) Inventory2.readItem(in);
        assertEquals(3, next.getId());
        assertEquals(4, next.getCount());
        assertEquals(8, next.slot);

        // An out-of-range stat id is read past and dropped.
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        header(out, 0, 0, 0);
        GameState.writeByte(out, 6);
        GameState.writeByte(out, -1);
        GameState.writeByte(out, 0);
        GameState.writeInt(out, 1);
        GameState.writeInt(out, 0);
        GameState.writeShort(out, (short) 1);
        // Two stats follow. Stat 20 lies past the stat array, so its short is read and dropped;
        // stat 8 keeps 150.
        GameState.writeByte(out, 2);
        GameState.writeByte(out, 20);
        GameState.writeShort(out, (short) 99);
        GameState.writeByte(out, 8);
        GameState.writeShort(out, (short) 150);
        GameState.writeByte(out, 0);
        // Three requirements, the maximum durability and the durability.
        for (int i = 0; i < 5; i++) {
            GameState.writeShort(out, (short) 80);
        }
        GameState.writeByte(out, 9);
        GameState.writeByte(out, 1);
        GameState.writeByte(out, 2);
        Equipment gun = (Equipment) Inventory2.readItem(GameState.toStream(bytes.toByteArray()));
        assertEquals(150, gun.getStats()[8]);
        assertEquals(9, gun.typeCode);
        assertEquals(2, gun.subType);

        // A stream cut short is an IOException, not a half-read item.
        byte[] cut = new byte[bytes.size() - 4];
        System.arraycopy(bytes.toByteArray(), 0, cut, 0, cut.length);
        try {
            Inventory2.readItem(GameState.toStream(cut));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void stackArithmetic() throws Exception {
        Inventory2 bag = Inventory2.getInstance();
        // Four zero bytes mean an item count of 0, so the bag starts empty.
        bag.readItems(GameState.toStream(new byte[4]));

        // Small potions stack to 99: the overflow comes back.
        Item2 potions = (Item2) Inventory2.createItem(1, 15);
        // 15 + 90 = 105. The stack holds 99, so 6 come back.
        assertEquals(6, potions.addCount(90));
        assertEquals(99, potions.getCount());

        // Ten energy drinks in cell 2: four split off into cell 5, then the last six into 6,
        // which empties cell 2.
        Item3 drinks = Inventory2.createItem(3, 10);
        drinks.slot = 2;
        bag.addItem(drinks);
        ((Item2) drinks).useItem((byte) 0, 5, 4);
        assertEquals(6, ((Item2) drinks).getCount());
        Item2 split = (Item2) bag.getItem(0, (byte) 5);
        assertEquals(3, split.getId());
        assertEquals(4, split.getCount());
        assertSame(drinks, bag.getItem(0, (byte) 2));
        ((Item2) drinks).useItem((byte) 0, 6, 6);
        assertNull(bag.getItem(0, (byte) 2));
        assertEquals(6, ((Item2) bag.getItem(0, (byte) 6)).getCount());
        assertEquals(10, bag.countItem(3));

        // 99 to a stack: 93 + 95 fit the two stacks held, 12 more take one cell.
        assertEquals(0, bag.computeValue(188, 3));
        assertEquals(1, bag.computeValue(200, 3));

        // consume does not stop at 0; a use in battle takes one and drops an emptied stack.
        assertEquals(1, split.consume(3));
        bag.consumeItem(split);
        assertNull(bag.getItem(0, (byte) 5));
        assertEquals(-2, potions.consume(101));
    }

    @Test
    public void priceRowFieldOrder() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        GameState.writeInt(out, 7);
        GameState.writeString(out, "x");
        GameState.writeInt(out, 1);
        GameState.writeInt(out, 2);
        GameState.writeInt(out, 3);
        GameState.writeInt(out, 0);
        GameState.writeByte(out, 1);
        GameState.writeInt(out, 2);
        // Fields come in this order: id, name, three ints, an int, a kind byte and an item id. The
        // second int is the tertiary bonus and the third the secondary.
        ItemBonusRow row = new ItemBonusRow(GameState.toStream(bytes.toByteArray()));
        assertEquals(7, row.getItemId());
        assertEquals(1, row.getPrimaryBonus());
        assertEquals(2, row.getTertiaryBonus());
        assertEquals(3, row.getSecondaryBonus());
        assertEquals(2, row.getItem().getId());
        // A stack kind carries no count here, so the item's count is -1.
        assertEquals(-1, ((Item2) row.getItem()).getCount());

        // Kind 0: a grade byte and two ints follow; the item is the template at that grade.
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        GameState.writeInt(out, 8);
        GameState.writeString(out, "");
        GameState.writeInt(out, 100);
        GameState.writeInt(out, 0);
        GameState.writeInt(out, 5);
        GameState.writeInt(out, 0);
        GameState.writeByte(out, 0);
        GameState.writeInt(out, 6);
        // Grade 3, then two ints that the test leaves at 0.
        GameState.writeByte(out, 3);
        GameState.writeInt(out, 0);
        GameState.writeInt(out, 0);
        row = new ItemBonusRow(GameState.toStream(bytes.toByteArray()));
        assertEquals(5, row.getSecondaryBonus());
        assertEquals(6, row.getItem().getId());
        assertEquals(3, ((Equipment) row.getItem()).grade);
    }
}
