import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet (.spk). Its art is a blank placeholder: only the frame geometry is read, as
 * text, one frame a line, each frame a run of rectangles "x y w h". A sheet that is absent is
 * blank with no frames.
 */
public class Icon {

    /**
     * Empty by default, so an absent sheet has no frames.
     */
    private int[][] frames = new int[0][];
    private short animation;

    public Icon(String name) {
        this(name, true);
    }

    public Icon(String name, boolean cached) {
        try {
            InputStream in = Icon.class.getResourceAsStream("/" + name);
            if (in == null) {
                return;
            }
            StringBuffer text = new StringBuffer();
            // Each byte becomes one char, so only single-byte text reads as meant.
            for (int c = in.read(); c >= 0; c = in.read()) {
                text.append((char) c);
            }
            in.close();
            java.util.Vector lines = new java.util.Vector();
            int start = 0;
            String all = text.toString();
            // A trailing newline adds no empty last frame; a blank line inside gives a frame with
            // no numbers.
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                lines.addElement(numbers(all.substring(start, end)));
                start = end + 1;
            }
            frames = new int[lines.size()][];
            lines.copyInto(frames);
        } catch (Exception ex) {
            frames = new int[0][];
        }
    }

    private static int[] numbers(String line) {
        java.util.Vector values = new java.util.Vector();
        int start = -1;
        // Runs one step past the end so a number that ends the line is still closed.
        for (int i = 0; i <= line.length(); i++) {
            // A run of digits and '-' becomes one number. A run such as "1-2" fails to parse, and
            // the constructor then blanks the whole sheet.
            boolean digit = i < line.length() && (Character.isDigit(line.charAt(i)) || line.charAt(i) == '-');
            if (digit && start < 0) {
                start = i;
            } else if (!digit && start >= 0) {
                values.addElement(Integer.valueOf(line.substring(start, i)));
                start = -1;
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) values.elementAt(i)).intValue();
        }
        return result;
    }

    /** The sheet's frames as separate images, blank and as large as each frame's first box. */
    public static Sprite[] loadSprites(String name) {
        Icon sheet = new Icon(name);
        Sprite[] sprites = new Sprite[sheet.frames.length];
        int[] box = new int[4];
        for (int i = 0; i < sprites.length; i++) {
            sheet.getFrameRect(i, 0, box);
            // Each image is at least 1 by 1, since createRGBImage needs a positive size; a frame
            // with no boxes gets 1 by 1.
            sprites[i] = new Sprite(Image.createRGBImage(new int[Math.max(1, box[2] * box[3])], Math.max(1, box[2]), Math.max(1, box[3]), true));
        }
        return sprites;
    }

    public int getFrameCount() {
        return frames.length;
    }

    public int getFrameCount(int animation) {
        // Every animation has the same frame count.
        return frames.length;
    }

    public int getFrameType(int frame) {
        return 0;
    }

    public void selectAnimation(short animation) {
        this.animation = animation;
    }

    /** Rectangle index of the frame into out {x, y, w, h}; zeros when the sheet lacks it. */
    public void getFrameRect(int frame, int index, int[] out) {
        for (int i = 0; i < 4; i++) {
            // Each part outside the frame or its boxes is 0.
            out[i] = frame < frames.length && index * 4 + i < frames[frame].length ? frames[frame][index * 4 + i] : 0;
        }
    }

    // The art is blank, so drawing a frame leaves the screen as it is.

    public void draw(Graphics g, int x, int y, int frame, int transform) {
    }

    public void drawFrame(Graphics g, int x, int y, int frame, int anchor) {
    }

    public void drawFrame(Graphics g, int x, int y, int frame, int index, int anchor) {
    }

    public void drawFrameTransformed(Graphics g, int x, int y, int frame, int transform) {
    }

    public void drawIcon(Graphics g, int x, int y, int frame, int anchor) {
    }

    public void drawModule(Graphics g, int x, int y, int module, int transform) {
    }

    public void drawTransformed(Graphics g, int x, int y, int frame, int transform) {
    }
}
