/**
 * A shield on the battlefield (GameState.shields): kind 0 absorbs a shell of another team, kind 1
 * sends it back (Shell.update); its owner's position in fixed point and its radius in pixels.
 */
public class Shield {

    public int kind;
    public Entity owner;
    public int posX;
    public int posY;
    /**
     * In pixels; ProcEffect always gives 24.
     */
    public int radius;
}
