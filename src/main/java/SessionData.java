/** The data of one game session. Nothing is kept in it yet, so clearing it has nothing to drop. */
public class SessionData {

    private static SessionData instance;

    /**
     * One instance, made on the first call.
     */
    public static SessionData getInstance() {
        if (instance == null) {
            instance = new SessionData();
        }
        return instance;
    }

    public void clear() {
    }
}
