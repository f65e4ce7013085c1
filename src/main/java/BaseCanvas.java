import javax.microedition.lcdui.Graphics;

/**
 * Base of the screens that GameCanvas shows: the hooks each screen fills in, the key and pointer
 * state of the canvas, and requests that wait for the server's replies.
 */
public abstract class BaseCanvas {

    public static GameCanvas instance;
    public byte screenState;

    // The screen whose request waits for replies, the state it asked from, the state it goes to
    // and how many requests of the chain have completed.
    private static BaseCanvas waitingScreen;
    private static byte waitingState;
    private static byte nextState;
    private static int step;
    private static BaseCanvas chainScreen;

    public BaseCanvas(GameCanvas canvas) {
        // Screens are made inside the canvas constructor, before anything else can hold it.
        instance = canvas;
    }

    /** Builds the widgets of a state. */
    public abstract void changeState(byte state);

    public abstract void paintScreen(Graphics g);

    /** An action (see handleKeyState) on the widget of the given category. */
    public abstract void handleAction(byte category, byte action);

    /** The screen or one of its sub-states is entered. */
    public abstract void loadSavedData(byte state);

    /** The screen or one of its sub-states is left. */
    public abstract void clearResources(byte state);

    /** The focus moved to the widget of the given category. */
    public abstract void handleKeyCode(byte category);

    /** The replies awaited by sendAndWait from state arrived; step counts the requests chained. */
    public abstract void handleEvent(byte state, byte next, int step);

    /** Finishes a request whose replies have all come, then paints the screen. */
    public void paint(Graphics g) {
        // Runs from paint, once no awaited reply is pending.
        if (waitingScreen != null && NetMessages.pendingCount == 0) {
            BaseCanvas screen = waitingScreen;
            // Cleared before the call, so a handleEvent that sends nothing ends the chain;
            // chainScreen lets a sendRequest inside it arm the next step.
            waitingScreen = null;
            chainScreen = screen;
            // Post-increment: the first call gets 0 and each chained step one more; sendAndWait
            // resets it.
            screen.handleEvent(waitingState, nextState, step++);
            chainScreen = null;
        }
        paintScreen(g);
    }

    public final void dispatchEvent(byte state, byte previous) {
        clearResources(previous);
        screenState = state;
        loadSavedData(state);
    }

    /** Sends each id, then calls handleEvent(screenState, next, 0) once every wait id has come. */
    public final void sendAndWait(byte next, int[] sendIds, int[] waitIds) {
        // The asking state is kept here, so handleEvent gets it even if screenState changes while
        // the replies are awaited.
        waitingState = screenState;
        nextState = next;
        step = 0;
        sendRequest(sendIds, waitIds);
        waitingScreen = this;
    }

    /** Sends each id and awaits the wait ids; inside a handleEvent it chains the next step. */
    public static void sendRequest(int[] sendIds, int[] waitIds) {
        // The wait ids are copied, so later changes to the caller's array do not touch the wait. A
        // new request replaces any earlier wait list.
        NetMessages.pendingIds = new int[waitIds.length];
        System.arraycopy(waitIds, 0, NetMessages.pendingIds, 0, waitIds.length);
        // With no wait ids the count is 0 at once, and handleEvent runs on the next paint.
        NetMessages.pendingCount = waitIds.length;
        if (chainScreen != null) {
            waitingScreen = chainScreen;
        }
        for (int i = 0; i < sendIds.length; i++) {
            NetMessages.sendMessage(sendIds[i]);
        }
    }

    public static boolean isKeyPressed(int mask) {
        return (instance.keysPressed & mask) != 0;
    }

    public static boolean isKeyHeld(int mask) {
        return (instance.keysHeld & mask) != 0;
    }

    public static boolean isPointerHeld() {
        // Bit 0x100000 of the key state stands for the pointer.
        return (instance.keysHeld & 0x100000) != 0;
    }

    public static boolean wasTapped() {
        return (instance.keysReleased & 0x100000) != 0;
    }

    public static boolean isTapInRect(int[] rect) {
        return GameState.isPointInRect(GameCanvas.pointerX, GameCanvas.pointerY, rect);
    }

    /** Forgets every key, so the key that opened a form does not act again afterwards. */
    public static void releaseKeys() {
        // All three states are cleared, so no press, hold or release is left to act.
        instance.keysPressed = 0;
        instance.keysHeld = 0;
        instance.keysReleased = 0;
    }

    public static void clearComponents() {
        instance.inventory.clear();
    }
}
