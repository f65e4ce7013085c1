public class Effect {

    public Effect(int p0, boolean p1, boolean p2) {
    }
}
