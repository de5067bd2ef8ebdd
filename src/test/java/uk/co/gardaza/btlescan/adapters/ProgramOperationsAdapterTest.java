/*
 * Tests NiskoDeviceProgram and ProgramOperationsAdapter without a device. The first test
 * round-trips a start time and a blank season through the program's setters. The second builds
 * twenty empty programs, replaces three with decoded frames and groups them with
 * convertProgramsToAdapters. It then checks the tab count and tab 2's working days and operations,
 * and that the other tabs are empty.
 */
package uk.co.gardaza.btlescan.adapters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceProgram;
import uk.co.gardaza.btlescan.Entities.OperationData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.gardaza.btlescan.util.Utils.TimeToFormat;

@RunWith(RobolectricTestRunner.class)
public class ProgramOperationsAdapterTest {

    @Test
    public void aNewStartTimeIsReadBackAndABlankSeasonLeavesTheDatesUnset() {
        NiskoDeviceProgram program = NiskoDeviceProgram.getEmptyProgram(3);
        program.setStartTime(TimeToFormat(7, 30));
        assertEquals(TimeToFormat(7, 30), program.getStartTime());
        // Setting the season to its own blank value must leave it as an empty string.
        program.setSeason(program.getmSeason());
        assertEquals("", program.getmSeason());
    }

    @Test
    public void programFramesDecodeAndGroupIntoFourTabsOfFactoredOperations() {
        List<NiskoDeviceProgram> programs = new ArrayList<>();
        // Programs 0 to 19 start empty; three of them are then replaced by programs decoded from
        // frames.
        for (int i = 0; i < 20; i++) programs.add(NiskoDeviceProgram.getEmptyProgram(i));
        programs.set(2, new NiskoDeviceProgram(new byte[]{7, 2, 3, 1, 10, 31, 5, -1, -1, 0, 7, 0x2C, 1, -1, -1, (byte) 0xF9, -1, -1, -1, -1}, true));
        programs.set(12, new NiskoDeviceProgram(new byte[]{7, 12, 3, 1, 10, 31, 5, -1, -1, 30, 19, -1, -1, 15, 0, (byte) 0xFB, -1, -1, -1, -1}, true));
        programs.set(3, new NiskoDeviceProgram(new byte[]{7, 3, 13, 1, 10, 31, 5, -1, -1, 30, 19, -1, -1, 15, 0, (byte) 0xF9, -1, -1, -1, -1}, true));
        // With these twenty programs and the argument 10, the result has four tabs, as the "4"
        // prefix of the expected string checks.
        List<ProgramOperationsAdapter> tabs = ProgramOperationsAdapter.convertProgramsToAdapters(programs, 10);
        ProgramOperationsAdapter tab = tabs.get(2);
        // Collects, in one string, the tab count, tab 2's working days and each operation's start,
        // duration and quantity, ending each operation with ';'.
        StringBuilder ops = new StringBuilder(tabs.size() + Arrays.toString(tab.getWorkingDays()));
        for (OperationData op : tab.getOperationDatas()) ops.append(op.getStartTime()).append(' ').append(op.getDurationToUI()).append(' ').append(op.getQuantityToUI()).append(';');
        // Tab 2 holds two operations: 07:00 with a blank duration and quantity 3.0, and 19:30
        // lasting 00:15 with a blank quantity.
        assertEquals("4[true, false, true, false, false, false, false]" + TimeToFormat(7, 0) + "  3.0;" + TimeToFormat(19, 30) + " 00:15 ;", ops.toString());
        // Tab 2 is active, enabled and not empty; tabs 1 and 3 are empty, and tab 1 is also not
        // enabled.
        assertTrue(tab.isActive() && tab.isEnable() && !tab.isEmpty() && tabs.get(3).isEmpty() && tabs.get(1).isEmpty() && !tabs.get(1).isEnable());
    }
}
