/** The music player. The game ships no music, so there is never anything to stop. */
public class SoundPlayer {

    /**
     * Callers may stop at any time; with no music, nothing happens.
     */
    public void stop() {
    }
}
