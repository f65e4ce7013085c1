public class SessionData {

    public static SessionData getInstance() {
        return null;
    }
    public void clear() {
    }
}
