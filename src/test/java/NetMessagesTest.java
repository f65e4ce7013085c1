/*
 * Checks how dispatchMessage removes an awaited reply id from pendingIds and lowers pendingCount,
 * leaving the other ids waiting.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The awaited-reply bookkeeping of NetMessages.dispatchMessage. */
public class NetMessagesTest {

    @Test
    public void aReplyLeavesTheAwaitedListOnceAndOthersStay() {
        NetMessages.pendingIds = new int[] {0x7f01, 0x7f05, 0x7f09};
        NetMessages.pendingCount = 3;
        // Group 0x7f has no handler, so only the bookkeeping runs.
        NetMessages.dispatchMessage(new byte[] {0x01, 0x7f});
        assertEquals(2, NetMessages.pendingCount);
        // The freed slot takes the last entry, so 0x7f09 moves to index 0.
        assertEquals(0x7f09, NetMessages.pendingIds[0]);
        NetMessages.dispatchMessage(new byte[] {0x01, 0x7f});
        // A second reply with the same id finds no match, so the count does not change.
        assertEquals(2, NetMessages.pendingCount);
        NetMessages.dispatchMessage(new byte[] {0x09, 0x7f});
        NetMessages.dispatchMessage(new byte[] {0x05, 0x7f});
        assertEquals(0, NetMessages.pendingCount);
    }
}
