/*
 * GameCanvas is the full-screen canvas that drives the game. Once it is shown, it starts a thread
 * that repaints about every 70 ms. Each paint dispatches network input and advances global timers.
 * It then either hands drawing to the current BaseCanvas screen or draws a connection status
 * screen chosen by state. Key and pointer callbacks set bits in keysPressed, keysHeld and
 * keysReleased, which handlePointer and the screens read; addItem and removeItemAt keep the
 * ScrollList with id 92 sized to the shared itemList of EntryData entries.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

// =====================================================================
// GameCanvas — main canvas of the game.
// Handles: repaint loop, key and pointer state, connection status
// screens, text input forms and the list of notification entries.
// =====================================================================
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Maps a key code from 0 to 127 to a bit position in the key masks, or -1 when unmapped;
     * keyPressed and keyReleased index it after folding negative codes.
     */
    private static final byte[] keyIndexTable;
    /**
     * The font height is cast to a byte, so only values up to 127 keep their sign.
     */
    public static final byte smallFontHeight;
    /**
     * The pixel width is cast to a byte, so a width over 127 would wrap to a negative value.
     */
    public final static byte labelWidth = (byte) Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("Quoc gia");
    /**
     * keysPressed and keysReleased collect bits since the last paint, whose finally block zeroes
     * them; keysHeld keeps a bit until its key or the pointer is released.
     */
    public int keysPressed = 0;
    public int keysHeld = 0;
    public int keysReleased = 0;
    /**
     * Shared static pointer coordinates; the pointer callbacks overwrite them and handlePointer
     * reads them for hit tests.
     */
    public static int pointerX;
    public static int pointerY;
    /**
     * Each mask ORs bit positions taken from keyIndexTable, for example keyMaskBack 131072 is 1 <<
     * 17, the slot buildKeyTable stores for key code -6.
     */
    public static int keyMaskSoftRight;
    public static int keyMaskUp;
    public static int keyMaskDown;
    public static int keyMaskLeft;
    public static int keyMaskRight;
    public static int keyMaskOk;
    public static int keyMaskBack;
    public static int keyMaskSoftLeft;
    public static int keyMaskBg;

    public TradeScreen softKeys;
    public static Font smallFont;
    public static Font bigFont;
    public static String[] lineCountLabels;
    public byte mode;
    /**
     * paint draws through currentScreen in state 0, and switchScreen replaces it.
     */
    public BaseCanvas currentScreen;
    public BaseCanvas previousScreen;
    Account textInputRequest;
    public LoginScreen connector;
    public Inventory inventory;
    long lastFrameTime;
    /**
     * Soft key tap areas as {x, y, width, height}; handlePointer tests them with
     * GameState.isInsideRect.
     */
    public short[] softKeyLeftRect = {0, 301, 50, 19};
    public short[] softKeyRightRect = {190, 301, 50, 19};
    public Sprite focusedItem;
    public GroupScene introScreen;
    public LogoScreen logoScreen;
    public LobbyScreen lobbyScreen;
    public byte sceneIndex;
    public byte pendingAction;
    public byte frameCounter;
    public byte pendingState;
    /**
     * Set while the pointer is held and consumed by the next tap, so a tap counts only after
     * handlePointer has seen the press.
     */
    private boolean pressPending;
    /**
     * Set when a press switches the active panel, so the tap that follows is swallowed instead of
     * acting on the new panel.
     */
    boolean skipClick;
    public Sprite drawBuffer;
    /**
     * Holds {panel index, frame index} of the last pointer hit, with -1 as the panel when nothing
     * was hit.
     */
    private int[] selectedCell;
    private boolean started;
    /**
     * Picks what paint draws: 0 the current screen or a connecting box, 3 a wait on pending
     * messages, 6 a connect attempt, 2, 4, 5 and 7 message screens; other values draw nothing.
     */
    private byte state;
    private long nowMillis;
    /**
     * Time after which state 0 sends sendRaw(4, null) again; each send pushes it 30000 ms ahead.
     */
    private long retryDeadlineMillis;
    /**
     * Twelve angles in degrees, one per spinner dot.
     */
    private short[] spinnerAngles;
    public Vector itemList;
    /**
     * Keeps NetMessages.pendingIds across a reconnect: state 6 saves them and state 3 restores
     * them.
     */
    private int[] pendingData;
    /**
     * First holds the frame's start time, then the time one repaint took.
     */
    private long frameDurationMillis;

    static Sprite[] constImages;
    Sprite backgroundImage;
    Sprite overlayImage;
    Sprite shadowImage;
    Sprite addPointImage;
    Sprite matterImage;
    Sprite[] spareImages;
    Sprite[] menuNumberImages;
    Sprite[] blackNumberImages;
    Sprite[] whiteNumberImages;
    public Sprite pendingImage;
    public Sprite[] logoImages;
    public int pendingLoads;
    GameMIDlet midlet = null;
    private Icon loadingSprite;
    private Icon frameSprite;
    /**
     * run keeps looping only while this field still refers to the running thread.
     */
    private volatile Thread gameThread;

    /**
     * The constructor builds the screens, fonts, socket client and spinner angles, starting on
     * logoScreen; itemList, frameSprite and the shared sprites are created later by loadAssets.
     */
    public GameCanvas(GameMIDlet midlet) {
        lastFrameTime = 0L;
        sceneIndex = 0;
        mode = 0;
        pendingAction = 0;
        pendingState = 0;
        frameCounter = 0;
        introScreen = null;
        logoScreen = null;
        lobbyScreen = null;
        currentScreen = null;
        previousScreen = null;
        softKeys = null;
        connector = new LoginScreen(this);
        inventory = new Inventory();
        selectedCell = new int[] {-1, 0};
        drawBuffer = null;
        focusedItem = null;
        pendingImage = null;
        started = false;
        state = 0;
        nowMillis = 0L;
        retryDeadlineMillis = 0L;
        pendingData = null;
        spareImages = null;
        loadingSprite = null;
        spinnerAngles = new short[12];
        blackNumberImages = null;
        whiteNumberImages = null;
        matterImage = null;
        addPointImage = null;
        backgroundImage = null;
        overlayImage = null;
        shadowImage = null;
        skipClick = false;
        pressPending = false;
        textInputRequest = null;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        introScreen = new GroupScene(this);
        logoScreen = new LogoScreen(this);
        lobbyScreen = new LobbyScreen(this);
        softKeys = new TradeScreen(this);
        currentScreen = logoScreen;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        GameState.socketClient = new SocketClient();
        loadingSprite = new Icon("loading.spk");
        // Starting angles 0, 30, ..., 330 space the twelve dots evenly around a full circle.
        for (int i = 0; i < spinnerAngles.length; i++) {
            spinnerAngles[i] = (short) (i * 30);
        }
        GameState.startTick = GameState.computeStartTick();
        GameState.limitValue = GameState.computeLimit();
    }

    /**
     * Non-type-4 entries replace any entry with the same type and id and go to the end, so
     * re-adding an entry moves it last. Label bounds are built only when ScrollList 92 exists.
     * Needs itemList, which loadAssets or reset creates.
     */
    public final void addItem(EntryData entry) {
        ScrollList scrollList;
        int existingIndex;
        EntryData existing;

        if (entry.type == 4) {
            // type-4 entries go to the front; the entry is dropped
            // when the first entry already is of type 4
            if (this.itemList.size() != 0) {
                existing = (EntryData)this.itemList.elementAt(0);
                if (existing.type != 4) {
                    this.itemList.insertElementAt(entry, 0);
                }
            } else {
                this.itemList.addElement(entry);
            }
            // The size is pushed to the ScrollList even when the type-4 entry was dropped.
            scrollList = (ScrollList)this.inventory.findById((byte)92);
            if (scrollList != null) {
                scrollList.setItemCount(this.itemList.size());
            }
            return;
        }

        // linear scan: look for an already-present entry with same type+id
        existingIndex = -1;
        int size = this.itemList.size();
        for (int i = 0; i < size; i++) {
            existing = (EntryData)this.itemList.elementAt(i);
            if (existing.type == entry.type && existing.id == entry.id) {
                existingIndex = i;
                break;
            }
        }
        // The old copy is removed before appending, so this path leaves a single entry for each
        // type and id.
        if (existingIndex >= 0) {
            removeItemAt(existingIndex);
        }
        this.itemList.addElement(entry);
        scrollList = (ScrollList)this.inventory.findById((byte)92);
        if (scrollList != null) {
            scrollList.setItemCount(this.itemList.size());
            entry.bounds = GameState.createLabel(entry.text, 10, new int[] {0});
        }
    }

    /**
     * Called once from showNotify; the new thread runs run() on this canvas.
     */
    private synchronized void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Reuses one 176 x 210 offscreen sprite, creating it on first use or resetting it to
     * clearColor otherwise; drawProgressBar later blits it at (32, 58).
     */
    public final Graphics beginFrame(int clearColor) {
        if (this.drawBuffer == null) {
            this.drawBuffer = new Sprite(176, 210, clearColor);
        } else {
            this.drawBuffer.setBounds(0, 0, 176, 210, clearColor);
        }
        return this.drawBuffer.getGraphics();
    }

    /**
     * Replaces the canvas with a native Form; the request stays in textInputRequest for
     * InputCommandListener, and showMainMenu puts the canvas back.
     */
    public final void showTextInput(Account request) {
        BaseCanvas.releaseKeys();
        Form form = new Form(request.label);
        Command confirm = new Command("Xac dinh", Command.OK, 0);
        Command back = new Command(" Quay lai", Command.CANCEL, 1);
        form.addCommand(confirm);
        form.addCommand(back);
        TextField field = new TextField(request.label, request.text, request.maxLength, TextField.ANY);
        form.append(field);
        this.textInputRequest = request;
        form.setCommandListener(new InputCommandListener(this, confirm, field, back));
        this.midlet.display.setCurrent(form);
    }

    /**
     * Returns GameState.scratchPoint, a shared array the next call overwrites, so callers read it
     * at once. Without the loading sprite the whole screen is filled black and a new {120, 160} is
     * returned. A null position draws at (0, 0) over a full 240 x 320 fill.
     */
    public final int[] drawLoadingSpinner(Graphics graphics, int frameIndex, int[] position, int radius) {
        if (this.loadingSprite != null) {
            int x1;
            int y1;
            if (position == null) {
                x1 = 0;
                y1 = 0;
            } else {
                x1 = position[0];
                y1 = position[1];
            }
            fillRectArea(graphics, 16113847, position);
            this.loadingSprite.draw(graphics, x1, y1, frameIndex, 0);
            // With a positive radius the twelve dots use sprite frames 0 to 11. The returned point
            // is then the frame's rect entry 1 instead of entry 0, offset by the draw position in
            // both cases.
            if (radius > 0) {
                this.loadingSprite.getFrameRect(frameIndex, 0, GameState.scratchPoint);
                GameState.scratchPoint[0] += x1;
                GameState.scratchPoint[1] += y1;
                // dots circle around the frame's anchor, one degree per frame
                for (int i = 0; i < this.spinnerAngles.length; i++) {
                    int dx = radius * GameState.cos(this.spinnerAngles[i]) >> 14;
                    int dy = radius * GameState.sin(this.spinnerAngles[i]) >> 14;
                    this.loadingSprite.draw(graphics, GameState.scratchPoint[0] + dx, GameState.scratchPoint[1] + dy, i, 0);
                    // An angle of 359 becomes 360 and wraps to 0, keeping every angle in 0 to 359.
                    spinnerAngles[i]++;
                    if (spinnerAngles[i] >= 360) {
                        spinnerAngles[i] -= 360;
                    }
                }
                this.loadingSprite.getFrameRect(frameIndex, 1, GameState.scratchPoint);
                GameState.scratchPoint[0] += x1;
                GameState.scratchPoint[1] += y1;
                return GameState.scratchPoint;
            }
            this.loadingSprite.getFrameRect(frameIndex, 0, GameState.scratchPoint);
            GameState.scratchPoint[0] += x1;
            GameState.scratchPoint[1] += y1;
            return GameState.scratchPoint;
        } else {
            fillRectArea(graphics, 0, null);
            return new int[] {120, 160};
        }
    }

    /**
     * Composes the offscreen buffer at (32, 58), an optional 176 x 6 bar at y 262 and the frame
     * sprite on top; a negative color skips the bar. Needs drawBuffer from beginFrame or
     * getGraphics and frameSprite from loadAssets.
     */
    public final void drawProgressBar(Graphics g, int progressColor) {
        this.drawBuffer.draw(g, 32, 58, Graphics.TOP | Graphics.LEFT);
        if (progressColor >= 0) {
            g.setColor(progressColor);
            g.fillRect(32, 262, 176, 6);
        }
        this.frameSprite.draw(g, 32, 58, 0, 0);
    }

    public final void drawFrame(Graphics g) {
        this.frameSprite.draw(g, 32, 58, 0, 0);
    }

    /**
     * Centers the icon on the rect: bounds {10, 20, 40, 30} draw at (30, 35).
     */
    public static void drawCenteredIcon(Graphics graphics, int[] bounds) {
        GameState.uiModuleIcon.drawModule(graphics,
                bounds[0] + (bounds[2] >> 1),
                bounds[1] + (bounds[3] >> 1),
                0, 0);
    }

    /**
     * A null rect means the whole 240 x 320 screen.
     */
    public static void fillRectArea(Graphics graphics, int color, int[] rect) {
        if (rect == null) {
            graphics.setColor(color);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            graphics.setColor(color);
            graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
        }
    }

    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * The single GameCanvas is held in BaseCanvas.instance, which this returns.
     */
    public static GameCanvas getInstance() {
        return BaseCanvas.instance;
    }

    /**
     * Unlike beginFrame, this never clears an existing buffer; it only creates one cleared to 0
     * when none exists.
     */
    public final Graphics getGraphics() {
        if (this.drawBuffer == null) {
            this.drawBuffer = new Sprite(176, 210, 0);
        }
        return this.drawBuffer.getGraphics();
    }

    /**
     * Hiding does not stop the thread; run just skips the repaint while isShown is false.
     */
    protected final void hideNotify() {
    }

    public final boolean hasItems() {
        return this.itemList.size() > 0;
    }

    /**
     * Sets the key's bit in both keysPressed and keysHeld; codes above 127 after folding are
     * ignored.
     */
    protected final void keyPressed(int keyCode) {
        // Negative device key codes are folded to their absolute value, so both signs share one
        // table slot.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        if (keyCode > 127) {
            return;
        }
        // A code with no mapping reads -1, and Java masks the shift count to five bits, so such
        // keys set bit 31.
        int mask = 1 << keyIndexTable[keyCode];
        this.keysPressed |= mask;
        this.keysHeld |= mask;
    }

    /**
     * Clears the bit from keysHeld and records it in keysReleased until the current paint ends.
     */
    protected final void keyReleased(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        if (keyCode > 127) {
            return;
        }
        int mask = 1 << keyIndexTable[keyCode];
        this.keysReleased |= mask;
        this.keysHeld &= ~mask;
    }

    /**
     * Returns false when platformRequest throws, leaving the connection alone; on success an open
     * socket gets message 2 and is disconnected.
     */
    private boolean requestPlatform(String url) {
        try {
            this.midlet.platformRequest(url);
        } catch (Exception ex) {
            return false;
        }
        if (GameState.socketClient.isOpen()) {
            NetMessages.sendMessage(2);
            GameState.socketClient.disconnect();
        }
        return true;
    }

    /**
     * Loads the shared sprites and panels into GameState statics and ends with
     * GameState.startGame. It also replaces itemList with an empty Vector, so each later call, as
     * from setState, drops all entries.
     */
    protected final void loadAssets() {
        GameState.pkLevelIcon = new Icon("pk_lv.spk");
        GameState.uiSprites = new Icon("ui.spk", false);
        GameState.playerBoyIcon = new Icon("playerboy.spk");
        GameState.playerGirlIcon = new Icon("playergirl.spk");
        GameState.faceIcon = new Icon("face.spk");
        GameState.hairIcon = new Icon("hair.spk");
        GameState.capIcon = new Icon("cap.spk");
        GameState.armorIcon = new Icon("armor.spk");
        GameState.armIcon = new Icon("arm.spk");
        GameState.warEffectIcon = new Icon("war_effect.spk");
        GameState.effectIcon = new Icon("effect.spk");
        this.menuNumberImages = Icon.loadSprites("num_menu.spk");
        GameState.uiIcon = new Icon("icon.spk", false);
        GameState.parties = new Party[50];
        GameState.animations = new AnimationSet();
        this.matterImage = GameState.loadImage("matter.png");
        this.addPointImage = GameState.loadImage("add_point.png");
        ResourceManager.load();
        this.blackNumberImages = Icon.loadSprites("num_black.spk");
        this.whiteNumberImages = Icon.loadSprites("num_white.spk");
        GameState.uiModuleIcon = new Icon("ui_module.spk");
        this.itemList = new Vector(30);
        this.frameSprite = new Icon("ui_frame.spk");
        GameCanvas.constImages = Icon.loadSprites("cons.spk");
        (GameState.redDot = new Sprite(14, 14, 16711680)).setAlpha(128);
        (GameState.blackDot = new Sprite(14, 14, 0)).setAlpha(128);
        GameState.itemFrame = new Icon("item.spk");
        GameState.itemIcons = new Icon("equip.spk");
        GameState.effectIcons = new Icon("item_effect.spk");
        (GameState.lockedOverlay = new Sprite(16, 16, 0xff0000)).setAlpha(128);
        GameState.arrows = new Icon("arrows.spk");
        GameState.emoteWidth = 16;
        GameState.emoteHeight = 16;
        // The emote strip is nine 16-pixel cells: 9 * 16 = 144 by 16 pixels.
        GameState.emotes = new Sprite(9 * GameState.emoteWidth, GameState.emoteHeight, 0xffffff);
        GameState.chatPanel = new FastTalkPanel((byte)33, 240, 320, 0, 0, 20);
        GameState.faceImage = GameState.loadImage("face.png");
        GameState.startGame();
    }

    /**
     * The MIDlet is destroyed only when the platform request succeeded; a failure leaves the game
     * running.
     */
    public final void openUrlAndExit(String url) {
        if (requestPlatform(url)) {
            this.midlet.notifyDestroyed();
        }
    }

    /**
     * Runs under this canvas's monitor, the same one run waits on and startThread locks, so a
     * frame's work is not split by those blocks.
     */
    protected final void paint(Graphics screen) {
        try {
            GameState.rendering = false;
            synchronized (this) {
                GameState.socketClient.dispatchIncoming();
                screen.setFont(GameCanvas.smallFont);
                // The tick wraps back to 0 instead of going negative after overflow.
                GameState.tick++;
                if (GameState.tick < 0) {
                    GameState.tick = 0;
                }
                // Each timer i counts 0 to i - 1 and wraps, so animTimers[3] runs 0, 1, 2, 0;
                // slots 0 and 1 are left alone.
                for (int i = 2; i < GameState.animTimers.length; i++) {
                    GameState.animTimers[i]++;
                    if (GameState.animTimers[i] >= i) {
                        GameState.animTimers[i] = 0;
                    }
                }
                switch (this.state) {
                    case 0:
                        // When flushOutgoing returns false the connecting box replaces the current
                        // screen for this frame.
                        if (GameState.socketClient.flushOutgoing()) {
                            if (GameState.socketClient.isReady()) {
                                this.nowMillis = System.currentTimeMillis();
                                // At most one sendRaw(4, null) goes out per 30 seconds while the
                                // socket reports ready.
                                if (this.nowMillis >= this.retryDeadlineMillis) {
                                    this.retryDeadlineMillis = this.nowMillis + 30000L;
                                    NetMessages.sendRaw(4, null);
                                }
                            }
                            this.currentScreen.paint(screen);
                            break;
                        }
                        drawConnecting(screen);
                        break;
                    case 2: {
                        int[] spinnerPoint = this.drawLoadingSpinner(screen, 12, null, 80);
                        GameState.drawText(screen, "Het gio ket noi", spinnerPoint[0], spinnerPoint[1], 7289603, Graphics.TOP | Graphics.HCENTER);
                        TradeScreen.drawSoftKeys(screen, " Ket noi lai", " Thoat");
                        // Key bit 131072 or a tap in the left corner resets state to 0 and calls
                        // exitToMenu; bit 262144 or a tap in the right corner ends the MIDlet.
                        // Both checks run, so the exit can still fire in the same frame.
                        if (BaseCanvas.isKeyPressed(131072)) {
                            this.setState((byte)0);
                            this.connector.exitToMenu();
                        } else if (BaseCanvas.wasTapped() && BaseCanvas.isTapInRect(new int[]{0, 300, 50, 20})) {
                            this.setState((byte)0);
                            this.connector.exitToMenu();
                        }
                        if (BaseCanvas.isKeyPressed(262144)) {
                            this.midlet.notifyDestroyed();
                            break;
                        }
                        if (BaseCanvas.wasTapped() && BaseCanvas.isTapInRect(new int[]{190, 300, 50, 20})) {
                            this.midlet.notifyDestroyed();
                        }
                        break;
                    }
                    case 3: {
                        // Stays on the spinner until NetMessages.pendingCount reaches zero. It
                        // then restores the ids saved in state 6, if any, sends a heartbeat and
                        // returns to state 0.
                        if (NetMessages.pendingCount > 0) {
                            int[] spinnerPoint = this.drawLoadingSpinner(screen, 12, null, 80);
                            GameState.drawText(screen, " Ket noi mang", spinnerPoint[0], spinnerPoint[1], 7289603, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        if (this.pendingData != null) {
                            NetMessages.pendingCount = (NetMessages.pendingIds = this.pendingData).length;
                            this.pendingData = null;
                        } else {
                            NetMessages.pendingCount = 0;
                        }
                        GameState.socketClient.sendHeartbeat();
                        this.retryDeadlineMillis = this.nowMillis + 30000L;
                        this.setState((byte)0);
                        break;
                    }
                    case 4: {
                        int[] spinnerPoint = this.drawLoadingSpinner(screen, 12, null, 80);
                        GameState.drawText(screen, " Ngat ket noi tu may chu", spinnerPoint[0], spinnerPoint[1], 7289603, Graphics.TOP | Graphics.HCENTER);
                        TradeScreen.drawSoftKeys(screen, " Ket noi lai", " Thoat");
                        if (BaseCanvas.isKeyPressed(131072)) {
                            this.setState((byte)0);
                            this.connector.exitToMenu();
                        } else if (BaseCanvas.wasTapped() && BaseCanvas.isTapInRect(new int[]{0, 300, 50, 20})) {
                            this.setState((byte)0);
                            this.connector.exitToMenu();
                        }
                        if (BaseCanvas.isKeyPressed(262144)) {
                            this.midlet.notifyDestroyed();
                            break;
                        }
                        if (BaseCanvas.wasTapped() && BaseCanvas.isTapInRect(new int[]{190, 300, 50, 20})) {
                            this.midlet.notifyDestroyed();
                        }
                        break;
                    }
                    case 5: {
                        int[] spinnerPoint = this.drawLoadingSpinner(screen, 12, null, 80);
                        GameState.drawText(screen, " May chu ket noi khong thanh", spinnerPoint[0], spinnerPoint[1], 7289603, Graphics.TOP | Graphics.HCENTER);
                        TradeScreen.drawSoftKeys(screen, " Ket noi lai", " Thoat");
                        if (BaseCanvas.isKeyPressed(131072)) {
                            this.setState((byte)0);
                            this.connector.exitToMenu();
                        } else if (BaseCanvas.wasTapped() && BaseCanvas.isTapInRect(new int[]{0, 300, 50, 20})) {
                            this.setState((byte)0);
                            this.connector.exitToMenu();
                        }
                        if (BaseCanvas.isKeyPressed(262144)) {
                            this.midlet.notifyDestroyed();
                            break;
                        }
                        if (BaseCanvas.wasTapped() && BaseCanvas.isTapInRect(new int[]{190, 300, 50, 20})) {
                            this.midlet.notifyDestroyed();
                        }
                        break;
                    }
                    case 6:
                        // connect runs inside paint on the repaint thread; a failed attempt
                        // switches to state 5 and its failure screen.
                        synchronized (this) {
                            if (GameState.socketClient.connect()) {
                                // The pending ids are saved before the handshake so state 3 can
                                // put them back.
                                this.pendingData = NetMessages.pendingIds;
                                GameState.socketClient.sendHandshake();
                            } else {
                                this.setState((byte)5);
                            }
                        }
                        drawConnecting(screen);
                        break;
                    case 7: {
                        int[] spinnerPoint = this.drawLoadingSpinner(screen, 12, null, 80);
                        GameState.drawText(screen, " Hay su dung tro choi dien thoai di dong", spinnerPoint[0], spinnerPoint[1], 7289603, Graphics.TOP | Graphics.HCENTER);
                        // Only an exit soft key is offered here.
                        TradeScreen.drawSoftKeys(screen, null, " Thoat");
                        if (BaseCanvas.isKeyPressed(262144)) {
                            this.midlet.notifyDestroyed();
                            break;
                        }
                        if (BaseCanvas.wasTapped() && BaseCanvas.isTapInRect(new int[]{190, 300, 50, 20})) {
                            this.midlet.notifyDestroyed();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Edge bits live for exactly one paint, even when the frame threw.
            this.keysPressed = 0;
            this.keysReleased = 0;
        }
    }

    /**
     * Draws a 120 x 64 box centered on (120, 160) holding two text lines.
     */
    private static void drawConnecting(Graphics screen) {
        screen.setColor(66, 8, 7);
        screen.fillRect(60, 128, 120, 64);
        GameState.drawText(screen, " Ket noi mang", 120, 144, 16777215, 1, Graphics.TOP | Graphics.HCENTER);
        GameState.drawText(screen, " Xin vui long cho", 120, 164, 16777215, 1, Graphics.TOP | Graphics.HCENTER);
    }

    protected final void pointerDragged(int x, int y) {
        GameCanvas.pointerX = x;
        GameCanvas.pointerY = y;
    }

    /**
     * Pointer presses share the key masks as bit 0x100000, bit 20, the same bit buildKeyTable
     * assigns to key code 0.
     */
    protected final void pointerPressed(int x, int y) {
        this.keysPressed |= 0x100000;
        this.keysHeld |= 0x100000;
        GameCanvas.pointerX = x;
        GameCanvas.pointerY = y;
    }

    protected final void pointerReleased(int x, int y) {
        // A release counts only if a press was recorded, so stray releases change nothing.
        if ((this.keysHeld & 0x100000) != 0) {
            this.keysReleased |= 0x100000;
            this.keysHeld &= ~0x100000;
            GameCanvas.pointerX = x;
            GameCanvas.pointerY = y;
        }
    }

    /**
     * Only the first entry matching both type and id is removed.
     */
    public final void removeItem(EntryData entry) {
        int n = this.itemList.size();
        EntryData data;
        for (int i = 0; i < n; ++i) {
            data = (EntryData)this.itemList.elementAt(i);
            if (entry.type != data.type) continue;
            if (entry.id != data.id) continue;
            this.removeItemAt(i);
            return;
        }
    }

    /**
     * Out-of-range indices, including any index on an empty list, are ignored.
     */
    public final void removeItemAt(int index) {
        if (this.itemList.size() == 0 || index < 0 || index >= this.itemList.size()) {
            return;
        }
        this.itemList.removeElementAt(index);
        ScrollList scrollList = (ScrollList)this.inventory.findById((byte)92);
        if (scrollList != null) {
            scrollList.setItemCount(this.itemList.size());
        }
    }

    public final void removeTemporaryItems() {
        int n = this.itemList.size();
        for (int i = 0; i < n; ++i) {
            EntryData data = (EntryData)this.itemList.elementAt(i);
            // Only entries of types 0 and 1 are removed here.
            if (data.type != 0 && data.type != 1) continue;
            this.removeItemAt(i);
            n = this.itemList.size();
            // After a removal the next entry shifts into slot i, so i steps back to test it: [type
            // 0, type 2, type 1] ends as [type 2].
            --i;
        }
    }

    /**
     * Clears the session singletons and GameState collections; itemList is replaced without
     * updating ScrollList 92.
     */
    public final void reset() {
        SessionData.getInstance().clear();
        PlayerData.getInstance().refresh();
        this.itemList = new Vector();
        BaseCanvas.instance.softKeys.resetInput();
        GameState.clearSession();
        GameState.chatLog = new Vector();
        GameState.eventQueue = new Vector();
        GameState.chatPanel = new FastTalkPanel((byte)33, 240, 320, 0, 0, 20);
        GameState.pageIndex = 0;
        GameState.viewScrollY = 24;
    }

    /**
     * While the pointer is held, this hit-tests panels that need a redraw and whose id equals the
     * active id. On a tap it routes soft keys and panels to currentScreen.handleAction with action
     * 7, 6 or 0; holding on the active panel sends 15.
     */
    public final void handlePointer() {
        if (BaseCanvas.isPointerHeld()) {
            this.pressPending = true;
            int activeIndex = this.inventory.getActiveIndex();
            int[] cell;
            search:
            {
                int panelCount = this.inventory.getCount();
                if (panelCount > 0) {
                    int[] hit = new int[2];
                    // When the active index lies in 1 to panelCount, panels from it upward are
                    // tried first, then those below; otherwise all panels are scanned from 0.
                    if (activeIndex <= panelCount && activeIndex > 0) {
                        // panels from the active one upward are checked before the lower ones
                        for (int panel = activeIndex; panel < panelCount; panel++) {
                            if (this.inventory.get(panel).needsRedraw && this.inventory.panelIds[panel] == this.inventory.getActiveId()) {
                                for (int frame = 0; frame < this.inventory.panels[panel].frameCount; frame++) {
                                    int[] rect = this.inventory.panels[panel].getFrameCopy(frame);
                                    // Edges are inclusive: rect {10, 20, 30, 15} accepts x 10 to
                                    // 40 and y 20 to 35.
                                    if (GameCanvas.pointerX >= rect[0] && GameCanvas.pointerX <= rect[0] + rect[2] && GameCanvas.pointerY >= rect[1] && GameCanvas.pointerY <= rect[1] + rect[3]) {
                                        hit[0] = panel;
                                        hit[1] = frame;
                                        cell = hit;
                                        break search;
                                    }
                                }
                            }
                        }
                    } else {
                        // With no valid active index and 3 panels, activeIndex becomes 3 and the
                        // loop below tests panels 0, 1 and 2.
                        activeIndex = panelCount;
                    }
                    for (int panel = 0; panel < activeIndex; panel++) {
                        if (this.inventory.get(panel).needsRedraw && this.inventory.panelIds[panel] == this.inventory.getActiveId()) {
                            for (int frame = 0; frame < this.inventory.panels[panel].frameCount; frame++) {
                                int[] rect = this.inventory.panels[panel].getFrameCopy(frame);
                                if (GameCanvas.pointerX >= rect[0] && GameCanvas.pointerX <= rect[0] + rect[2] && GameCanvas.pointerY >= rect[1] && GameCanvas.pointerY <= rect[1] + rect[3]) {
                                    hit[0] = panel;
                                    hit[1] = frame;
                                    cell = hit;
                                    break search;
                                }
                            }
                        }
                    }
                }
                // Reached only when no panel matched.
                cell = new int[]{-1, 0};
            }
            this.selectedCell = cell;
            if (this.selectedCell[0] >= 0) {
                // Pressing another panel selects the hit frame and makes it active, unless its
                // category is 9 or 10, and marks the coming tap to be skipped. The return also
                // skips tap handling in this call.
                if (this.inventory.getActiveIndex() != this.selectedCell[0]) {
                    if (this.inventory.get(this.selectedCell[0]).category != 9 && this.inventory.get(this.selectedCell[0]).category != 10) {
                        this.inventory.panels[this.selectedCell[0]].setSelected(this.selectedCell[1]);
                        this.inventory.setActive(this.selectedCell[0]);
                        this.skipClick = true;
                    }
                    return;
                }
                // Holding on the active panel sends action 15 on every call while the pointer
                // stays down.
                this.currentScreen.handleAction(this.inventory.get(this.selectedCell[0]).category, (byte)15);
            }
        }
        // Tap handling needs a press seen earlier by this method.
        if (!BaseCanvas.wasTapped() || !this.pressPending) {
            return;
        }
        this.pressPending = false;
        if (this.skipClick) {
            this.skipClick = false;
            return;
        }
        // The right rect is tested before the left; with nothing focused the category passed is
        // -1.
        if (GameState.isInsideRect(GameCanvas.pointerX, GameCanvas.pointerY, this.softKeyRightRect)) {
            if (this.inventory.getFocused() != null) {
                this.currentScreen.handleAction(this.inventory.getFocused().category, (byte)7);
            } else {
                this.currentScreen.handleAction((byte)-1, (byte)7);
            }
            return;
        }
        if (GameState.isInsideRect(GameCanvas.pointerX, GameCanvas.pointerY, this.softKeyLeftRect)) {
            if (this.inventory.getFocused() != null) {
                this.currentScreen.handleAction(this.inventory.getFocused().category, (byte)6);
            } else {
                this.currentScreen.handleAction((byte)-1, (byte)6);
            }
            return;
        }
        if (this.selectedCell[0] >= 0) {
            int index = this.selectedCell[0];
            // Categories 9 and 10 act on tap even when not active. Other panels act only when
            // already active, and a tap on an inactive one just activates it.
            if (this.inventory.get(index).category == 9 || this.inventory.get(index).category == 10) {
                this.currentScreen.handleAction(this.inventory.get(index).category, (byte)0);
                return;
            }
            if (this.inventory.getActiveIndex() == index) {
                this.currentScreen.handleAction(this.inventory.get(index).category, (byte)0);
                return;
            }
            this.inventory.panels[index].setSelected(this.selectedCell[1]);
            this.inventory.setActive(index);
        }
    }

    /**
     * Aims at a 70 ms frame: a 25 ms frame waits 45 ms on this monitor, while a frame of 70 ms or
     * more only yields. Exceptions, interrupts included, are swallowed so the loop keeps going.
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        while (thread == this.gameThread) {
            try {
                this.frameDurationMillis = System.currentTimeMillis();
                if (this.isShown()) {
                    this.repaint();
                    this.serviceRepaints();
                }
                this.frameDurationMillis = System.currentTimeMillis() - this.frameDurationMillis;
                if (this.frameDurationMillis < 70L) {
                    synchronized (this) {
                        this.wait(70L - this.frameDurationMillis);
                        continue;
                    }
                }
                Thread.yield();
            } catch (Exception ex) {}
        }
    }

    /**
     * The old screen frees resources for its own screenState before the new one loads saved data
     * and changes state with the same param; block goes to pendingState.
     */
    public final void switchScreen(BaseCanvas newScreen, byte param, byte block) {
        this.previousScreen = this.currentScreen;
        this.previousScreen.clearResources(this.previousScreen.screenState);
        this.currentScreen = newScreen;
        this.currentScreen.loadSavedData(param);
        this.currentScreen.changeState(param);
        this.pendingState = block;
    }

    /**
     * Puts the canvas back on the display, for example after showTextInput.
     */
    public final void showMainMenu() {
        this.midlet.display.setCurrent(BaseCanvas.instance);
    }

    /**
     * All 128 slots start at -1. Digit keys use their Canvas constants as slots and get bits 0 to
     * 9. The eleven other slots, 0 to 7, 11, 35 and 42, get bits 10 to 20, and since they are all
     * distinct no assignment overwrites another.
     */
    private static byte[] buildKeyTable() {
        byte[] table = new byte[128];
        try {
            for (int idx = 0; idx < table.length; idx++) {
                table[idx] = -1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        table[Canvas.KEY_NUM0] = 0;
        table[Canvas.KEY_NUM1] = 1;
        table[Canvas.KEY_NUM2] = 2;
        table[Canvas.KEY_NUM3] = 3;
        table[Canvas.KEY_NUM4] = 4;
        table[Canvas.KEY_NUM5] = 5;
        table[Canvas.KEY_NUM6] = 6;
        table[Canvas.KEY_NUM7] = 7;
        table[Canvas.KEY_NUM8] = 8;
        table[Canvas.KEY_NUM9] = 9;
        // negative device key codes are stored under their absolute value
        table[abs(-3)] = 10;
        table[abs(-1)] = 11;
        table[abs(-4)] = 12;
        table[abs(-2)] = 13;
        table[abs(-5)] = 14;
        table[abs(Canvas.KEY_STAR)]  = 15;
        table[abs(Canvas.KEY_POUND)]  = 16;
        table[abs(-6)]  = 17;
        table[abs(-7)]  = 18;
        table[abs(-11)] = 19;
        table[0] = 20;
        return table;
    }

    static {
        smallFontHeight = (byte) Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        pointerX = 0;
        pointerY = 0;
        keyIndexTable = buildKeyTable();
        // A mask with several bits lets one test accept any of those keys; keyMaskSoftRight and
        // keyMaskBg share 262144, which is bit 18.
        keyMaskSoftLeft = 147488;
        keyMaskOk = 16416;
        keyMaskSoftRight = 262144;
        keyMaskBg = 262144;
        keyMaskBack = 131072;
        keyMaskUp = 2052;
        keyMaskLeft = 1040;
        keyMaskRight = 4160;
        keyMaskDown = 8448;
        // Only the constructor sets the fonts, so they stay null until a GameCanvas is built.
        smallFont = null;
        bigFont = null;
        // Sixteen labels numbered 1 to 16, so index i carries the number i + 1.
        lineCountLabels = new String[] {
            " 1 d\u00f2ng",
            " 2-d\u00e2y",
            " 3-d\u00e2y",
            " 4-d\u00e2y",
            " 5 d\u00f2ng",
            " 6 d\u00f2ng",
            " 7 d\u00f2ng",
            " 8 d\u00f2ng",
            " 9 d\u00f2ng",
            "10 d\u00f2ng",
            " 11 d\u00f2ng",
            " 12 d\u00f2ng",
            " 13 d\u00f2ng",
            " 14 d\u00f2ng",
            " 15 d\u00f2ng",
            " 16 d\u00e2y chuy\u1ec1n"
        };
        constImages = null;
    }

    /**
     * Every value is stored. Value 2 also sends message 2 and disconnects an open socket, then
     * falls into the 4 and 5 handling. That handling clears lobby state and reruns loadAssets only
     * when the lobby is the current screen.
     */
    final public void setState(byte newState) {
        this.state = newState;
        switch (newState) {
            case 2: {
                if (GameState.socketClient.isOpen()) {
                    NetMessages.sendMessage(2);
                    GameState.socketClient.disconnect();
                }
            }
            // falls through
            case 4:
            case 5: {
                if (this.currentScreen != this.lobbyScreen) break;
                this.lobbyScreen.setActive(false);
                GameState.clearPlayerState();
                NpcManager.getInstance().clear();
                EffectManager.getInstance().clear();
                GameState.sessionReady = false;
                GameState.pendingSlot = -1;
                EffectManager.getInstance().currentIndex = -1;
                this.loadAssets();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The started flag makes this start the thread on the first showing only.
     */
    protected final void showNotify() {
        if (this.started) {
            return;
        }
        this.started = true;
        this.startThread();
    }

    /**
     * Entries of types 0 to 3 whose handler reports finished are removed, and the index advances
     * only past kept entries. The active panel is cleared when trade screen 14 is open with an
     * active id above 0 and its scrollBar points at the removed entry.
     */
    public final void removeFinishedItems() {
        if (this.itemList.size() <= 0) {
            return;
        }
        int n = 0;
        while (n < this.itemList.size()) {
            EntryData data = (EntryData)this.itemList.elementAt(n);
            boolean finished = false;
            switch (data.type) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    if (!data.handler.isFinished()) break;
                    finished = true;
                }
            }
            if (finished) {
                this.removeItemAt(n);
                if (!TradeScreen.panelOpen || this.softKeys.screenId != 14 || this.inventory.getActiveId() <= 0) continue;
                if (this.softKeys.scrollBar.type != data.type || this.softKeys.scrollBar.id != data.id) continue;
                this.inventory.clearActive();
                continue;
            }
            ++n;
        }
    }
}
