import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The item tooltip, one shared as GameState.tooltip. setPosition starts a short one: its lines
 * run on as one text from x,y, wrapped to the width (the bag picker's preview strip). setBounds
 * starts a details box: each line on a row of its own, wrapped to the box and cut at its bottom.
 * Every line keeps its colour; 0xFF0000 marks an unmet requirement.
 */
public class Button2 {

    private static final int PADDING = 2;

    private final Vector lines = new Vector();
    private final Vector colors = new Vector();
    private int x;
    private int y;
    private int width;
    // 0 for a short tooltip, which is as high as its text
    private int height;
    private boolean runOn;

    /** Adds a line in the colour; a null text adds nothing. */
    public void addLine(String text, int color) {
        if (text != null) {
            lines.addElement(text);
            // Vector holds objects only, so the colour is wrapped in an Integer.
            colors.addElement(new Integer(color));
        }
    }

    /** Starts a new short tooltip with its top left at x,y, width wide. */
    public void setPosition(int x, int y, int width) {
        lines.removeAllElements();
        colors.removeAllElements();
        this.x = x;
        this.y = y;
        this.width = width;
        height = 0;
        runOn = true;
    }

    /**
     * Makes the tooltip a details box in bounds {x, y, w, h}. Unless append is set, it starts
     * with no lines.
     */
    public void setBounds(int[] bounds, boolean append) {
        if (!append) {
            lines.removeAllElements();
            colors.removeAllElements();
        }
        x = bounds[0];
        y = bounds[1];
        width = bounds[2];
        height = bounds[3];
        runOn = false;
    }

    /** Draws the lines on a light panel with a dark border. */
    public void paint(Graphics g) {
        if (lines.size() == 0) {
            return;
        }
        Font font = GameCanvas.smallFont;
        int lineHeight = font.getHeight();
        // A short tooltip is measured first by a flow that draws nothing. Example: 3 rows at a
        // line height of 12 give 3 * 12 + 4 = 40 px.
        int boxHeight = height > 0 ? height : flow(null, font, 0) * lineHeight + 2 * PADDING;
        g.setColor(0xebded3);
        g.fillRect(x, y, width, boxHeight);
        g.setColor(0x5e0b0b);
        g.drawRect(x, y, width - 1, boxHeight - 1);
        // Only the rows that fit inside the padding are drawn; a short tooltip fits them all, and
        // a details box cuts the rest at its bottom.
        flow(g, font, (boxHeight - 2 * PADDING) / lineHeight);
    }

    /**
     * Lays the lines out word by word and returns the number of rows. With g set, the words on
     * the first maxRows rows are drawn.
     */
    private int flow(Graphics g, Font font, int maxRows) {
        int inner = width - 2 * PADDING;
        int row = 0;
        int column = 0;
        for (int i = 0; i < lines.size(); i++) {
            String text = (String) lines.elementAt(i);
            int color = ((Integer) colors.elementAt(i)).intValue();
            // In a details box every line after the first starts on a new row; a short tooltip
            // runs on along the same row.
            if (!runOn && i > 0) {
                row++;
                column = 0;
            }
            // Each word keeps the space before it, unless it starts a row.
            int start = 0;
            while (start < text.length()) {
                // Searching from start + 1 skips the space the word starts with, so that space
                // stays part of the word and the next space ends it.
                int end = text.indexOf(' ', start + 1);
                if (end < 0) {
                    end = text.length();
                }
                String word = text.substring(start, end);
                int w = font.stringWidth(word);
                // Only a row that already has words breaks; a word wider than an empty row is
                // drawn there anyway, overflowing the box.
                if (column > 0 && column + w > inner) {
                    row++;
                    column = 0;
                    // A word moved to a new row drops its leading space, so rows start flush.
                    word = word.trim();
                    w = font.stringWidth(word);
                }
                if (g != null && row < maxRows) {
                    GameState.drawText(g, word, x + PADDING + column, y + PADDING + row * font.getHeight(), color, Graphics.TOP | Graphics.LEFT);
                }
                column += w;
                start = end;
            }
        }
        // Rows are counted from 0, so one is added; even empty text gives one row.
        return row + 1;
    }
}
