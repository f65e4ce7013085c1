public class NetworkWorker {

    public void shutdown() {
    }

    public NetworkWorker(SocketClient p0) {
    }
}
