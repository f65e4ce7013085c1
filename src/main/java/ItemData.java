/**
 * A price row as data: its id, the amounts in the three currencies, and the item sold, an
 * equipment template (itemKind 0, at grade attribute) or a table 7 item (itemKind 1).
 */
public class ItemData {

    public int id;
    public int primaryBonus;
    public int secondaryBonus;
    public int tertiaryBonus;
    public int itemKind;
    /**
     * The template id when itemKind is 0, the table 7 id when it is 1.
     */
    public int itemRef;
    public int attribute;
}
