/*
 * Runs the client's screens before the game starts: a six-entry main menu, login, registration,
 * quick registration, server and line choice, resource update, role selection, creation and
 * deletion, and a notice page. The inherited screenState picks the branch in almost every method.
 * changeState rebuilds the inventory widgets for a state. paintScreen draws that state on each
 * frame and polls input through handleKeyState, which turns keys into handleAction calls keyed by
 * the focused widget's category. Requests go out through sendAndWait with a target state,
 * writePacket fills their bodies, readPacket stores replies in the fields, and handleEvent takes a
 * state, target and step and moves the screen on.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class LoginScreen extends BaseCanvas {

    /**
     * Written as the first short of requests 41, 42 and 43. The constructor sets it to 2 and
     * nothing in this class changes it.
     */
    private short protocol;
    /**
     * Last string of reply 32856, read only when updateFlag is nonzero. When the user confirms the
     * popup dialog (category 15) while updateFlag is set, handleAction passes this string to
     * openUrlAndExit.
     */
    private String serverMessage;
    /**
     * Status of the latest reply among 32769, 32770, 33794, 33795, 33804 and 33805, with zero
     * meaning success. The state 7 result panel and handleEvent state 5 turn its nonzero values
     * into messages, so the reply must be read before those run.
     */
    private int resultCode;
    private int sessionId;
    /**
     * Set by exitToMenu. The next changeState(1) consumes it: it calls login when the stored
     * username and password are both non-empty, and clears the flag in either case.
     */
    private boolean pendingLogin;
    /**
     * Outcome of registration (32769) or quick registration (32770). On the state 7 result screen,
     * confirming returns to the registration form when this is false and to the login form when it
     * is true.
     */
    private boolean serverOk;
    /**
     * Set by a successful 33794 reply and cleared by a failed one. handleEvent state 5 reads it to
     * decide whether currentRole joins roles.
     */
    private boolean roleAddPending;
    /**
     * Up to three role slots. Each 33793 reply replaces this with a new array of length 3, and
     * deletions shift entries left, so filled slots stay at indexes 0 to roleCount-1 and the rest
     * are null.
     */
    private CombatUnit[] roles;
    private int roleCount;
    public CombatUnit currentRole;
    /**
     * Server entries from the latest 32771 reply, groupCount of them. saveServerList merges them
     * into serverList by id.
     */
    private ServerInfo[] serverListNew;
    private int groupCount;
    /**
     * Persisted server entries, kept parallel to areaList: entry i here belongs with area i.
     * getServerById, buildServerNames and the state 3 list selection all depend on that pairing.
     */
    private ServerInfo[] serverList;
    /**
     * A server id, not an array index. It is compared with ServerArea.serverId, -1 means none
     * chosen, and it is saved with the credentials in loginUerData.
     */
    public int selectedServer;
    private int serverCount;
    /**
     * Area entries from the latest 32771 reply, areaCount of them. saveServerList adopts this
     * array as areaList.
     */
    private ServerArea[] areaListNew;
    private int areaCount;
    private ServerArea[] areaList;
    /**
     * Index of the line chosen in state 6. It is sent with the role id in request 1029.
     */
    public int selectedRow;
    /**
     * Labels indexed by each line's lineStates value, so buildAreaNames needs those values to be
     * 0, 1 or 2. State 6 accepts a line only when its value is below 2.
     */
    private String[] durationNames;
    /**
     * Labels indexed by ServerArea.tier in buildServerNames, so tiers are expected in 0..3.
     */
    private String[] tierNames;
    /**
     * First int of reply 32856. While nonzero, handleEvent keeps the client on the login form
     * instead of moving to the update state 9. The popup dialog handler in handleAction clears it.
     */
    private int updateFlag;
    /**
     * Gates registration and quick registration in both the main menu and the login form. It
     * starts true and nothing here changes it.
     */
    private boolean featureUnlocked;
    /**
     * Text that changeState(10) lays out for the notice page.
     */
    private String notice;
    String username;
    String password;
    private String confirmPassword;
    /**
     * Nineteen asterisks. paintScreen shows a password as the first text.length() characters of
     * it, so shown passwords must not exceed 19 characters; the 15-character field limit keeps
     * them within that.
     */
    public String maskString;
    /**
     * Index into menuItems of the highlighted entry. It is moved by changeMenuSelection and
     * handleKeyCode and acted on when the menu is confirmed.
     */
    private int selectedOption;
    /**
     * menuItems index shown in the first of the three visible slots. Slot k shows entry
     * (menuOffset + k) % menuItems.length.
     */
    private int menuOffset;
    /**
     * Created in loadSavedData and dropped in clearResources. The order of its six entries is what
     * changeMenuSelection maps to actions.
     */
    private String[] menuItems;
    /**
     * x and y of the notice-page scroll arrows, set in changeState(10) and used by paintScreen
     * state 10. Only the first two cells are used.
     */
    private int[] upArrow;
    private int[] downArrow;

    /**
     * Sets field defaults only. menuItems and the three menu images are filled later by
     * loadSavedData, so that must run before the main menu is painted.
     */
    public LoginScreen(GameCanvas gameCanvas) {
        super(gameCanvas);

        updateFlag = 0;
        protocol = 2;
        sessionId = 0;
        username = "";
        password = "";
        confirmPassword = "";
        serverCount = 0;
        areaCount = 0;
        groupCount = 0;
        selectedServer = -1;
        selectedRow = 0;
        roleCount = 0;
        roleAddPending = false;
        pendingLogin = false;
        serverOk = true;
        durationNames = new String[] {
            " tot", " ban", " toan"
        };
        tierNames = new String[] {
            " thong thuong", " De nghi", " Pause", " Vo hieu hoa"
        };
        maskString = "*******************";
        notice = "San pham VH cua vhstudio.example\nVH by NhomMot,NhomHai,NhomBa\nCam sao chep duoi moi hinh thuc\nThe Eng!";
        upArrow = new int[4];
        downArrow = new int[4];
        featureUnlocked = true;
    }

    /**
     * Takes the name typed in widget 4 and accepts it when it is 1 to 6 characters long. It then
     * copies gender and constellation from the current frames of menus 93 and 94 into currentRole,
     * sets level 1 and sends the creation request. A rejected name only shows a message and sends
     * nothing.
     */
    private void createRole() {
        String name = BaseCanvas.instance.inventory.findById((byte)4).text;
        int len = name.length();
        if(name == null || len == 0) {
            GameState.showMessage(" Ten khong the de trong");
        } else
        if(len < 0 || len > 6) {
            GameState.showMessage(" Ten chieu dai la khong hop le");
        } else {
            currentRole.name = name;
            currentRole.gender = (byte)((MenuList)BaseCanvas.instance.inventory.findById((byte)93)).currentFrame;
            currentRole.constellation = (byte)((MenuList)BaseCanvas.instance.inventory.findById((byte)94)).currentFrame;
            currentRole.level = 1;
            // Request 1026 carries currentRole's name, gender, constellation and four appearance
            // shorts, and reply 33794 sets resultCode and roleAddPending. handleEvent state 5 then
            // either moves to state 4 or keeps the form and shows a message picked by resultCode.
            super.sendAndWait((byte)4, new int[] {
                1026
            }, new int[] {
                33794
            });
        }
    }

    /**
     * Reads the name and password widgets and stores them in the fields before checking them, so
     * the fields hold the typed values even when login is refused. A set lock hands off to
     * BaseCanvas.setState(7) unless the name has the special form tested below.
     */
    private void login() {
        username = BaseCanvas.instance.inventory.findById((byte)4).text;
        password = BaseCanvas.instance.inventory.findById((byte)5).text;
        // Usernames of the form tgm00..tgm99 bypass this check
        boolean flag = true;
        if(username != null) {
            char ac[] = username.toCharArray();
            int i = username.length();
            // Example: "tgm07" has length 5, starts with t, g, m and ends in two digits, so flag
            // becomes false and the lock is not consulted. "tgm7" fails the length test and
            // "tgx07" fails the letter test.
            if(i == 5 && ac[0] == 't' && ac[1] == 'g' && ac[2] == 'm' && ac[3] >= '0' && ac[3] <= '9' && ac[4] >= '0' && ac[4] <= '9')
                flag = false;
        }
        if(flag && GameState.isLocked()) {
            BaseCanvas.instance.setState((byte)7);
            return;
        }
        // Both validators show their own message on failure, so nothing more is shown here. The
        // chosen server must have a matching area entry. Its host and port were replaced by the
        // direct host and port when the list was parsed, and the gateway string goes to
        // setEndpoint unchanged.
        if(isValidUsername(username) && isValidPassword(password)) {
            if(selectedServer >= 0 && getServerById(selectedServer) != null) {
                ServerInfo server = getServerById(selectedServer);
                GameState.socketClient.setEndpoint("socket://" + server.host + ":" + server.port, server.gateway);
                GameState.socketClient.disconnect();
                // Sends login request 86 and waits for replies 32855 and 32864, with target state
                // 9. handleEvent case 1 with target 9 sends request 87 on step 0. On step 1 it
                // enters state 9 only if the 32856 reply left updateFlag at 0.
                super.sendAndWait((byte)9, new int[] {
                    86
                }, new int[] {
                    32855, 32864
                });
                return;
            }
            GameState.showMessage(" Chon may chu khong phai la");
        }
    }

    /**
     * Empties NetMessages' pending id list before switching screens. It also sets pendingLogin so
     * that the next time the login form is built it logs in with the stored credentials.
     */
    public final void exitToMenu() {
        NetMessages.pendingIds = null;
        NetMessages.pendingCount = 0;
        pendingLogin = true;
        BaseCanvas.instance.switchScreen(BaseCanvas.instance.connector, (byte)1, (byte)-1);
    }

    /**
     * Accepts 1 to 15 characters from a-z, A-Z, 0-9 and underscore. Empty input and an illegal
     * character each show a message, but input longer than 15 characters returns false with no
     * message. Example: "ab_1" passes, and "ab-1" fails at index 2.
     */
    private static boolean isValidPassword(String password) {
        char chars[] = password.toCharArray();
        if(password.length() == 0) {
            GameState.showMessage(" Mat khau khong the de trong");
            return false;
        }
        int length;
        if(password.length() <= 15)
            length = password.length();
        else
            return false;
        for(int j = 0; j < length; j++)
            if((chars[j] < 'a' || chars[j] > 'z') && (chars[j] < 'A' || chars[j] > 'Z') && chars[j] != '_' && (chars[j] < '0' || chars[j] > '9')) {
                GameState.showMessage(" Mat khau bat hop phap");
                return false;
            }

        return true;
    }

    /**
     * Same character rules as isValidPassword with a 12-character limit. A 13-character name is
     * rejected with no message, while empty and illegal names each show one.
     */
    private static boolean isValidUsername(String username) {
        char chars[] = username.toCharArray();
        if(username.length() == 0) {
            GameState.showMessage(" Tên người dùng không thể để trống");
            return false;
        }
        int length;
        if(username.length() <= 12)
            length = username.length();
        else
            return false;
        for(int j = 0; j < length; j++)
            if((chars[j] < 'a' || chars[j] > 'z') && (chars[j] < 'A' || chars[j] > 'Z') && chars[j] != '_' && (chars[j] < '0' || chars[j] > '9')) {
                GameState.showMessage(" Nguoi su dung bat hop phap");
                return false;
            }

        return true;
    }

    /**
     * Draws each inventory widget through drawComponent, skipping categories 9 and 10, whose
     * soft-key painting paintScreen does itself. changeState calls this once, right after building
     * a state's widgets.
     */
    private void drawWidgets() {
        int i = BaseCanvas.instance.inventory.getCount();
        for(int j = 0; j < i; j++)
            if(BaseCanvas.instance.inventory.get(j).category != 9 && BaseCanvas.instance.inventory.get(j).category != 10)
                drawComponent(BaseCanvas.instance.getGraphics(), BaseCanvas.instance.inventory.panels[j]);

    }

    /**
     * Every state value draws the same dark red 120x64 box at (60,128) with two centred white text
     * lines, so the case list does not change the output.
     */
    public final void drawNetworkWait(Graphics graphics, byte state) {
        switch(state) {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 4: // '\004'
        case 6: // '\006'
            graphics.setColor(66, 8, 7);
            graphics.fillRect(60, 128, 120, 64);
            GameState.drawText(graphics, " Ket noi mang", 120, 144, 0xffffff, 1, Graphics.TOP | Graphics.HCENTER);
            GameState.drawText(graphics, " vhstudio.example", 120, 164, 0xffffff, 1, Graphics.TOP | Graphics.HCENTER);
            return;

        default:
            graphics.setColor(66, 8, 7);
            graphics.fillRect(60, 128, 120, 64);
            GameState.drawText(graphics, " Ket noi mang", 120, 144, 0xffffff, 1, Graphics.TOP | Graphics.HCENTER);
            GameState.drawText(graphics, " vhstudio.example", 120, 164, 0xffffff, 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
    }

    /**
     * Button categories 0, 1 and 2 are the three visible menu slots. Example with six items and
     * menuOffset 5: slot 0 shows item 5, slot 1 shows (5+1)%6 = 0, and slot 2 shows item 1. The
     * selected item gets the shadow image behind it and a dark red colour; the others are grey.
     */
    private void drawMenuItem(Graphics graphics, Button button) {
        int index = 0;
        int color = 0x8a888a;
        switch(button.category) {
        case 0: // '\0'
            index = menuOffset;
            break;

        case 1: // '\001'
            index = (menuOffset + 1) % menuItems.length;
            break;

        case 2: // '\002'
            index = (menuOffset + 2) % menuItems.length;
            break;
        }
        if(selectedOption == index) {
            color = 0x770011;
            BaseCanvas.instance.shadowImage.draw(graphics, button.originX + 32, button.originY + 58, Graphics.TOP | Graphics.HCENTER);
        }
        GameState.drawShadowText(graphics, menuItems[index], button.originX + 32, button.originY + 58 + 5, color, 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the fixed header or panel for the current screenState. States 5, 8 and 9 draw nothing
     * here. changeState calls it right after beginFrame so the panel sits under the widgets.
     */
    private void drawStateOverlay(Graphics graphics) {
        graphics.setFont(GameCanvas.smallFont);
        switch(screenState) {
        case 2: // '\002'
            GameState.drawText(graphics, " Dang ky nguoi dung moi", 88, 11, 0xd8af81, 1, Graphics.TOP | Graphics.HCENTER);
            return;

        case 3: // '\003'
            graphics.setColor(0x5e0b0b);
            graphics.drawRect(10, 4, 157, 53);
            graphics.setColor(0xd6d6d6);
            graphics.drawRect(11, 5, 155, 51);
            graphics.setColor(0xebebeb);
            graphics.drawRect(12, 6, 153, 49);
            GameState.drawText(graphics, " Dang nhap cuoi", 88, 15, 0x5e0b0b, 1, Graphics.TOP | Graphics.HCENTER);
            return;

        case 4: // '\004'
            String constellationNames[] = {
                " Bach Duong",
                " Taurus",
                " Gemini",
                " Ung thu",
                " Leo",
                " Virgo",
                " Libra",
                " cong",
                " Sagittarius",
                " Capricorn",
                " Bao Binh",
                " chom sao song ngu"
            };
            GameState.drawText(graphics, " Hay chon mot vai tro", 88, 5, 0, 1, Graphics.TOP | Graphics.HCENTER);
            // Three role panels at y 24, 84 and 144, the same y values as the three role buttons
            // built in changeState(4). A filled slot shows name, level and constellation image,
            // and an empty slot stays a blank panel.
            int y = 24;
            for(int j1 = 0; j1 < 3; j1++) {
                graphics.setColor(0xffffff);
                graphics.fillRect(64, y, 105, 58);
                graphics.setColor(0xb1681a);
                graphics.drawRect(64, y, 105, 58);
                if(j1 < roleCount) {
                    graphics.setFont(GameCanvas.smallFont);
                    GameState.createLabel(roles[j1].name, 10, new int[] {
                        0
                    }).draw(graphics, 74, y + 7, Graphics.TOP | Graphics.LEFT);
                    GameState.uiSprites.drawFrame(graphics, 74, y + 24, 45, 20);
                    GameState.drawNumber(graphics, BaseCanvas.instance.blackNumberImages, roles[j1].level, 84, y + 24, 65280, Graphics.TOP | Graphics.LEFT);
                    // The constellation byte comes from menu 94 in createRole or from the 33793
                    // reply, and it indexes constImages directly.
                    GameCanvas.constImages[roles[j1].constellation].draw(graphics, 74, y + 37, Graphics.TOP | Graphics.LEFT);
                }
                y += 60;
            }

            return;

        case 6: // '\006'
            graphics.setColor(0x7a450a);
            // Header of the line list. getServerById must find selectedServer here; state 3 sets
            // it from areaList, so a match exists.
            graphics.drawString(getServerById(selectedServer).name, 88, 5, Graphics.TOP | Graphics.HCENTER);
            return;

        case 7: // '\007'
            graphics.setColor(255, 243, 225);
            graphics.fillRect(18, 18, 150, 120);
            graphics.setColor(0x3d0706);
            graphics.drawRect(18, 18, 150, 120);
            String message = "";
            // Result panel after registration or quick registration. Code 0 also shows the account
            // name and password so the user can note them. Each listed nonzero code has its own
            // line, and any other code falls through to a general failure text.
            switch(resultCode) {
            case 0: // '\0'
                message = " Dang ky thanh cong";
                GameState.drawText(graphics, " Tai khoan:", 44, 66, 0x7a450a, 1, Graphics.TOP | Graphics.HCENTER);
                GameState.drawText(graphics, " Mat khau:", 44, 97, 0x7a450a, 1, Graphics.TOP | Graphics.HCENTER);
                GameState.drawText(graphics, username, 60, 66, 0x7a450a, 1, Graphics.TOP | Graphics.LEFT);
                GameState.drawText(graphics, password, 60, 97, 0x7a450a, 1, Graphics.TOP | Graphics.LEFT);
                break;

            case 4: // '\004'
                message = " Tai khoan da ton tai";
                break;

            case 5: // '\005'
                message = " Tai khoan khong hop le";
                break;

            case 6: // '\006'
                message = " Mat khau khong hop le";
                break;

            case 9: // '\t'
                message = " Tai khoan co chua mot khong gian";
                break;

            case 10: // '\n'
                message = " Mat khau co chua mot khong gian";
                break;

            case 11: // '\013'
                message = " Tai khoan chieu dai cua bat hop phap";
                break;

            case 12: // '\f'
                message = " Chieu dai mat khau khong hop le";
                break;

            case 15: // '\017'
                message = " Tên người dùng không thể được tất cả các kỹ thuật số";
                break;

            default:
                message = " Tai khoan dang ky that bai";
                break;
            }
            GameState.drawText(graphics, message, 88, 30, 0x7a450a, 1, Graphics.TOP | Graphics.HCENTER);
            return;

        case 5: // '\005'
        case 8: // '\b'
        case 9: // '\t'
        default:
            return;

        case 10: // '\n'
        case 11: // '\013'
            // Fills widget 35's base rectangle with the panel colour. Only changeState(11) creates
            // a widget with that id.
            Sprite3 comp = (Account)BaseCanvas.instance.inventory.findById((byte)35);
            graphics.setColor(0xffefcd);
            graphics.fillRect(comp.baseRect[0], comp.baseRect[1], comp.baseRect[2], comp.baseRect[3]);
            return;
        }
    }

    /**
     * Per-frame paint of the role-creation form (state 5). It draws the soft keys, the name text,
     * each appearance menu box with its current value, and the preview role at (160,220). It also
     * handles pointer and key input, so in this state input is read only while this method runs.
     */
    private void drawMainScene(Graphics g) {
        BaseCanvas.instance.drawProgressBar(g, 0xffffff);
        if(BaseCanvas.instance.inventory.findById((byte)9) != null)
            drawComponent(g, BaseCanvas.instance.inventory.findById((byte)9));
        if(BaseCanvas.instance.inventory.findById((byte)9) != null)
            drawComponent(g, BaseCanvas.instance.inventory.findById((byte)10));
        int i = BaseCanvas.instance.inventory.getCount();
        for(int l = 0; l < i; l++) {
            Sprite3 component = BaseCanvas.instance.inventory.get(l);
            // Category 4 is the name field. Its text is drawn 5 px right of and 3 px below the
            // widget's frame 0.
            if(component.category == 4) {
                g.setColor(0x555555);
                g.drawString(component.text, component.getFrame(0)[0] + 5, component.getFrame(0)[1] + 3, component.anchor);
            } else {
                switch(component.category) {
                case 93: { // ']'
                    MenuList menu = (MenuList)component;
                    // An expanded menu draws two sprites, one at the right end of frame 1 and one
                    // at frame 2.
                    if(menu.expanded) {
                        int[] f1 = menu.getFrame(1);
                        GameState.uiSprites.drawTransformed(g, f1[0] + f1[2], f1[1], 3, 0);
                        f1 = menu.getFrame(2);
                        GameState.uiSprites.drawTransformed(g, f1[0], f1[1], 4, 0);
                    }
                    int[] f0 = menu.getFrame(0);
                    g.setColor(0xffffff);
                    g.fillRect(f0[0], f0[1], f0[2], f0[3]);
                    g.setColor(0xb1681a);
                    g.drawRect(f0[0], f0[1], f0[2], f0[3]);
                    GameState.drawText(g, menu.items[menu.currentFrame], f0[0] + 6, f0[1] + 2, 0, 1, Graphics.TOP | Graphics.LEFT);
                    // Gender menu: item 0 uses sprite frame 14 and any other item uses frame 13,
                    // drawn inside the right edge of the box.
                    int frame = menu.currentFrame == 0 ? 14 : 13;
                    GameState.uiSprites.drawFrame(g, f0[0] + f0[2] - 6, f0[1] + 2, frame, 24);
                    break;
                }

                case 94: { // '^'
                    MenuList menu = (MenuList)component;
                    if(menu.expanded) {
                        int[] f1 = menu.getFrame(1);
                        GameState.uiSprites.drawTransformed(g, f1[0] + f1[2], f1[1], 3, 0);
                        f1 = menu.getFrame(2);
                        GameState.uiSprites.drawTransformed(g, f1[0], f1[1], 4, 0);
                    }
                    int f0[] = menu.getFrame(0);
                    g.setColor(0xffffff);
                    g.fillRect(f0[0], f0[1], f0[2], f0[3]);
                    g.setColor(0xb1681a);
                    g.drawRect(f0[0], f0[1], f0[2], f0[3]);
                    GameState.drawText(g, menu.items[menu.currentFrame], f0[0] + 6, f0[1] + 2, 0, 1, Graphics.TOP | Graphics.LEFT);
                    // Constellation menu: the image for the current index is drawn right-aligned
                    // inside the box.
                    GameCanvas.constImages[menu.currentFrame].draw(g, f0[0] + f0[2] - 6, f0[1] + 3, Graphics.TOP | Graphics.RIGHT);
                    break;
                }

                case 95: // '_'
                case 96: // '`'
                case 97: { // 'a'
                    MenuList menu = (MenuList)component;
                    if(menu.expanded) {
                        int[] f2 = menu.getFrame(1);
                        GameState.uiSprites.drawTransformed(g, f2[0] + f2[2], f2[1], 3, 0);
                        f2 = menu.getFrame(2);
                        GameState.uiSprites.drawTransformed(g, f2[0], f2[1], 4, 0);
                    }
                    int[] f0 = menu.getFrame(0);
                    // Hair, face and clothes menus show a 1-based number centred in the box, so
                    // currentFrame 0 appears as 1.
                    GameState.drawNumber(g, BaseCanvas.instance.blackNumberImages, (menu.currentFrame + 1), f0[0] + (f0[2] >> 1), f0[1] + 5, 0xffffff, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                }
            }
        }

        // The preview is painted before update is called, so each update shows up on the following
        // frame.
        currentRole.paint(g, 160, 220);
        currentRole.update();
        GameState.paintPopups(g);
        BaseCanvas.instance.inventory.paint(g);
        BaseCanvas.instance.handlePointer();
        handleKeyState();
    }

    /**
     * Picks a widget's look by screenState first and by category second. Categories that a state
     * does not list are drawn as nothing. In every state that has them, categories 9 and 10 go to
     * paintOkKey and paintBackKey.
     */
    private void drawComponent(Graphics graphics, Sprite3 component) {
        switch(screenState) {
        case 0: // '\0'
            return;

        case 1: // '\001'
            switch(component.category) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 11: // '\013'
                Button btn = (Button)component;
                // Login form buttons draw sprite frame 6 at the top-left of the base rectangle,
                // with their text centred 3 px down.
                GameState.uiSprites.drawFrame(graphics, btn.baseRect[0], btn.baseRect[1], 6, 20);
                GameState.drawText(graphics, btn.text, btn.baseRect[0] + (btn.baseRect[2] >> 1), btn.baseRect[1] + 3, 0x7a450a, 1, Graphics.TOP | Graphics.HCENTER);
                return;

            case 9: // '\t'
                ((Button)component).paintOkKey(graphics);
                return;

            case 10: // '\n'
                ((Button)component).paintBackKey(graphics);
                return;

            case 4: // '\004'
            case 5: // '\005'
                component.paintOverlay(graphics);
                return;
            }
            return;

        case 2: // '\002'
            switch(component.category) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
                ((Button)component).paintBox(graphics);
                return;

            case 9: // '\t'
                ((Button)component).paintOkKey(graphics);
                return;

            case 10: // '\n'
                ((Button)component).paintBackKey(graphics);
                return;

            case 4: // '\004'
            case 5: // '\005'
            case 14: // '\016'
                component.paintOverlay(graphics);
                return;
            }
            return;

        case 3: // '\003'
            switch(component.category) {
            case 0: // '\0'
                graphics.setColor(0x7a450a);
                graphics.drawString(component.text, component.baseRect[0] + (component.baseRect[2] >> 1), component.baseRect[1] + 2, Graphics.TOP | Graphics.HCENTER);
                return;

            // Server-list panel: a filled background, a darker bar 33 px in and 5 px down, and a
            // centred title.
            case 90: // 'Z'
                graphics.setColor(0xffefcd);
                graphics.fillRect(component.baseRect[0], component.baseRect[1], component.baseRect[2], component.baseRect[3]);
                graphics.setColor(0xd0b190);
                graphics.fillRect(component.baseRect[0] + 33, component.baseRect[1] + 5, 91, 21);
                GameState.drawText(graphics, " Danh sach may chu ( VN sever 1 )", component.baseRect[0] + (component.baseRect[2] >> 1), component.baseRect[1] + 10, 0xffffff, 1, Graphics.TOP | Graphics.HCENTER);
                return;

            case 9: // '\t'
                ((Button)component).paintOkKey(graphics);
                return;

            case 10: // '\n'
                ((Button)component).paintBackKey(graphics);
                return;
            }
            return;

        case 4: // '\004'
            switch(component.category) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
                graphics.setColor(0xffffff);
                graphics.fillRect(component.baseRect[0], component.baseRect[1], component.baseRect[2], component.baseRect[3]);
                graphics.setColor(0xb1681a);
                graphics.drawRect(component.baseRect[0], component.baseRect[1], component.baseRect[2], component.baseRect[3]);
                GameState.drawText(graphics, " tao", component.baseRect[0] + (component.baseRect[2] >> 1), component.baseRect[1] + 10, 0x7a450a, 1, Graphics.TOP | Graphics.HCENTER);
                GameState.drawText(graphics, " Vai tro", component.baseRect[0] + (component.baseRect[2] >> 1), component.baseRect[1] + 31, 0x7a450a, 1, Graphics.TOP | Graphics.HCENTER);
                return;

            case 9: // '\t'
                ((Button)component).paintOkKey(graphics);
                return;

            case 10: // '\n'
                ((Button)component).paintBackKey(graphics);
                return;

            case 8: // '\b'
                component.paint(graphics);
                return;
            }
            return;

        case 5: // '\005'
            switch(component.category) {
            case 9: // '\t'
                ((Button)component).paintOkKey(graphics);
                return;

            case 10: // '\n'
                ((Button)component).paintBackKey(graphics);
                return;

            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 11: // '\013'
                // On the creation form, label categories draw their text and then also fall
                // through to paintOverlay. The name field (4) gets only paintOverlay, and any
                // other category returns before it.
                GameState.drawText(graphics, component.text, component.baseRect[0] + (component.baseRect[2] >> 1), component.baseRect[1] + 3, 0, 1, Graphics.TOP | Graphics.HCENTER);
                break;

            case 4: // '\004'
                break;

            default:
                return;
            }
            component.paintOverlay(graphics);
            return;

        case 6: // '\006'
            switch(component.category) {
            case 9: // '\t'
                ((Button)component).paintOkKey(graphics);
                return;

            case 10: // '\n'
                ((Button)component).paintBackKey(graphics);
                return;

            case 90: // 'Z'
                return;
            }
            return;

        case 7: // '\007'
            switch(component.category) {
            case 0: // '\0'
                ((Button)component).paintBox(graphics);
                return;

            case 9: // '\t'
                ((Button)component).paintOkKey(graphics);
                return;

            case 10: // '\n'
                ((Button)component).paintBackKey(graphics);
                return;
            }
            return;

        case 8: // '\b'
            switch(component.category) {
            case 0: // '\0'
                GameState.drawBorderedText(graphics, component.text, component.originX, component.originY, component.anchor, 0xffff00, 0xff0000);
                return;

            case 4: // '\004'
                graphics.setColor(0xaaaaaa);
                graphics.drawString(" Tai khoan", component.originX, component.originY, Graphics.TOP | Graphics.RIGHT);
                graphics.setColor(0xffffff);
                // Each change-password field draws its label right-aligned just left of the box,
                // then a white box with a blue border sized from baseWidth and height.
                graphics.fillRect(component.originX, component.originY, component.baseWidth, component.height);
                graphics.setColor(0xff);
                graphics.drawRect(component.originX, component.originY, component.baseWidth, component.height);
                return;

            case 5: // '\005'
                graphics.setColor(0xaaaaaa);
                graphics.drawString(" Mat khau", component.originX, component.originY, Graphics.TOP | Graphics.RIGHT);
                graphics.setColor(0xffffff);
                graphics.fillRect(component.originX, component.originY, component.baseWidth, component.height);
                graphics.setColor(0xff);
                graphics.drawRect(component.originX, component.originY, component.baseWidth, component.height);
                return;

            case 14: // '\016'
                graphics.setColor(0xaaaaaa);
                graphics.drawString(" Xac nhan mat khau", component.originX, component.originY, Graphics.TOP | Graphics.RIGHT);
                graphics.setColor(0xffffff);
                graphics.fillRect(component.originX, component.originY, component.baseWidth, component.height);
                graphics.setColor(0xff);
                graphics.drawRect(component.originX, component.originY, component.baseWidth, component.height);
                return;

            case 6: // '\006'
                graphics.setColor(0xaaaaaa);
                graphics.drawString(" Mat khau moi", component.originX, component.originY, Graphics.TOP | Graphics.RIGHT);
                graphics.setColor(0xffffff);
                graphics.fillRect(component.originX, component.originY, component.baseWidth, component.height);
                graphics.setColor(0xff);
                graphics.drawRect(component.originX, component.originY, component.baseWidth, component.height);
                return;

            case 9: // '\t'
                ((Button)component).paintOkKey(graphics);
                return;

            case 10: // '\n'
                ((Button)component).paintBackKey(graphics);
                return;
            }
            return;
        }
    }

    /**
     * Runs on each paint in state 9, after changeState(9) has sent requests 83 and 84. While the
     * resource manager is busy or a download is running it only draws the spinner. When both are
     * idle, a finished download sends the user back to the login form with a message; otherwise
     * the cached tables are filled and the next request goes out.
     */
    private void drawUpdateScreen(Graphics graphics) {
        GameState.tempArgs[0] = 32;
        GameState.tempArgs[1] = 58;
        GameState.tempArgs[2] = 176;
        GameState.tempArgs[3] = 210;
        int[] spinnerPoint = BaseCanvas.instance.drawLoadingSpinner(graphics, 13, GameState.tempArgs, 66);
        GameState.drawText(graphics, " Cap nhat du lieu", spinnerPoint[0], spinnerPoint[1], 0x6f3b03, Graphics.TOP | Graphics.HCENTER);
        BaseCanvas.instance.drawFrame(graphics);
        // Both managers must be idle before either branch runs. Each paint in between only redraws
        // the spinner.
        if(!ResourceManager.getInstance().isBusy() && !DownloadManager.getInstance().isDownloading()) {
            if(DownloadManager.getInstance().isFinished()) {
                changeState((byte)1);
                GameState.showMessage(" Tai nguyen cap nhat hoan tat, khoi dong lai tro ch\u01A1i");
                return;
            }
            // New arrays are made on each pass. Entries whose record is missing stay null or 0.
            GameState.levelNames = new String[50];
            GameState.levelIds = new short[50];
            GameState.levelDescriptions = new String[50];
            ResourceTable levelTable = ResourceManager.getInstance().getTable((byte)6);
            for(int k = 0; k < 50; k++) {
                // Each record is released right after its name, id and description are copied.
                LevelData level = (LevelData)levelTable.get(k, true);
                if(level != null) {
                    GameState.levelNames[k] = level.name;
                    GameState.levelIds[k] = level.id;
                    GameState.levelDescriptions[k] = level.description;
                    level.release(true);
                }
            }

            // Config.load runs inside the loop, once for each index 0 to 7. Each id maps to a
            // record of table 7, and that record's value goes into configValues at the same index.
            for(int l = 0; l < 8; l++) {
                Config.load();
                int id = Config.getId((byte)l);
                ConfigItem item = (ConfigItem)ResourceManager.getInstance().getRecord((byte)7, id, true);
                GameState.configValues[l] = item.value;
                item.release(true);
            }

            // screenState is set to 6 directly, so this branch does not run again on the next
            // paint while request 91 waits for reply 32867.
            screenState = 6;
            sendAndWait((byte)6, new int[] {
                91
            }, new int[] {
                32867
            });
            return;
        } else {
            return;
        }
    }

    /**
     * Scans areaList for the id and returns the serverList entry at the same index, or null when
     * there is no match. The loop runs to serverList.length, so it needs areaList to be at least
     * that long.
     */
    private ServerInfo getServerById(int id) {
        for(int j = 0; j < serverList.length; j++)
            if(areaList[j].serverId == id)
                return serverList[j];

        return null;
    }

    /**
     * Example: serverList[0].name "S1" with areaList[0].tier 1 gives "S1( De nghi)", because
     * tierNames entries start with a space. Rows follow serverList order, which is why the state 3
     * handler can turn row i back into areaList[i].
     */
    private String[] buildServerNames() {
        String names[] = new String[serverCount];
        for(int i = 0; i < serverCount; i++)
            names[i] = serverList[i].name + "(" + tierNames[areaList[i].tier] + ")";

        return names;
    }

    /**
     * Returns the first area whose serverId matches, or null.
     */
    public final ServerArea getAreaById(int id) {
        for(int j = 0; j < areaList.length; j++)
            if(areaList[j].serverId == id)
                return areaList[j];

        return null;
    }

    /**
     * One row per line of the selected server's area, built as lineCountLabels[i] + " (" +
     * durationNames[state] + ")". The area must exist and its lineStates must be filled, which
     * reply 32864 or the saved list provides.
     */
    public final String[] buildAreaNames() {
        ServerArea area = getAreaById(selectedServer);
        String names[] = new String[area.lineCount];
        for(int i = 0; i < names.length; i++)
            names[i] = GameCanvas.lineCountLabels[i] + " (" + durationNames[area.lineStates[i]] + ")";

        return names;
    }

    /**
     * Restores the server and area lists from record loginServerList and the credentials from
     * loginUerData. The list record holds an int count, the servers, a second int count and the
     * areas, the layout saveServerList writes. An error in the first read is printed and one in
     * the second is ignored; in both cases the fields keep whatever values they already had.
     */
    public final void loadSavedData(byte state) {
        try {
            byte data[] = GameState.recordStore(true, null, "loginServerList");
            if(data != null) {
                DataInputStream in = GameState.toStream(data);
                serverCount = GameState.readInt(in);
                serverList = new ServerInfo[serverCount];
                for(int i = 0; i < serverCount; i++) {
                    if(serverList[i] == null)
                        serverList[i] = new ServerInfo();
                    serverList[i].read(in);
                }

                // serverCount is reused for the area count, so after loading it holds the number
                // of areas, not servers.
                serverCount = GameState.readInt(in);
                areaList = new ServerArea[serverCount];
                for(int j = 0; j < serverCount; j++) {
                    if(areaList[j] == null)
                        areaList[j] = new ServerArea();
                    areaList[j].read(in);
                }

                in.close();
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        try {
            byte data[] = GameState.recordStore(true, null, "loginUerData");
            if(data != null) {
                DataInputStream in = GameState.toStream(data);
                username = GameState.readString(in);
                password = GameState.readString(in);
                selectedServer = GameState.readInt(in);
                in.close();
            }
        } catch(Exception exception) {
        }
        // The three menu images are loaded only when missing. clearResources sets them to null
        // when leaving, so each visit reloads them.
        if(BaseCanvas.instance.backgroundImage == null)
            BaseCanvas.instance.backgroundImage = GameState.loadImage("logo_2.png");
        if(BaseCanvas.instance.overlayImage == null)
            BaseCanvas.instance.overlayImage = GameState.loadImage("menu_frame.png");
        if(BaseCanvas.instance.shadowImage == null)
            BaseCanvas.instance.shadowImage = GameState.loadImage("menu_select.png");
        // Entry order matters: changeMenuSelection treats index 0 as login, 1 as registration, 2
        // as quick registration, 3 as the website, 4 as the notice page (state 10) and 5 as exit.
        if(menuItems == null)
            menuItems = new String[] {
                " Dang nhap game", " Dang ky", " Dang ky nhanh", " website chinh thuc", " Tro giup", " Thoat"
            };
        GameState.soundPlayer.stop();
    }

    /**
     * Writes the body for each request id, and ids without a case write nothing here.
     * softKeys.writePacket is called for every id after the switch.
     */
    public final void writePacket(int id, DataOutputStream out) throws IOException {
        switch(id) {
        // Quick registration body: protocol, a fixed string, client version, the int 2 and the
        // channel id. Reply 32770 returns the account name and password.
        case 42: // '*'
            GameState.writeShort(out, protocol);
            GameState.writeString(out, "123456");
            GameState.writeInt(out, GameState.clientVersion);
            GameState.writeInt(out, 2);
            GameState.writeShort(out, GameState.channelId);
            break;

        // Login body: int 0, name, password, the same fixed string, client version and 2.
        case 86: // 'V'
            GameState.writeInt(out, 0);
            GameState.writeString(out, username);
            GameState.writeString(out, password);
            GameState.writeString(out, "123456");
            GameState.writeInt(out, GameState.clientVersion);
            GameState.writeInt(out, 2);
            break;

        // Three fixed ints. This request is sent by handleEvent before entering state 9, and its
        // reply 32856 sets updateFlag.
        case 87: // 'W'
            GameState.writeInt(out, 2);
            GameState.writeInt(out, 18);
            GameState.writeInt(out, 2);
            break;

        // Creation body: name, gender and constellation bytes, then the four appearance shorts of
        // currentRole.
        case 1026: // '\u0402'
            GameState.writeString(out, currentRole.name);
            out.writeByte(currentRole.gender);
            out.writeByte(currentRole.constellation);
            GameState.writeShort(out, currentRole.hairStyle);
            GameState.writeShort(out, currentRole.faceStyle);
            GameState.writeShort(out, currentRole.clothesStyle);
            GameState.writeShort(out, currentRole.clothesColor);
            break;

        // Server-list body: protocol, then the id and status of each stored server. On a fresh
        // client serverCount is 0, so only the count is sent.
        case 43: // '+'
            GameState.writeShort(out, protocol);
            GameState.writeInt(out, serverCount);
            for(int j = 0; j < serverCount; j++) {
                GameState.writeInt(out, serverList[j].id);
                GameState.writeInt(out, serverList[j].status);
            }

            break;

        case 83: // 'S'
            ResourceManager.getInstance().writeRequest(out);
            break;

        case 84: // 'T'
            DownloadManager.getInstance().writeRequest(out);
            break;

        // Delete request: the id of currentRole, which becomes the role picked in the role menu.
        case 1027: // '\u0403'
            GameState.writeInt(out, currentRole.roleId);
            break;

        // Enter-game request: the role id and the line index chosen in state 6.
        case 1029: // '\u0405'
            GameState.writeInt(out, currentRole.roleId);
            GameState.writeByte(out, selectedRow);
            break;

        // Registration body: protocol, name, password, five empty strings, then version, 2 and
        // channel id.
        case 41: // ')'
            GameState.writeShort(out, protocol);
            GameState.writeString(out, username);
            GameState.writeString(out, password);
            GameState.writeString(out, "");
            GameState.writeString(out, "");
            GameState.writeString(out, "");
            GameState.writeString(out, "");
            GameState.writeString(out, "");
            GameState.writeInt(out, GameState.clientVersion);
            GameState.writeInt(out, 2);
            GameState.writeShort(out, GameState.channelId);
            break;

        default:
            break;
        }
        // Runs for every id, after this class's own body.
        BaseCanvas.instance.softKeys.writePacket(id, out);
    }

    /**
     * Parses replies by id into fields and shared objects. softKeys.readPacket is then called for
     * every id, including the ones handled here.
     */
    public final void readPacket(int id, DataInputStream in) throws IOException {
        switch(id) {
        case 32513:
            in.readShort();
            new StringBuffer().append(" Ao khoa cong nhan").append(in.readInt()).toString();
            break;

        case 5: // '\005'
            // Skips a short and stores the following int as NetMessages.xorKey.
            in.readShort();
            NetMessages.xorKey = in.readInt();
            break;

        case 32851:
            ResourceManager.getInstance().readIndex(in);
            break;

        case 32852:
            ResourceManager.getInstance().readBlock(in);
            break;

        case 32853:
            DownloadManager.getInstance().readIndex(in);
            break;

        case 32854:
            DownloadManager.getInstance().readBlock(in);
            break;

        // Login result. Code 0 reads the session and player ids, skips two bytes, reads the server
        // flag byte and saves the credentials. Any other code rebuilds the login form, and code
        // 106 gets its own message.
        case 32855: {
            int code = GameState.readInt(in);
            if(code == 0) {
                sessionId = GameState.readInt(in);
                GameState.playerId = GameState.readInt(in);
                GameState.readByte(in);
                GameState.readByte(in);
                GameState.serverFlag = GameState.readByte(in) != 0;
                saveUserData();
                break;
            }
            changeState((byte)1);
            if(code == 106) {
                GameState.showMessage(" Tai khoan da dang nhap");
            } else {
                GameState.showMessage(" Tai khoan hoac loi mat khau");
            }
            break;
        }

        // Version reply. When the flag is nonzero, four fields are skipped and the following
        // string is kept as serverMessage.
        case 32856:
            updateFlag = GameState.readInt(in);
            if(updateFlag != 0) {
                GameState.readInt(in);
                GameState.readInt(in);
                GameState.readString(in);
                GameState.readInt(in);
                serverMessage = GameState.readString(in);
            }
            break;

        // Line states for the selected server's area: a byte count, then that many shorts,
        // replacing lineCount and lineStates. login only sends this request after getServerById
        // found the server, so the area exists.
        case 32864: {
            int code = GameState.readInt(in);
            if(code == 0) {
                ServerArea area = getAreaById(selectedServer);
                area.lineCount = in.readByte();
                area.lineStates = new short[area.lineCount];
                int k = getAreaById(selectedServer).lineCount;
                for(int l = 0; l < k; l++)
                    area.lineStates[l] = GameState.readShort(in);

            }
            break;
        }

        case 32865:
            GameState.readServerNotice(in);
            break;

        case 32867:
            Inventory2.getInstance().readItems(in);
            break;

        // Registration result. Success keeps the session id and saves the typed credentials;
        // serverOk steers the state 7 result screen.
        case 32769:
            resultCode = GameState.readInt(in);
            if(resultCode == 0) {
                sessionId = GameState.readInt(in);
                serverOk = true;
                saveUserData();
            } else {
                serverOk = false;
            }
            break;

        // Quick registration result. On success the server's name and password replace the fields
        // before they are saved, so the result panel and the next login form show them.
        case 32770:
            resultCode = GameState.readInt(in);
            if(resultCode == 0) {
                sessionId = GameState.readInt(in);
                username = GameState.readString(in);
                password = GameState.readString(in);
                serverOk = true;
                saveUserData();
            } else {
                serverOk = false;
            }
            break;

        // Server list. Only code 0 reads the body: groupCount servers, each with id, name, host,
        // port, direct host and port, gateway and its port, note and status. Then come areaCount
        // areas, each with server id, tier and an int line count of shorts.
        case 32771: {
            int code = GameState.readInt(in);
            if(code == 0) {
                groupCount = GameState.readInt(in);
                serverListNew = new ServerInfo[groupCount];
                for(int i1 = 0; i1 < groupCount; i1++) {
                    if(serverListNew[i1] == null)
                        serverListNew[i1] = new ServerInfo();
                    serverListNew[i1].id = GameState.readInt(in);
                    serverListNew[i1].name = GameState.readString(in);
                    serverListNew[i1].host = GameState.readString(in);
                    serverListNew[i1].port = GameState.readShort(in);
                    serverListNew[i1].directHost = GameState.readString(in);
                    serverListNew[i1].directPort = GameState.readShort(in);
                    serverListNew[i1].gateway = GameState.readString(in);
                    serverListNew[i1].gatewayPort = GameState.readShort(in);
                    serverListNew[i1].note = GameState.readString(in);
                    serverListNew[i1].status = GameState.readInt(in);
                    // host and port are overwritten with the direct pair, so login connects to
                    // directHost:directPort.
                    serverListNew[i1].host = serverListNew[i1].directHost;
                    serverListNew[i1].port = serverListNew[i1].directPort;
                }

                areaCount = GameState.readInt(in);
                areaListNew = new ServerArea[areaCount];
                for(int j1 = 0; j1 < areaCount; j1++) {
                    if(areaListNew[j1] == null)
                        areaListNew[j1] = new ServerArea();
                    areaListNew[j1].serverId = GameState.readInt(in);
                    areaListNew[j1].tier = GameState.readShort(in);
                    areaListNew[j1].lineCount = GameState.readInt(in);
                    areaListNew[j1].lineStates = new short[areaListNew[j1].lineCount];
                    for(int k1 = 0; k1 < areaListNew[j1].lineCount; k1++)
                        areaListNew[j1].lineStates[k1] = GameState.readShort(in);

                }

                // Merging and persisting happen right away, so the state 3 list built later reads
                // the merged arrays.
                saveServerList();
            }
            break;
        }

        case 33803:
            PlayerData.getInstance().refreshRewards();
            break;

        // Success clears the reward list and sets rewardState 0. Failure reads an error code, sets
        // rewardState 1 and passes the code to setRewardError.
        case 33804: {
            resultCode = GameState.readInt(in);
            PlayerData playerData = PlayerData.getInstance();
            if(resultCode == 0) {
                playerData.rewardList = null;
                playerData.rewardState = 0;
                break;
            }
            int error = GameState.readInt(in);
            playerData.rewardState = 1;
            playerData.setRewardError(error);
            break;
        }

        case 33805:
            resultCode = GameState.readInt(in);
            if(resultCode == 0) {
                PlayerData.getInstance().addActivity(true, 1);
                GameState.showMessage(" Thoi gian truc tuyen tien thuong, cong them mot gia tri nang dong");
            } else {
                int error = GameState.readInt(in);
                PlayerData.getInstance().showError(error);
            }
            break;

        case 33806: {
            int error = GameState.readInt(in);
            PlayerData.getInstance().showError(error);
            break;
        }

        // Reads four shorts, then caps activityValue at what remains. Example: max 10, used 7,
        // value 5 gives 10 - 7 = 3.
        case 33807: {
            PlayerData playerData = PlayerData.getInstance();
            playerData.activityMax = GameState.readShort(in);
            playerData.activityUsed = GameState.readShort(in);
            playerData.activityBonus = GameState.readShort(in);
            playerData.activityValue = GameState.readShort(in);
            if(playerData.activityValue > playerData.activityMax - playerData.activityUsed)
                playerData.activityValue = playerData.activityMax - playerData.activityUsed;
            break;
        }

        // Role list. roles always becomes a new three-slot array, and with code 0 each role is
        // built from the stream by the CombatUnit constructor.
        case 33793: {
            roles = new CombatUnit[3];
            int code = GameState.readInt(in);
            if(code == 0) {
                int count = in.readByte();
                // A count outside 0..3 resets roleCount and throws IOException, so no slot past
                // the array end is ever written.
                if(count < 0 || count > roles.length) {
                    roleCount = 0;
                    throw new IOException("role count " + count);
                }
                roleCount = count;
                for(int i1 = 0; i1 < roleCount; i1++)
                    roles[i1] = new CombatUnit(in);

            }
            break;
        }

        // On success the new id goes into currentRole, which handleEvent state 5 then adds to
        // roles.
        case 33794:
            resultCode = GameState.readInt(in);
            if(resultCode == 0) {
                roleAddPending = true;
                currentRole.roleId = GameState.readInt(in);
            } else {
                roleAddPending = false;
            }
            break;

        // Deletion result. On success the role with the returned id is found, its saved data is
        // deleted by name, later roles shift down and the freed last slot is cleared.
        case 33795:
            resultCode = GameState.readInt(in);
            if(resultCode == 0) {
                int roleId = GameState.readInt(in);
                int index = -1;
                // The loop does not stop at a match, so if ids repeat the last match is used.
                for(int j1 = 0; j1 < roleCount; j1++)
                    if(roles[j1].roleId == roleId)
                        index = j1;

                if(index >= 0) {
                    GameState.deleteRoleData(roles[index].name);
                    int last = roleCount - 1;
                    // Example with three roles and index 0: roles[0] becomes the old roles[1],
                    // roles[1] the old roles[2], roles[2] becomes null, and roleCount becomes 2.
                    for(int k1 = index; k1 < last; k1++)
                        roles[k1] = roles[k1 + 1];

                    roles[roleCount - 1] = null;
                    roleCount--;
                }
            }
            break;

        case 33809:
            GameState.mainPlayer.statValue = GameState.readShort(in);
            break;

        default:
            break;
        }
        BaseCanvas.instance.softKeys.readPacket(id, in);
    }

    /**
     * Takes a state, a target state and a step. States 0, 2, 4 and 6 switch straight to the
     * target. State 1 adds a version check when the target is 9, and state 5 checks the
     * role-creation result.
     */
    public final void handleEvent(byte state, byte next, int step) {
        switch(state) {
        case 0: // '\0'
            changeState(next);
            return;

        case 1: // '\001'
            // Step 0 sends request 87 and waits for 32856. Step 1 enters state 9 only when
            // updateFlag is 0; otherwise it rebuilds the login form and shows a message. Other
            // steps do nothing.
            if(next == 9) {
                switch(step) {
                case 0:
                    BaseCanvas.sendRequest(new int[] {
                        87
                    }, new int[] {
                        32856
                    });
                    return;

                case 1:
                    if(updateFlag == 0) {
                        changeState(next);
                        return;
                    }
                    changeState(state);
                    GameState.showMessage(" Khong phien ban moi nhat, bam nut OK sau");
                    break;
                }
                return;
            }
            changeState(next);
            return;

        case 2: // '\002'
            changeState(next);
            return;

        case 4: // '\004'
            changeState(next);
            return;

        case 5: // '\005'
            // The new role goes in at index roleCount. State 4 offers creation only from an empty
            // slot, and slots fill from index 0 up.
            if(roleAddPending) {
                roles[roleCount] = currentRole;
                roleCount++;
                changeState(next);
                return;
            }
            String message;
            // On failure screenState is set without changeState, so the creation form and its
            // entries stay. resultCode 2 and 200 have their own messages, and anything else gets a
            // general one.
            screenState = state;
            switch(resultCode) {
            case 2: // '\002'
                message = " Vai tro ten la khong hop le";
                break;

            case 200: // '\310'
                message = " Vai tro ten da ton tai";
                break;

            default:
                message = " Khong the tao ra vai tro";
                break;
            }
            GameState.showMessage(message);
            return;

        case 6: // '\006'
            changeState(next);
            return;
        }
    }

    /**
     * Releases the three menu images and the menu labels. loadSavedData must run again before the
     * menu is painted, because paintScreen draws backgroundImage unconditionally.
     */
    public final void clearResources(byte state) {
        BaseCanvas.instance.backgroundImage = null;
        BaseCanvas.instance.overlayImage = null;
        BaseCanvas.instance.shadowImage = null;
        menuItems = null;
    }

    /**
     * Selects directly by widget category, without a direction action. On the menu, categories 0
     * to 2 pick the item in that visible slot, and 3 and 11 are the small buttons above and below
     * the slots.
     */
    public final void handleKeyCode(byte category) {
        switch(screenState) {
        case 0: // '\0'
            switch(category) {

            case 0: // '\0'
                selectedOption = menuOffset;
                break;

            case 1: // '\001'
                selectedOption = (menuOffset + 1) % menuItems.length;
                break;

            case 2: // '\002'
                selectedOption = (menuOffset + 2) % menuItems.length;
                break;

            case 3: // '\003'
            case 11: // '\013'
                // When skipClick is false, the button moves the selection through
                // changeMenuSelection. When it is true, only focus moves, to the button of the
                // slot the selection is in.
                if(!BaseCanvas.instance.skipClick) {
                    changeMenuSelection(category, (byte)0);
                    return;
                }
                // Slot of the selection within the window, wrapped. Example: selectedOption 0 with
                // menuOffset 5 gives -5 + 6 = 1.
                int slot = selectedOption - menuOffset;
                if(slot < 0)
                    slot += menuItems.length;
                switch(slot) {
                case 0: // '\0'
                    BaseCanvas.instance.inventory.focusItem((byte)0);
                    break;

                case 1: // '\001'
                    BaseCanvas.instance.inventory.focusItem((byte)1);
                    break;

                case 2: // '\002'
                    BaseCanvas.instance.inventory.focusItem((byte)2);
                    break;
                }
                break;
            }
            break;

        case 5: // '\005'
            // Collapses every menu first so only one is open. Then the menu that belongs to the
            // label opens: 0 to 93, 1 to 94, 2 to 95, 3 to 96 and 11 to 97.
            BaseCanvas.instance.inventory.resetExpanded();
            switch(category) {
            case 0: // '\0'
                BaseCanvas.instance.inventory.findById((byte)93).expanded = true;
                break;

            case 1: // '\001'
                BaseCanvas.instance.inventory.findById((byte)94).expanded = true;
                break;

            case 2: // '\002'
                BaseCanvas.instance.inventory.findById((byte)95).expanded = true;
                break;

            case 3: // '\003'
                BaseCanvas.instance.inventory.findById((byte)96).expanded = true;
                break;

            case 11: // '\013'
                BaseCanvas.instance.inventory.findById((byte)97).expanded = true;
                break;
            }
            break;
        }
    }

    /**
     * Action 1 moves the selection up and action 2 moves it down through the six items. The
     * three-slot window scrolls only when the selection is at its edge. After that, category and
     * action decide whether the selection is activated.
     */
    private void changeMenuSelection(byte category, byte action) {
        int slot = selectedOption - menuOffset;
        if(slot < 0)
            slot += menuItems.length;
        if(action == 1) {
            // Example: menuOffset 0 and selectedOption 0 (slot 0) with action 1 gives menuOffset 5
            // and selectedOption 5, so the window shows 5, 0, 1. Down from menuOffset 0 and
            // selectedOption 2 (slot 2) gives menuOffset 1 and selectedOption 3.
            if(slot == 0) {
                menuOffset = ((menuOffset <= 0) ? menuItems.length : menuOffset) - 1;
            }
            selectedOption = ((selectedOption <= 0) ? menuItems.length : selectedOption) - 1;
        } else
        if(action == 2) {
            if(slot == 2)
                menuOffset = (menuOffset + 1) % menuItems.length;
            selectedOption = (selectedOption + 1) % menuItems.length;
        }
        switch(category) {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
            switch(action) {
            case 0: // '\0'
            case 5: // '\005'
            case 6: // '\006'
                // Activation follows the menuItems order set in loadSavedData. Index 5 ends the
                // MIDlet, and index 3 opens the website through openUrlAndExit.
                switch(selectedOption) {

                case 0: // '\0'
                    changeState((byte)1);
                    break;

                case 1: // '\001'
                    if(!featureUnlocked) {
                        GameState.showMessage(" Tinh nang nay chua mo");
                        return;
                    }
                    changeState((byte)2);
                    break;

                case 2: // '\002'
                    if(!featureUnlocked) {
                        GameState.showMessage(" Tinh nang nay chua mo");
                        return;
                    }
                    // Quick registration points the socket at the service address and disconnects
                    // it before sending. It then sends 42 and waits for 32770, with target state 7
                    // to show the returned account.
                    GameState.socketClient.setEndpoint(NetMessages.serverUrl, NetMessages.versionTag);
                    GameState.socketClient.disconnect();
                    super.sendAndWait((byte)7, new int[] {
                        42
                    }, new int[] {
                        32770
                    });
                    break;

                case 3: // '\003'
                    BaseCanvas.instance.openUrlAndExit(GameState.websiteUrl);
                    break;

                case 4: // '\004'
                    changeState((byte)10);
                    break;

                case 5: // '\005'
                    BaseCanvas.instance.midlet.notifyDestroyed();
                    return;
                }
                break;
            }
            break;

        case 3: // '\003'
            switch(action) {
            case 0: // '\0'
                // Upper button: the recursive call with action 1 moves up. Focus then goes to the
                // button of the new slot so that it follows the selection.
                changeMenuSelection((byte)0, (byte)1);
                int newSlot = selectedOption - menuOffset;
                if(newSlot < 0)
                    newSlot += menuItems.length;
                switch(newSlot) {
                case 0: // '\0'
                    BaseCanvas.instance.inventory.focusItem((byte)0);
                    break;

                case 1: // '\001'
                    BaseCanvas.instance.inventory.focusItem((byte)1);
                    break;

                case 2: // '\002'
                    BaseCanvas.instance.inventory.focusItem((byte)2);
                    break;

                default:
                    break;
                }
                break;
            }
            break;

        case 11: // '\013'
            switch(action) {
            case 0: // '\0'
                changeMenuSelection((byte)0, (byte)2);
                int newSlot = selectedOption - menuOffset;
                if(newSlot < 0)
                    newSlot += menuItems.length;
                switch(newSlot) {
                case 0: // '\0'
                    BaseCanvas.instance.inventory.focusItem((byte)0);
                    break;

                case 1: // '\001'
                    BaseCanvas.instance.inventory.focusItem((byte)1);
                    break;

                case 2: // '\002'
                    BaseCanvas.instance.inventory.focusItem((byte)2);
                    break;
                }
                break;
            }
            break;
        }
    }

    /**
     * Central input dispatcher. category is the focused widget's category (-1 from the notice
     * page), and action comes from handleKeyState or the form listeners. In most states 0, 5 and 6
     * are treated alike as activation and 7 as going back.
     */
    public final void handleAction(byte category, byte action) {
        // Category 15 is the popup dialog and is handled before screenState in every state.
        // Confirming while updateFlag is set opens serverMessage; both confirm and back clear
        // updateFlag and close the dialog.
        if(category == 15) {
            switch(action) {
            case 0: // '\0'
            case 5: // '\005'
            case 6: // '\006'
                if(updateFlag != 0) {
                    BaseCanvas.instance.openUrlAndExit(serverMessage);
                    updateFlag = 0;
                }
                BaseCanvas.instance.inventory.closeDialog();
                break;

            case 7: // '\007'
                if(updateFlag != 0)
                    updateFlag = 0;
                BaseCanvas.instance.inventory.closeDialog();
                break;
            }
            return;
        }
        switch(screenState) {
        case 0: // '\0'
            changeMenuSelection(category, action);
            return;

        case 1: // '\001'
            switch(category) {
            case 0: // '\0'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    // login does its own validation and messages, and it sends a request only when
                    // everything passes.
                    login();
                    break;

                case 7: // '\007'
                    changeState((byte)0);
                    break;
                }
                break;

            case 1: // '\001'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    // Server choice sends request 43 with the stored list and waits for 32771.
                    // Target state 3 shows the merged list.
                    GameState.socketClient.setEndpoint(NetMessages.serverUrl, NetMessages.versionTag);
                    GameState.socketClient.disconnect();
                    super.sendAndWait((byte)3, new int[] {
                        43
                    }, new int[] {
                        32771
                    });
                    break;
                case 7: // '\007'
                    changeState((byte)0);
                    break;
                }
                break;

            case 2: // '\002'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    if(!featureUnlocked) {
                        GameState.showMessage(" Tinh nang nay chua mo");
                        return;
                    }
                    changeState((byte)2);
                    break;

                case 7: // '\007'
                    changeState((byte)0);
                    break;
                }
                break;

            case 3: // '\003'
                switch(action) {

                case 7: // '\007'
                    changeState((byte)0);
                    break;

                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    if(!featureUnlocked) {
                        GameState.showMessage(" Tinh nang nay chua mo");
                        return;
                    }
                    GameState.socketClient.setEndpoint(NetMessages.serverUrl, NetMessages.versionTag);
                    GameState.socketClient.disconnect();
                    super.sendAndWait((byte)7, new int[] {
                        42
                    }, new int[] {
                        32770
                    });
                    break;
                }
                break;

            case 4: // '\004'
            case 5: // '\005'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: { // '\006'
                    // Text entry goes through an LCDUI Form: two TextFields preset from widgets 4
                    // and 5 with their maxLength, plus a hint, made current on the display.
                    // LoginFormListener gets the two commands; releaseKeys is called before the
                    // form is shown.
                    Account nameAccount = (Account)BaseCanvas.instance.inventory.findById((byte)4);
                    Account passwordAccount = (Account)BaseCanvas.instance.inventory.findById((byte)5);
                    BaseCanvas.releaseKeys();
                    Form form = new Form(" Dang nhap");
                    Command okCommand = new Command(" xac dinh", Command.OK, 0);
                    Command backCommand = new Command(" Quay tro lai", Command.CANCEL, 1);
                    form.addCommand(okCommand);
                    form.addCommand(backCommand);
                    TextField nameField = new TextField(nameAccount.label, nameAccount.text, nameAccount.maxLength, TextField.ANY);
                    TextField passwordField = new TextField(passwordAccount.label, passwordAccount.text, passwordAccount.maxLength, TextField.ANY);
                    StringItem hint = new StringItem(" M\u1eb9o:", " Chi\u1ec1u d\u00e0i t\u00ean ng\u01b0\u1eddi d\u00f9ng l\u00e0 1-12, chi\u1ec1u d\u00e0i m\u1eadt kh\u1ea9u l\u00e0 1-15, t\u00ean ng\u01b0\u1eddi d\u00f9ng v\u00e0 m\u1eadt kh\u1ea9u ch\u1ec9 c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c con s\u1ed1, ch\u1eef c\u00e1i, g\u1ea1ch ch\u00e2n. (Kh\u00f4ng ph\u1ea3i t\u1ea5t c\u1ea3 k\u1ef9 thu\u1eadt s\u1ed1)");
                    form.append(nameField);
                    form.append(passwordField);
                    form.append(hint);
                    form.setCommandListener(new LoginFormListener(this, okCommand, nameAccount, nameField, passwordAccount, passwordField, backCommand));
                    BaseCanvas.instance.midlet.display.setCurrent(form);
                    break;
                }
                case 7: // '\007'
                    changeState((byte)0);
                    break;
                }
                break;

            case 9: // '\t'
                // The paintOkKey soft key (category 9) calls handleAction again with the focused
                // widget's category and action 5, so it acts like confirming that widget.
                handleAction(BaseCanvas.instance.inventory.getFocused().category, (byte)5);
                break;

            case 10: // '\n'
                changeState((byte)0);
                break;

            case 11: // '\013'
                switch(action) {
                case 7: // '\007'
                    changeState((byte)0);
                    break;
                }
                break;

            case 15: // '\017'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    BaseCanvas.instance.inventory.closeDialog();
                    break;
                }
                break;
            }
            return;

        case 2: // '\002'
            switch(category) {
            case 0: // '\0'
                switch(action) {

                case 7: // '\007'
                    changeState((byte)0);
                    break;

                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    username = BaseCanvas.instance.inventory.findById((byte)4).text;
                    password = BaseCanvas.instance.inventory.findById((byte)5).text;
                    confirmPassword = BaseCanvas.instance.inventory.findById((byte)14).text;
                    // Each validator shows its own message, so this break adds none. The password
                    // and confirmation are compared only after all three inputs pass.
                    if(!isValidUsername(username) || !isValidPassword(password) || !isValidPassword(confirmPassword))
                        break;
                    if(password.equals(confirmPassword)) {
                        GameState.socketClient.setEndpoint(NetMessages.serverUrl, NetMessages.versionTag);
                        GameState.socketClient.disconnect();
                        // Registration sends 41 and 43 together and waits for 32769 and 32771, so
                        // the server list is refreshed and saved along with the new account.
                        // Target state 7 shows the result.
                        int sendIds[] = {
                            41, 43
                        };
                        int waitIds[] = {
                            32769, 32771
                        };
                        super.sendAndWait((byte)7, sendIds, waitIds);
                        break;
                    }
                    GameState.showMessage(" Mat khau khong phu hop");
                    break;
                }
                break;

            case 9: // '\t'
                handleAction(BaseCanvas.instance.inventory.getFocused().category, (byte)5);
                break;

            case 10: // '\n'
                changeState((byte)0);
                break;

            case 4: // '\004'
            case 5: // '\005'
            case 14: // '\016'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: { // '\006'
                    // Same native form as the login one, with a third confirmation field and
                    // RegisterFormListener.
                    Account nameAccount = (Account)BaseCanvas.instance.inventory.findById((byte)4);
                    Account passwordAccount = (Account)BaseCanvas.instance.inventory.findById((byte)5);
                    Account confirmAccount = (Account)BaseCanvas.instance.inventory.findById((byte)14);
                    BaseCanvas.releaseKeys();
                    Form form = new Form(" Dang ky");
                    Command okCommand = new Command(" xac dinh", Command.OK, 0);
                    Command backCommand = new Command(" Quay tro lai", Command.CANCEL, 1);
                    form.addCommand(okCommand);
                    form.addCommand(backCommand);
                    TextField nameField = new TextField(nameAccount.label, nameAccount.text, nameAccount.maxLength, TextField.ANY);
                    TextField passwordField = new TextField(passwordAccount.label, passwordAccount.text, passwordAccount.maxLength, TextField.ANY);
                    TextField confirmField = new TextField(confirmAccount.label, confirmAccount.text, confirmAccount.maxLength, TextField.ANY);
                    StringItem hint = new StringItem(" M\u1eb9o:", " Chi\u1ec1u d\u00e0i t\u00ean ng\u01b0\u1eddi d\u00f9ng l\u00e0 1-12, chi\u1ec1u d\u00e0i m\u1eadt kh\u1ea9u l\u00e0 1-15, t\u00ean ng\u01b0\u1eddi d\u00f9ng v\u00e0 m\u1eadt kh\u1ea9u ch\u1ec9 c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c con s\u1ed1, ch\u1eef c\u00e1i, g\u1ea1ch d\u01b0\u1edbi, v\u00e0 kh\u00f4ng th\u1ec3 \u0111\u01b0\u1ee3c t\u1ea5t c\u1ea3 c\u00e1c k\u1ef9 thu\u1eadt s\u1ed1.");
                    form.append(nameField);
                    form.append(passwordField);
                    form.append(confirmField);
                    form.append(hint);
                    form.setCommandListener(new RegisterFormListener(this, okCommand, nameAccount, nameField, passwordAccount, passwordField, confirmAccount, confirmField, backCommand));
                    BaseCanvas.instance.midlet.display.setCurrent(form);
                    return;
                }
                case 7: // '\007'
                    changeState((byte)0);
                    break;
                }
                break;

            case 15: // '\017'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                    BaseCanvas.instance.inventory.closeDialog();
                    break;
                }
                break;
            }
            return;

        case 3: // '\003'
            switch(category) {
            case 0: // '\0'
                switch(action) {
                case 7: // '\007'
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    changeState((byte)1);
                    break;
                }
                break;

            case 9: // '\t'
                handleAction(BaseCanvas.instance.inventory.getFocused().category, (byte)5);
                break;

            case 10: // '\n'
                changeState((byte)1);
                break;

            case 90: // 'Z'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    BaseCanvas.instance.inventory.getFocused().onEvent(action);
                    // A row index equals its areaList index because buildServerNames built the
                    // rows in serverList order, which is parallel to areaList. currentFrame -1
                    // means no row, and the handler just returns to the login form.
                    ScrollList list = (ScrollList)BaseCanvas.instance.inventory.getFocused();
                    if(list.confirmed)
                        switch(list.currentFrame) {

                        case -1:
                            changeState((byte)1);
                            break;

                        default:
                            selectedServer = areaList[list.currentFrame].serverId;
                            changeState((byte)1);
                            return;
                        }
                    break;

                case 7: // '\007'
                    changeState((byte)1);
                    break;
                }
                break;
            }
            return;

        case 4: // '\004'
            switch(category) {
            case 0: // '\0'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    // An empty slot adds Command2 kind 15, which offers creation; a filled slot
                    // adds a role menu and makes that role currentRole. Slot 0 also treats a null
                    // roles array as empty.
                    if(roles == null || roles[0] == null) {
                        BaseCanvas.instance.inventory.add(new Command2((byte)8, (byte)15));
                    } else {
                        BaseCanvas.instance.inventory.add(new Command2((byte)0, new int[] {
                            4, 1
                        }, 0));
                        currentRole = roles[0];
                    }
                    BaseCanvas.instance.inventory.showDialog();
                    return;

                case 7: // '\007'
                    // Going back sends message 2 through NetMessages and returns to the main menu.
                    // Every role-selection back path does the same.
                    NetMessages.sendMessage(2);
                    changeState((byte)0);
                    break;
                }
                return;

            case 1: // '\001'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    if(roles[1] == null) {
                        BaseCanvas.instance.inventory.add(new Command2((byte)8, (byte)15));
                    } else {
                        BaseCanvas.instance.inventory.add(new Command2((byte)8, (byte)0));
                        currentRole = roles[1];
                    }
                    BaseCanvas.instance.inventory.showDialog();
                    return;

                case 7: // '\007'
                    NetMessages.sendMessage(2);
                    changeState((byte)0);
                    break;
                }
                return;

            case 2: // '\002'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    if(roles[2] == null) {
                        BaseCanvas.instance.inventory.add(new Command2((byte)8, (byte)15));
                    } else {
                        BaseCanvas.instance.inventory.add(new Command2((byte)8, (byte)0));
                        currentRole = roles[2];
                    }

                    BaseCanvas.instance.inventory.showDialog();
                    return;

                case 7: // '\007'
                    NetMessages.sendMessage(2);
                    changeState((byte)0);
                    break;
                }
                return;

            case 8: // '\b'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: { // '\006'
                    BaseCanvas.instance.inventory.getFocused().onEvent(action);
                    // Role menu widget 8. Kind 0 is the menu for a filled slot and kind 15 the one
                    // for an empty slot. Nothing happens until onEvent sets confirmed.
                    Command2 roleMenu = (Command2)BaseCanvas.instance.inventory.findById((byte)8);
                    if(!roleMenu.confirmed)
                        return;
                    switch(roleMenu.kind) {
                    default:
                        break;

                    case 0: // '\0'
                        switch(roleMenu.getChoice()) {

                        // Choice 1 replaces the menu with delete dialog 26 in mode 3, which
                        // paintScreen state 4 draws in full.
                        case 1: // '\001'
                            BaseCanvas.instance.inventory.closeDialog();
                            BaseCanvas.instance.inventory.add(Dialog.create((byte)26, (byte)3, ""));
                            BaseCanvas.instance.inventory.showDialog();
                            return;

                        case 0: // '\0'
                            // Enter game: request 1029 carries currentRole's id and selectedRow,
                            // with 33025 and 33026 as the awaited replies. BaseCanvas is then
                            // reset and the intro screen takes over.
                            BaseCanvas.sendRequest(new int[] {
                                1029
                            }, new int[] {
                                33025, 33026
                            });
                            BaseCanvas.instance.reset();
                            BaseCanvas.instance.switchScreen(BaseCanvas.instance.introScreen, (byte)1, (byte)-1);
                            return;

                        case -1:
                            BaseCanvas.instance.inventory.closeDialog();
                            return;
                        }
                        break;

                    case 15:
                        switch(roleMenu.getChoice()) {
                        case 0: // '\0'
                            changeState((byte)5);
                            break;

                        case -1:
                            BaseCanvas.instance.inventory.closeDialog();
                            break;
                        }
                        break;
                    }
                    return;
                }

                case 7: // '\007'
                    BaseCanvas.instance.inventory.closeDialog();
                    break;
                }
                return;

            case 9: // '\t'
                handleAction(BaseCanvas.instance.inventory.getFocused().category, (byte)5);
                return;

            case 10: // '\n'
                NetMessages.sendMessage(2);
                changeState((byte)0);
                return;

            case 15: // '\017'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                    BaseCanvas.instance.inventory.closeDialog();
                    break;
                }
                return;

            case 26: // '\032'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: { // '\006'
                    BaseCanvas.instance.inventory.getFocused().onEvent(action);
                    Dialog dialog = (Dialog) BaseCanvas.instance.inventory.findById((byte)26);
                    // Delete dialog: currentFrame -2 confirms, closing the dialog and sending 1027
                    // for currentRole while waiting for 33795 with target 4. -1 just closes it.
                    switch(dialog.currentFrame) {
                    case -2:
                        BaseCanvas.instance.inventory.closeDialog();
                        super.sendAndWait((byte)4, new int[]{1027}, new int[]{33795});
                        return;

                    case -1:
                        BaseCanvas.instance.inventory.closeDialog();
                        return;
                    }
                    break;
                }

                case 7: // '\007'
                    BaseCanvas.instance.inventory.closeDialog();
                    return;
                }
                return;
            }
            return;

        case 5: // '\005'
            // On the creation form, action 6 on any non-dialog widget creates the role and action
            // 7 returns to role selection. Both are checked before the category switch.
            if(action == 6 && category != 15) {
                createRole();
                return;
            }

            if(action == 7 && category != 15) {
                changeState((byte)4);
                return;
            }
            switch(category) {
            case 0: { // '\0'
                MenuList genderMenu = (MenuList)BaseCanvas.instance.inventory.findById((byte)93);
                switch(action) {
                case 7: // '\007'
                    changeState((byte)4);
                    return;

                // Left and right (actions 3 and 4) on a label cycle its menu and refresh the
                // preview. Only the gender label calls setGender; hair, face and clothes read
                // currentRole.gender to pick a table row.
                case 3: // '\003'
                    genderMenu.onEvent((byte)3);
                    currentRole.setGender(genderMenu.currentFrame);
                    return;

                case 4: // '\004'
                    genderMenu.onEvent((byte)4);
                    currentRole.setGender(genderMenu.currentFrame);
                    return;
                }
                return;
            }

            case 1: { // '\001'
                MenuList constellationMenu = (MenuList)BaseCanvas.instance.inventory.findById((byte)94);
                switch(action) {
                case 7: // '\007'
                    changeState((byte)4);
                    return;

                // Constellation changes only the menu. No preview part depends on it, and
                // createRole reads it from menu 94.
                case 3: // '\003'
                    constellationMenu.onEvent((byte)3);
                    return;

                case 4: // '\004'
                    constellationMenu.onEvent((byte)4);
                    return;
                }
                return;
            }

            case 2: { // '\002'
                MenuList hairMenu = (MenuList)BaseCanvas.instance.inventory.findById((byte)95);
                switch(action) {
                case 7: // '\007'
                    changeState((byte)4);
                    return;

                case 3: // '\003'
                    hairMenu.onEvent((byte)3);
                    // Appearance tables are indexed [gender][choice]. Example: gender 1 with hair
                    // choice 2 passes hairTable[1][2] as the one argument for sprite part 1.
                    GameState.tempArgs[0] = GameState.hairTable[currentRole.gender][hairMenu.currentFrame];
                    currentRole.setSpritePart(1, GameState.tempArgs);
                    return;

                case 4: // '\004'
                    hairMenu.onEvent((byte)4);
                    GameState.tempArgs[0] = GameState.hairTable[currentRole.gender][hairMenu.currentFrame];
                    currentRole.setSpritePart(1, GameState.tempArgs);
                    return;
                }
                return;
            }

            case 3: { // '\003'
                MenuList faceMenu = (MenuList)BaseCanvas.instance.inventory.findById((byte)96);
                switch(action) {
                case 7: // '\007'
                    changeState((byte)4);
                    return;

                case 3: // '\003'
                    faceMenu.onEvent((byte)3);
                    GameState.tempArgs[0] = GameState.faceTable[currentRole.gender][faceMenu.currentFrame];
                    currentRole.setSpritePart(0, GameState.tempArgs);
                    return;

                case 4: // '\004'
                    faceMenu.onEvent((byte)4);
                    GameState.tempArgs[0] = GameState.faceTable[currentRole.gender][faceMenu.currentFrame];
                    currentRole.setSpritePart(0, GameState.tempArgs);
                    return;
                }
                return;
            }

            case 4: // '\004'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: { // '\006'
                    // Name entry opens a one-field LCDUI Form whose hint gives the 6-character
                    // limit that createRole enforces. RoleNameFormListener gets the commands.
                    Account nameAccount = (Account)BaseCanvas.instance.inventory.getFocused();
                    BaseCanvas.releaseKeys();
                    Form form = new Form(nameAccount.label);
                    Command okCommand = new Command(" xac dinh", Command.OK, 0);
                    Command backCommand = new Command(" Quay tro lai", Command.CANCEL, 1);
                    form.addCommand(okCommand);
                    form.addCommand(backCommand);
                    TextField nameField = new TextField(nameAccount.label, nameAccount.text, nameAccount.maxLength, TextField.ANY);
                    StringItem hint = new StringItem(" M\u1eb9o:", " Chi\u1ec1u d\u00e0i t\u00ean ng\u01b0\u1eddi d\u00f9ng t\u1ed1i \u0111a l\u00e0 6");
                    form.append(nameField);
                    form.append(hint);
                    form.setCommandListener(new RoleNameFormListener(this, okCommand, nameField, nameAccount, backCommand));
                    BaseCanvas.instance.midlet.display.setCurrent(form);
                    break;
                }
                case 7: // '\007'
                    changeState((byte)4);
                    break;
                }

                return;

            case 9: // '\t'
                createRole();
                return;

            case 10: // '\n'
                changeState((byte)4);
                return;

            case 11: { // '\013'
                MenuList clothesMenu = (MenuList)BaseCanvas.instance.inventory.findById((byte)97);
                switch(action) {
                case 7: // '\007'
                    changeState((byte)4);
                    return;

                case 3: // '\003'
                    clothesMenu.onEvent((byte)3);
                    // Clothes pass two values, style and colour, from parallel tables with the
                    // same [gender][choice] index, as sprite part 2.
                    GameState.tempArgs[0] = GameState.clothesTable[currentRole.gender][clothesMenu.currentFrame];
                    GameState.tempArgs[1] = GameState.clothesColorTable[currentRole.gender][clothesMenu.currentFrame];
                    currentRole.setSpritePart(2, GameState.tempArgs);
                    return;

                case 4: // '\004'
                    clothesMenu.onEvent((byte)4);
                    GameState.tempArgs[0] = GameState.clothesTable[currentRole.gender][clothesMenu.currentFrame];
                    GameState.tempArgs[1] = GameState.clothesColorTable[currentRole.gender][clothesMenu.currentFrame];
                    currentRole.setSpritePart(2, GameState.tempArgs);
                    return;
                }
                return;
            }

            case 12: // '\f'
            case 13: // '\r'
            case 14: // '\016'
            default:
                return;

            case 15: // '\017'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                    BaseCanvas.instance.inventory.closeDialog();
                    break;

                default:
                    break;
                }
                return;

            case 93: { // ']'
                // Direct activation of a menu widget. onEvent runs only for actions 0, 5 and 6,
                // but the preview is refreshed from the menu's currentFrame for any action.
                MenuList genderMenu = (MenuList)BaseCanvas.instance.inventory.findById(category);
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    BaseCanvas.instance.inventory.getFocused().onEvent(action);
                    break;

                default:
                    break;
                }
                currentRole.setGender(genderMenu.currentFrame);
                return;
            }

            case 94: // '^'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    BaseCanvas.instance.inventory.getFocused().onEvent(action);
                    break;

                default:
                    break;
                }
                return;

            case 95: { // '_'
                MenuList hairMenu = (MenuList)BaseCanvas.instance.inventory.findById(category);
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    hairMenu.onEvent(action);
                    break;

                default:
                    break;
                }
                GameState.tempArgs[0] = GameState.hairTable[currentRole.gender][hairMenu.currentFrame];
                currentRole.setSpritePart(1, GameState.tempArgs);
                return;
            }

            case 96: { // '`'
                MenuList faceMenu = (MenuList)BaseCanvas.instance.inventory.findById(category);
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    faceMenu.onEvent(action);
                    break;

                default:
                    break;
                }
                GameState.tempArgs[0] = GameState.faceTable[currentRole.gender][faceMenu.currentFrame];
                currentRole.setSpritePart(0, GameState.tempArgs);
                return;
            }

            case 97: { // 'a'
                MenuList clothesMenu = (MenuList)BaseCanvas.instance.inventory.findById(category);
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    clothesMenu.onEvent(action);
                    break;

                default:
                    break;
                }
                GameState.tempArgs[0] = GameState.clothesTable[currentRole.gender][clothesMenu.currentFrame];
                GameState.tempArgs[1] = GameState.clothesColorTable[currentRole.gender][clothesMenu.currentFrame];
                currentRole.setSpritePart(2, GameState.tempArgs);
                return;
            }
            }

        case 6: // '\006'
            switch(category) {
            case 9: // '\t'
                handleAction(BaseCanvas.instance.inventory.getFocused().category, (byte)5);
                return;

            case 10: // '\n'
                changeState((byte)1);
                return;

            default:
                return;

            case 90: // 'Z'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: { // '\006'
                    BaseCanvas.instance.inventory.getFocused().onEvent(action);
                    ScrollList list = (ScrollList)BaseCanvas.instance.inventory.getFocused();
                    if(list.confirmed) {
                        // Rows follow lineStates order. A state of 2 or more refuses the line with
                        // a message. A usable line sets selectedRow and sends 1025, waiting for
                        // role list 33793 with target state 4.
                        short lineStates[] = getAreaById(selectedServer).lineStates;
                        if(lineStates[list.currentFrame] < 2) {
                            selectedRow = list.currentFrame;
                            super.sendAndWait((byte)4, new int[] {
                                1025
                            }, new int[] {
                                33793
                            });
                            return;
                        }
                        GameState.showMessage(" Cung cap thong tin la day du, vui long chon cac dong khac");
                    }
                    return;
                }

                case 7: // '\007'
                    changeState((byte)1);
                    return;
                }
                return;
            }

        case 7: // '\007'
            switch(category) {
            case 0: // '\0'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    // Result screen: a failed registration returns to its form (state 2); success,
                    // or going back, leads to the login form.
                    if(!serverOk) {
                        changeState((byte)2);
                        return;
                    }
                    break;

                case 7: // '\007'
                    break;

                default:
                    return;
                }
                changeState((byte)1);
                break;
            }
            return;

        case 8: // '\b'
            switch(category) {
            case 0: // '\0'
                switch(action) {

                case 7: // '\007'
                    changeState((byte)1);
                    break;

                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    changeState((byte)1);
                    return;

                }
                break;

            case 9: // '\t'
                handleAction(BaseCanvas.instance.inventory.getFocused().category, (byte)5);
                break;

            case 10: // '\n'
                changeState((byte)1);
                break;

            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 14: // '\016'
                switch(action) {
                case 0: // '\0'
                case 5: // '\005'
                case 6: // '\006'
                    // Change-password fields hand the focused Account widget to
                    // BaseCanvas.showTextInput for editing.
                    BaseCanvas.instance.showTextInput((Account)BaseCanvas.instance.inventory.getFocused());
                    return;

                case 7: // '\007'
                    changeState((byte)1);
                    break;
                }
                break;
            }
            return;

        case 10: // '\n'
            // Notice page: action 7 returns to the menu. The arrow buttons, 127 at the top and 21
            // at the bottom, scroll the text by 8 on action 15; true means up, matching the
            // key-driven scrolling in paintScreen.
            if(action == 7) {
                changeState((byte)0);
                return;
            }
            switch(category) {
            case 21: // '\025'
                if(action == 15) {
                    GameState.scrollText(false, 8);
                    break;
                }
                return;

            case 127:
                if(action == 15) {
                    GameState.scrollText(true, 8);
                    break;
                }
            default:
                return;
            }
            return;
        }
    }

    /**
     * Turns keys polled from BaseCanvas into handleAction calls on the focused widget. Up and down
     * call handleAction before inventory.onKey, so the action reaches the widget focused before
     * the key is processed. Left and right call onKey first, so handleAction sees the focus after
     * it.
     */
    private void handleKeyState() {
        if(BaseCanvas.isKeyPressed(GameCanvas.keyMaskUp)) {
            handleAction(BaseCanvas.instance.inventory.getFocused().category, (byte)1);
            BaseCanvas.instance.inventory.onKey((byte)1);
        } else
        if(BaseCanvas.isKeyHeld(GameCanvas.keyMaskUp))
            BaseCanvas.instance.inventory.onKey((byte)10);
        if(BaseCanvas.isKeyPressed(GameCanvas.keyMaskDown)) {
            handleAction(BaseCanvas.instance.inventory.getFocused().category, (byte)2);
            BaseCanvas.instance.inventory.onKey((byte)2);
        } else
        if(BaseCanvas.isKeyHeld(GameCanvas.keyMaskDown))
            BaseCanvas.instance.inventory.onKey((byte)11);

        if(BaseCanvas.isKeyPressed(GameCanvas.keyMaskLeft)) {
            BaseCanvas.instance.inventory.onKey((byte)3);
            handleAction(BaseCanvas.instance.inventory.getFocused().category, (byte)3);
        } else if(BaseCanvas.isKeyHeld(GameCanvas.keyMaskLeft)) {
            BaseCanvas.instance.inventory.onKey((byte)12);
            handleAction(BaseCanvas.instance.inventory.getFocused().category, (byte)12);
        }

        if(BaseCanvas.isKeyPressed(GameCanvas.keyMaskRight)) {
            BaseCanvas.instance.inventory.onKey((byte)4);
            handleAction(BaseCanvas.instance.inventory.getFocused().category, (byte)4);
        } else
        if(BaseCanvas.isKeyHeld(GameCanvas.keyMaskRight)) {
            BaseCanvas.instance.inventory.onKey((byte)13);
            handleAction(BaseCanvas.instance.inventory.getFocused().category, (byte)13);
        }
        // Mask bits 0x20 and 0x4000 both give action 5, 0x20000 gives 6, 0x40000 gives 7, 0x10000
        // gives 8 and 0x8000 gives 9. Each is tested separately, so several can fire in one call.
        if(BaseCanvas.isKeyPressed(0x20))
            handleAction(BaseCanvas.instance.inventory.getFocused().category, (byte)5);
        if(BaseCanvas.isKeyPressed(0x4000))
            handleAction(BaseCanvas.instance.inventory.getFocused().category, (byte)5);
        if(BaseCanvas.isKeyPressed(0x20000))
            handleAction(BaseCanvas.instance.inventory.getFocused().category, (byte)6);
        if(BaseCanvas.isKeyPressed(0x40000))
            handleAction(BaseCanvas.instance.inventory.getFocused().category, (byte)7);
        if(BaseCanvas.isKeyPressed(0x10000))
            handleAction(BaseCanvas.instance.inventory.getFocused().category, (byte)8);
        if(BaseCanvas.isKeyPressed(0x8000))
            handleAction(BaseCanvas.instance.inventory.getFocused().category, (byte)9);
    }

    /**
     * Merges the latest server reply into the stored list and writes both lists to record
     * loginServerList. With no stored list, the new arrays are taken as they are.
     */
    private void saveServerList() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        if(serverList != null) {
            ServerInfo merged[] = new ServerInfo[areaCount];
            int j = 0;
            // For each new area, the matching new server is used if there is one; otherwise the
            // stored server with that id is kept. Example: stored ids {1, 2}, new servers {2, 3},
            // new areas for ids {1, 2, 3} give id 1 from storage and ids 2 and 3 from the reply.
            for(int i = 0; i < areaCount; i++) {
                boolean found = false;
                for(int k = 0; k < groupCount; k++)
                    if(serverListNew[k].id == areaListNew[i].serverId) {
                        found = true;
                        merged[j++] = serverListNew[k];
                    }

                if(!found) {
                    for(int l = 0; l < serverCount; l++)
                        if(serverList[l].id == areaListNew[i].serverId)
                            merged[j++] = serverList[l];

                }
            }

            // serverList is rebuilt in area order so that index i matches areaList[i], which
            // getServerById and buildServerNames depend on.
            serverList = merged;
            areaList = areaListNew;
            serverCount = serverList.length;
        } else {
            serverList = serverListNew;
            serverCount = groupCount;
            areaList = areaListNew;
        }
        try {
            // Layout read back by loadSavedData through ServerInfo.read and ServerArea.read:
            // server count, each server's fields, area count, each area. Name and note use
            // writeUTF and the other strings writeString, so changes here must match those
            // readers.
            GameState.writeInt(out, serverCount);
            for(int i1 = 0; i1 < serverCount; i1++) {
                ServerInfo server = serverList[i1];
                // A failure inside one server's fields is printed and the loop moves on to the
                // next server.
                try {
                    GameState.writeInt(out, server.id);
                    GameState.writeUTF(out, server.name);
                    GameState.writeString(out, server.host);
                    GameState.writeShort(out, server.port);
                    GameState.writeString(out, server.directHost);
                    GameState.writeShort(out, server.directPort);
                    GameState.writeString(out, server.gateway);
                    GameState.writeShort(out, server.gatewayPort);
                    GameState.writeUTF(out, server.note);
                    GameState.writeInt(out, server.status);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }

            GameState.writeInt(out, areaCount);
            for(int j1 = 0; j1 < areaCount; j1++)
                areaListNew[j1].write(out);

            // The record is written only when the whole buffer was built; an outer failure returns
            // without writing.
            GameState.recordStore(false, buffer.toByteArray(), "loginServerList");
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Stores username, password and selectedServer in record loginUerData, in the order
     * loadSavedData reads them. It is called after a successful login, registration or quick
     * registration.
     */
    public final void saveUserData() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            GameState.writeString(out, username);
            GameState.writeString(out, password);
            GameState.writeInt(out, selectedServer);
            GameState.recordStore(false, buffer.toByteArray(), "loginUerData");
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Sets screenState, clears all widgets and builds the ones for the new state. It then paints
     * the fixed parts once through beginFrame, drawStateOverlay and drawWidgets. Later frames are
     * drawn by paintScreen.
     */
    public final void changeState(byte state) {
        Button button;
        screenState = state;
        BaseCanvas.clearComponents();
        switch(state) {
        case 0: // '\0'
            // Main menu: the window starts at item 0. The three slot buttons sit at y 118, 144 and
            // 170 with empty labels, because drawMenuItem draws their text from menuItems.
            menuOffset = 0;
            selectedOption = 0;
            button = new Button((byte)0, 82, 23, 88, 118, 17, new short[] {
                    0, 1, 0, 0, 0
            }, "", true, true);
            BaseCanvas.instance.inventory.add(button);
            button = new Button((byte)1, 82, 23, 88, 144, 17, new short[] {
                    0, 2, 1, 1, 1
            }, "", true, true);
            BaseCanvas.instance.inventory.add(button);
            button = new Button((byte)2, 82, 23, 88, 170, 17, new short[] {
                    1, 2, 2, 2, 2
            }, "", true, true);
            BaseCanvas.instance.inventory.add(button);
            button = new Button((byte)3, 12, 5, 88, 112, 17, new short[] {
                    3, 3, 3, 3, 3
            }, "", true, true);
            BaseCanvas.instance.inventory.add(button);
            button = new Button((byte)11, 12, 5, 88, 194, 17, new short[] {
                    4, 4, 4, 4, 4
            }, "", true, true);
            BaseCanvas.instance.inventory.add(button);
            return;

        case 1:
            // Login form prefilled with the stored credentials. Name is limited to 12 and password
            // to 15 characters, the same limits the validators check.
            BaseCanvas.instance.inventory.add(new Account((byte)4, 98,
                         16, 50, 15, 20, " Tai khoan",
                             username, 12, new short[]{5, 1, 0, 0, 0}, true, true));
            BaseCanvas.instance.inventory.add(new Account((byte)5, 98,
                         16, 50, 38, 20, " Mat khau",
                             password, 15, new short[]{0, 2, 1, 1, 1}, true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)0, 86, 20, 88, 66, 17, new short[]{
                    1, 3, 2, 2, 2}, " Dang nhap"
                    , true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)1, 86, 20, 88, 90, 17, new short[] {
                    2, 4, 3, 3, 3 }, " Chon may chu"
                    , true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)2, 86, 20,
                    88, 114, 17, new short[] {
                    3, 5, 4, 4, 4 }, " Huong dan dang ky"
                    , true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)3, 86, 20,
                    88, 138, 17, new short[] {
                    4, 0, 5, 5, 5 }, " Dang ky nhanh", true,
                    true));
            BaseCanvas.instance.inventory.add(new Button((byte)9, 50, 20, 25, 320, 33, new short[] {
                    7, 7, 7, 7, 7 }, " xac dinh"
                    , true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)10, 50, 20,
                    215, 320, 33, new short[] {
                    8, 8, 8, 8, 8 }, " Quay tro lai"
                    , true, true));
            // Index 2 in add order is the login button.
            BaseCanvas.instance.inventory.setActive(2);
            BaseCanvas.instance.beginFrame(0xffffff);
            drawWidgets();
            // pendingLogin from exitToMenu logs in automatically with the stored credentials.
            // Empty credentials just clear the flag.
            if(pendingLogin) {
                if(username == null || username.equals("") || password == null || password.equals("")) {
                    pendingLogin = false;
                    return;
                } else {
                    login();
                    pendingLogin = false;
                    return;
                }
            }
            break;

        case 2: // '\002'
            BaseCanvas.instance.inventory.add(new Account((byte)4, 98, 16, 67, 41, 20, " Ten dang nhap"
                        , "",
                        12, new short[]{
                    3, 1, 0, 0, 0
            }, true, true));
            BaseCanvas.instance.inventory.add(new Account((byte)5, 98, 16,
                    67, 67, 20, " Mat khau", "",
                    15, new short[] {
                    0, 2, 1, 1, 1 }, true, true));
            BaseCanvas.instance.inventory.add(new Account((byte)14, 98, 16, 67, 92, 20,
                         " Xac nhan mat khau",
                    "",
                    15, new short[] {
                    1, 3, 2, 2, 2 }, true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)0, 86, 20, 88, 165, 17, new short[] {
                    2, 0, 3, 3, 3 }, " Xac nhan dang ky"
                    , true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)9, 50, 20,
                    25, 320, 33, new short[] {
                    4, 4, 4, 4, 4 }, " xac dinh"
                    , true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)10, 50, 20, 215,
                    320, 33, new short[] {
                    5, 5, 5, 5, 5 }, " Quay tro lai"
                    , true, true));
            BaseCanvas.instance.beginFrame(0xffffff);
            drawStateOverlay(BaseCanvas.instance.getGraphics());
            drawWidgets();
            return;

        case 3: // '\003'
            Button serverButton;

            // The top button shows the chosen server's name, or a placeholder with its last flag
            // false when there is no valid choice. In that case setActive(1) puts focus on the
            // list.
            if(selectedServer >= 0 && getServerById(selectedServer) != null)
            {
                serverButton = new Button((byte)0, 85, 20, 88, 30, 17, new short[] {
                0, 1, 0, 0, 0 }, getServerById(selectedServer).name, true, true);
            }
            else
            {
                serverButton = new Button((byte)0, 85, 20, 88, 30, 17, new short[] {
                0, 1, 0, 0, 0 }, " khong co", true, false);
            }

            BaseCanvas.instance.inventory.add(serverButton);
            BaseCanvas.instance.inventory.add(new ScrollList(buildServerNames(), (byte)90, 158, 150, 10, 60, 20, new short[] {
                0, 1, 1, 1, 1 }, 30, 0, 10, 10, GameCanvas.smallFontHeight, 2));

            BaseCanvas.instance.inventory.add(new Button((byte)9, 50, 20,
                    25, 320, 33, new short[] {
                    5, 5, 5, 5, 5 }, " xac dinh"
                    , true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)10, 50, 20, 215,
                    320, 33, new short[] {
                    4, 4, 4, 4, 4 }, " Quay tro lai"
                    , true, true));
            if(selectedServer < 0 || getServerById(selectedServer) == null)
                BaseCanvas.instance.inventory.setActive(1);

            drawStateOverlay(BaseCanvas.instance.beginFrame(0xffffff));
            drawWidgets();
            return;

        case 4: // '\004'
            // Three slot buttons, 50x58 at x 10 and y 24, 84 and 144, beside the panels drawn by
            // drawStateOverlay. paintScreen state 4 paints the roles inside these buttons.
            BaseCanvas.instance.inventory.add(new Button((byte)0, 50, 58, 10, 24, 20, new short[] {
                    2, 1, 0, 0, 0 }, " tao"
                    , true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)1, 50, 58,
                    10, 84, 20, new short[] {
                    0, 2, 1, 1, 1 }, " tao"
                    , true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)2, 50, 58, 10, 144,
                    20, new short[] {
                    1, 0, 2, 2, 2 }, " tao"
                    , true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)9, 50, 20, 25, 320, 33, new short[] {
                    3, 3, 3, 3, 3 }, " xac dinh", true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)10, 50, 20, 215, 320, 33, new short[] {
                    4, 4, 4, 4, 4 }, " Quay tro lai", true, true));
            BaseCanvas.instance.beginFrame(0xebded3);
            drawStateOverlay(BaseCanvas.instance.getGraphics());
            drawWidgets();
            // When a main player exists, its animation and facing are reset to 0 on entering role
            // selection.
            if(GameState.mainPlayer != null) {
                GameState.mainPlayer.setAnimation(0);
                GameState.mainPlayer.setFacing((byte)0);
                return;
            }
            break;

        case 5: { // '\005'
            String genderNames[] = {
                " Nam", " Nu"
            };
            // Name field limited to 6 characters, the same limit createRole checks. The label
            // buttons are followed by menus 93 to 97 on the same rows.
            BaseCanvas.instance.inventory.add(new Account((byte)4, 125, GameCanvas.smallFontHeight + 4, 40, 13, 20, " ten", "", 6, new short[]{5, 1, 0, 0, 0}, true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)0, 30, 16, 20, 45,
                    17, new short[] {
                    0, 2, 1, 1, 1 }, " gioi Tinh", true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)1, 30, 16, 20,
                    70, 17, new short[] {
                    1, 3, 2, 2, 2 }, " Constellation", true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)2, 30, 16, 20, 104,
                    17, new short[] {
                    2, 4, 3, 3, 3 }, " kieu toc", true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)3, 30, 16, 20, 133,
                    17, new short[] {
                    3, 5, 4, 4, 4 }, " bieu hien", true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)11, 30, 16, 20, 165,
                    17, new short[] {
                    4, 0, 5, 5, 5 }, " Quan ao", true, true));
            BaseCanvas.instance.inventory.add(new MenuList(genderNames, (byte)0, (byte)93, 58, 17, 86, 45, 17, 37, 17, 0, 9, 17, new short[] {
                0, 2, 6, 6, 6 }, 1));
            String constellationNames[] = {
                " Bach Duong", " Taurus", " Gemini", " Ung thu", " Su tu", " Duc Trinh Nu", " Libra", " cong", " nguoi ban cung", " Capricorn", " chai", " chom sao song ngu"
            };
            BaseCanvas.instance.inventory.add(new MenuList(constellationNames, (byte)0, (byte)94, 69, 17, 86, 70, 17, 48, 17, 0, 9, 17, new short[] {
                1, 3, 7, 7, 7 }, 1));
            String styleNumbers[] = {
                "01", "02", "03", "04"
            };
            MenuList hairMenu = new MenuList(styleNumbers, (byte)0, (byte)95, 35, 17, 70, 104, 17, 15, 17, 0, 9, 17, new short[] {
                2, 4, 8, 8, 8 }, 1);
            // optionCount for hair, face and clothes comes from row 0 of each appearance table,
            // while the shown labels are the four strings above.
            hairMenu.optionCount = GameState.hairTable[0].length;
            BaseCanvas.instance.inventory.add(hairMenu);
            MenuList faceMenu = new MenuList(styleNumbers, (byte)0, (byte)96, 35, 17, 70, 133, 17, 15, 17, 0, 9, 17, new short[] {
                3, 5, 9, 9, 9 }, 1);
            faceMenu.optionCount = GameState.faceTable[0].length;
            BaseCanvas.instance.inventory.add(faceMenu);
            MenuList clothesMenu = new MenuList(styleNumbers, (byte)0, (byte)97, 35, 17, 70, 165, 17, 15, 0, 17, 9, 17, new short[] {
                4, 0, 10, 10, 10 }, 1);
            clothesMenu.optionCount = GameState.clothesTable[0].length;
            BaseCanvas.instance.inventory.add(clothesMenu);
            // The preview starts with face, hair and clothes choice 0 from gender row 0.
            // setAnimation is called with 31 and animFrame -1.
            CombatUnit role = new CombatUnit(GameState.roleAnimation, (byte)5);
            GameState.tempArgs[0] = GameState.faceTable[0][0];
            role.setSpritePart(0, GameState.tempArgs);
            GameState.tempArgs[0] = GameState.hairTable[0][0];
            role.setSpritePart(1, GameState.tempArgs);
            GameState.tempArgs[0] = GameState.clothesTable[0][0];
            GameState.tempArgs[1] = GameState.clothesColorTable[0][0];
            role.setSpritePart(2, GameState.tempArgs);
            role.animFrame = -1;
            role.setAnimation(31, role.animFrame);
            currentRole = role;
            BaseCanvas.instance.inventory.add(new Button((byte)9, 50, 20, 25, 320, 33, new short[] {
                    11, 11, 11, 11, 11 }, " xac dinh", true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)10, 50, 20, 215, 320, 33, new short[] {
                    12, 12, 12, 12, 12 }, " Quay tro lai", true, true));
            BaseCanvas.instance.beginFrame(0xebded3);
            drawStateOverlay(BaseCanvas.instance.getGraphics());
            drawWidgets();
            return;
        }

        case 6: // '\006'
            // Line list from buildAreaNames for the selected server. The handler in handleAction
            // state 6 reads currentFrame as the line index.
            BaseCanvas.instance.inventory.add(new ScrollList(buildAreaNames(), (byte)90, 140, 160, 20, 38, 20, new short[] {
            0, 0, 0, 0, 0 }, 5, 0, 10, 10, GameCanvas.smallFontHeight, 1));
            BaseCanvas.instance.inventory.add(new Button((byte)9, 50, 20, 25, 320, 33, new short[] {
                    5, 5, 5, 5, 5 }, " xac dinh", true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)10, 50, 20, 215,
                    320, 33, new short[] {
                    4, 4, 4, 4, 4 }, " Quay tro lai"
                    , true, true));
            drawStateOverlay(BaseCanvas.instance.beginFrame(0xffffff));
            drawWidgets();
            return;

        case 7: // '\007'
            BaseCanvas.instance.inventory.add(new Button((byte)0, 86, 20, 88,
            170, 17, new short[]{
            0, 0, 0, 0, 0 }, " xac dinh",
            true, true));
            BaseCanvas.instance.beginFrame(0xffffff);
            drawStateOverlay(BaseCanvas.instance.getGraphics());
            drawWidgets();
            return;

        case 8: // '\b'
            BaseCanvas.instance.inventory.add(new Account((byte)4, 80, 25, 50,
            20, 20, " Xin vui long nhap cac tai khoan"
                , "", 12, new short[]{
                4, 1, 0, 0, 0
            }, true, true));
            BaseCanvas.instance.inventory.add(new Account((byte)5, 80, 25, 50,
            50, 20, " Xin vui long nhap mat khau cua ban",
                  "", 15, new short[]{
                0, 2, 1, 1, 1
            }, true, true));
            BaseCanvas.instance.inventory.add(new Account((byte)6, 80, 25, 50,
            80, 20, " Xin vui long nhap mot mat khau moi",
            "", 15, new short[]{
                1, 3, 2, 2, 2
            }, true, true));
            BaseCanvas.instance.inventory.add(new Account((byte)14, 80, 25, 50,
            110, 20, " Xin vui long nhap lai mat khau",
                    "", 15, new short[]{
                2, 4, 3, 3, 3
            }, true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)0, 80, 20, 88, 140,
                17, new short[]{
                3, 0, 4, 4, 4
            }, " s\u01B0ua doi", true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)9, 50, 20, 25, 320, 33, new short[]{
                5, 5, 5, 5, 5
            }, " xac dinh", true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)10, 50, 20, 215, 320, 33, new short[]{
                6, 6, 6, 6, 6
            }, " Quay tro lai", true, true));
            BaseCanvas.instance.beginFrame(0);
            drawWidgets();
            return;

        case 9: // '\t'
            // No widgets here: requests 83 and 84 go out at once, and drawUpdateScreen watches
            // their progress on each paint.
            NetMessages.sendMessage(83);
            NetMessages.sendMessage(84);
            break;

        case 10: // '\n'
            // Arrows at (119,66) and (119,251). The text is laid out in a 156x174 box at (42,70),
            // and paintScreen shows the arrows and scrolls only when textHeight exceeds that 174.
            upArrow[0] = 119;
            upArrow[1] = 66;
            downArrow[0] = 119;
            downArrow[1] = 251;
            GameState.drawText(notice, 42, 70, 156, 174, true, true, 0x000000);
            BaseCanvas.instance.inventory.add(new Button((byte)127, 10, 10, 84, 1, 20, GameState.arrowLinks[2], "", true, true));
            BaseCanvas.instance.inventory.add(new Button((byte)21, 10, 10, 84, 192, 20, GameState.arrowLinks[3], "", true, true));
            BaseCanvas.instance.beginFrame(0xffefcd);
            GameState.drawTextArea(BaseCanvas.instance.getGraphics(), 0xffefcd, 0xffefcd, 0, 0, 176, 204, 2);
            return;

        case 11: // '\013'
            // A single full-screen 176x208 account widget with id 35, whose area drawStateOverlay
            // fills.
            BaseCanvas.instance.inventory.add(new Account((byte)35, 176, 208, 0,
            0, 20, new short[]{
            0, 0, 0, 0, 0
            }, true, true));
            drawStateOverlay(BaseCanvas.instance.getGraphics());
            return;
        }
    }

    /**
     * Per-frame drawing for the current state. Most branches end by running pointer and key
     * handling, so input is polled once per paint. State 9 only runs drawUpdateScreen, and state 5
     * hands everything to drawMainScene.
     */
    public final void paintScreen(Graphics graphics) {
        // backgroundImage must be loaded before this runs, which loadSavedData ensures after
        // clearResources has dropped it.
        BaseCanvas.instance.backgroundImage.draw(graphics, 0, 0, Graphics.TOP | Graphics.LEFT);
        switch(screenState) {
        case 0: { // '\0'
            BaseCanvas.instance.overlayImage.draw(graphics, 120, 167, Graphics.TOP | Graphics.HCENTER);
            drawMenuItem(graphics, (Button)BaseCanvas.instance.inventory.findById((byte)0));
            drawMenuItem(graphics, (Button)BaseCanvas.instance.inventory.findById((byte)1));
            drawMenuItem(graphics, (Button)BaseCanvas.instance.inventory.findById((byte)2));

            // A dialog with id 26 is painted over the menu when one is present.
            Dialog dialog = (Dialog)BaseCanvas.instance.inventory.findById((byte)26);
            if(dialog != null) {
                dialog.paint(graphics);
            }

            GameState.paintPopups(graphics);
            BaseCanvas.instance.handlePointer();
            handleKeyState();
            return;
        }

        case 5: // '\005'
            drawMainScene(graphics);
            return;

        case 3: { // '\003'
            BaseCanvas.instance.drawProgressBar(graphics, 0xffffff);
            if(BaseCanvas.instance.inventory.findById((byte)9) != null)
                drawComponent(graphics, BaseCanvas.instance.inventory.findById((byte)9));
            if(BaseCanvas.instance.inventory.findById((byte)10) != null)
                drawComponent(graphics, BaseCanvas.instance.inventory.findById((byte)10));
            ScrollList list = (ScrollList)BaseCanvas.instance.inventory.findById((byte)90);
            if(list != null) {
                list.paint(graphics);
            }

            BaseCanvas.instance.inventory.paint(graphics);
            BaseCanvas.instance.handlePointer();
            handleKeyState();
            return;
        }

        case 6: { // '\006'
            BaseCanvas.instance.drawProgressBar(graphics, 0xffffff);
            if(BaseCanvas.instance.inventory.findById((byte)9) != null)
                drawComponent(graphics, BaseCanvas.instance.inventory.findById((byte)9));
            if(BaseCanvas.instance.inventory.findById((byte)10) != null)
                drawComponent(graphics, BaseCanvas.instance.inventory.findById((byte)10));
            ScrollList list = (ScrollList)BaseCanvas.instance.inventory.findById((byte)90);
            if(list != null)
                list.paint(graphics);
            GameState.paintPopups(graphics);
            BaseCanvas.instance.inventory.paint(graphics);
            BaseCanvas.instance.handlePointer();
            handleKeyState();
            return;
        }

        // Notice page: key bit 0x40000 goes to handleAction as action 7 with category -1, which
        // state 10 turns into a return to the main menu.
        case 10: // '\n'
            BaseCanvas.instance.drawProgressBar(graphics, 0xffefcd);
            GameState.paintText(graphics, 0, 20);
            TradeScreen.drawSoftKeys(graphics, null, " Quay tro lai");
            if(GameState.textHeight > 174) {
                GameState.uiSprites.drawTransformed(graphics, upArrow[0], upArrow[1], 5, 0);
                GameState.uiSprites.drawTransformed(graphics, downArrow[0], downArrow[1], 6, 0);
                if(BaseCanvas.isKeyHeld(GameCanvas.keyMaskUp))
                    GameState.scrollText(true, 8);
                else
                if(BaseCanvas.isKeyHeld(GameCanvas.keyMaskDown))
                    GameState.scrollText(false, 8);
            }
            if(BaseCanvas.isKeyPressed(0x40000))
                handleAction((byte)-1, (byte)7);
            BaseCanvas.instance.handlePointer();
            break;

        case 1: // '\001'
            BaseCanvas.instance.drawProgressBar(graphics, 0xffffff);
            if(BaseCanvas.instance.inventory.findById((byte)9) != null)
                drawComponent(graphics, BaseCanvas.instance.inventory.findById((byte)9));
            if(BaseCanvas.instance.inventory.findById((byte)9) != null)
                drawComponent(graphics, BaseCanvas.instance.inventory.findById((byte)10));
            if(BaseCanvas.instance.inventory.getCount() > 0) {
                int i = BaseCanvas.instance.inventory.getCount();
                for(int k1 = 0; k1 < i; k1++) {
                    Sprite3 comp = BaseCanvas.instance.inventory.get(k1);
                    // Category 4 shows the name as typed, and category 5 shows asterisks. Example:
                    // a 6-character password shows the first 6 characters of maskString.
                    if(comp.category == 4)
                        GameState.drawInputText(graphics, comp.text, comp.getFrame(0)[0] + 5, comp.getFrame(0)[1] + 1, 0, true);
                    else
                    if(comp.category == 5)
                        GameState.drawInputText(graphics, maskString.substring(0, comp.text.length()), comp.getFrame(0)[0] + 5, comp.getFrame(0)[1] + 2, 0, true);
                }
            }

            GameState.paintPopups(graphics);
            BaseCanvas.instance.inventory.paint(graphics);
            BaseCanvas.instance.handlePointer();
            handleKeyState();
            return;

        case 2: // '\002'
            BaseCanvas.instance.drawProgressBar(graphics, 0xffffff);
            if(BaseCanvas.instance.inventory.findById((byte)9) != null)
                drawComponent(graphics, BaseCanvas.instance.inventory.findById((byte)9));
            if(BaseCanvas.instance.inventory.findById((byte)9) != null)
                drawComponent(graphics, BaseCanvas.instance.inventory.findById((byte)10));
            if(BaseCanvas.instance.inventory.getCount() > 0 && BaseCanvas.instance.inventory.getFocused() != null) {
                int j1 = BaseCanvas.instance.inventory.getCount();
                // && binds tighter than |, so the password field (5) is always drawn masked and
                // the confirmation field (14) only when it has text.
                for(int l1 = 0; l1 < j1; l1++) {
                    Sprite3 comp = BaseCanvas.instance.inventory.get(l1);
                    if(comp.category == 4)
                        GameState.drawInputText(graphics, comp.text, comp.getFrame(0)[0] + 5, comp.getFrame(0)[1] + 1, 0, true);
                    else
                    if(comp.category == 5 | comp.category == 14 && comp.text.length() > 0)
                        GameState.drawInputText(graphics, maskString.substring(0, comp.text.length()), comp.getFrame(0)[0] + 5, comp.getFrame(0)[1] + 2, 0, true);
                }
            }
            GameState.paintPopups(graphics);
            BaseCanvas.instance.inventory.paint(graphics);
            BaseCanvas.instance.handlePointer();
            handleKeyState();
            return;

        case 4: { // '\004'
            BaseCanvas.instance.drawProgressBar(graphics, 0xffffff);
            if(BaseCanvas.instance.inventory.findById((byte)9) != null)
                drawComponent(graphics, BaseCanvas.instance.inventory.findById((byte)9));
            if(BaseCanvas.instance.inventory.findById((byte)9) != null)
                drawComponent(graphics, BaseCanvas.instance.inventory.findById((byte)10));
            Button button = null;
            graphics.setColor(0xffffff);
            // Each filled slot is cleared to white inside its button, and the role is drawn at the
            // button's horizontal centre, 5 px above its bottom edge. Example: a button at (10,24)
            // sized 50x58 puts the role at (35,77).
            for(int i1 = 0; i1 < roleCount; i1++) {
                switch(i1) {
                case 0: // '\0'
                    button = (Button)BaseCanvas.instance.inventory.findById((byte)0);
                    break;

                case 1: // '\001'
                    button = (Button)BaseCanvas.instance.inventory.findById((byte)1);
                    break;

                case 2: // '\002'
                    button = (Button)BaseCanvas.instance.inventory.findById((byte)2);
                    break;

                default:
                    break;
                }
                graphics.fillRect(button.frames[0][0] + 1, button.frames[0][1] + 1, button.frames[0][2] - 1, button.frames[0][3] - 1);
                int x = button.frames[0][0] + (button.frames[0][2] >> 1);
                int y = button.frames[0][1] + button.frames[0][3] - 5;
                roles[i1].paint(graphics, x, y);
                roles[i1].update();
            }

            if(BaseCanvas.instance.inventory.findById((byte)8) != null)
                drawComponent(graphics, BaseCanvas.instance.inventory.findById((byte)8));
            Dialog dialog = (Dialog)BaseCanvas.instance.inventory.findById((byte)26);
            if(dialog != null) {
                new StringBuffer().append(BaseCanvas.instance.inventory.getActiveIndex()).append(" ").append(BaseCanvas.instance.inventory.getCount()).toString();
            }
            // Mode 3 is the delete-confirmation dialog opened from the role menu. It is drawn
            // fully here: role preview, name, level, the code to type, the typed text and the
            // confirm button.
            if(dialog != null && dialog.mode == 3) {
                int x = dialog.baseRect[0] + 32;
                int y = dialog.baseRect[1] + 58;
                graphics.setColor(0xebded3);
                graphics.fillRect(x, y, dialog.baseRect[2], dialog.baseRect[3]);
                GameState.drawText(graphics, " xoa Vai tro", x + (dialog.baseRect[2] >> 1), y + 4, 0, 1, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0xffffff);
                graphics.fillRect(x + 10, y + 32, 50, 58);
                graphics.setColor(0xb1681a);
                graphics.drawRect(x + 10, y + 32, 50, 58);
                currentRole.paint(graphics, x + 35, y + 85);
                graphics.setColor(0xffffff);
                graphics.fillRect(x + 66, y + 32, 105, 58);
                graphics.setColor(0xb1681a);
                graphics.drawRect(x + 66, y + 32, 105, 58);
                graphics.setColor(0xb1681a);
                graphics.drawString(currentRole.name, x + 66 + 10, y + 32 + 2, Graphics.TOP | Graphics.LEFT);
                GameState.uiSprites.drawFrame(graphics, x + 66 + 10, y + 32 + 24, 45, 20);
                GameState.drawNumber(graphics, BaseCanvas.instance.blackNumberImages, currentRole.level, x + 66 + 20, y + 32 + 24, 65280, Graphics.TOP | Graphics.LEFT);
                GameState.drawText(graphics, new StringBuffer().append(" Xin vui long nhap ma xac nhan:").append(dialog.code).toString(), x + 26, y + 105, 0, 1, Graphics.TOP | Graphics.LEFT);
                int frame[] = dialog.codeField.getFrameCopy(0);
                graphics.setColor(0xffffff);
                graphics.fillRect(frame[0], frame[1], frame[2], frame[3]);
                graphics.setColor(0xb1681a);
                graphics.drawRect(frame[0], frame[1], frame[2], frame[3]);
                GameState.drawText(graphics, dialog.codeField.text, frame[0] + (frame[2] >> 1), frame[1] + 2, 0, 1, Graphics.TOP | Graphics.HCENTER);
                Sprite3 comp = dialog.okButton;
                GameState.uiSprites.drawFrame(graphics, comp.frames[0][0], comp.frames[0][1], 7, 20);
                GameState.drawText(graphics, comp.text, comp.frames[0][0] + (comp.frames[0][2] >> 1), comp.frames[0][1] + 3, 0x7a450a, 1, Graphics.TOP | Graphics.HCENTER);
            }

            GameState.paintPopups(graphics);
            BaseCanvas.instance.inventory.paint(graphics);
            BaseCanvas.instance.handlePointer();
            handleKeyState();
            return;
        }

        case 7: // '\007'
            BaseCanvas.instance.drawProgressBar(graphics, 0xffffff);
            BaseCanvas.instance.inventory.paint(graphics);
            BaseCanvas.instance.handlePointer();
            handleKeyState();
            return;

        // Change-password screen: a yellow outline marks the focused widget's frame, and the name
        // and password fields (4 and 5) show their text unmasked.
        case 8: // '\b'
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 320);
            GameState.drawBorderedText(graphics, " Thay doi mat khau", 120, 20, 17, 0xff0000, 0xffff00);
            BaseCanvas.instance.drawProgressBar(graphics, 0xffffff);
            if(BaseCanvas.instance.inventory.findById((byte)9) != null)
                drawComponent(graphics, BaseCanvas.instance.inventory.findById((byte)9));
            if(BaseCanvas.instance.inventory.findById((byte)9) != null)
                drawComponent(graphics, BaseCanvas.instance.inventory.findById((byte)10));
            if(BaseCanvas.instance.inventory.getCount() > 0) {
                int frame[] = BaseCanvas.instance.inventory.getFocused().getFrame(0);
                graphics.setColor(0xffff00);
                graphics.drawRect(frame[0], frame[1], frame[2], frame[3]);
                int k = BaseCanvas.instance.inventory.getCount();
                for(int j2 = 0; j2 < k; j2++) {
                    Sprite3 comp = BaseCanvas.instance.inventory.get(j2);
                    if(comp.category == 4 | comp.category == 5)
                        GameState.drawInputText(graphics, comp.text, comp.getFrame(0)[0] + 5, comp.getFrame(0)[1] + 1, 0, true);
                }
            }
            BaseCanvas.instance.handlePointer();
            handleKeyState();
            return;

        case 9: // '\t'
            drawUpdateScreen(graphics);
            return;

        default:
            break;
        }
    }

}
