import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One chat message: its channel (kind 1 area, 2 team, 3 whisper, 4 world), its sender, its text
 * and the item links in it. A link is a Vector {Short offset in the text, String "[name]",
 * Integer item id, Byte item type, Byte level}, as FastTalkPanel.parseTags builds it; the name is
 * shown at the offset. "#1" to "#9" in the text are emotes. status is the part of the message
 * picked in a list: -2 its channel, -1 its sender, 0 and up a link.
 *
 * The message is laid out once, in lines WIDTH wide: "[channel]sender: text".
 */
public class Message {

    /** The name of each channel by kind; 0 is the tab that shows all of them. */
    public static String[] channelNames = {"Tong", "Khu vuc", "Doi ngu", "Whisper", "The gioi"};
    /** One line of text, as high as a row of the chat strip, which scrolls by one line a step. */
    public static int lineHeight = GameState.rowHeight;

    /**
     * Lines break at 220 pixels of the small font; draw starts them at the x it is given.
     */
    private static final int WIDTH = 220;
    // the part of a piece that is plain text; an emote piece has EMOTE - frame
    private static final int TEXT = -3;
    /**
     * Emote parts run from -10 for "#1" down to -18 for "#9": below TEXT and the channel and
     * sender parts, and apart from link indexes, which are 0 and up.
     */
    private static final int EMOTE = -10;
    /**
     * Indexed by kind, so kind must stay 0 to 4; channelNames has the same bound.
     */
    private static final int[] channelColors = {0xffffff, 0x66ff66, 0x66ccff, 0xff99ff, 0xffcc33};

    public int height;
    public byte kind;
    public Vector links;
    public int senderId;
    public String senderName;
    /**
     * A message starts with its channel part picked.
     */
    public int status = -2;
    public String text;
    // made here for a message the player sent: its sender fields hold the whisper's target
    private boolean sent;

    // the laid-out pieces: text, part (-2 channel, -1 sender, TEXT, a link index, or an emote),
    // x and line
    private String[] pieceTexts;
    private int[] pieceParts;
    private int[] pieceX;
    private int[] pieceLines;

    /** A message from the server: the rest of the stream is the body FastTalkPanel sends. */
    public Message(byte kind, int senderId, String senderName, DataInputStream rest) throws IOException {
        this.kind = kind;
        this.senderId = senderId;
        this.senderName = senderName;
        this.text = GameState.readString(rest);
        // Each link is read as offset, name, id, type, level, in the order the link Vector keeps
        // them; a count of 0 or less reads none.
        int count = GameState.readInt(rest);
        this.links = new Vector();
        for (int i = 0; i < count; i++) {
            Vector link = new Vector();
            link.addElement(new Short(GameState.readShort(rest)));
            link.addElement(GameState.readString(rest));
            link.addElement(new Integer(GameState.readInt(rest)));
            link.addElement(new Byte(GameState.readByte(rest)));
            link.addElement(new Byte(GameState.readByte(rest)));
            this.links.addElement(link);
        }
        layOut();
    }

    /** A message made here: a system notice (sender -5) or one the player sent. */
    public Message(byte kind, String text, int senderId, String senderName, Vector[] links) {
        this.kind = kind;
        this.text = text;
        this.senderId = senderId;
        this.senderName = senderName;
        // Every sender but -5 counts as sent here, which only changes how a whisper's sender is
        // shown.
        this.sent = senderId != -5;
        this.links = new Vector();
        for (int i = 0; links != null && i < links.length; i++) {
            this.links.addElement(links[i]);
        }
        layOut();
    }

    /** The link picked in the list, or null when the channel or the sender is picked. */
    public Vector getLink() {
        // A status past the last link gives null, as the channel and sender parts do.
        return status >= 0 && status < links.size() ? (Vector) links.elementAt(status) : null;
    }

    public void draw(Graphics g, int x, int y) {
        for (int i = 0; i < pieceTexts.length; i++) {
            drawPiece(g, pieceTexts[i], pieceParts[i], x + pieceX[i], y + pieceLines[i] * lineHeight);
        }
    }

    /** A box around the picked part (status), drawn by the list under the selected message. */
    public void drawFocus(Graphics g, int x, int y) {
        Font font = GameCanvas.smallFont;
        g.setColor(0xffff00);
        for (int i = 0; i < pieceTexts.length; i++) {
            if (pieceParts[i] == status) {
                // Only pieces whose part equals status get a box; plain text and emotes never
                // match a status of -2 or more. A link broken off onto its own line still gets one
                // box.
                g.drawRect(x + pieceX[i] - 1, y + pieceLines[i] * lineHeight, font.stringWidth(pieceTexts[i]) + 1, lineHeight - 1);
            }
        }
    }

    /** The text with its links and emotes on one line from x, as the ticker moves it. */
    public void drawText(Graphics g, String text, Vector links, int x, int y) {
        // One line with no wrapping; x grows by each piece's width.
        Vector texts = new Vector();
        Vector parts = new Vector();
        split(text, links, texts, parts);
        for (int i = 0; i < texts.size(); i++) {
            String piece = (String) texts.elementAt(i);
            int part = ((Integer) parts.elementAt(i)).intValue();
            drawPiece(g, piece, part, x, y);
            x += widthOf(piece, part);
        }
    }

    /**
     * Channel in its kind's color, a system sender in red and others in orange, links in yellow,
     * plain text in white.
     */
    private void drawPiece(Graphics g, String piece, int part, int x, int y) {
        if (part <= EMOTE) {
            // Frames lie side by side in the sheet: "#3" has part -12 and is drawn from x = 2 *
            // emoteWidth.
            GameState.emotes.drawFrame(g, (EMOTE - part) * GameState.emoteWidth, 0, GameState.emoteWidth, GameState.emoteHeight, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int color;
        if (part == -2) {
            color = channelColors[kind];
        } else if (part == -1) {
            color = senderId == -5 ? 0xff6666 : 0xffcc99;
        } else if (part >= 0) {
            color = 0xffff00;
        } else {
            color = 0xffffff;
        }
        GameState.drawText(g, piece, x, y + 1, color, 0, Graphics.TOP | Graphics.LEFT, 0);
    }

    /**
     * An emote is always emoteWidth wide, whatever its tag.
     */
    private static int widthOf(String piece, int part) {
        return part <= EMOTE ? GameState.emoteWidth : GameCanvas.smallFont.stringWidth(piece);
    }

    /**
     * Cuts the text into plain runs, each link's name at its offset, and emotes: the parts go to
     * parts in the same order as the texts.
     */
    private static void split(String text, Vector links, Vector texts, Vector parts) {
        // an emote is drawn only when the sheet has frames; otherwise its tag stays text
        boolean emotes = GameState.emotes != null && GameState.emoteWidth > 0;
        int next = 0;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            // Links are taken in Vector order; one whose offset is at or before i comes out here,
            // before the character at i.
            boolean link = next < links.size() && ((Short) ((Vector) links.elementAt(next)).elementAt(0)).shortValue() <= i;
            // A '#' as the last character, or one followed by 0 or a non-digit, stays plain text.
            boolean emote = emotes && i + 1 < text.length() && text.charAt(i) == '#' && text.charAt(i + 1) >= '1' && text.charAt(i + 1) <= '9';
            // The loop runs to text.length() so the last plain run is flushed there.
            if (link || emote || i == text.length()) {
                if (i > start) {
                    texts.addElement(text.substring(start, i));
                    parts.addElement(new Integer(TEXT));
                }
                start = i;
            }
            if (link) {
                texts.addElement(((Vector) links.elementAt(next)).elementAt(1));
                parts.addElement(new Integer(next));
                next++;
                // The same i is tested again, so several links at one offset all come out before
                // its character, and an emote there follows them.
                i--;
            } else if (emote) {
                texts.addElement(text.substring(i, i + 2));
                parts.addElement(new Integer(EMOTE - (text.charAt(i + 1) - '1')));
                // The digit is skipped, and the next plain run starts after the two-character tag.
                i++;
                start = i + 1;
            }
        }
        // links whose offset lies past the end of the text
        for (; next < links.size(); next++) {
            texts.addElement(((Vector) links.elementAt(next)).elementAt(1));
            parts.addElement(new Integer(next));
        }
    }

    /**
     * Lines WIDTH wide: a piece that does not fit goes to the next line, and plain text is broken
     * between characters.
     */
    private void layOut() {
        Vector texts = new Vector();
        Vector parts = new Vector();
        // The channel and sender pieces come first, so a message's lines always begin "[channel]".
        texts.addElement("[" + channelNames[kind] + "]");
        parts.addElement(new Integer(-2));
        // a whisper the player sent shows its target as ">name"
        texts.addElement(senderName == null ? "" : sent && kind == 3 ? ">" + senderName : senderName);
        parts.addElement(new Integer(-1));
        texts.addElement(": ");
        parts.addElement(new Integer(TEXT));
        // A null text lays out as an empty one, leaving only the channel and sender parts.
        split(text == null ? "" : text, links, texts, parts);
        Vector outTexts = new Vector();
        Vector outParts = new Vector();
        Vector outX = new Vector();
        Vector outLines = new Vector();
        int x = 0;
        int line = 0;
        for (int i = 0; i < texts.size(); i++) {
            String piece = (String) texts.elementAt(i);
            int part = ((Integer) parts.elementAt(i)).intValue();
            while (piece.length() > 0) {
                int fit = piece.length();
                if (part == TEXT) {
                    // Plain text is cut one character at a time until it fits the rest of the
                    // line.
                    while (fit > 0 && x + GameCanvas.smallFont.substringWidth(piece, 0, fit) > WIDTH) {
                        fit--;
                    }
                } else if (x + widthOf(piece, part) > WIDTH) {
                    // Links and emotes are never broken: they go whole to the next line.
                    fit = 0;
                }
                if (fit == 0 && x == 0) {
                    // wider than a whole line: it stands alone, or at least one character does
                    fit = part == TEXT ? 1 : piece.length();
                }
                // The piece is retried whole on a new line. This ends, because at x 0 at least one
                // character is placed.
                if (fit == 0) {
                    x = 0;
                    line++;
                    continue;
                }
                // A run broken over lines becomes several pieces with the same part, each with its
                // own x and line.
                String shown = piece.substring(0, fit);
                outTexts.addElement(shown);
                outParts.addElement(new Integer(part));
                outX.addElement(new Integer(x));
                outLines.addElement(new Integer(line));
                x += widthOf(shown, part);
                piece = piece.substring(fit);
            }
        }
        int count = outTexts.size();
        pieceTexts = new String[count];
        pieceParts = new int[count];
        pieceX = new int[count];
        pieceLines = new int[count];
        outTexts.copyInto(pieceTexts);
        for (int i = 0; i < count; i++) {
            pieceParts[i] = ((Integer) outParts.elementAt(i)).intValue();
            pieceX[i] = ((Integer) outX.elementAt(i)).intValue();
            pieceLines[i] = ((Integer) outLines.elementAt(i)).intValue();
        }
        height = (line + 1) * lineHeight;
    }
}
