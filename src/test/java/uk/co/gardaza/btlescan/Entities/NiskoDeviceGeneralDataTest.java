/*
 * Builds advertisements with MeterStandIn and decodes them through NiskoDeviceGeneralData. It
 * checks the name, id, reading, factor, units, flow and alert bits, and the flow conversion in
 * both directions. decode() passes the meter's MAC, its current scan record and a fixed -60, so
 * each call reflects the setters run before it.
 */
package uk.co.gardaza.btlescan.Entities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import uk.co.gardaza.btlescan.stubs.MeterStandIn;
import uk.co.gardaza.btlescan.util.StatusAlert.StatAlert;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NiskoDeviceGeneralDataTest {

    private static NiskoDeviceGeneralData decode(MeterStandIn meter) {
        return new NiskoDeviceGeneralData(meter.getMac(), meter.scanRecord(), -60);
    }

    @Test
    public void theAdvertisementGivesIdReadingUnitsAndAlerts() {
        MeterStandIn meter = new MeterStandIn("NUU", "C0:FF:EE:00:00:01", 0x89ABCDEFL);
        meter.setReading(0xF0000010L);
        meter.setFactorIndex(2);
        meter.setUnits(0x23);
        meter.setFlow(0x1234);
        meter.setAlertStatus(MeterStandIn.ALERT_LEAK | MeterStandIn.ALERT_OVERFLOW | MeterStandIn.ALERT_UNDERFLOW
                | MeterStandIn.ALERT_CLOSED_WITH_FLOW | MeterStandIn.ALERT_OPEN_NO_FLOW);
        NiskoDeviceGeneralData data = decode(meter);
        assertEquals("NUU", data.getRawName());
        assertEquals(0x89ABCDEFL, data.getmDeviceID());
        assertEquals(0xF0000010L, data.getmCWAccumulator());
        // Worked number: reading 0xF0000010 is 4026531856 unsigned, and factor index 2 turns it
        // into 40265.31856, a division by 100000.
        assertEquals(40265.31856, data.getFactoredAccumulator(), 1e-9);
        assertEquals("cuf", data.getCountUnits());
        assertEquals("GPM", data.getFlowUnits());
        assertEquals(0x1234, data.getFlow(), 0);
        // The five alert bits come out as these StatAlert values in this order.
        assertEquals(Arrays.asList(StatAlert.LEAK, StatAlert.OVERFLOW, StatAlert.UNDERFLOW,
                StatAlert.CLOSE_WITH_FLOW, StatAlert.OPEN_NOFLOW), data.getmMeterStatus());

        // A longer name moves the payload along.
        meter = new MeterStandIn("NBLEW", "C0:FF:EE:00:00:02", 1002);
        data = decode(meter);
        assertEquals("NBLEW", data.getRawName());
        assertEquals(1002, data.getmDeviceID());
        // Left at its defaults, the meter advertises a reading of 123.456, units m3 and M3H, and
        // no alert.
        assertEquals(123.456, data.getFactoredAccumulator(), 1e-9);
        assertEquals("m3", data.getCountUnits());
        assertEquals("M3H", data.getFlowUnits());
        assertEquals(Collections.emptyList(), data.getmMeterStatus());
    }

    @Test
    public void factorSevenIsTenfoldFactorSixAndTheReadingParsesInACommaLocale() {
        // The decoded reading must not depend on a default locale that writes decimals with a
        // comma; finally puts the previous default back so later tests are unaffected.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            MeterStandIn meter = new MeterStandIn("NUU", "C0:FF:EE:00:00:03", 1003);
            meter.setReading(1234567);
            meter.setFactorIndex(6);
            // Reading 1234567 gives 123456.7 at index 6 and 1234567 at index 7, ten times as much.
            assertEquals(123456.7, decode(meter).getFactoredAccumulator(), 1e-6);
            meter.setFactorIndex(7);
            assertEquals(1234567, decode(meter).getFactoredAccumulator(), 1e-6);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void flowsAreConvertedInTheFlowUnitTheMeterAdvertises() {
        MeterStandIn meter = new MeterStandIn("NWW", "C0:FF:EE:05:00:08", 4321);
        meter.setUnits(0x22); // GPM, gallons
        NiskoDeviceGeneralData data = decode(meter);
        // With GPM set, 1000000 meter units convert to 60.0, and 60.0 converts back to exactly
        // 1000000.
        assertEquals(60.0, data.convertMeterUnitsToFlow(1000000), 1e-9);
        assertEquals(1000000, data.convertFlowToMeterUnits(60.0));
    }
}
