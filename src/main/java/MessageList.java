import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The messages of one chat tab, oldest first, drawn in the chat window below its tabs. Up and
 * down pick a message, left and right pick a part of it (its channel, its sender, each item
 * link), and select opens the menu of that part as a Command2 pop-up (menus 4, 8 and 2, which
 * FastTalkPanel.handleAction answers). The picked message of the tab shown is in selected.
 *
 * The window is the whole screen, so baseRect holds screen coordinates.
 */
public class MessageList extends Sprite3 {

    public static Message selected;

    // the newest messages kept per tab
    private static final int MAX_MESSAGES = 50;
    // the list starts below the tab buttons of FastTalkPanel (y 4 to 20)
    private static final int TOP = 24;
    private static final int LEFT = 10;

    public Vector messages;
    public int selectedIndex;
    private int firstIndex;

    public MessageList(byte category, int width, int height, int x, int y, int anchor) {
        super(category, (short) width, (short) height, (short) x, (short) y, (short) anchor, null);
        this.messages = new Vector();
    }

    /** A new message; a list whose last message was picked moves on to the new one. */
    public void add(Message message) {
        // Taken before the add, so it is also true on an empty list.
        boolean follow = selectedIndex >= messages.size() - 1;
        messages.addElement(message);
        // Only the oldest message is dropped; both indexes move down so they keep pointing at the
        // same messages.
        if (messages.size() > MAX_MESSAGES) {
            messages.removeElementAt(0);
            if (selectedIndex > 0) {
                selectedIndex--;
            }
            if (firstIndex > 0) {
                firstIndex--;
            }
        }
        if (follow) {
            selectedIndex = messages.size() - 1;
        }
    }

    public Message getSelected() {
        return selectedIndex < messages.size() ? (Message) messages.elementAt(selectedIndex) : null;
    }

    /**
     * Makes this the list shown: its picked message becomes selected, and the list scrolls so
     * that message is drawn whole.
     */
    public void refresh() {
        if (selectedIndex >= messages.size()) {
            // Kept on the last message, or 0 when the tab is empty.
            selectedIndex = messages.size() > 0 ? messages.size() - 1 : 0;
        }
        selected = getSelected();
        if (firstIndex > selectedIndex) {
            firstIndex = selectedIndex;
        }
        // Messages are dropped from the top until those from firstIndex to the picked one fit. The
        // picked one stays even when it alone is taller than the room.
        int room = baseRect[1] + baseRect[3] - TOP;
        int used = 0;
        for (int i = firstIndex; i <= selectedIndex && i < messages.size(); i++) {
            used += ((Message) messages.elementAt(i)).height;
        }
        while (used > room && firstIndex < selectedIndex) {
            used -= ((Message) messages.elementAt(firstIndex)).height;
            firstIndex++;
        }
    }

    /** Picks the message at index, starting at its channel part. */
    public void select(int index) {
        if (index >= 0 && index < messages.size()) {
            selectedIndex = index;
            ((Message) messages.elementAt(index)).status = -2;
            refresh();
        }
    }

    public void paint(Graphics g) {
        int y = baseRect[1] + TOP;
        int bottom = baseRect[1] + baseRect[3];
        for (int i = firstIndex; i < messages.size(); i++) {
            Message message = (Message) messages.elementAt(i);
            // A message that would be cut at the bottom is not drawn, nor are any after it.
            if (y + message.height > bottom) {
                break;
            }
            if (i == selectedIndex) {
                // The picked row is filled 4 pixels in from each side; its focus box goes on
                // before the text so the text stays on top.
                g.setColor(139, 80, 80);
                g.fillRect(baseRect[0] + 4, y, baseRect[2] - 8, message.height);
                message.drawFocus(g, baseRect[0] + LEFT, y);
            }
            message.draw(g, baseRect[0] + LEFT, y);
            y += message.height;
        }
    }

    /**
     * 0 a tap (on the picked message it opens its menu, on another it picks that one), 15 the
     * pointer held (picks), 1 and 2 the previous and next message, 3 and 4 the previous and next
     * part, 5 and 6 open the menu. A key the list cannot use (7, or a move past an end) leaves
     * kind -1.
     */
    public void onEvent(byte key) {
        // Kind 1 means the key was used; each branch that cannot use it sets -1.
        setKind((byte) 1);
        Message message = getSelected();
        switch (key) {
            case 0:
            case 15: {
                int index = indexAt(GameCanvas.pointerY);
                if (index < 0) {
                    setKind((byte) -1);
                } else if (key == 0 && index == selectedIndex) {
                    openMenu(message);
                } else {
                    select(index);
                }
                return;
            }
            case 1:
                if (selectedIndex > 0) {
                    select(selectedIndex - 1);
                } else {
                    setKind((byte) -1);
                }
                return;
            case 2:
                if (selectedIndex < messages.size() - 1) {
                    select(selectedIndex + 1);
                } else {
                    setKind((byte) -1);
                }
                return;
            case 3:
                if (message != null && message.status > -2) {
                    message.status--;
                } else {
                    setKind((byte) -1);
                }
                return;
            case 4:
                // With no links the last part is the sender, status -1.
                if (message != null && message.status < message.links.size() - 1) {
                    message.status++;
                } else {
                    setKind((byte) -1);
                }
                return;
            case 5:
            case 6:
                openMenu(message);
                return;
            default:
                setKind((byte) -1);
        }
    }

    /** The message drawn at screen row y, or -1. */
    private int indexAt(int y) {
        int top = baseRect[1] + TOP;
        int bottom = baseRect[1] + baseRect[3];
        for (int i = firstIndex; i < messages.size(); i++) {
            int height = ((Message) messages.elementAt(i)).height;
            // Uses the same cut-off as paint, so a tap only ever hits a message that is drawn.
            if (top + height > bottom) {
                break;
            }
            if (y >= top && y < top + height) {
                return i;
            }
            top += height;
        }
        return -1;
    }

    /**
     * Menu 4 (speak on the channel) for the channel part or an empty tab, menu 8 (reply, search,
     * friend, enemy) for the sender, menu 2 (show the item) for a link.
     */
    private void openMenu(Message message) {
        byte menu;
        // A null message means an empty tab, which gets the channel menu.
        if (message == null || message.status == -2) {
            menu = 4;
        } else if (message.status == -1) {
            menu = 8;
        } else {
            menu = 2;
        }
        context.inventory.add(new Command2((byte) 8, menu));
        context.inventory.showDialog();
    }
}
