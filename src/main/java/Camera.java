public class Camera {

    public CombatUnit target;
}
