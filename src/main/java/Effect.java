/**
 * The effect an item carries (its table row's effectId), marked on the item's icon. It starts
 * neither active nor expired.
 */
public class Effect {

    /**
     * Fixed for the effect's life; active and expired can be changed later.
     */
    public final int id;
    public boolean active;
    public boolean expired;

    public Effect(int id, boolean active, boolean expired) {
        this.id = id;
        this.active = active;
        this.expired = expired;
    }
}
