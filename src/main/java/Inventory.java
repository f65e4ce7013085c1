import javax.microedition.lcdui.Graphics;

/**
 * The widgets of the current screen in the order they were added, with the focused one, and the
 * pop-ups (menus, dialogs) opened over them, the last on top.
 */
public class Inventory {

    public Sprite3[] panels = new Sprite3[0];
    public int[] panelIds = new int[0];
    private int active = -1;
    // indexes in panels of the open pop-ups, the last on top
    private int[] dialogs = new int[0];

    public void add(Sprite3 component) {
        int count = panels.length;
        Sprite3[] grown = new Sprite3[count + 1];
        int[] ids = new int[count + 1];
        System.arraycopy(panels, 0, grown, 0, count);
        System.arraycopy(panelIds, 0, ids, 0, count);
        grown[count] = component;
        // panelIds mirrors panels index for index. It holds the category the widget had when it
        // was added.
        ids[count] = component.category;
        panels = grown;
        panelIds = ids;
        // The first widget added takes the focus.
        if (active < 0) {
            active = 0;
        }
    }

    public void clear() {
        panels = new Sprite3[0];
        panelIds = new int[0];
        dialogs = new int[0];
        active = -1;
    }

    public int getCount() {
        return panels.length;
    }

    public Sprite3 get(int index) {
        return panels[index];
    }

    /** The widget with that category, the newest first; null when there is none. */
    public Sprite3 findById(byte id) {
        int index = indexOf(id);
        return index < 0 ? null : panels[index];
    }

    private int indexOf(int id) {
        // Searching from the end lets the newest widget win when several share a category.
        for (int i = panels.length - 1; i >= 0; i--) {
            if (panelIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** The top pop-up, or else the focused widget. */
    public Sprite3 getFocused() {
        if (dialogs.length > 0) {
            return panels[dialogs[dialogs.length - 1]];
        }
        return active >= 0 && active < panels.length ? panels[active] : null;
    }

    public Sprite3 top() {
        return getFocused();
    }

    public int getActiveIndex() {
        return active;
    }

    public int getActiveId() {
        return active >= 0 && active < panels.length ? panelIds[active] : -1;
    }

    /** Focuses the widget at index, and tells the screen when the focus moved. */
    public void setActive(int index) {
        // Refocusing the focused widget does not call the screen again.
        if (index < 0 || index >= panels.length || index == active) {
            return;
        }
        active = index;
        // The screen is told through handleKeyCode, with the widget's category as the code.
        BaseCanvas.instance.currentScreen.handleKeyCode(panels[index].category);
    }

    /** Focuses the widget with that category, without telling the screen. */
    public void focusItem(byte id) {
        int index = indexOf(id);
        if (index >= 0) {
            active = index;
        }
    }

    public void clearActive() {
        active = -1;
    }

    /**
     * Gives the keys 1 to 4 (up, down, left, right) to the focused widget or the top pop-up. A
     * widget that does not take the key (its kind is not 1 afterwards) passes the focus along its
     * links {up, down, left, right}. Held keys (10 to 13) do nothing here.
     */
    public void onKey(byte key) {
        Sprite3 focused = getFocused();
        if (focused == null || key < 1 || key > 4) {
            return;
        }
        // The kind is reset before the event, so a kind of 1 afterwards can only mean this widget
        // took the key.
        focused.setKind((byte) 0);
        focused.onEvent(key);
        // While a pop-up is open the focus never leaves it. Key 1 follows rect[0], key 4 follows
        // rect[3]. A link outside the widgets (such as -1) is ignored by setActive.
        if (dialogs.length == 0 && focused.getKind() != 1 && focused.rect != null && focused.rect.length >= 4) {
            setActive(focused.rect[key - 1]);
        }
    }

    public void resetExpanded() {
        for (int i = 0; i < panels.length; i++) {
            panels[i].expanded = false;
        }
    }

    /** A locked widget takes no input. */
    public void setItemLocked(byte id, boolean locked) {
        Sprite3 component = findById(id);
        if (component != null) {
            component.enabled = !locked;
        }
    }

    /** Opens the widget added last as a pop-up over the others. */
    public void showDialog() {
        int[] grown = new int[dialogs.length + 1];
        System.arraycopy(dialogs, 0, grown, 0, dialogs.length);
        // Records whatever was added last, so the pop-up must be added just before this call.
        grown[dialogs.length] = panels.length - 1;
        dialogs = grown;
    }

    /** Closes the top pop-up and removes it from the widgets. */
    public void closeDialog() {
        if (dialogs.length == 0) {
            return;
        }
        int index = dialogs[dialogs.length - 1];
        int[] shrunk = new int[dialogs.length - 1];
        System.arraycopy(dialogs, 0, shrunk, 0, shrunk.length);
        dialogs = shrunk;
        // Widgets after the removed one move down one place. The focus index is only brought back
        // into range.
        Sprite3[] left = new Sprite3[panels.length - 1];
        int[] ids = new int[panels.length - 1];
        System.arraycopy(panels, 0, left, 0, index);
        System.arraycopy(panels, index + 1, left, index, left.length - index);
        System.arraycopy(panelIds, 0, ids, 0, index);
        System.arraycopy(panelIds, index + 1, ids, index, ids.length - index);
        panels = left;
        panelIds = ids;
        if (active >= panels.length) {
            active = panels.length - 1;
        }
    }

    /** Marks the focused widget; pop-ups are drawn by their screens. */
    public void paint(Graphics g) {
        if (dialogs.length == 0 && getFocused() != null) {
            int[] frame = getFocused().getFrame(0);
            g.setColor(0xffff00);
            // drawRect spans x to x + width, so this rectangle lies one pixel outside the frame on
            // every side.
            g.drawRect(frame[0] - 1, frame[1] - 1, frame[2] + 1, frame[3] + 1);
        }
    }
}
