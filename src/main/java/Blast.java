public class Blast {

    public Blast(Icon p0, byte p1, byte p2, CombatUnit p3, int p4, int p5, int p6) {
    }
}
