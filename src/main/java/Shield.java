public class Shield {

    public int kind;
    public Entity owner;
    public int posX;
    public int posY;
    public int radius;
}
