import javax.microedition.lcdui.Graphics;

/**
 * A confirmation that asks for a verification code: the player types the code shown into
 * codeField and confirms with okButton (currentFrame -2); back cancels (-1).
 */
public class Dialog extends Sprite3 {

    public int mode;
    public String code;
    public Sprite3 codeField;
    public Sprite3 okButton;

    private Dialog(byte category, byte mode, String code) {
        super(category, (short) 176, (short) 180, (short) 0, (short) 10, (short) (Graphics.TOP | Graphics.LEFT), null);
        this.mode = mode;
        this.code = code;
        int x = baseRect[0];
        int y = baseRect[1];
        // The code is the field's label, so the player sees what to type; the limit of 4 fits a
        // generated code.
        codeField = new Account((byte) 27, 96, 18, x + 40, y + 125, Graphics.TOP | Graphics.LEFT, code.length() > 0 ? code : " Ma xac nhan", "", 4, null, true, true);
        codeField.text = "";
        okButton = new Button((byte) 28, 56, 20, x + 60, y + 150, Graphics.TOP | Graphics.LEFT, null, " xac dinh", true, true);
    }

    /** A dialog asking for a new random four-digit code; text is its own code when not empty. */
    public static Dialog create(byte category, byte mode, String text) {
        // >>> 1 clears the sign bit, so % 9000 gives 0 to 8999 and the code is always four digits,
        // 1000 to 9999.
        String code = text.length() > 0 ? text : String.valueOf(1000 + (GameState.nextRandom() >>> 1) % 9000);
        return new Dialog(category, mode, code);
    }

    /** Up and down move between the code and OK; select types the code or confirms it. */
    public void onEvent(byte key) {
        setKind((byte) 1);
        switch (key) {
            case 1:
            case 2:
                // Focus toggles between 0 (the field) and 1 (OK); from -1 or -2, up or down goes
                // back to 0.
                currentFrame = currentFrame == 0 ? 1 : 0;
                break;
            case 0:
            case 5:
            case 6:
                if (currentFrame == 0) {
                    BaseCanvas.instance.showTextInput((Account) codeField);
                } else if (code.equals(codeField.text)) {
                    // -2 and -1 lie below every focus position, so the owner can tell a confirm
                    // and a cancel from focus.
                    currentFrame = -2;
                } else {
                    GameState.showMessage(" Ma xac nhan khong dung");
                }
                break;
            case 7:
                currentFrame = -1;
                break;
        }
    }
}
