/**
 * The reader thread of a connection: it reads packets into the client's incoming queue while
 * connected, and shows the lost-connection screen when the server closes the link.
 */
public class NetworkWorker implements Runnable {

    private final SocketClient client;
    /**
     * Volatile, so the reader thread sees shutdown without a lock.
     */
    private volatile boolean stopped;

    public NetworkWorker(SocketClient client) {
        this.client = client;
        new Thread(this).start();
    }

    public void run() {
        // The client marks itself connected only after it has made this worker.
        while (!stopped && !SocketClient.isConnected(client)) {
            Thread.yield();
        }
        // A read that ends between packets returns true; the next one then fails at once.
        while (!stopped) {
            // Stopped is checked again after the failed read, so a link closed through shutdown
            // never shows state 4.
            if (!SocketClient.checkIncoming(client) && !stopped) {
                client.disconnect();
                GameCanvas.getInstance().setState((byte) 4);
            }
        }
    }

    /** Stops reading; the connection closing afterwards is not a loss. */
    public void shutdown() {
        stopped = true;
    }
}
