public class SpawnInfo {


}
