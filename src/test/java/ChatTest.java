import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The chat: the MIDlet in MicroEmulator (see Emulator) in the world as Anh, and a second
 * player, Binh, on a plain socket (RawClient), both on the stand-in server whose ChatRelay passes
 * their messages on. The chat window (GameState.chatPanel) is driven as the world scene drives
 * it: the window in the inventory, each action given to handleAction with the category of the
 * top pop-up, and the moves 1 to 4 to the inventory first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    /**
     * The steps run in name order, and each starts on the tab and screen the previous one left
     * (step2 on tab 3, step3 on tab 1, step4 on tab 0).
     */
    static GameServer server;
    static GameCanvas canvas;
    static FastTalkPanel chat;
    static RawClient other;

    @BeforeClass
    public static void start() throws Exception {
        java.io.File accounts = java.io.File.createTempFile("accounts", ".txt");
        accounts.deleteOnExit();
        // GameServer's account file: name|password|playerId|role (roleId,name,gender,...)
        java.nio.file.Files.write(accounts.toPath(), "talker|secret1|1000|1,Anh,0,0,1,0,0,0,0\n".getBytes("UTF-8"));
        System.setProperty("accounts", accounts.getPath());
        server = GameServer.start(5001);
        Emulator.start();
        canvas = Emulator.canvas;
        // Anh logs in (the server list first, to pick its one server), then enters the world.
        assertTrue(Emulator.enterWorld("talker", "secret1"));
        // Binh joins on the same port only after Anh is in the world.
        other = new RawClient(5001);
        other.enterWorld("talker2", "Binh");
        chat = GameState.chatPanel;
        synchronized (canvas) {
            // The inventory holds only the chat, so its focused component is the chat window or
            // the chat's top pop-up.
            BaseCanvas.clearComponents();
            canvas.inventory.add(chat);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // other is null if start() failed before connecting.
        if (other != null) {
            other.close();
        }
        server.stop();
    }

    /** An action for the chat window, as the world scene gives it. */
    static void act(int action) {
        synchronized (canvas) {
            // The category is read before the move, which can change the focused pop-up.
            byte category = canvas.inventory.getFocused().category;
            if (action >= 1 && action <= 4) {
                canvas.inventory.onKey((byte) action);
            }
            chat.handleAction(category, (byte) action);
        }
    }

    static Displayable shown() {
        return canvas.midlet.display.getCurrent();
    }

    /** The form the chat shows (the display changes over on the emulator's own thread). */
    static Form form() throws Exception {
        assertTrue(Emulator.until(() -> shown() instanceof Form && ((Form) shown()).size() > 0));
        return (Form) shown();
    }

    /** The text field of the chat's input form or of the phrase form, once shown. */
    static TextField field() throws Exception {
        assertTrue(Emulator.until(() -> form().get(0) instanceof TextField));
        return (TextField) form().get(0);
    }

    /** The shown form's command with that label, given to the form's listener. */
    static void command(String label) throws Exception {
        Displayable form = form();
        // Displayable has no public getter for its commands or listener, so both are reached by
        // reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector) commands.invoke(form);
        for (int i = 0; i < all.size(); i++) {
            Command command = (Command) all.elementAt(i);
            // Labels must match exactly, including their leading spaces.
            if (command.getLabel().equals(label)) {
                synchronized (canvas) {
                    ((CommandListener) listener.invoke(form)).commandAction(command, form);
                }
                return;
            }
        }
        fail("no command " + label);
    }

    /** Back on the game's canvas; hidden again, so only the test paints it (see Emulator). */
    static void backOnCanvas() throws Exception {
        assertTrue(Emulator.until(() -> shown() == canvas));
        // A blank form hides the canvas again.
        canvas.midlet.display.setCurrent(new Form(""));
        assertTrue(Emulator.until(() -> shown() != canvas));
    }

    static int selectedTab() throws Exception {
        Field tab = FastTalkPanel.class.getDeclaredField("selectedTab");
        tab.setAccessible(true);
        // selectedTab is static, so no instance is needed.
        return tab.getByte(null);
    }

    @Test
    public void step1AreaMessageAndAWhisperReplyGoThroughTheStandIn() throws Exception {
        other.send(770, o -> {
            GameState.writeString(o, "xin chao");
            GameState.writeInt(o, 0);
        });
        assertTrue(Emulator.until(() -> MessageList.selected != null && "xin chao".equals(MessageList.selected.text)));
        final Message heard = MessageList.selected;
        // Kind 1 is the area channel.
        assertEquals(1, heard.kind);
        assertEquals("Binh", heard.senderName);
        // From the message's channel to its sender, its menu, then the first action: reply.
        act(4);
        act(5);
        act(5);
        assertEquals("Binh:", field().getLabel());
        field().setString("chao ban");
        command("Gui");
        backOnCanvas();
        DataInputStream whisper = other.expect(33540);
        // The whisper carries Anh's roleId, her name, Binh's id, the text and a closing 0.
        assertEquals(GameState.mainPlayer.roleId, GameState.readInt(whisper));
        assertEquals("Anh", GameState.readString(whisper));
        assertEquals(heard.senderId, GameState.readInt(whisper));
        assertEquals("chao ban", GameState.readString(whisper));
        assertEquals(0, GameState.readInt(whisper));
        // The whisper tab (3, two tabs back from 0) shows Anh's whisper, then Binh's answer.
        act(9);
        act(9);
        assertEquals(3, selectedTab());
        assertEquals("chao ban", MessageList.selected.text);
        other.send(771, o -> {
            // The answer is addressed to Anh's roleId.
            GameState.writeInt(o, GameState.mainPlayer.roleId);
            GameState.writeString(o, "ok");
            GameState.writeInt(o, 0);
        });
        assertTrue(Emulator.until(() -> "ok".equals(MessageList.selected.text)));
        // Kind 3 is a whisper.
        assertEquals(3, MessageList.selected.kind);
        assertEquals(heard.senderId, MessageList.selected.senderId);
    }

    @Test
    public void step2BagTagsBecomeItemLinksOfTheSentBody() throws Exception {
        Item3 potion = Inventory2.createItem(2, 5);
        Inventory2.getInstance().addItem(potion);
        // From tab 3 on to tab 1 (area), which holds Binh's message; its channel's menu speaks on that channel.
        act(8);
        act(8);
        act(8);
        assertEquals(1, selectedTab());
        act(5);
        act(5);
        assertEquals(Message.channelNames[1] + ":", field().getLabel());
        // [b20] names an empty cell and [c1] a kind that links nothing: both stay text.
        field().setString("xem [b" + (potion.slot + 1) + "] [b20][c1]");
        command("Gui");
        backOnCanvas();
        DataInputStream area = other.expect(33539);
        assertEquals(GameState.mainPlayer.roleId, GameState.readInt(area));
        assertEquals("Anh", GameState.readString(area));
        // The linked tag is cut from the body, which leaves two spaces.
        assertEquals("xem  [b20][c1]", GameState.readString(area));
        assertEquals(1, GameState.readInt(area));
        assertEquals(4, GameState.readShort(area));
        // The link carries the item's name in brackets, the 2 given to createItem, and its level.
        assertEquals("[" + potion.getName() + "]", GameState.readString(area));
        assertEquals(2, GameState.readInt(area));
        assertEquals(1, GameState.readByte(area));
        assertEquals(potion.getLevel(), GameState.readByte(area));
        // The echo on the tab: past the channel and the sender, its first part is the link.
        act(4);
        act(4);
        assertEquals(new Integer(2), MessageList.selected.getLink().elementAt(2));
    }

    @Test
    public void step3TabsWrapBothWays() throws Exception {
        act(9);
        assertEquals(0, selectedTab());
        act(9);
        assertEquals(4, selectedTab());
        for (int i = 0; i < 5; i++) {
            act(8);
        }
        assertEquals(4, selectedTab());
        act(8);
        assertEquals(0, selectedTab());
    }

    @Test
    public void step4EmotesGoInAtTheCaretWithinThirtyCharacters() throws Exception {
        // Speak on the channel of the message picked on tab 0.
        act(5);
        act(5);
        // 29 characters, one under thirty.
        field().setString("123456789012345678901234567890".substring(0, 29));
        command(" vao cac bieu hien");
        backOnCanvas();
        Emulator.frames(1);
        synchronized (canvas) {
            chat.paint(Emulator.screen);
        }
        // The second emote does not fit: the prompt, and OK goes back to the same text.
        act(4);
        act(5);
        assertEquals(" Prompt", form().getTitle());
        command("Xac dinh");
        assertEquals(29, field().getString().length());
        field().setString("abc");
        command(" vao cac bieu hien");
        backOnCanvas();
        // A caret past the end is taken back to it.
        chat.cursorPos = 50;
        act(5);
        assertEquals("abc#1", field().getString());
        command(" Quay lai");
        backOnCanvas();
    }

    @Test
    public void step5AnEditedPhraseIsKeptAndResetToItsDefault() throws Exception {
        act(5);
        act(5);
        command(" nhanh cum tu");
        backOnCanvas();
        // The second phrase, its menu, then "edit" (the second choice).
        act(2);
        act(5);
        act(2);
        act(5);
        field().setString("Hen gap lai");
        command("Xac dinh");
        backOnCanvas();
        assertEquals("Hen gap lai", chat.phrases[1]);
        // fastTalkData holds the phrase count, then one UTF string per phrase. The first phrase is
        // skipped.
        DataInputStream kept = GameState.toStream(GameState.recordStore(true, null, "fastTalkData"));
        assertEquals(chat.phrases.length, GameState.readInt(kept));
        GameState.readUTF(kept);
        assertEquals("Hen gap lai", GameState.readUTF(kept));
        // "Reset to the default", the third choice.
        act(5);
        act(2);
        act(2);
        act(5);
        // The default keeps its leading space.
        assertEquals(" Cam on ban", chat.phrases[1]);
        act(7);
        command(" Quay lai");
        backOnCanvas();
    }
}
