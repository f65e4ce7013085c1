/*
 * Checks the helpers the rest of the code builds on. The stream helpers write and read
 * little-endian, including a length-prefixed string. The trigonometry works in fixed point, and
 * sqrt and angleOf are checked against it. The random helpers have a plain form and a seeded form,
 * each with its own bounds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The rules the rest rests on: byte order of the stream helpers, the math and the random range. */
public class GameStateTest {

    @Test
    public void streamHelpersAreLittleEndianLikeThePacketHeader() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        GameState.writeShort(out, (short) 0x1234);
        GameState.writeInt(out, 0x89abcdef);
        // The string is written as a little-endian short byte count, then its UTF-8 bytes: U+1EC1
        // takes three bytes, so the count is 2 + 3 = 5.
        GameState.writeString(out, "ab\u1ec1");
        assertArrayEquals(new byte[] {0x34, 0x12, (byte) 0xef, (byte) 0xcd, (byte) 0xab, (byte) 0x89, 5, 0, 'a', 'b', (byte) 0xe1, (byte) 0xbb, (byte) 0x81},
                bytes.toByteArray());
        DataInputStream in = GameState.toStream(bytes.toByteArray());
        assertEquals(0x1234, GameState.readShort(in));
        assertEquals(0x89abcdef, GameState.readInt(in));
        assertEquals("ab\u1ec1", GameState.readString(in));
        // A header written by NetMessages.sendRaw reads back as its length.
        assertEquals(-2, GameState.readShort(GameState.toStream(new byte[] {(byte) 0xfe, (byte) 0xff})));
    }

    @Test
    public void trigSqrtAndAngle() {
        // Sine and cosine are scaled by 2^14, so 16384 is 1.0 and 8192, sin 30, is 0.5.
        assertEquals(16384, GameState.cos(0));
        assertEquals(16384, GameState.sin(90));
        assertEquals(-16384, GameState.sin(270));
        // Negative angles and angles past 360 map to the same value as their equivalent inside 0
        // to 359.
        assertEquals(GameState.cos(270), GameState.cos(-90));
        assertEquals(GameState.sin(37), GameState.sin(720 + 37));
        assertEquals(8192, GameState.sin(30));
        // sqrt rounds down: 143 gives 11, and the largest int gives 46340.
        assertEquals(46340, GameState.sqrt(Integer.MAX_VALUE));
        assertEquals(12, GameState.sqrt(144));
        assertEquals(11, GameState.sqrt(143));
        for (int degrees = 0; degrees < 360; degrees += 45) {
            // The shift by 14 removes the 2^14 scale, placing a point 1000 away at each multiple
            // of 45 degrees.
            int x = 1000 * GameState.cos(degrees) >> 14;
            int y = 1000 * GameState.sin(degrees) >> 14;
            int angle = GameState.angleOf(1000, true, x, y);
            assertTrue(Math.abs(angle - degrees) <= 1);
            assertTrue(Math.abs((1000 * GameState.cos(angle) >> 14) - x) <= 20);
            assertTrue(Math.abs((1000 * GameState.sin(angle) >> 14) - y) <= 20);
        }
    }

    @Test(expected = ArithmeticException.class)
    public void angleOfZeroLengthThrows() {
        // A zero length ends in an ArithmeticException rather than a returned angle.
        GameState.angleOf(0, true, 0, 0);
    }

    @Test
    public void randomRangeStaysInItsBounds() {
        for (int i = 0; i < 2000; i++) {
            // The plain form excludes its upper bound: 0 to 999 here. The seeded form at 256
            // includes it: 70 to 90.
            int value = GameState.randomRange(0, 1000);
            assertTrue(value >= 0 && value < 1000);
            int seeded = GameState.randomRange(GameState.nextRandom(i), 70, 90);
            assertTrue(seeded >= 70 && seeded <= 90);
        }
        assertEquals(5, GameState.randomRange(5, 5));
        // The seeded pair is pure: the same seed gives the same roll.
        assertEquals(GameState.randomRange(1234, 0, 99), GameState.randomRange(1234, 0, 99));
        assertEquals(GameState.nextRandom(77), GameState.nextRandom(77));
    }
}
