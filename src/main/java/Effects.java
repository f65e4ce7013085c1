import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The battle's marks, drawn as words over blank art: spawn shows a number or a sign rising over a
 * unit, or over a spot (x, y in fixed point) when the unit is null, for a moment; showStatus keeps
 * the name of a status or buff under its unit until removeStatus. Types: 8 heal glow, 9 puff, 10
 * absorb, 21 damage, 22 critical damage, 23 heal, 30 shield hit, 31 cluster burst.
 */
public class Effects {

    /** How many frames a spawned mark is shown. */
    static final int LIFE = 14;
    /**
     * Static, so marks outlive a battle until clear empties both lists.
     */
    static final Vector marks = new Vector();
    static final Vector statuses = new Vector();

    final byte type;
    final CombatUnit unit;
    final int x;
    final int y;
    final String text;
    int ticks;

    private Effects(byte type, CombatUnit unit, int x, int y, String text) {
        this.type = type;
        this.unit = unit;
        this.x = x;
        this.y = y;
        this.text = text;
    }

    public static void spawn(byte type, CombatUnit unit, byte sub, int x, int y, String text, int value, int count, byte layer) {
        // A null text is shown as "*".
        marks.addElement(new Effects(type, unit, x, y, text != null ? text : "*"));
    }

    public static void showStatus(byte type, CombatUnit unit, int x, int y, Object art, int flags) {
        // Types below 8 index statusNames, which needs at least 8 entries; higher types show as
        // "+" and the number. The label follows the unit as it moves.
        statuses.addElement(new Effects(type, unit, 0, 0, type < 8 ? GameState.statusNames[type] : "+" + type));
    }

    public static void removeStatus(CombatUnit unit, byte type) {
        // Walks backward so a removal does not skip the next entry; every matching entry goes, not
        // just the first.
        for (int i = statuses.size() - 1; i >= 0; i--) {
            Effects e = (Effects) statuses.elementAt(i);
            if (e.unit == unit && e.type == type) {
                statuses.removeElementAt(i);
            }
        }
    }

    public static void clear() {
        marks.removeAllElements();
        statuses.removeAllElements();
    }

    /** Draws the marks at their place on the map less (x, y) pixels, as Shell.render does. */
    public static void paint(Graphics g, int x, int y) {
        // Backward for the same reason: marks that reach LIFE are removed during the walk.
        for (int i = marks.size() - 1; i >= 0; i--) {
            Effects e = (Effects) marks.elementAt(i);
            int px = e.unit != null ? e.unit.posX : e.x;
            // Unit marks sit 30 pixels above the unit, in the same 7-bit fixed point as posY.
            int py = e.unit != null ? e.unit.posY - (30 << 7) : e.y;
            int color = e.type == 21 ? 0xff3030 : e.type == 22 ? 0xffd700 : e.type == 23 ? 0x30ff30 : 0xffffff;
            // The mark rises one pixel per frame, drawn at 0 to 13 pixels up before it is removed
            // at LIFE 14.
            GameState.drawText(g, e.text, (px >> 7) - x, (py >> 7) - y - e.ticks, color, Graphics.BOTTOM | Graphics.HCENTER);
            // Ticks advance only while painting, so a mark's life counts painted frames.
            if (++e.ticks >= LIFE) {
                marks.removeElementAt(i);
            }
        }
        for (int i = 0; i < statuses.size(); i++) {
            Effects e = (Effects) statuses.elementAt(i);
            // Each status needs a non-null unit; it is drawn 2 pixels below the unit and stays
            // until removeStatus or clear.
            GameState.drawText(g, e.text, (e.unit.posX >> 7) - x, (e.unit.posY >> 7) - y + 2, 0xff80ff, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
