/*
 * Runs an in-game chat panel with five tabs and stores a list of quick phrases. Incoming server
 * messages and locally echoed sent messages go into static message lists: list 0 receives every
 * message and lists 1 to 4 receive messages by kind. Each message is also queued for a scrolling
 * strip, and some incoming ones for a one-line ticker. Sending goes through send(), which picks
 * the target and opens the input form. The text later passes through parseTags(), which turns [bN]
 * tags into item links, serializes the message, sends it and echoes it with addMessage().
 * handleAction() routes input from the popups opened over the panel (menus, the phrase list, the
 * emote grid, the bag picker) back into the typed text.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class FastTalkPanel extends Sprite3 {
    /**
     * Receiver id for the next send; send() and setTarget() set it, and parseTags() writes it only
     * for private messages (kind 3).
     */
    public  int             targetId;
    /**
     * Shown as the form label for private messages; otherwise holds the local player's name after
     * send().
     */
    public  String          targetName;
    /**
     * Milliseconds the scroll strip waits before moving up one line; adjustDelay() keeps it
     * between 1000 and 3000, and it is shared by all instances.
     */
    private static long     scrollDelay;
    /**
     * 0 while the strip waits, -1 while it moves up one pixel per paintMessages() call.
     */
    private int             scrollDir;
    /**
     * Counts paint calls during a move; when it reaches Message.lineHeight, the move stops and the
     * wait starts again.
     */
    private int             scrollTicks;
    /**
     * Y of the first queued message; it starts at panelY and goes up as the strip scrolls.
     */
    private int             scrollY;
    /**
     * Time the current wait began, or -1 when no wait has started yet.
     */
    private long            scrollStart;
    /**
     * Top of the chat strip; paintMessages() re-derives it from the y that the caller passes in.
     */
    private int             panelY;
    /**
     * Channel of the next message; it indexes messageLists and Message.channelNames, and 3 means a
     * private message to targetName.
     */
    public  byte            targetKind;
    /**
     * Index 0 collects every message, and indices 1 to 4 collect messages whose kind equals the
     * index; tab i shows list i.
     */
    private static MessageList[] messageLists = new MessageList[5];
    /**
     * Index of the visible tab, kept in 0..4 by selectTab() and onEvent().
     */
    private static byte     selectedTab;
    /**
     * One x, y, width, height rectangle per tab, in tab order; used both to paint the tabs and to
     * hit-test pointer presses.
     */
    private int[][]         buttonRects;
    public  Sprite          background;
    private String          title;
    private Message         lastSent;
    /**
     * Text shown in the input form; insertText() caps it at 30 characters, the same limit as the
     * form's TextField.
     */
    String                  inputText;
    /**
     * Text about to be sent; parseTags() strips resolved [bN] tags out of it.
     */
    public  String          messageText;
    /**
     * Insertion point into inputText for inserted phrases, emotes and item tags; insertText()
     * clamps it to the text length.
     */
    int                     cursorPos;
    /**
     * Most messages drawn in the scroll strip at once.
     */
    private int             visibleCount;
    private int             xOffset;
    /**
     * Messages waiting to pass through the scroll strip; the head is removed once it has scrolled
     * out of view.
     */
    private static Vector   scrollQueue = new Vector();
    /**
     * Incoming messages shown one at a time in the ticker row; the head is removed once it has
     * moved fully off the left edge.
     */
    private static Vector   tickerQueue = new Vector();
    /**
     * One Vector per resolved item link, built by parseTags() and read by writeLinks().
     */
    private Vector[]        links;
    /**
     * Editable quick phrases, stored as record "fastTalkData" and indexed the same way as the
     * phrase list's frames.
     */
    String[]                phrases;
    private static String[] tabLabels;
    private static String[] defaultPhrases;
    /**
     * Ticker text starts at the right screen edge, x = 240.
     */
    private int             tickerX;
    /**
     * Pixels the ticker text has moved left; grows by 5 per paintTicker() call.
     */
    private int             tickerOffset;
    public long             lastTime;
    private int             cellSize = 40;

    public FastTalkPanel(byte spriteKind, int vpWidth, int vpHeight, int frameX, int frameY, int frameSize) {
        super((byte)33, (short)240, (short)320, (short)0, (short)0, (short)20, new short[]{0, 0, 0, 0, -1});
        this.title          = "";
        this.inputText      = "";
        this.cursorPos      = 0;
        // Tabs start at x = 13 and are cellSize (40) wide with a 3 px gap, so their x values are
        // 13, 56, 99, 142 and 185; the last tab ends at 225, left of the arrow drawn at 228.
        this.buttonRects    = new int[][]{{13, 4, cellSize, 16}, {13 + cellSize + 3, 4, cellSize, 16}, {13 + 2 * (cellSize + 3), 4, cellSize, 16}, {13 + 3 * (cellSize + 3), 4, cellSize, 16}, {13 + 4 * (cellSize + 3), 4, cellSize, 16}};// x, y, width, height
        this.tickerX        = 240;
        this.tickerOffset   = 0;
        this.xOffset        = 10;
        // The chat strip occupies the bottom chatAreaHeight pixels of the 320 px high screen.
        this.panelY         = 320 - GameState.chatAreaHeight;
        // One more than the row count, so the message moving in from below is drawn while the
        // strip scrolls; the clip in paintMessages() hides any overflow.
        this.visibleCount   = GameState.rowCount + 1;
        this.scrollY        = this.panelY;
        this.scrollDir      = 0;
        this.scrollTicks    = 0;
        // -1 means the first paint starts the wait timer.
        this.scrollStart    = -1L;
        this.enabled        = true;
        this.needsRedraw    = true;
        this.setKind((byte)1);
        // The lists are static, so each construction replaces the lists and any messages held
        // before.
        messageLists[3] = new MessageList((byte)3, 240, 320 - GameState.chatAreaHeight, 0, 0, 20);
        messageLists[4] = new MessageList((byte)4, 240, 320 - GameState.chatAreaHeight, 0, 0, 20);
        messageLists[1] = new MessageList((byte)1, 240, 320 - GameState.chatAreaHeight, 0, 0, 20);
        messageLists[2] = new MessageList((byte)2, 240, 320 - GameState.chatAreaHeight, 0, 0, 20);
        messageLists[0] = new MessageList((byte)0, 240, 320 - GameState.chatAreaHeight, 0, 0, 20);
        selectedTab = 0;
        // A black image one row tall, passed through applyAlpha and drawn behind each strip row
        // and the ticker row.
        Image bg = Image.createImage(240, GameState.rowHeight);
        bg.getGraphics().setColor(0);
        bg.getGraphics().fillRect(0, 0, bg.getWidth(), bg.getHeight());
        this.background = new Sprite(GameState.applyAlpha(bg, -1426063361));

        try {
            // A read from the record store; a null result skips loading, so the defaults below
            // apply.
            byte[] data = GameState.recordStore(true, null, "fastTalkData");
            if (data != null) {
                DataInputStream in = GameState.toStream(data);
                // The format is an int count followed by that many UTF strings, the same layout
                // savePhrases() writes.
                this.phrases = new String[GameState.readInt(in)];

                for (int i = 0; i < phrases.length; i++) {
                    this.phrases[i] = GameState.readUTF(in);
                }
            }
        } catch (Exception  e) {
            // If reading fails after the array is made, the array is kept, so the default copy
            // below is not taken and the unread entries stay null.
            e.printStackTrace();
        }

        // If nothing was stored or loading failed before the array was made, a copy of the
        // defaults is taken, so edits to phrases leave defaultPhrases for "reset to default".
        if (this.phrases == null) {
            this.phrases = new String[defaultPhrases.length];
            System.arraycopy(defaultPhrases, 0, this.phrases, 0, defaultPhrases.length);
        }

        // Any lines still pending from earlier are dropped.
        tickerQueue = new Vector();
        scrollQueue = new Vector();
        this.lastTime = 0L;
    }

    /**
     * Dispatches input for the popup of the given sprite kind. For kinds 8, 18, 29 and 60, action
     * codes 0, 5 and 6 are first passed to the top popup's onEvent and then its confirmed flag is
     * checked, while code 7 closes the popup. Kind 33 is the panel itself.
     */
    public final void handleAction(byte spriteKind, byte actionCode) {
        Inventory inv = context.inventory;
        TradeScreen panel = BaseCanvas.instance.softKeys;
        switch (spriteKind) {
            // Kind 8 is a Command2 menu; its kind field decides which actions it offers on
            // MessageList.selected.
            case 8:
                switch (actionCode) {
                    case 0:
                    case 5:
                    case 6:
                        inv.top().onEvent(actionCode);
                        Command2 menu = (Command2) inv.findById((byte) 8);
                        if (menu.confirmed) {
                            switch (menu.kind) {
                                // The menu opened on a message that has an item link; action 0
                                // shows that item.
                                case 2:
                                    switch (menu.selectedAction()) {
                                        case -1:
                                            inv.closeDialog();
                                            return;
                                        case 0:
                                            inv.closeDialog();
                                            // Link elements 3 and 2 hold the item type (Byte) and
                                            // item id (Integer), in the order writeLinks lays
                                            // them out.
                                            panel.showLinkedItem(((Byte) MessageList.selected.getLink().elementAt(3)).byteValue(), ((Integer) MessageList.selected.getLink().elementAt(2)).intValue());
                                            return;
                                        default:
                                            return;
                                    }
                                // The menu opened over the phrase list (sprite 18): choice 0
                                // inserts the phrase, 1 opens an edit form, and 2 restores the
                                // default text.
                                case 3:
                                    ScrollList words = (ScrollList) inv.findById((byte) 18);
                                    if (menu.confirmed) {
                                        switch (menu.getChoice()) {
                                            case -1:
                                                break;
                                            case 0:
                                                // On success both the menu and the phrase list close
                                                // and the input form opens again with the phrase
                                                // inserted at the cursor.
                                                if (this.insertText(words.items[words.currentFrame])) {
                                                    inv.closeDialog();
                                                    inv.closeDialog();
                                                    this.showInsertForm();
                                                    return;
                                                }
                                                // Too long: both popups close and a prompt is shown
                                                // instead of the form.
                                                inv.closeDialog();
                                                inv.closeDialog();
                                                this.showPrompt(" Nhap cac ky tu vuot qua so luong toi da cua cac nhan vat!");
                                                return;
                                            case 1: {
                                                BaseCanvas.releaseKeys();
                                                Form form = new Form(" Nhanh chong chinh sua cum tu");
                                                Command confirm = new Command("Xac dinh", Command.OK, 0);
                                                Command back = new Command(" Quay lai", Command.CANCEL, 1);
                                                form.addCommand(confirm);
                                                form.addCommand(back);
                                                TextField editField = new TextField("", "", 30, TextField.ANY);
                                                form.append(editField);
                                                // InsertListener gets the form's two commands and
                                                // its field; the form replaces the current display.
                                                form.setCommandListener(new InsertListener(this, confirm, editField, back));
                                                context.midlet.display.setCurrent(form);
                                                // After break only the menu closes at the end of the
                                                // switch, so the phrase list stays open under the
                                                // edit form.
                                                break;
                                            }
                                            case 2:
                                                // The phrase list's frame index equals the phrases
                                                // index, so the same slot is reset in the list, in
                                                // memory and in the record store.
                                                words.renameSelected(defaultPhrases[words.currentFrame]);
                                                this.phrases[words.currentFrame] = defaultPhrases[words.currentFrame];
                                                this.savePhrases();
                                                break;
                                            default:
                                                return;
                                        }
                                        // Reached for choices -1, 1 and 2; this closes only the
                                        // menu.
                                        inv.closeDialog();
                                    }
                                    return;
                                // Action 10 opens the send flow for the selected message.
                                case 4:
                                    switch (menu.selectedAction()) {
                                        case -1:
                                            inv.closeDialog();
                                            return;
                                        case 10:
                                            inv.closeDialog();
                                            this.send();
                                            return;
                                        default:
                                            return;
                                    }
                                // Actions 12, 45 and 49 act on the sender of MessageList.selected;
                                // action 11 opens the send flow.
                                case 8:
                                    switch (menu.selectedAction()) {
                                        case -1:
                                            inv.closeDialog();
                                            return;
                                        case 11:
                                            inv.closeDialog();
                                            this.send();
                                            return;
                                        case 12:
                                            inv.closeDialog();
                                            panel.searchPlayer(MessageList.selected.senderName, 0);
                                            return;
                                        case 45:
                                            inv.closeDialog();
                                            panel.addEnemy(MessageList.selected.senderId, MessageList.selected.senderName);
                                            return;
                                        case 49:
                                            inv.closeDialog();
                                            panel.addFriend(MessageList.selected.senderId, MessageList.selected.senderName);
                                            return;
                                        default:
                                            return;
                                    }
                                default:
                                    return;
                            }
                        }
                        return;
                    case 7:
                        inv.closeDialog();
                        return;
                    default:
                        return;
                }
            // Kind 15 closes on any confirm or back action.
            case 15:
                switch (actionCode) {
                    case 0:
                    case 5:
                    case 6:
                    case 7:
                        inv.closeDialog();
                        return;
                    default:
                        return;
                }
            // In the phrase list, a confirmed -1 frame goes back to the input form; confirming a
            // real phrase does nothing here.
            case 18:
                switch (actionCode) {
                    case 0:
                    case 5:
                    case 6:
                        inv.top().onEvent(actionCode);
                        ScrollList wordHeader = (ScrollList) inv.findById((byte) 18);
                        if (wordHeader.confirmed) {
                            switch (wordHeader.currentFrame) {
                                case -1:
                                    inv.closeDialog();
                                    this.showInsertForm();
                                    return;
                                default:
                                    return;
                            }
                        }
                        return;
                    case 7:
                        inv.closeDialog();
                        this.showInsertForm();
                        return;
                    default:
                        return;
                }
            // Emote grid: confirming frame n inserts "#" plus n+1, so frame 0 gives "#1".
            case 29:
                switch (actionCode) {
                    case 0:
                    case 5:
                    case 6:
                        inv.top().onEvent(actionCode);
                        BagCell emotePanel = (BagCell) inv.findById((byte) 29);
                        if (emotePanel.confirmed) {
                            switch (emotePanel.currentFrame) {
                                case -1:
                                    inv.closeDialog();
                                    this.showInsertForm();
                                    return;
                                default:
                                    // insertText() has already shown its prompt on failure, so the
                                    // form is reopened only on success.
                                    if (this.insertText("#" + (emotePanel.currentFrame + 1))) {
                                        inv.closeDialog();
                                        this.showInsertForm();
                                    } else {
                                        inv.closeDialog();
                                    }
                                    return;
                            }
                        }
                        return;
                    case 7:
                        inv.closeDialog();
                        this.showInsertForm();
                        return;
                    default:
                        return;
                }
            // The panel's own events, including tab switching (8 and 9), go to onEvent().
            case 33:
                switch (actionCode) {
                    case 0:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 15:
                        this.onEvent(actionCode);
                        return;
                    default:
                        return;
                }
            // Bag picker. Each move refreshes the floating item preview, placed 25 px above the
            // bottom of frame 0, where paint() leaves a white band.
            case 60:
                switch (actionCode) {
                    case 0:
                    case 5:
                    case 6: {
                        inv.top().onEvent(actionCode);
                        BagCell bag = (BagCell) inv.findById((byte) 60);
                        Item3 selectedItem;
                        if ((selectedItem = bag.selectedItem()) != null) {
                            selectedItem.place(bag.frames[0][0], bag.frames[0][1] + bag.frames[0][3] - 25, bag.frames[0][2]);
                            panel.setDialog(selectedItem);
                        } else {
                            panel.setDialog(null);
                        }

                        if (bag.confirmed) {
                            switch (bag.currentFrame) {
                                case -1:
                                    inv.closeDialog();
                                    this.showInsertForm();
                                    return;
                                default:
                                    if (bag.selectedItem() != null) {
                                        // Frame n inserts "[b" + (n+1) + "]". For example, frame 2
                                        // gives "[b3]", which parseTags() later resolves back to
                                        // bag slot 2.
                                        if (this.insertText("[b" + (bag.currentFrame + 1) + "]")) {
                                            inv.closeDialog();
                                            this.showInsertForm();
                                        } else {
                                            inv.closeDialog();
                                        }

                                        panel.setDialog(null);
                                    }
                                    return;
                            }
                        }
                        return;
                    }
                    // Cursor moves only refresh the preview; the picker is read from the top of
                    // the inventory stack.
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        BagCell bag = (BagCell) inv.top();
                        Item3 selectedItem;
                        if ((selectedItem = bag.selectedItem()) != null) {
                            selectedItem.place(bag.frames[0][0], bag.frames[0][1] + bag.frames[0][3] - 25, bag.frames[0][2]);
                            panel.setDialog(selectedItem);
                            return;
                        }
                        panel.setDialog(null);
                        return;
                    }
                    // Back also clears the preview so it is not drawn over the form.
                    case 7:
                        inv.closeDialog();
                        panel.setDialog(null);
                        this.showInsertForm();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Builds the native text form for typing. Its 30-character field is seeded with inputText, and
     * its label is the target's name for private messages or the channel name otherwise. The six
     * commands go to ChatCommandListener, which then owns the form.
     */
    public final void showInsertForm() {
        BaseCanvas.releaseKeys();
        Form form = new Form(this.title);
        TextField field = new TextField("", this.inputText, 30, TextField.ANY);
        StringItem warn = new StringItem(" Muc Insert: \u2029 [b so] mat hang ba lo: [b1]", "");
        StringItem tip = new StringItem(" Input # 1-9 cho thay dac tinh cua bieu thuc: # 1", "");
        ImageItem embed = new ImageItem(null, GameState.emotes.getImage(), ImageItem.LAYOUT_TOP, null);
        if (this.targetKind == 3) {
            field.setLabel(this.targetName + ":");
        } else {
            field.setLabel(Message.channelNames[this.targetKind] + ":");
        }

        form.append(field);
        form.append(tip);
        form.append(embed);
        form.append(warn);
        Command btnSend = new Command("Gui", Command.OK, 0);
        Command btnBack = new Command(" Quay lai", Command.BACK, 1);
        Command btnExpr = new Command(" vao cac bieu hien",   Command.OK, 1);
        Command btnItem = new Command(" chen muc",           Command.OK, 1);
        Command btnFast = new Command(" nhanh cum tu",          Command.OK, 1);
        Command btnMap  = new Command(" dua ten ban do hien tai",      Command.OK, 1);
        form.addCommand(btnSend);
        form.addCommand(btnBack);
        form.addCommand(btnExpr);
        form.addCommand(btnItem);
        form.addCommand(btnFast);
        form.addCommand(btnMap);
        form.setCommandListener(new ChatCommandListener(this, btnSend, field, btnBack, btnExpr, btnItem, btnFast, btnMap));
        context.midlet.display.setCurrent(form);
    }

    /**
     * Paints the frame, the visible tab's list and the tab strip, then any open overlays in a
     * fixed order (emote grid, bag picker, phrase list, menu). Popups and the inventory come last
     * so they sit on top.
     */
    public final void paint(Graphics g) {
        if (this.enabled) {
            g.setColor(235, 222, 211);
            g.fillRect(this.baseRect[0], this.baseRect[1], this.baseRect[2], this.baseRect[3]);
            g.setColor(139, 80, 80);
            g.drawRect(this.baseRect[0], this.baseRect[1], this.baseRect[2] - 1, this.baseRect[3] - 1);
            g.setColor(94, 11, 11);
            g.drawRect(this.baseRect[0] + 1, this.baseRect[1] + 1, this.baseRect[2] - 3, this.baseRect[3] - 3);
            messageLists[selectedTab].paint(g);
            g.setColor(16776960);

            for (int i = 0; i < tabLabels.length; ++i) {
                // The selected tab is filled with the panel colour and edged on its top and left;
                // the others are darker and edged on their bottom and right.
                if (i == selectedTab) {
                    g.setColor(235, 222, 211);
                    g.fillRect(this.buttonRects[i][0], this.buttonRects[i][1], this.buttonRects[i][2], this.buttonRects[i][3]);
                    g.setColor(0);
                    g.drawLine(this.buttonRects[i][0] + 1, this.buttonRects[i][1], this.buttonRects[i][2] + this.buttonRects[i][0] - 2, this.buttonRects[i][1]);
                    g.drawLine(this.buttonRects[i][0], this.buttonRects[i][1] + 1, this.buttonRects[i][0], this.buttonRects[i][3] + this.buttonRects[i][1] - 1);
                } else {
                    g.setColor(208, 177, 144);
                    g.fillRect(this.buttonRects[i][0], this.buttonRects[i][1], this.buttonRects[i][2], this.buttonRects[i][3]);
                    g.setColor(0);
                    g.drawLine(this.buttonRects[i][0] + 1, this.buttonRects[i][1] + this.buttonRects[i][3], this.buttonRects[i][2] + this.buttonRects[i][0] - 1, this.buttonRects[i][1] + this.buttonRects[i][3]);
                    g.drawLine(this.buttonRects[i][0] + this.buttonRects[i][2], this.buttonRects[i][1] + 1, this.buttonRects[i][0] + this.buttonRects[i][2], this.buttonRects[i][3] + this.buttonRects[i][1] - 1);
                }

                GameState.drawText(g, tabLabels[i], this.buttonRects[i][0] + (this.buttonRects[i][2] >> 1), this.buttonRects[i][1] + 2, 8013066, 1, Graphics.TOP | Graphics.HCENTER);
            }

            GameState.arrows.draw(g, 12, this.buttonRects[0][1], 1, 0);
            GameState.arrows.draw(g, 228, this.buttonRects[0][1], 2, 0);
            // The emote grid is drawn only while it exists and is enabled.
            BagCell fastPanel = (BagCell) context.inventory.findById((byte) 29);
            if (fastPanel != null && fastPanel.enabled) {
                int[] insertBtn = fastPanel.getFrameCopy(0);
                g.setColor(94, 11, 11);
                // A filled rectangle 2 px larger on each side makes the dark border.
                g.fillRect(insertBtn[0] - 2, insertBtn[1] - 2, insertBtn[2] + 4, insertBtn[3] + 4);
                g.setColor(235, 222, 211);
                g.fillRect(insertBtn[0], insertBtn[1], insertBtn[2], insertBtn[3]);
                GameState.drawText(g, " vao cac bieu hien", insertBtn[0] + (insertBtn[2] >> 1), insertBtn[1] + 5, 0, 1, Graphics.TOP | Graphics.HCENTER);
                int[] cellPos = new int[2];
                g.setColor(16755370);

                for (int i = 0; i < fastPanel.frameCount; ++i) {
                    fastPanel.cellPosition(i, cellPos);
                    g.fillRect(cellPos[0], cellPos[1], fastPanel.cellWidth, fastPanel.cellHeight);
                    // Emote i is taken from the sheet at x = i * emoteWidth and drawn 5 px inside
                    // its cell.
                    GameState.emotes.drawFrame(g, i * GameState.emoteWidth, 0, GameState.emoteWidth, GameState.emoteHeight, cellPos[0] + 5, cellPos[1] + 5, 0);
                }

                g.setColor(16776960);
                // Outline around the current cell.
                fastPanel.cellPosition(fastPanel.currentFrame, cellPos);
                g.drawRect(cellPos[0], cellPos[1], fastPanel.cellWidth, fastPanel.cellHeight);
            }

            BagCell pickPanel = (BagCell) context.inventory.findById((byte) 60);
            if (pickPanel != null) {
                if (pickPanel.enabled) {
                    int[] rect = pickPanel.getFrameCopy(0);
                    g.setColor(94, 11, 11);
                    g.fillRect(rect[0] - 2, rect[1] - 2, rect[2] + 4, rect[3] + 4);
                    g.setColor(16777215);
                    g.fillRect(rect[0], rect[1], rect[2], rect[3]);
                    g.setColor(235, 222, 211);
                    // Only the top part is recoloured; the bottom 25 px stays white as the band
                    // where the item preview is placed.
                    g.fillRect(rect[0], rect[1], rect[2], rect[3] - 25);
                    GameState.drawText(g, " chen muc", rect[0] + (rect[2] >> 1), rect[1] + 5, 0, 1, Graphics.TOP | Graphics.HCENTER);
                    int[] cellPos = new int[2];
                    g.setColor(16755370);

                    for (int i = 0; i < pickPanel.frameCount; ++i) {
                        pickPanel.cellPosition(i, cellPos);
                        g.setColor(16755370);
                        g.fillRect(cellPos[0], cellPos[1], pickPanel.cellWidth, pickPanel.cellHeight);
                        Item3 item = pickPanel.itemAt(i);
                        if (item != null) {
                            item.draw(g, cellPos[0], cellPos[1]);
                        }
                    }
                }

                // The item preview is drawn whenever the picker exists, even while it is disabled.
                if (BaseCanvas.instance.softKeys.dialog != null) {
                    Item3.drawDialog(g);
                }
            }

            ScrollList phraseList = (ScrollList) context.inventory.findById((byte) 18);
            if (phraseList != null) {
                phraseList.paintPopup(g, " cum tu pho bien", new int[]{8013066});
            }

            Command2 menu = (Command2) context.inventory.findById((byte) 8);
            if (menu != null) {
                menu.paint(g);
            }

            GameState.paintPopups(g);
            context.inventory.paint(g);
        }
    }

    public final void paintMessages(Graphics g, int rightPanelY) {
        // Both values shift by the same delta, so panelY becomes rightPanelY - chatAreaHeight
        // while scrollY keeps its offset. Example: panelY 280, rightPanelY 300, chatAreaHeight 40
        // gives delta 20, so panelY becomes 260 and scrollY drops by 20.
        this.scrollY -= this.panelY - (rightPanelY - GameState.chatAreaHeight);
        this.panelY -= this.panelY - (rightPanelY - GameState.chatAreaHeight);
        if (scrollQueue.size() > 0) {
            // Bit 1 marks the strip as animating; it is toggled off when a message leaves and set
            // again on the next paint if more remain.
            GameState.dirtyFlags |= 1;
            long now = System.currentTimeMillis();
            int drawCount = scrollQueue.size();
            if (drawCount > this.visibleCount) {
                drawCount = this.visibleCount;
            }

            int y = this.scrollY + 1;
            // Clip to the strip so messages above or below it are hidden.
            g.setClip(0, this.panelY, 240, GameState.chatAreaHeight);

            int i;
            // Background rows are drawn each frame before the messages.
            for (i = 0; i < GameState.rowCount; ++i) {
                this.background.draw(g, 0, this.panelY + i * GameState.rowHeight, Graphics.TOP | Graphics.LEFT);
            }

            Message msg;
            for (i = 0; i < drawCount; ++i) {
                msg = (Message) scrollQueue.elementAt(i);
                msg.draw(g, this.xOffset, y);
                y += msg.height;
            }

            // wait scrollDelay ms, then scroll up by one message line
            if (this.scrollDir == 0) {
                // The wait timer starts on the first paint after a reset.
                if (this.scrollStart == -1L) {
                    this.scrollStart = now;
                }

                if (now - this.scrollStart > FastTalkPanel.scrollDelay) {
                    this.scrollDir = -1;
                }
            } else {
                // Each move paint shifts 1 px. With a lineHeight of 12, twelve paints move up 12
                // px and then a new wait of scrollDelay begins.
                ++this.scrollTicks;
                if (GameState.abs(this.scrollTicks * this.scrollDir) >= Message.lineHeight) {
                    this.scrollDir = 0;
                    this.scrollStart = now;
                    this.scrollTicks = 0;
                }
            }

            this.scrollY += this.scrollDir;
            msg = (Message) scrollQueue.elementAt(0);
            // Once the whole first message has scrolled above panelY, it leaves the queue, the
            // strip resets, and the delay grows by 150 ms.
            if (this.scrollY <= this.panelY - msg.height) {
                this.scrollY = this.panelY;
                this.scrollStart = -1L;
                this.scrollDir = 0;
                this.scrollTicks = 0;
                scrollQueue.removeElementAt(0);
                adjustDelay(false);
                GameState.dirtyFlags ^= 1;
            }
        }

        // Restore the full-screen clip for later drawing.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the head of tickerQueue in the row just above rightPanelY, moving left 5 px per call
     * from x 240. Example: text 100 px wide is removed once the offset exceeds 340, on the 69th
     * call, when it reaches 345.
     */
    public final void paintTicker(Graphics g, int rightPanelY) {
        int y = rightPanelY - GameState.rowHeight;
        if (tickerQueue.size() > 0) {
            GameState.dirtyFlags |= 2;
            this.background.draw(g, 0, y, Graphics.TOP | Graphics.LEFT);
            Message msg = (Message) tickerQueue.elementAt(0);
            msg.drawText(g, msg.text, msg.links, this.tickerX - this.tickerOffset, y);
            this.tickerOffset += 5;
            if (this.tickerOffset > GameCanvas.smallFont.stringWidth(msg.text) + 240) {
                tickerQueue.removeElementAt(0);
                this.tickerOffset = 0;
                GameState.dirtyFlags ^= 2;
            }
        }
    }

    /**
     * Returns the frame rectangle shifted by -32, -58 in a new array; getFrameCopy() gives the
     * same result.
     */
    public final int[] getFrame(int index) {
        return new int[]{this.frames[index][0] - 32, this.frames[index][1] - 58, this.frames[index][2], this.frames[index][3]};
    }

    public final int[] getFrameCopy(int index) {
        int[] result = new int[4];
        result[0] = this.frames[index][0] - 32;
        result[1] = this.frames[index][1] - 58;
        result[2] = this.frames[index][2];
        result[3] = this.frames[index][3];
        return result;
    }

    /**
     * Shows a native form holding the message; PromptListener handles its two commands.
     */
    public final void showPrompt(String message) {
        Form popup = new Form(" Prompt");
        StringItem info = new StringItem(message, "");
        Command cmdOk = new Command("Xac dinh", Command.OK, 0);
        Command cmdBack = new Command(" Quay lai", Command.BACK, 1);
        popup.append(info);
        popup.addCommand(cmdOk);
        popup.addCommand(cmdBack);
        popup.setCommandListener(new PromptListener(this, cmdOk, cmdBack));
        context.midlet.display.setCurrent(popup);
    }

    /**
     * Inserts at cursorPos and moves the cursor past the new text. The total must stay at most 30:
     * with 28 characters typed, "#1" fits at 30 but "[b1]" would give 32, so a prompt is shown and
     * false is returned.
     */
    private boolean insertText(String newText) {
        StringBuffer buffer = new StringBuffer(this.inputText);
        if (this.cursorPos > buffer.length()) {
            this.cursorPos = buffer.length();
        }

        if (newText.length() + buffer.length() <= 30) {
            buffer.insert(this.cursorPos, newText);
            this.cursorPos += newText.length();
            this.inputText = buffer.toString();
            return true;
        } else {
            this.showPrompt(" Nhap cac ky tu vuot qua so luong toi da cua cac nhan vat!");
            return false;
        }
    }

    /**
     * Each entry is written as short offset, string label, int item id, byte type, byte level, the
     * order parseTags builds them in. It needs links to be set by parseTags first.
     */
    private void writeLinks(DataOutputStream out) throws IOException {
        // The link count is written by the caller before this call.
        for (int i = 0; i < this.links.length; ++i) {
            GameState.writeShort(out, ((Short) this.links[i].elementAt(0)).shortValue());
            GameState.writeString(out, (String) this.links[i].elementAt(1));
            GameState.writeInt(out, ((Integer) this.links[i].elementAt(2)).intValue());
            GameState.writeByte(out, ((Byte) this.links[i].elementAt(3)).byteValue());
            GameState.writeByte(out, ((Byte) this.links[i].elementAt(4)).byteValue());
        }
    }

    /**
     * Chooses the target before opening the input form. On a tab with messages, a selected message
     * with status -2 gives its own kind, and any other selected message gives a private reply (3).
     * On an empty tab, tab 0 gives kind 1 and other tabs give their own index.
     */
    private void send() {
        if (messageLists[selectedTab].messages.size() > 0) {
            if (MessageList.selected.status == -2) {
                this.targetKind = MessageList.selected.kind;
            } else {
                this.targetKind = 3;
            }
        } else if (selectedTab == 0) {
            this.targetKind = 1;
        } else {
            this.targetKind = selectedTab;
        }

        switch (this.targetKind) {
            case 3:
                // A private reply needs a selected message; its sender becomes the target.
                if (messageLists[selectedTab].getSelected() == null) {
                    GameState.showMessage(" Khong co tin cau thu!");
                    return;
                }

                this.targetId   = MessageList.selected.senderId;
                this.targetName = MessageList.selected.senderName;
                // Rejects a reply to the local player.
                if (this.targetId == GameState.mainPlayer.roleId) {
                    GameState.showMessage(" Khong the gui thong cao so huu!");
                    return;
                }

                // -5 is the sender id that onMessage() gives its own notices, which cannot be
                // answered.
                if (this.targetId == -5) {
                    GameState.showMessage("Khong the gui tin nhan tro chuyen!");
                    return;
                }
                break;
            case 4:
                // The check needs at least one item 56; the sender is the local player.
                if (Inventory2.getInstance().countItem(56) <= 0) {// loudspeaker
                    GameState.showMessage(" Khong co loa tuyen truyen tren the gioi");
                    return;
                }

                this.targetId   = GameState.mainPlayer.roleId;
                this.targetName = GameState.mainPlayer.name;
                break;
            default:
                this.targetId   = GameState.mainPlayer.roleId;
                this.targetName = GameState.mainPlayer.name;
        }

        // Reached only when the target checks pass.
        this.showInsertForm();
    }

    /**
     * Reads one server message of the given type. Types 33537 and 33542 give a kind 3 notice from
     * sender -5 only for certain values of the int read; type 33540 is kept only when the receiver
     * is the local player. Any message built is added to list 0 and to the list of its kind,
     * queued for scrolling, and shortens the scroll delay.
     */
    public static void onMessage(int type, DataInputStream stream) throws IOException {
        int senderId;
        Message msg = null;
        String senderName;
        switch (type) {
            case 33537:
                if ((senderId = GameState.readInt(stream)) != 0) {
                    msg = new Message((byte)3, " The gioi tin khong thanh cong!", -5, "He thong", null);
                }
                break;
            case 33538:
                senderId = GameState.readInt(stream);
                senderName = GameState.readString(stream);
                msg = new Message((byte)4, senderId, senderName, stream);
                // A negative sender id also puts the message in the ticker.
                if (senderId < 0) {
                    tickerQueue.addElement(msg);
                }
                break;
            case 33539:
                senderId = GameState.readInt(stream);
                senderName = GameState.readString(stream);
                msg = new Message((byte)1, senderId, senderName, stream);
                break;
            case 33540:
                senderId = GameState.readInt(stream);
                senderName = GameState.readString(stream);
                int receiverId = GameState.readInt(stream);
                if (receiverId == GameState.mainPlayer.roleId) {
                    msg = new Message((byte)3, senderId, senderName, stream);
                }
                break;
            case 33541:
                senderId = GameState.readInt(stream);
                senderName = GameState.readString(stream);
                msg = new Message((byte)2, senderId, senderName, stream);
                break;
            case 33542:
                if ((senderId = GameState.readInt(stream)) == 241) {
                    msg = new Message((byte)3, " Ho khong truc tuyen!", -5, "He thong", null);
                }
        }

        if (msg != null) {
            messageLists[0].add(msg);
            // msg.kind is 1 to 4 here, so each message is in list 0 and in exactly one other list.
            messageLists[msg.kind].add(msg);
            messageLists[selectedTab].refresh();
            scrollQueue.addElement(msg);
            adjustDelay(true);
        }
    }

    /**
     * Event 0 is a pointer press: a press inside a tab selects it, and any other press goes to the
     * list. Events 8 and 9 step tabs forward and back with wrap-around, so 4 goes to 0 and 0 goes
     * to 4.
     */
    public final void onEvent(byte eventType) {
        int i;
        if (eventType == 0) {
            for (i = 0; i < this.buttonRects.length; ++i) {
                if (GameState.isPointInRect(GameCanvas.pointerX, GameCanvas.pointerY, this.buttonRects[i])) {
                    selectTab(i);
                    return;
                }
            }

            messageLists[selectedTab].onEvent(eventType);
            return;
        }

        switch (eventType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 15:
                messageLists[selectedTab].onEvent(eventType);
                return;
            case 8:
                selectTab((selectedTab + 1) % 5);
                break;
            case 9:
                if (selectedTab == 0) {
                    selectTab(4);
                } else {
                    selectTab(selectedTab - 1);
                }
                break;
            default:
                return;
        }

        // Reached only after a tab change.
        messageLists[selectedTab].refresh();
    }

    /**
     * Sets the tab and re-selects the stored index of its list when that list is not empty; an
     * empty tab leaves MessageList.selected as it was.
     */
    private static void selectTab(int index) {
        selectedTab = (byte)index;
        messageLists[selectedTab].refresh();
        if (messageLists[selectedTab].messages.size() > 0) {
            messageLists[selectedTab].select(messageLists[selectedTab].selectedIndex);
        }

    }

    /**
     * Points the next message at a private target (kind 3) with the given id, and uses message as
     * the target name.
     */
    public final void setTarget(byte targetKind, int targetId, String message) {
        this.targetKind = 3;
        this.targetId   = targetId;
        this.targetName = message;
    }

    // more pending messages scroll faster, between 1000 and 3000 ms
    private static void adjustDelay(boolean shorter) {
        // Example: from 3000, each incoming or sent message takes 150 off, so 14 in a row would
        // reach 900 and are clamped to 1000; each message that scrolls away adds 150 back.
        if (shorter) {
            FastTalkPanel.scrollDelay -= 150L;
            if (FastTalkPanel.scrollDelay < 1000L) {
                FastTalkPanel.scrollDelay = 1000L;
            }
        } else {
            FastTalkPanel.scrollDelay += 150L;
            if (FastTalkPanel.scrollDelay > 3000L) {
                FastTalkPanel.scrollDelay = 3000L;
            }
        }

    }

    /**
     * Echoes a sent message locally with the current target and text, in list 0 and in the
     * target's list, and queues it for scrolling like an incoming one.
     */
    public final void addMessage(Vector[] chips) {
        this.lastSent = new Message(this.targetKind, this.messageText, this.targetId, this.targetName, chips);
        messageLists[0].add(this.lastSent);
        messageLists[this.targetKind].add(this.lastSent);
        messageLists[selectedTab].refresh();
        scrollQueue.addElement(this.lastSent);
        adjustDelay(true);
    }

    // replaces [bN] tags with linked bag items, then sends the message
    public final void parseTags() {
        // Room for 10 links; chipCount counts those actually resolved.
        Vector[] chipArray = new Vector[10];
        int chipCount = 0;
        char[] chars = this.messageText.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] == '[') {
                int bracketLen = 0;
                // At least two characters must follow '['; otherwise scanning stops.
                if (i + 2 > chars.length - 1) {
                    break;
                }

                // "[b3]" has its ']' at i+3 (one digit), "[b12]" at i+4 (two digits); any other
                // shape leaves bracketLen 0 and no slot.
                if (i + 3 < chars.length && chars[i + 3] == ']') {
                    bracketLen = 1;
                } else if (i + 4 < chars.length && chars[i + 4] == ']') {
                    bracketLen = 2;
                }

                int chipKind = -1;
                // Only 'b' leads to an item lookup below; the other letters set a kind, but their
                // tags stay in the text.
                switch (chars[i + 1]) {
                    case 'b':
                        chipKind = 0;
                        break;
                    case 'c':
                        chipKind = 1;
                        break;
                    case 'z':
                        chipKind = 2;
                        break;
                    case 'r':
                        chipKind = 20;
                }

                if (chipKind != -1) {
                    byte chipSlot = -1;
                    switch (bracketLen) {
                        case 1:
                            if (chars[i + 2] >= '0' && chars[i + 2] <= '9') {
                                // The digit is 1-based: "[b3]" gives slot 2, and "[b0]" gives -1,
                                // which is ignored.
                                chipSlot = (byte)(chars[i + 2] - 48 - 1);
                            }
                            break;
                        case 2:
                            if (chars[i + 2] >= '0' && chars[i + 2] <= '9' && chars[i + 3] >= '0' && chars[i + 3] <= '9') {
                                // "[b12]" gives (1*10 + 2) - 1 = slot 11.
                                chipSlot = (byte)((chars[i + 2] - 48) * 10 + (chars[i + 3] - 48) - 1);
                            }
                    }

                    if (chipSlot >= 0) {
                        Item3 chipItem = null;
                        switch (chipKind) {
                            case 0:
                                chipItem = Inventory2.getInstance().getItem(0, chipSlot);
                        }

                        if (chipItem != null) {
                            Vector chipData = new Vector();
                            // The offset is the tag's position in the text after earlier tags are
                            // removed. Example: "hi [b1] x" stores offset 3 and leaves "hi  x".
                            chipData.addElement(new Short((short)i));
                            chipData.addElement(new String("[" + chipItem.getName() + "]"));
                            chipData.addElement(new Integer(chipItem.getId()));
                            chipData.addElement(new Byte(chipItem.type));
                            chipData.addElement(new Byte((byte)chipItem.getLevel()));
                            chipArray[chipCount] = chipData;
                            ++chipCount;
                            // The tag (4 or 5 characters) is cut out and i steps back, so scanning
                            // resumes at the character that moved into position i.
                            chars = GameState.removeChars(chars, i, bracketLen == 1 ? 4 : 5);
                            --i;
                        }
                    }
                }
            }
        }

        this.messageText = new String(chars);
        this.links = new Vector[chipCount];

        for (int j = 0; j < chipCount; ++j) {
            this.links[j] = chipArray[j];
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            // Each payload is the text, the link count and the links, with the target id in front
            // for private messages. Each kind has its own send code, and any other kind sends
            // nothing.
            switch (this.targetKind) {
                case 1:
                    GameState.writeString(dos, this.messageText);
                    GameState.writeInt(dos, this.links.length);
                    this.writeLinks(dos);
                    NetMessages.sendRaw(770, baos.toByteArray());
                    break;
                case 2:
                    GameState.writeString(dos, this.messageText);
                    GameState.writeInt(dos, this.links.length);
                    this.writeLinks(dos);
                    NetMessages.sendRaw(772, baos.toByteArray());
                    break;
                case 3:
                    GameState.writeInt(dos, this.targetId);
                    GameState.writeString(dos, this.messageText);
                    GameState.writeInt(dos, this.links.length);
                    this.writeLinks(dos);
                    NetMessages.sendRaw(771, baos.toByteArray());
                    break;
                case 4:
                    GameState.writeString(dos, this.messageText);
                    GameState.writeInt(dos, this.links.length);
                    this.writeLinks(dos);
                    NetMessages.sendRaw(769, baos.toByteArray());
                    break;
                default:
                    break;
            }
        } catch (Exception  e) {
            e.printStackTrace();
        }

        this.addMessage(this.links);
    }

    /**
     * Writes the count and the UTF strings in the layout the constructor reads, then stores them
     * as record "fastTalkData".
     */
    public final void savePhrases() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            GameState.writeInt(dos, this.phrases.length);

            for (int i = 0; i < this.phrases.length; ++i) {
                GameState.writeUTF(dos, this.phrases[i]);
            }

            GameState.recordStore(false, baos.toByteArray(), "fastTalkData");
        } catch (Exception  e) {
            e.printStackTrace();
        }

    }

    static {
        // When nothing is stored, this array sets how many phrases exist; handleAction() also uses
        // it to reset a single entry.
        defaultPhrases = new String[]{" Xin chao \u2029", " Cam on ban", " Tam biet", " dung nhu cac luc luong! !", " \u56e7 ......", " T\u00f4i \u0111\u00e3 c\u00f3 m\u1ed9t \u0111i", " vv", "...."};
        // The label order matches messageLists: index 0 is the all-messages list and 1 to 4 are
        // the message kinds.
        tabLabels = new String[]{"Tong", " khu vuc", "Doi ngu", " Whisper", "The gioi"};
        // The delay starts at the slowest scroll, 3000 ms.
        FastTalkPanel.scrollDelay = 3000L;
    }
}
