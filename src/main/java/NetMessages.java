/*
 * Frames, routes and describes client-server messages. dispatchMessage reads a 16-bit id from a
 * received payload and passes the rest of the stream to the handler chosen by the id's group, then
 * removes that id from the list of awaited replies. sendMessage has the group's owner write a
 * body, builds some lobby bodies itself, and hands the result to sendRaw. sendRaw prefixes a
 * four-byte header and queues the packet on the shared socket client. getErrorText turns a server
 * error code into a display string that ends in the code.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class NetMessages {

    public static void dispatchMessage(byte payload[]) {
        // Stays 0 if the id cannot be read, so the awaited-reply cleanup below then looks for id
        // 0.
        int messgeId = 0;

        try {
            DataInputStream in = GameState.toStream(payload);
            messgeId = GameState.readShort(in) & 0xffff;
            // the high byte of the id selects the handler
            switch ((messgeId & 0x7f00) >> 8) {
                case 0: // '\0'
                    BaseCanvas.instance.connector.readPacket(messgeId, in);
                    break;

                case 1: // '\001'
                    BaseCanvas.instance.introScreen.readPacket(messgeId, in);
                    break;

                case 2: // '\002'
                    BaseCanvas.instance.lobbyScreen.readPacket(messgeId, in);
                    break;

                case 3: // '\003'
                    FastTalkPanel.onMessage(messgeId, in);
                    break;

                case 4: // '\004'
                    BaseCanvas.instance.connector.readPacket(messgeId, in);
                    break;

                case 5: // '\005'
                    BaseCanvas.instance.softKeys.handleServerPacket(messgeId, in);
                    break;

                case 6: // '\006'
                    BaseCanvas.instance.softKeys.handleServerPacket(messgeId, in);
                    break;

                default:
                    break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // drop the id from the list of awaited replies
        if (pendingCount > 0) {
            for (int i = 0; i < pendingCount; i++) {
                if (pendingIds[i] != messgeId) {
                    continue;
                }
                pendingCount--;
                if (pendingCount > 0) {
                    pendingIds[i] = pendingIds[pendingCount];
                }
                break;
            }

        }
    }

    /**
     * A code with no case, such as 999, gets the fallback text. The code itself is appended, so
     * 999 yields the fallback text followed by 999.
     */
    public static String getErrorText(int code) {
        String result;

        switch (code) {
            case 210:
                result = " bind that bai";
                break;

            case 211:
                result = " Khong co khong gian con lai";
                break;

            case 212:
                result = " Loai bo nho loi";
                break;

            case 213:
                result = " Xac dinh vi tri khong phai la trong rong";
                break;

            case 214:
                result = " Di chuyen khong thanh cong";
                break;

            case 215:
                result = " sua chua that bai";
                break;

            case 216:
                result = " Neu khong tang cuong";
                break;

            case 217:
                result = " Tong hop that bai";
                break;

            case 218:
                result = " dot that bai";
                break;

            case 219:
                result = " dia diem la trong rong";
                break;

            case 220:
                result = " dia diem la khong hop le";
                break;

            case 221:
                result = " Muc nay khong ton tai";
                break;

            case 222:
                result = " loai loi";
                break;

            case 223:
                result = " Xac dinh vi tri loi";
                break;

            case 224:
                result = " Chi dinh mot vi tri cho khoa";
                break;

            case 225:
                result = " Cac muc khong the su dung";
                break;

            case 226:
                result = " Nng luong vuot qua gia tri toi da";
                break;

            case 230:
                result = " Id khong phu hop voi ban do";
                break;

            case 231:
                result = " Id khong dap ung cac doi truong";
                break;

            case 232:
                result = " Ho khong phai cung mot ban do";
                break;

            case 233:
                result = " Khong the vao ban do";
                break;

            case 240:
                result = " vang thieu";
                break;

            case 241:
                result = " Vai tr\u00f2 khac khi khong tin tro chuyen truc tuyen";
                break;

            case 242:
                result = "teleport la khong";
                break;

            case 250:
                result = " Moi nguoi roi khoi doi truong doi";
                break;

            case 251:
                result = " Nhom da dat so luong toi da";
                break;

            case 252:
                result = " Nhom thanh vien khong ton tai";
                break;

            case 253:
                result = " Nhom nay khong ton tai";
                break;

            case 254:
                result = " Thuyen truong khong the ap dung cho roi khoi";
                break;

            case 255:
                result = " Khong phai la mot doi truong, khong co su cho phep thich hop";
                break;

            case 256:
                result = " Vai tro da de doi len";
                break;

            case 257:
                result = " Vai tro trong hang ngu cung";
                break;

            case 258:
                result = " Khong phai la nguoi trong nhom";
                break;

            case 270:
                result = " Thong bao he thong da het han";
                break;

            case 271:
                result = " E-mail khong ton tai";
                break;

            case 272:
                result = " tin nhan da het han";
                break;

            case 281:
                result = " Ba lo khong gian";
                break;

            case 282:
                result = " Khoa vi tri quy dinh";
                break;

            case 283:
                result = " Items ba lo nho hon";
                break;

            case 300:
                result = " Khe co day du ky nang";
                break;

            default:
                result = " Thao tac khong thanh";
                break;
        }
        return (new StringBuffer()).append(result).append(code).toString();
    }

    /**
     * Each group writes its body into a fresh buffer. A group that writes nothing, such as group 3
     * or an unlisted lobby id, still goes out as a header-only packet.
     */
    public static void sendMessage(int id) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            switch ((id & 0x7f00) >> 8) {
                case 0: // '\0'
                    BaseCanvas.instance.connector.writePacket(id, out);
                    break;

                case 1: // '\001'
                    BaseCanvas.instance.introScreen.writePacket(id, out);
                    break;

                case 2: // '\002'
                    // Lobby ids are encoded here from shared game state, not by the lobby screen.
                    LobbyScreen lobby = BaseCanvas.instance.lobbyScreen;
                    switch (id) {
                        case 516: // '\u0204'
                            LobbyScreen.writeStatus(out);
                            break;

                        // Body order is the round as an int, the target count as a byte, the first
                        // column of each target slot as a short, then the player's tile x and y.
                        case 513: // '\u0201'
                            GameState.writeInt(out, GameState.round);
                            out.writeByte(GameState.targetCount);
                            for (int l = 0; l < GameState.targetCount; l++) {
                                GameState.writeShort(out, GameState.targetSlots[l][0]);
                            }

                            GameState.writeShort(out, GameState.mainPlayer.tileX);
                            GameState.writeShort(out, GameState.mainPlayer.tileY);
                            break;

                        // The action byte is 2 for an escape request, which takes precedence and
                        // is cleared here so it is sent only once. Otherwise it is 0 while
                        // attacking and 1 for any other turn.
                        case 514: // '\u0202'
                            GameState.writeInt(out, GameState.round);
                            if (lobby.escapeRequested) {
                                GameState.writeByte(out, 2);
                                lobby.escapeRequested = false;
                            } else if (GameState.mainPlayer.attacking) {
                                GameState.writeByte(out, 0);
                            } else {
                                GameState.writeByte(out, 1);
                            }
                            if (GameState.usedItemIndex >= 0) {
                                (new StringBuffer()).append(GameState.mainPlayer.name).append(" Hay cho may chu dau tien").append(GameState.round).append(" Vong su dung:").append(((Item2) Inventory2.getInstance().getItem(0, GameState.usedItemIndex)).getName()).append("  #####################################################").toString();
                            } else {
                                (new StringBuffer()).append(GameState.mainPlayer.name).append(" Hay cho may chu dau tien").append(GameState.round).append(" Vong Su dung: -1").append("  ##################################################").toString();
                            }
                            // Follows the action byte with the item index, skill, target index and
                            // the player's current hp and mp. A -1 in the item or target byte
                            // means none was chosen.
                            GameState.writeByte(out, GameState.usedItemIndex);
                            GameState.writeShort(out, GameState.selectedSkill);
                            GameState.writeByte(out, GameState.targetIndex);
                            if (GameState.usedItemIndex == -1 && GameState.targetIndex == -1 && GameState.mainPlayer.attacking) {
                                (new StringBuffer()).append(GameState.mainPlayer.name).append(" Vu tan cong gui tin nhan sai").toString();
                            }
                            GameState.writeInt(out, GameState.mainPlayer.hp);
                            GameState.writeInt(out, GameState.mainPlayer.mp);
                            break;

                        default:
                            break;
                    }
                    break;

                case 3: // '\003'
                    break;

                case 4: // '\004'
                    BaseCanvas.instance.connector.writePacket(id, out);
                    break;

                case 5: // '\005'
                    BaseCanvas.instance.softKeys.writeState(id, out);
                    break;

                case 6: // '\006'

                    BaseCanvas.instance.softKeys.writeState(id, out);
                    break;

                default:
                    break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        sendRaw(id, buffer.toByteArray());
    }

    /**
     * Does nothing while offline. The length counts the four header bytes, so a 6-byte body for id
     * 514 gives header bytes 10, 0, 2, 2 followed by the body.
     */
    public static void sendRaw(int id, byte body[]) {
        if (GameState.offline) {
            return;
        }
        // header: total length and message id, both little-endian
        int length = 4;
        // A null body yields a bare four-byte header with length 4.
        if (body != null) {
            length += body.length;
        }
        byte packet[] = new byte[length];
        packet[0] = (byte) length;
        packet[1] = (byte) (length >> 8);
        packet[2] = (byte) id;
        packet[3] = (byte) (id >> 8);
        if (body != null && body.length != 0) {
            System.arraycopy(body, 0, packet, 4, body.length);
        }
        // Only queues the packet; nothing reaches the socket until the client's outgoing queue is
        // flushed.
        GameState.socketClient.queue(packet);
    }

    /**
     * Ids of messages still awaited from the server, held in the first pendingCount entries. The
     * socket handshake sets them and dispatchMessage trims them.
     */
    public static int[] pendingIds = null;
    public static int pendingCount = 0;
    /**
     * Mask applied to the random words of the socket heartbeat.
     */
    public static int xorKey = 0;
    /**
     * Default connection token; the handshake sends its first two characters.
     */
    public static String versionTag = "80";
    /**
     * Default endpoint copied into each new socket client.
     */
    public static String serverUrl = "socket://203.0.113.10:5001";

}
