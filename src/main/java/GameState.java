/*
 * Gathers the game's shared state as static fields, plus static helpers that the screens call. The
 * stream helpers read and write numbers low byte first. A string crosses the stream as an unsigned
 * little-endian byte count followed by its UTF-8 bytes, and the record-store helper keeps one
 * record per store. Sines come from a table filled once in the static initializer, with 1 << 14 as
 * 1.0, and random numbers come from one shared seed or from a seed the caller holds. All text goes
 * through one private routine that picks the font and fills in the anchor; wrapped text must be
 * laid out by drawText(String, ...) before paintText or scrollText use the stored lines.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's shared state and helpers: little-endian stream and record store access, text and
 * image drawing, fixed-point math and random numbers.
 */
public final class GameState {

    public static Icon auraSprite;
    public static int battlePhase;
    public static Camera camera;
    public static Icon effectSprite;
    public static int energyBarWidth;
    public static boolean followPlayer;
    public static int gravity;
    public static int[] itemDamageScale;
    public static int lifeBarWidth;
    public static int lifeXorKey;
    public static int maxEnergy;
    public static CombatUnit mainPlayer;
    public static int playerSpeed;
    public static int selectedItemId;
    public static int selectedWeaponId;
    public static int[] statusDurations;
    public static int statusMessages;
    public static String[] statusNames;
    public static int[] tempPoint = new int[4];
    public static Icon thrownSprite;
    public static Icon trapSprite;
    public static Party activeParty;
    public static int[] animTimers = new int[8];
    public static AnimationSet animations;
    public static Icon armIcon;
    public static Icon armorIcon;
    public static short[][] arrowLinks = new short[4][5];
    public static int battleCount;
    public static Sprite blackDot;
    public static Icon blastSprite;
    public static int bounceCount;
    public static int[] buffer = new int[4];
    public static int cameraX;
    public static int cameraY;
    public static Icon capIcon;
    public static short channelId;
    public static Vector chatLog;
    public static FastTalkPanel chatPanel;
    public static int clientVersion;
    public static int[][] clothesColorTable = {{0, 1, 2, 3}, {0, 1, 2, 3}};
    public static int[][] clothesTable = {{0, 1, 2, 3}, {4, 5, 6, 7}};
    public static int[] configValues = new int[8];
    public static int currentLevelDataId;
    public static MapInfo currentMap;
    public static Button2 tooltip;
    public static Icon effectIcon;
    public static Vector eventQueue;
    public static int explosionCount;
    public static Icon explosionIcon;
    public static Icon faceIcon;
    public static Sprite faceImage;
    public static int[][] faceTable = {{0, 1, 2, 3}, {4, 5, 6, 7}};
    public static boolean forceShowParty;
    public static int frameCounter;
    public static int gameMode;
    public static Icon hairIcon;
    // The looks a new role can pick, by gender: sprite ids of hair, face and clothes styles and
    // the clothes' colours.
    public static int[][] hairTable = {{0, 1, 2, 3}, {4, 5, 6, 7}};
    public static int[] hitBuffer = new int[4];
    public static int hitCount;
    public static Icon icons;
    public static int inputState;
    public static Icon itemFrame;
    // world movement, fixed point with 7 fraction bits: a jump's start speed and the walk cap
    public static int jumpSpeed = -(10 << 7);
    public static Icon layeredShellIcon;
    public static String[] levelDescriptions;
    public static short[] levelIds;
    public static String[] levelNames;
    /**
     * The number of seconds isLocked lets a session run past startTick.
     */
    public static int limitValue;
    public static int logoIndex;
    public static AnimationSet map;
    /**
     * 4 << 7 is 512, which is four whole units at 7 fraction bits; jumpSpeed is -1280 on the same
     * scale.
     */
    public static int maxSpeed = 4 << 7;
    public static boolean offline;
    public static int[] options = new int[4];
    public static int pageIndex;
    /**
     * clearSession replaces this with a fresh array of 50 empty slots.
     */
    public static Party[] parties;
    public static boolean paused;
    public static int pendingEntityId;
    public static int pendingSlot;
    public static Icon pkLevelIcon;
    public static Icon playerBoyIcon;
    public static Icon playerGirlIcon;
    public static int playerId;
    public static Sprite redDot;
    public static boolean rendering;
    public static SpawnInfo roleAnimation = new SpawnInfo();
    /**
     * clearPlayerState sets this back to 0.
     */
    public static int round;
    public static int[] scratchPoint = new int[4];
    public static short selectedSkill;
    public static int selectionTimer;
    public static boolean serverFlag;
    public static boolean sessionReady;
    public static int shellCounter;
    public static Icon shellIcon;
    public static Icon shellSheet;
    public static int shieldCount;
    /**
     * The first shieldCount slots hold the live shields. addEffect appends to them, and hitShield
     * closes a gap by moving the last live shield into it.
     */
    public static Shield[] shields;
    public static Icon sliderArt;
    public static SocketClient socketClient;
    public static SoundPlayer soundPlayer = new SoundPlayer();
    /**
     * The start time in seconds that isLocked measures elapsed time from.
     */
    public static int startTick;
    public static int targetCount;
    public static int targetIndex;
    public static short[][] targetSlots;
    public static Entity[] team1;
    public static int team1Count;
    public static Entity[] team2;
    public static int team2Count;
    public static Entity[] team3;
    public static int team3Count;
    public static Icon teleportEffect;
    public static int[] tempArgs = new int[4];
    public static int textHeight;
    public static int tick;
    public static Icon trailSprite;
    public static Icon uiIcon;
    public static Icon uiModuleIcon;
    public static Icon uiSprites;
    /**
     * clearPlayerState sets this to -1.
     */
    public static byte usedItemIndex;
    public static int viewScrollY;
    public static Icon warEffectIcon;
    public static String websiteUrl = "http://vhstudio.example/";
    public static int wind;
    public static String[] categoryNames = {" Mu", " Ao", " Giay", " Trang suc", " Vat pham", " Nguyen lieu", " Sung", " Cung", " Phao"};
    public static String[] classRestrictionNames = {" Chien binh", " Phap su", " Moi nghe"};
    public static Icon effectIcons;
    public static String[] heroClassNames = {" Chien binh", " Phap su"};
    public static Icon itemIcons;
    public static Sprite lockedOverlay;
    public static SpawnInfo upgradeOptionClass0;
    public static SpawnInfo upgradeOptionClass1;
    public static Icon arrows;
    public static int chatAreaHeight = 64;
    /**
     * A bit set whose single bits isFlagSet tests.
     */
    public static int dirtyFlags;
    public static int emoteHeight;
    public static int emoteWidth;
    public static Sprite emotes;
    public static int rowCount = 4;
    public static int rowHeight = 16;

    /**
     * Whole-degree sines for 0 to 90 degrees, scaled so that 16384 is 1.0; sin mirrors them into
     * the other three quadrants.
     */
    private static final short[] SIN_TABLE = new short[91];
    /**
     * Seeded from the clock, so the shared sequence differs each run unless setRandomSeed fixes
     * it.
     */
    private static int randomSeed = (int) System.currentTimeMillis();
    /**
     * Made on first use by fontOf.
     */
    private static Font boldFont;

    // Text laid out by drawText(String,...) and shown by paintText.
    private static Vector textLines = new Vector();
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textViewHeight;
    private static int textColor;
    /**
     * How many pixels the text is shifted up. scrollText keeps it between 0 and textHeight -
     * textViewHeight, and at 0 when the text is shorter than the view.
     */
    private static int textScroll;

    // The pop-up message shown by paintPopups until a key is pressed or it times out.
    private static String popupText;
    private static int popupColor;
    /**
     * The frames the popup has been shown; showNotice resets this to 0.
     */
    private static int popupTicks;

    static {
        for (int i = 0; i <= 90; i++) {
            // Adding 0.5 before floor rounds to the nearest value. For 30 degrees, 16384 * 0.5
            // gives 8192; for 90 degrees it gives 16384.
            SIN_TABLE[i] = (short) Math.floor(16384.0 * Math.sin(Math.toRadians(i)) + 0.5);
        }
    }

    // ---- little-endian stream helpers, as NetMessages.sendRaw writes its header ----

    public static byte readByte(DataInputStream in) throws IOException {
        return in.readByte();
    }

    public static short readShort(DataInputStream in) throws IOException {
        // Low byte first, so the bytes 0x34 then 0x12 give 0x1234.
        int lo = in.readUnsignedByte();
        // The short cast makes values above 0x7fff negative, so callers mask with 0xffff when they
        // need the unsigned value.
        return (short) (lo | in.readUnsignedByte() << 8);
    }

    public static int readInt(DataInputStream in) throws IOException {
        // The low half is masked so its sign cannot spill into the top 16 bits. Unmasked, a low
        // half of 0xffff would be -1, and the OR would turn the whole int into -1.
        int lo = readShort(in) & 0xffff;
        return lo | readShort(in) << 16;
    }

    /** A string is its UTF-8 byte count as a short, then the bytes. */
    public static String readString(DataInputStream in) throws IOException {
        // The length is read as unsigned, so a string can take up to 65535 bytes.
        byte[] data = new byte[readShort(in) & 0xffff];
        in.readFully(data);
        return new String(data, "UTF-8");
    }

    public static String readUTF(DataInputStream in) throws IOException {
        // Unlike readString, this uses DataInputStream's own format: a big-endian length followed
        // by modified UTF-8.
        return in.readUTF();
    }

    public static void writeByte(DataOutputStream out, int value) throws IOException {
        out.writeByte(value);
    }

    public static void writeShort(DataOutputStream out, short value) throws IOException {
        // writeByte keeps only the low 8 bits; value >> 8 then supplies the high byte, matching
        // readShort's order.
        out.writeByte(value);
        out.writeByte(value >> 8);
    }

    public static void writeInt(DataOutputStream out, int value) throws IOException {
        // The low 16 bits go first, then the high 16, as readInt expects.
        writeShort(out, (short) value);
        writeShort(out, (short) (value >> 16));
    }

    public static void writeString(DataOutputStream out, String value) throws IOException {
        // A null string is written with length 0, which readString reads back as an empty string.
        byte[] data = value == null ? new byte[0] : value.getBytes("UTF-8");
        writeShort(out, (short) data.length);
        out.write(data);
    }

    public static void writeUTF(DataOutputStream out, String value) throws IOException {
        // A null string is written as the empty string, since writeUTF cannot take null.
        out.writeUTF(value == null ? "" : value);
    }

    public static DataInputStream toStream(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Reads (read true) or replaces the single record of the named record store. A read returns
     * null when the store is missing or empty; a write returns the data written.
     */
    public static byte[] recordStore(boolean read, byte[] data, String name) {
        RecordStore store = null;
        try {
            // The store is created only when writing. Reading a missing store throws, and the
            // catch below turns that into null.
            store = RecordStore.openRecordStore(name, !read);
            if (read) {
                // Only record id 1 is used; the store holds a single record.
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            }
            if (store.getNumRecords() > 0) {
                // A store that already has a record has it overwritten; an empty store gets one
                // added.
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            return data;
        } catch (Exception ex) {
            // Any failure, whether reading or writing, gives null, so a caller cannot tell a
            // missing store from an error.
            return null;
        } finally {
            // The finally block runs after the returns above too, so every opened store is closed.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void deleteRoleData(String roleName) {
        try {
            // deleteRecordStore throws when the store is absent or still open; that exception is
            // ignored.
            RecordStore.deleteRecordStore(roleName);
        } catch (Exception ex) {
        }
    }

    // ---- math: angles in degrees, trig values fixed point with 1 << 14 as 1.0 ----

    public static int sin(int degrees) {
        // Java's % keeps the sign, so -90 % 360 is -90, and adding 360 brings it to 270.
        degrees %= 360;
        if (degrees < 0) {
            degrees += 360;
        }
        if (degrees <= 90) {
            return SIN_TABLE[degrees];
        }
        if (degrees <= 180) {
            // Each quadrant is mirrored onto the table. sin(150) reads index 30 and gives 8192,
            // sin(210) gives -8192, and sin(300) gives minus index 60.
            return SIN_TABLE[180 - degrees];
        }
        if (degrees <= 270) {
            return -SIN_TABLE[degrees - 180];
        }
        return -SIN_TABLE[360 - degrees];
    }

    public static int cos(int degrees) {
        // Cosine is the sine shifted by 90 degrees, so cos(0) is sin(90), which is 16384.
        return sin(degrees + 90);
    }

    /** Floor of the square root, for 0 to Integer.MAX_VALUE. */
    public static int sqrt(int value) {
        if (value <= 0) {
            // Zero and negative values give 0.
            return 0;
        }
        // A long keeps root + 1 from overflowing when value is Integer.MAX_VALUE.
        long root = value;
        long next = (root + 1) >> 1;
        while (next < root) {
            root = next;
            // Newton's step, which stops once it no longer shrinks. For 10 it goes 10, 5, 3, then
            // 3 again, so the result is 3.
            next = (root + value / root) >> 1;
        }
        return (int) root;
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * The angle in [0, 360) whose cosine and sine, scaled by length, give x and y. A length of 0
     * throws ArithmeticException.
     */
    public static int angleOf(int length, boolean rounded, int x, int y) {
        // x / length as a fixed-point cosine. With length 100 and x 50 this gives 8192, which is
        // cos(60).
        int ratio = (x << 14) / length;
        if (ratio > 16384) {
            // x may be a little larger than length, so the ratio is clamped to the range of -1.0
            // to 1.0.
            ratio = 16384;
        } else if (ratio < -16384) {
            ratio = -16384;
        }
        int best = 0;
        // Scans 1 to 180 for the angle whose cosine is nearest the ratio. Because the test is
        // strict, a tie keeps the smaller angle.
        for (int a = 1; a <= 180; a++) {
            if (abs(cos(a) - ratio) < abs(cos(best) - ratio)) {
                best = a;
            }
        }
        // The cosine fixes the angle only up to the sign of its sine, so a negative y mirrors it.
        // With x 50, y -87 and length 100, the scan gives 60 and the result is 300. Angles 0 and
        // 180 are left alone so the result stays below 360.
        return (y < 0 && best != 0 && best != 180) ? 360 - best : best;
    }

    public static boolean circleHitsRect(int cx, int cy, int radius, int x, int y, int w, int h) {
        // Clamps the centre into the rectangle to find the rectangle's nearest point; a centre
        // inside the rectangle is that point, so it always hits.
        int nx = cx < x ? x : (cx > x + w ? x + w : cx);
        int ny = cy < y ? y : (cy > y + h ? y + h : cy);
        // Compares squared distances, so no square root is needed.
        return (cx - nx) * (cx - nx) + (cy - ny) * (cy - ny) <= radius * radius;
    }

    public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        // The right and bottom edges (x + w and y + h) count as outside.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public static boolean isPointInRect(int px, int py, int[] rect) {
        // rect holds {x, y, w, h}.
        return pointInRect(px, py, rect[0], rect[1], rect[2], rect[3]);
    }

    public static boolean isInsideRect(int px, int py, short[] rect) {
        return pointInRect(px, py, rect[0], rect[1], rect[2], rect[3]);
    }

    public static boolean isInsideRect(int px, int py, short x, short y, short w, int h) {
        return pointInRect(px, py, x, y, w, h);
    }

    // ---- random numbers: one shared generator, and a pure seeded pair ----

    public static int nextRandom() {
        // Stores the new value as the seed, so each call advances the shared sequence.
        randomSeed = nextRandom(randomSeed);
        return randomSeed;
    }

    /** A value in [low, high); low itself when the range is empty. */
    public static int randomRange(int low, int high) {
        if (high <= low) {
            return low;
        }
        // >>> 1 clears the sign bit before the %, so the result is never below low. For low 5 and
        // high 8, it lies in 5 to 7.
        return low + (nextRandom() >>> 1) % (high - low);
    }

    public static void setRandomSeed(int seed) {
        randomSeed = seed;
    }

    public static int getRandomSeed() {
        return randomSeed;
    }

    public static int nextRandom(int seed) {
        // A linear congruential step; int overflow wraps modulo 2^32.
        return seed * 1103515245 + 12345;
    }

    /** A value in [low, high] picked by the seed, which is left as it is. */
    public static int randomRange(int seed, int low, int high) {
        if (high <= low) {
            return low;
        }
        // The +1 makes high inclusive. Seed -1 masks to 2147483647, which leaves 1 modulo 6, so
        // the range 1 to 6 gives 2.
        return low + (seed & 0x7fffffff) % (high - low + 1);
    }

    // ---- images ----

    public static Sprite loadImage(String name) {
        try {
            // Names are taken from the root of the jar; any failure, such as a missing file, gives
            // null.
            return new Sprite(Image.createImage("/" + name));
        } catch (Exception ex) {
            return null;
        }
    }

    /** A copy of the image with every pixel given the alpha of argb. */
    public static Image applyAlpha(Image image, int argb) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // Keeps each pixel's RGB and takes the alpha byte of argb, so 0x80000000 makes the
            // whole image about half transparent.
            pixels[i] = (pixels[i] & 0xffffff) | (argb & 0xff000000);
        }
        return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
    }

    /** The text in the given colours[0] on a transparent image as wide as the text. */
    public static Sprite createLabel(String text, int height, int[] colors) {
        Font font = GameCanvas.smallFont;
        // At least 1 pixel wide, because Image.createImage rejects a zero width, as an empty text
        // would give.
        int w = Math.max(1, font.stringWidth(text));
        int h = Math.max(height, font.getHeight());
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        // The background must differ from the text: it is black when the text is white, and white
        // otherwise.
        int background = colors[0] == 0xffffff ? 0 : 0xffffff;
        g.setColor(background);
        g.fillRect(0, 0, w, h);
        g.setFont(font);
        g.setColor(colors[0]);
        g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Pixels that match the background in RGB become fully transparent, which leaves only
            // the glyphs.
            pixels[i] = (pixels[i] & 0xffffff) == background ? 0 : pixels[i];
        }
        return new Sprite(Image.createRGBImage(pixels, w, h, true));
    }

    // ---- text ----

    private static Font fontOf(int style) {
        // Only style 1 is bold; every other style uses smallFont.
        if (style != 1) {
            return GameCanvas.smallFont;
        }
        if (boldFont == null) {
            boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        }
        return boldFont;
    }

    private static void text(Graphics g, String text, int x, int y, int color, int style, int anchor) {
        if (text == null) {
            return;
        }
        Font font = fontOf(style);
        g.setFont(font);
        g.setColor(color);
        // Graphics.drawString takes no VCENTER, so a centred anchor is moved to the top.
        if ((anchor & Graphics.VCENTER) != 0) {
            // Moves y up by half the font height, so the middle of the text sits on the given y.
            y -= font.getHeight() >> 1;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            // drawString rejects an anchor that sets one axis but not the other, so a missing
            // vertical or horizontal bit is filled in with TOP or LEFT.
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.drawString(text, x, y, anchor);
    }

    public static void drawText(Graphics g, String text, int x, int y, int color, int anchor) {
        text(g, text, x, y, color, 0, anchor);
    }

    public static void drawText(Graphics g, String text, int x, int y, int color, boolean bold) {
        // true maps to style 1, the bold font.
        text(g, text, x, y, color, bold ? 1 : 0, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawText(Graphics g, String text, int x, int y, int color, int style, int anchor) {
        text(g, text, x, y, color, style, anchor);
    }

    /** Text with a one-pixel outline in outlineColor. */
    public static void drawText(Graphics g, String text, int x, int y, int color, int style, int anchor, int outlineColor) {
        // Draws the outline eight times, one pixel off in each direction, before the text goes on
        // top of it.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) {
                    text(g, text, x + dx, y + dy, outlineColor, style, anchor);
                }
            }
        }
        text(g, text, x, y, color, style, anchor);
    }

    public static void drawShadowText(Graphics g, String text, int x, int y, int color, int style, int anchor) {
        // The black copy, one pixel down and to the right, is drawn first, so the text covers all
        // of it but the shadow's edge.
        text(g, text, x + 1, y + 1, 0x000000, style, anchor);
        text(g, text, x, y, color, style, anchor);
    }

    public static void drawBorderedText(Graphics g, String text, int x, int y, int color, int style, int anchor) {
        drawText(g, text, x, y, color, style, anchor, 0x000000);
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int style, int anchor) {
        drawText(g, text, x, y, color, style, anchor, 0xffffff);
    }

    /**
     * Text centred in a row of the given width: colors[0] is its colour and colors[1], when given,
     * its outline; styles[0] is its font style.
     */
    public static void drawColoredText(Graphics g, String text, int[] colors, int[] styles, int x, int y, int width) {
        // An outline is drawn only when a second colour is given.
        if (colors.length > 1) {
            // x + width / 2 is the centre of the row, which HCENTER anchors to.
            drawText(g, text, x + (width >> 1), y, colors[0], styles[0], Graphics.TOP | Graphics.HCENTER, colors[1]);
        } else {
            text(g, text, x + (width >> 1), y, colors[0], styles[0], Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** An input field's text, in bold when strong is set. */
    public static void drawInputText(Graphics g, String text, int x, int y, int color, boolean strong) {
        text(g, text, x, y, color, strong ? 1 : 0, Graphics.TOP | Graphics.LEFT);
    }

    /** A number from digit images 0..9, or as text in color when the digits are blank. */
    public static void drawNumber(Graphics g, Sprite[] digits, int value, int x, int y, int color, int anchor) {
        String number = String.valueOf(value);
        // Without a full set of ten digit images, the number is drawn as text.
        if (digits == null || digits.length < 10 || digits[0] == null) {
            text(g, number, x, y, color, 0, anchor);
            return;
        }
        // Every digit is taken to be as wide as the image for 0.
        int w = digits[0].getImage().getWidth();
        if ((anchor & Graphics.HCENTER) != 0) {
            // Centring shifts the number left by half its width: three digits 8 pixels wide move
            // it 12 pixels.
            x -= w * number.length() >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w * number.length();
        }
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                digits[c - '0'].draw(g, x + i * w, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static byte digitCount(int value) {
        // Takes the absolute value so a minus sign is not counted: -123 gives 3.
        return (byte) String.valueOf(abs(value)).length();
    }

    public static void clearScreen(Graphics g) {
        GameCanvas.fillRectArea(g, 0xffffff, null);
    }

    /** A panel from (x, y) to the soft keys' row, as wide as the screen less x on both sides. */
    public static void drawFrame(Graphics g, int x, int y) {
        g.setColor(0xebded3);
        // 240 and 300 bound the panel. With x 10 and y 40, it fills 220 by 260 pixels.
        g.fillRect(x, y, 240 - 2 * x, 300 - y);
        g.setColor(0x6f3b03);
        // drawRect draws one pixel wider and taller than its size, so the border uses one less to
        // match the fill.
        g.drawRect(x, y, 239 - 2 * x, 299 - y);
    }

    /** Fills the box with fill and draws a border of the given width in border. */
    public static void drawTextArea(Graphics g, int fill, int border, int x, int y, int w, int h, int borderWidth) {
        g.setColor(border);
        // The border colour fills the whole box, then the fill colour covers all but the border. A
        // border of 2 on a 100 by 50 box leaves a 96 by 46 inner area.
        g.fillRect(x, y, w, h);
        g.setColor(fill);
        g.fillRect(x + borderWidth, y + borderWidth, w - 2 * borderWidth, h - 2 * borderWidth);
    }

    /**
     * Breaks the text into lines no wider than w (and at each '\n') for paintText, which shows
     * the h-high part of it scrolled by scrollText. textHeight is the height of all the lines.
     */
    public static void drawText(String text, int x, int y, int w, int h, boolean wrap, boolean fromTop, int color) {
        Font font = GameCanvas.smallFont;
        textLines = new Vector();
        int start = 0;
        int end = 0;
        while (start < text.length()) {
            // cut holds the last space seen on this line, where a line that grows too wide is
            // broken.
            int cut = end;
            while (end < text.length() && text.charAt(end) != '\n') {
                end++;
                // Once the line grows too wide, it ends at the last space after start, or else one
                // character early, which splits a long word. If "ab cd" fits but "ab cd " does
                // not, the text "ab cd ef" breaks at the space after "cd".
                if (wrap && font.substringWidth(text, start, end - start) > w) {
                    end = cut > start ? cut : end - 1;
                    break;
                }
                if (end < text.length() && text.charAt(end) == ' ') {
                    cut = end;
                }
            }
            // trim drops the space where the line was cut.
            textLines.addElement(text.substring(start, end).trim());
            if (end < text.length() && (text.charAt(end) == '\n' || text.charAt(end) == ' ')) {
                // Skips the newline or space that ended the line, so the next line starts after
                // it.
                end++;
            }
            start = end;
        }
        textX = x;
        textY = y;
        textWidth = w;
        textViewHeight = h;
        textColor = color;
        // When fromTop is false, the text starts scrolled to its end. Ten 12-pixel lines in a
        // 60-pixel view start scrolled by 60.
        textScroll = fromTop ? 0 : Math.max(0, textLines.size() * font.getHeight() - h);
        textHeight = textLines.size() * font.getHeight();
    }

    public static void paintText(Graphics g, int offsetX, int offsetY) {
        int lineHeight = GameCanvas.smallFont.getHeight();
        // Clips to the view box so that lines scrolled out of it are hidden; the clip goes back to
        // the full 240 by 320 screen afterwards.
        g.setClip(textX, textY, textWidth, textViewHeight);
        for (int i = 0; i < textLines.size(); i++) {
            text(g, (String) textLines.elementAt(i), textX + offsetX, textY + offsetY + i * lineHeight - textScroll, textColor, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 320);
    }

    /** Scrolls the laid-out text up (towards its start) or down by step, within its height. */
    public static void scrollText(boolean up, int step) {
        textScroll += up ? -step : step;
        // The upper clamp comes first and the lower clamp second, so text shorter than the view
        // stays at 0.
        if (textScroll > textHeight - textViewHeight) {
            textScroll = textHeight - textViewHeight;
        }
        if (textScroll < 0) {
            textScroll = 0;
        }
    }

    public static void showMessage(String text) {
        // A plain message is a white popup.
        showNotice(text, 0xffffff);
    }

    public static void showNotice(String text, int color) {
        popupText = text;
        popupColor = color;
        // Restarts the popup's timer, so a new message gets the full time.
        popupTicks = 0;
    }

    /** Draws the pop-up message; a key or 60 frames close it. */
    public static void paintPopups(Graphics g) {
        if (popupText == null) {
            return;
        }
        g.setColor(66, 8, 7);
        g.fillRect(20, 136, 200, 48);
        text(g, popupText, 120, 152, popupColor, 0, Graphics.TOP | Graphics.HCENTER);
        // Keys are ignored for the first two frames, so a press right after showNotice does not
        // close the popup at once. Closing also clears keysPressed, so later code in the frame
        // does not see that key.
        if (++popupTicks > 60 || (popupTicks > 2 && BaseCanvas.instance.keysPressed != 0)) {
            popupText = null;
            BaseCanvas.instance.keysPressed = 0;
        }
    }

    public static char[] removeChars(char[] chars, int start, int count) {
        // The result is shorter by count. "abcde" with start 1 and count 2 gives "ade".
        char[] result = new char[chars.length - count];
        System.arraycopy(chars, 0, result, 0, start);
        System.arraycopy(chars, start + count, result, start, chars.length - start - count);
        return result;
    }

    public static int getOffsetX() {
        // The negated camera x, used as the offset that moves a map position to the screen.
        return -cameraX;
    }

    public static int getOffsetY() {
        return -cameraY;
    }

    // ---- session ----

    /** The time in seconds when the canvas was made. */
    public static int computeStartTick() {
        // Seconds since the epoch, cast to int.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /** How many seconds a session may run: one day. */
    public static int computeLimit() {
        // 24 * 3600 is 86400 seconds.
        return 24 * 3600;
    }

    /** Locked when the session has outrun its limit, or the clock went back past its start. */
    public static boolean isLocked() {
        int elapsed = computeStartTick() - startTick;
        // With startTick 1000 and a limit of 86400, a time of 90000 gives elapsed 89000, which is
        // locked.
        return elapsed < 0 || elapsed > limitValue;
    }

    public static void startGame() {
        tick = 0;
        paused = false;
    }

    public static void clearSession() {
        activeParty = null;
        parties = new Party[50];
    }

    public static void clearPlayerState() {
        mainPlayer = null;
        round = 0;
        usedItemIndex = -1;
    }

    public static void readServerNotice(DataInputStream in) throws IOException {
        // The notice is a length-prefixed UTF-8 string, shown as a white popup.
        showMessage(readString(in));
    }

    public static boolean isFlagSet(int flag) {
        // True when any bit of flag is set in dirtyFlags.
        return (dirtyFlags & flag) != 0;
    }

    public static void log(String text) {
        chatLog.addElement(text);
    }

    public static void addEffect(ProcEffect effect) {
        // Once every slot is full, a further shield is not added.
        if (shieldCount < shields.length) {
            shields[shieldCount++] = effect.shield;
        }
    }

    public static void addBlast(Blast blast) {
    }

    public static void applyDrift(int amount, Shell shell, int step) {
    }

    public static void applyWave(int amount, Shell shell, int step) {
    }

    /** A shell ran into shield index: the shield is spent. */
    public static void hitShield(int index, byte kind) {
        // The last live shield fills the slot, so the live shields stay packed at the front and
        // their order changes. With 3 shields, hitting index 0 moves shields[2] into it and leaves
        // 2.
        shields[index] = shields[--shieldCount];
        shields[shieldCount] = null;
    }
}
