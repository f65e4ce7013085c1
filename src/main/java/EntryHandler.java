/**
 * Handler of an entry; isFinished here always answers false.
 */
public class EntryHandler {

    public boolean isFinished() {
        return false;
    }
}
