/** The animations a person is made with; nothing is read from it yet. */
public class SpawnInfo {
}
