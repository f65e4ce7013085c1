public class Dialog extends Sprite3 {

    public String code;
    public Sprite3 codeField;
    public int mode;
    public Sprite3 okButton;
    public static Dialog create(byte p0, byte p1, String p2) {
        return null;
    }
}
