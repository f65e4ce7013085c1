public class ItemData {

    public int attribute;
    public int id;
    public int itemKind;
    public int itemRef;
    public int primaryBonus;
    public int secondaryBonus;
    public int tertiaryBonus;
}
