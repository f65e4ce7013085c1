/*
 * Owns one socket connection and two packet queues. queue collects framed packets from
 * NetMessages.sendRaw, and flushOutgoing writes them in order. readIncoming, reached through the
 * static checkIncoming, strips each length header and stores the body, and dispatchIncoming hands
 * the bodies to NetMessages.dispatchMessage in arrival order. connect must succeed before
 * sendHandshake, flushOutgoing or sendHeartbeat write anything; the handshake and heartbeat write
 * straight to the stream rather than through the queue.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketClient {

    public SocketClient() {
        socket = null;
        url = null;
        outgoing = new Vector<>();
        incoming = new Vector<>();
        output = null;
        input = null;
        connected = false;
        busy = false;
        reader = null;
        url = NetMessages.serverUrl;
        token = NetMessages.versionTag;
    }

    /**
     * Returns false when the first header or a body read fails, or when a length of 1 appears. A
     * length of 0 or less ends reading with true. A header of 10 gives an 8-byte body.
     */
    private boolean readIncoming() {
        short length;
        try {
            length = GameState.readShort(input);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        try {
            while (length > 0) {
                // the length includes its own two bytes
                if (length < 2) {
                    return false;
                }
                byte[] buff = new byte[length - 2];
                int i = 0;
                // read may return fewer bytes than asked, so it repeats until the body is full; a
                // negative count means the stream ended.
                do {
                    if (i - buff.length == 0) {
                        break;
                    }
                    int n = input.read(buff, i, buff.length - i);
                    if (n < 0) {
                        throw new IOException("end of stream");
                    }
                    i += n;
                } while (true);
                incoming.addElement(buff);
                try {
                    length = GameState.readShort(input);
                } catch (Exception ex) {
                    // no further header: the packets read so far stand
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public final void queue(byte[] data) {
        outgoing.addElement(data);
    }

    /**
     * Waits in 100 ms steps while busy is set, then makes up to three attempts. After three
     * failures the queued outgoing packets are discarded.
     */
    public final synchronized boolean connect() {

        while (busy) {
            synchronized (this) {
                try {
                    wait(100L);
                } catch (InterruptedException ex) {
                }
            }
        }

        for (int i = 0; i < 3; i++) {
            try {
                socket = (SocketConnection) Connector.open(url, Connector.READ_WRITE, false);
                socket.setSocketOption(SocketConnection.KEEPALIVE, 0);
                socket.setSocketOption(SocketConnection.DELAY, 10);
                socket.setSocketOption(SocketConnection.LINGER, 5);
                input = socket.openDataInputStream();
                output = socket.openDataOutputStream();
                reader = new NetworkWorker(this);
                connected = true;
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        outgoing = new Vector<>();
        connected = false;
        return false;

    }

    /**
     * Clears connected first so flushOutgoing and sendHeartbeat stop writing, then shuts the
     * worker down before closing the socket and streams. An exception stops the remaining steps.
     */
    public final void disconnect() {
        try {
            connected = false;

            if (reader != null) {
                reader.shutdown();
                reader = null;
            }

            if (socket != null) {
                socket.close();
                socket = null;
            }

            if (input != null) {
                input.close();
                input = null;
            }

            if (output != null) {
                output.close();
                output = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Skipped while the game is paused. Each body is removed only after dispatchMessage returns,
     * and bodies added in the meantime are handled in the same call.
     */
    public final void dispatchIncoming() {
        if (incoming.size() <= 0 || GameState.paused) {
            return;
        }
        do {
            if (incoming.size() == 0) {
                break;
            }
            byte[] data = (byte[]) incoming.elementAt(0);
            NetMessages.dispatchMessage(data);
            incoming.removeElementAt(0);
        } while (true);
    }

    public final boolean isOpen() {
        return connected;
    }

    public final boolean isReady() {
        return connected;
    }

    /**
     * An empty queue reports success even when disconnected. When disconnected with packets
     * waiting, the canvas is set to state 6 and the packets stay queued. On a write error the
     * failing packet stays at the head and false is returned.
     */
    public final boolean flushOutgoing() {
        if (outgoing.size() == 0) {
            return true;
        }
        try {
            if (!connected) {
                GameCanvas.getInstance().setState((byte) 6);
                return false;
            }
            do {
                if (outgoing.size() == 0) {
                    break;
                }
                byte[] data = (byte[]) outgoing.elementAt(0);
                if (data != null) {
                    output.write(data);
                }
                outgoing.removeElementAt(0);
            } while (true);
            output.flush();
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Writes 16 bytes: two random ints masked with NetMessages.xorKey, then the same two unmasked.
     * Failures are ignored.
     */
    public final void sendHeartbeat() {
        if (!connected) {
            return;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            int random1 = GameState.nextRandom();
            int random2 = GameState.nextRandom();
            out.writeInt(random1 ^ NetMessages.xorKey);
            out.writeInt(random2 ^ NetMessages.xorKey);
            out.writeInt(random1);
            out.writeInt(random2);
            byte packet[] = buffer.toByteArray();
            output.write(packet);
            output.flush();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void setEndpoint(String url, String token) {
        this.url = url;
        this.token = token;
    }

    /**
     * The canvas state and frame time are updated even when not connected. The token must have at
     * least two characters, each sent as one byte. Id 5 is then recorded as the only awaited
     * reply, which dispatchMessage clears when it arrives.
     */
    public final void sendHandshake() {
        GameCanvas.getInstance().setState((byte) 3);
        GameCanvas.getInstance().lastFrameTime = System.currentTimeMillis();
        if (!connected) {
            return;
        }
        char[] chars = token.toCharArray();
        byte[] tokenBuf = {
            (byte) chars[0],
            (byte) chars[1]};
        try {
            output.write(tokenBuf);
            output.flush();
        } catch (IOException ex) {
        }
        NetMessages.pendingIds = new int[]{5};
        NetMessages.pendingCount = 1;
    }

    static boolean checkIncoming(SocketClient client) {
        return client.readIncoming();
    }

    static boolean isConnected(SocketClient client) {
        return client.connected;
    }

    private SocketConnection socket;
    private String url;
    private Vector outgoing;
    private Vector incoming;
    private DataOutputStream output;
    private DataInputStream input;
    private boolean connected;
    /**
     * Public flag that makes connect wait until it is cleared.
     */
    public boolean busy;
    private NetworkWorker reader;
    private String token;
}
