public class Command2 extends Sprite3 {

    public byte kind;
    public int menuId;
    public int getChoice() {
        return 0;
    }
    public int selectedAction() {
        return 0;
    }
    public int selectedIndex() {
        return 0;
    }

    public Command2(byte p0, byte p1) {
    }

    public Command2(byte p0, int[] p1, int p2) {
    }
}
