/*
 * Tests how NiskoDeviceCommunicator matches a reply to its queue. A reply counts only when it fits
 * the request at the head, and taking it moves the queue on.
 */
package uk.co.gardaza.btlescan.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import uk.co.gardaza.btlescan.stubs.AndroidHost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NiskoDeviceCommunicatorTest {

    private static byte[] reply(int opcode, int number) {
        byte[] frame = new byte[20];
        frame[0] = (byte) opcode;
        frame[1] = (byte) number;
        return frame;
    }

    @Test
    public void aReplyIsTakenOnlyForTheRequestAtTheHeadOfTheQueue() {
        AndroidHost.provideBleService();
        NiskoDeviceCommunicator communicator = new NiskoDeviceCommunicator();
        // After close(), the queued requests stay, and each reply is fed in by hand.
        communicator.close(); // no queue manager sends: the replies are handed over here
        communicator.customSending(new byte[]{7, 3}, "status of program 3");
        communicator.customSending(new byte[]{4}, "general settings");
        communicator.customSending(new byte[]{(byte) 0x84, 2}, "write general settings");

        // Opcode 4 is queued, but not at the head. Number 2 does not match head 7,3. A 19-byte
        // frame is refused even when its bytes match.
        assertFalse(communicator.updateQIfWaitedToResponse(reply(4, 0)));
        assertFalse(communicator.updateQIfWaitedToResponse(reply(7, 2)));
        assertFalse(communicator.updateQIfWaitedToResponse(Arrays.copyOf(reply(7, 3), 19)));
        assertTrue(communicator.updateQIfWaitedToResponse(reply(7, 3)));
        // The general settings request carried no number, so a reply with any number at [1]
        // matches it.
        assertTrue(communicator.updateQIfWaitedToResponse(reply(4, 9)));
        assertFalse(communicator.updateQIfWaitedToResponse(reply(0x84, 9)));
        assertTrue(communicator.updateQIfWaitedToResponse(reply(0x84, 2)));
        // The queue is now empty, so a repeated reply is refused.
        assertFalse(communicator.updateQIfWaitedToResponse(reply(0x84, 2)));
    }
}
