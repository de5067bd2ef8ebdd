/*
 * Encodes an alert config from its values, then decodes the frame back. It checks that multi-byte
 * fields go low byte first, so 0xFFFE becomes FE FF and 0x0A0B0C0D becomes 0D 0C 0B 0A. It also
 * checks that values with the top bit set come back unsigned: 0xFFFE as 65534 and 0xF0000006 as
 * 4026531846.
 */
package uk.co.gardaza.btlescan.Entities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NiskoDeviceAlertConfigTest {

    @Test
    public void theFrameHoldsEachValueLowByteFirstAndBothTheReadAndTheEchoDecode() {
        byte[] frame = new NiskoDeviceAlertConfig((byte) 0x85, 0xFFFE, 0x0102, 0x0304, 5, 0xF0000006L, 7, 8, 9, 0x0A0B0C0DL, 11).getmRawData();
        assertArrayEquals(new byte[]{(byte) 0x85, (byte) 0xFE, (byte) 0xFF, 2, 1, 4, 3, 5, 6, 0, 0, (byte) 0xF0,
                7, 8, 9, 0x0D, 0x0C, 0x0B, 0x0A, 11}, frame);
        // The same bytes must decode alike with opcode 5 and with 0x85, its top-bit form, so a
        // read and the meter's echo of a write give equal values.
        for (byte opcode : new byte[]{5, (byte) 0x85}) {
            frame[0] = opcode;
            NiskoDeviceAlertConfig read = new NiskoDeviceAlertConfig(frame);
            assertEquals("65534 258 772 5 4026531846 7 8 9 168496141 11", read.getReset_error_flags() + " " + read.getBack_flow_threshold()
                    + " " + read.getLeak_search_time() + " " + read.getReset_alert_time() + " " + read.getMax_flow_rate()
                    + " " + read.getMax_flow_rate_delay() + " " + read.getTilt_delay() + " " + read.getShock_tresh()
                    + " " + read.getQmin() + " " + read.getMask_alert());
        }
    }
}
