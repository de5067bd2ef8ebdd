/*
 * Walks the technician screens reached from GeneralSettingActivity: general settings, device
 * params, alert config, APN and calibration. Each screen is read from the meter, edited through
 * its views and written back, and the frame the meter keeps is checked byte by byte. open() must
 * run before menu(), because it stores the general-settings controller that menu() clicks through.
 * leave() disconnects the meter that open() created. The static helpers are also used by the other
 * activity tests. The last two tests check a settings frame round trip and that a login ending
 * within the hour keeps these screens closed.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralSettings;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.stubs.AndroidHost;
import uk.co.gardaza.btlescan.stubs.MeterStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingActivityTest {

    private MeterStandIn meter;
    private ActivityController<GeneralSettingActivity> general;

    @After
    public void leave() {
        AndroidHost.leave(meter);
    }

    /** A technician, as the login leaves one, opens the meter; its data is read. */
    static ActivityController<DeviceControlActivity> openAsTechnician(MeterStandIn meter) {
        // The level is set before opening, so the dashboard performs the full technician read.
        App.niskoDeviceController().updatePermissions(4, Long.MAX_VALUE);
        ActivityController<DeviceControlActivity> dashboard = AndroidHost.openMeter(meter);
        DeviceControlActivityTest.waitForRetrieve(dashboard.get());
        return dashboard;
    }

    /** The dashboard's technician menu opens the general settings. */
    private GeneralSettingActivity open(String mac) {
        MeterStandIn.turnBluetoothOn();
        ActivityController<DeviceControlActivity> dashboard = openAsTechnician(meter = new MeterStandIn("NWW", mac, 4321));
        shadowOf(dashboard.get()).clickMenuItem(R.id.menu_tech);
        // Kept in general so that menu() can open the other screens from it.
        return (general = AndroidHost.startNext(dashboard, GeneralSettingActivity.class)).get();
    }

    private <T extends DeviceActivity> ActivityController<T> menu(int item, Class<T> screen) {
        // Works only after open() has set general.
        shadowOf(general.get()).clickMenuItem(item);
        return AndroidHost.startNext(general, screen);
    }

    static String text(DeviceActivity screen, int id) {
        // Throws ClassCastException if the id does not belong to a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(DeviceActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** A screen shows its values a little after it opens or the meter answers. */
    static void waitForText(DeviceActivity screen, int id, String expected) {
        AndroidHost.waitFor(() -> expected.equals(text(screen, id)), 5000);
    }

    static void waitForToast(DeviceActivity screen, int message) {
        AndroidHost.waitFor(() -> screen.getString(message).equals(ShadowToast.getTextOfLatestToast()), 8000);
    }

    /** Taps the view that shows exactly this text. */
    static void tap(DeviceActivity screen, String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the string, ignoring case, so the
        // loop clicks only exact matches: "Set" does not click "Settings". Every exact match is
        // clicked, and no match leaves the screen untouched.
        screen.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : views) if (text.equals(((TextView) v).getText().toString())) v.performClick();
    }

    /** Taps Set, answers yes to "change the settings?" and waits for the message on the meter's answer. */
    static void setAndConfirm(DeviceActivity screen, int message) {
        tap(screen, "Set");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation must show the wanna_change_settings text before yes is pressed.
        assertEquals(screen.getString(R.string.wanna_change_settings), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(screen, message);
    }

    private static void select(DeviceActivity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // Runs the selection callback the Spinner posts, so the next step sees the screen already
        // updated.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** frame[at..] read low byte first. */
    private static int low(byte[] frame, int at, int bytes) {
        int value = 0;
        // Worked example: bytes 0x96 0x01 0x2C 0x01 read as 4 bytes give 0x012C0196. & 0xFF stops
        // a byte like 0x96 from spreading its sign bit, and a top byte of 0x80 or more makes the
        // result negative.
        for (int i = bytes - 1; i >= 0; i--) value = value << 8 | frame[at + i] & 0xFF;
        return value;
    }

    @Test
    public void generalSettingsShowWhatWasReadAndWriteTheChange() {
        GeneralSettingActivity general = open("C0:FF:EE:08:00:02");
        // Version 1.1 in the view shows the read has arrived; 16384 and 24 are what a fresh meter
        // holds.
        waitForText(general, R.id.ver, "1.1");
        assertEquals("16384 24", text(general, R.id.edtPulseWidth) + " " + text(general, R.id.edtLogInter));
        select(general, R.id.sFlowUnit, 1);
        select(general, R.id.sCountUnit, 1);
        // Flow unit 1 with count unit 1 ends up as units 0x22 on the meter, and pulse position 3
        // as 0x3F in byte 3 of register 0x04.
        select(general, R.id.sPulse_Tow, 3);
        type(general, R.id.edtLogInter, "12");
        type(general, R.id.edtcw, "2000");
        ((Switch) general.findViewById(R.id.swResetStatus)).setChecked(true);
        setAndConfirm(general, R.string.msg_general_accep);

        assertEquals(0x22, meter.getUnits());
        assertEquals(2000, meter.getReading());
        assertEquals(0x3F, meter.register(0x04)[3]);
        // The log interval of 12 lands in byte 16 of the same register.
        assertEquals(12, meter.register(0x04)[16]);
        // The reset switch turns itself off once the write has been answered.
        AndroidHost.waitFor(() -> !((Switch) general.findViewById(R.id.swResetStatus)).isChecked(), 5000);
    }

    @Test
    public void aSettingsFrameDecodesUnsignedAndEncodesBackTheSame() {
        byte[] frame = {4, (byte) 0x90, (byte) 0x93, 0x21, 0x2C, 0x01, (byte) 0x81, 4, 3, 2, 1, 5, 0, 0, 0, 7, 24, 2, 5, 3};
        // A clone is decoded so the original frame stays unchanged for the comparison below.
        NiskoDeviceGeneralSettings read = new NiskoDeviceGeneralSettings(frame.clone());
        // 0x90 decodes as 144, not -112, so the factor is read unsigned.
        assertEquals("144 9 64 2 5", read.getFactor() + " " + read.getFlowUnits() + " " + read.getLowDisplay()
                + " " + read.getSoftVerH() + " " + read.getSoftVerL());
        // Rebuilding from every getter must give back the same 20 bytes, so decoding and encoding
        // undo each other for this frame.
        assertArrayEquals(frame, new NiskoDeviceGeneralSettings(read.getOpcode(), read.getFactor(), read.getCountUnits(),
                read.getFlowUnits(), read.getPulse1(), read.getPulse2(), read.getPulseWidth(), read.getCountDir(),
                read.getLowDisplay(), read.getCw(), read.getCcw(), read.getMeterStatus(), read.getDeltaMeasure(),
                read.getLogInterval(), read.getSoftVerH(), read.getSoftVerL(), read.getHWVER()).getRawData());
    }

    private static void enterInFlowDialog(DeviceParamsActivity params, int field, String value) {
        // Tapping a value opens a DialogFragment tagged dialogFragment. The looper is idled before
        // the dialog's views are looked up, and again after OK so that the label is updated.
        params.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ((DialogFragment) params.getFragmentManager().findFragmentByTag("dialogFragment")).getDialog();
        ((EditText) d.findViewById(R.id.flow_number)).setText(value);
        d.findViewById(R.id.ok_flow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceParamsTakeEachValueWithinItsRangeAndWriteThem() {
        open("C0:FF:EE:08:00:03");
        DeviceParamsActivity params = menu(R.id.menu_device_params, DeviceParamsActivity.class).get();
        // Each label is the gear1 string, " ->", a tab, then the value.
        String gear1 = params.getString(R.string.gear1) + " ->\t";
        waitForText(params, R.id.gear1, gear1 + "0");
        enterInFlowDialog(params, R.id.gear1, "64");
        // 64 is refused and the label stays 0, while -12 below is taken.
        assertEquals(gear1 + "0", text(params, R.id.gear1));
        enterInFlowDialog(params, R.id.gear1, "-12");
        enterInFlowDialog(params, R.id.flow1, "2.5");
        // The 2.5 entered for flow1 is held by the meter as 694444.
        assertEquals(gear1 + "-12", text(params, R.id.gear1));
        params.findViewById(R.id.send_params).performClick();
        waitForToast(params, R.string.msg_params_accep);

        // Gear 1 lands in byte 5 of register 0x03 as a signed byte, and flow 1 in bytes 8 to 11
        // low byte first.
        assertEquals(-12, meter.register(0x03)[5]);
        assertEquals(694444, low(meter.register(0x03), 8, 4));
        AndroidHost.waitFor(() -> App.niskoDeviceController().getNiskoDeviceSettingsParams().getGear1() == -12, 5000);
    }

    @Test
    public void alertConfigRefusesAnOutOfRangeValueAndWritesTheAlerts() {
        open("C0:FF:EE:08:00:04");
        AlertConfigActivity alerts = menu(R.id.menu_device_alerts_config, AlertConfigActivity.class).get();
        // 0.0 in qmin shows the read has arrived.
        waitForText(alerts, R.id.edtqmin, "0.0");
        type(alerts, R.id.edtreset_alert_time, "25");
        ((EditText) alerts.findViewById(R.id.edtreset_alert_time)).append("6");
        // Appending 6 would make 256; the field refuses it and keeps 25.
        assertEquals("25", text(alerts, R.id.edtreset_alert_time));
        EditText qmin = alerts.findViewById(R.id.edtqmin);
        // Typed one step at a time, so the field's check must accept the partial "1."; 1.8 goes to
        // the meter as 500000.
        qmin.setText("");
        qmin.append("1.");
        qmin.append("8");
        type(alerts, R.id.edtmask_alert, "3");
        setAndConfirm(alerts, R.string.msg_alert_config_acc);

        byte[] held = meter.register(0x05);
        // Reset alert time is in byte 7, qmin in bytes 15 to 18 low byte first, and the mask in
        // byte 19.
        assertEquals(25, held[7]);
        assertEquals(500000, low(held, 15, 4));
        assertEquals(3, held[19]);
        AndroidHost.waitFor(() -> App.niskoDeviceController().getNiskoDeviceAlertConfig().getQmin() == 500000, 5000);
    }

    @Test
    public void apnIsReadInTwoPartsAndWrittenInTwoPastNineteenCharacters() {
        open("C0:FF:EE:08:00:05");
        ActivityController<ApnConfigActivity> first = menu(R.id.apn_menu, ApnConfigActivity.class);
        // The APN is read only when the read button is pressed.
        first.get().findViewById(R.id.readApn).performClick();
        waitForText(first.get(), R.id.edtApn, "internet");
        // Back and in again: the screen shows the APN read, with no refresh of the read pending.
        first.pause();
        general.restart().resume();
        first.stop().destroy();
        ApnConfigActivity apn = menu(R.id.apn_menu, ApnConfigActivity.class).get();
        waitForText(apn, R.id.edtApn, "internet");

        // 25 characters, more than the 19 one frame carries.
        type(apn, R.id.edtApn, "internet.example.operator");
        setAndConfirm(apn, R.string.msg_general_accep);
        // Waits for the second part, opcode 0x92 in register 0x12; the first 19 characters sit in
        // register 0x11 after its opcode byte.
        AndroidHost.waitFor(() -> meter.register(0x12)[0] == (byte) 0x92, 5000);
        assertEquals("internet.example.op", new String(meter.register(0x11), 1, 19));
        apn.findViewById(R.id.readApn).performClick();
        // Reading back must join both parts into the whole 25-character APN.
        AndroidHost.waitFor(() -> "internet.example.operator".equals(App.niskoDeviceController().getNiskoDeviceApnConfig().getApn()), 5000);
    }

    @Test
    public void calibrationModesShowTheirFieldsAndWriteTheirFrames() {
        open("C0:FF:EE:08:00:06");
        CalibConfigActivity calib = menu(R.id.calib_menu, CalibConfigActivity.class).get();
        // An index of 0 shows the read has arrived; mode 1 then shows the delta field.
        waitForText(calib, R.id.edtIndex, "0");
        select(calib, R.id.sMode, 1);
        assertEquals(View.VISIBLE, calib.findViewById(R.id.layDelta).getVisibility());
        type(calib, R.id.edtRefFlow, "5000");
        type(calib, R.id.edtIndex, "3");
        type(calib, R.id.edtDelta, "7");
        calib.findViewById(R.id.save).performClick();
        AndroidHost.waitFor(() -> App.niskoDeviceController().getNiskoDeviceCalibConfig().getIndex() == 3, 5000);
        // Reference flow 5000 is in bytes 1 to 4 of register 0x13, and bytes 6 and 7 must read
        // 0x1E07 low byte first.
        assertEquals(5000, low(meter.register(0x13), 1, 4));
        assertEquals(0x1E07, low(meter.register(0x13), 6, 2));

        select(calib, R.id.sMode, 5);
        // Mode 5 hides the reference flow field.
        assertEquals(View.GONE, calib.findViewById(R.id.layRefFlow).getVisibility());
        type(calib, R.id.edtChannel, "7");
        calib.findViewById(R.id.save).performClick();
        // Register 0x14 starts with opcode 0x94, followed by the channel as the character '7', not
        // the number 7.
        AndroidHost.waitFor(() -> low(meter.register(0x14), 0, 2) == ('7' << 8 | 0x94), 5000);
        select(calib, R.id.sMode, 6);
        type(calib, R.id.edtValveStatus, "1");
        type(calib, R.id.edtValveto, "300");
        calib.findViewById(R.id.save).performClick();
        // Worked example: 0x012C0196 is opcode 0x96, valve status 1, then 300 (0x012C) low byte
        // first.
        AndroidHost.waitFor(() -> low(meter.register(0x16), 0, 4) == 0x012C0196, 5000);
        select(calib, R.id.sMode, 7);
        // Mode 7 takes space-separated hex bytes in either case; the response shown is a 20-byte
        // frame padded with zeros.
        type(calib, R.id.edtBridge, "01 a2 FF");
        calib.findViewById(R.id.save).performClick();
        waitForText(calib, R.id.tv_resp, "[fa, 01, a2, ff, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00]");
    }

    @Test
    public void aTechnicianLoginEndingWithinTheHourOpensNoTechnicianScreen() {
        // A login ending in 10 minutes: all three technician screens finish as soon as they are
        // set up.
        App.niskoDeviceController().updatePermissions(4, System.currentTimeMillis() + 600000);
        assertTrue(Robolectric.buildActivity(GeneralSettingActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(DeviceParamsActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(AlertConfigActivity.class).setup().get().isFinishing());
    }
}
