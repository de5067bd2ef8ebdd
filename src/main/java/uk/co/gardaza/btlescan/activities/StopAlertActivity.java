/*
 * Shows a meter's id and alert text from the launching intent and, on a click, resets that meter's
 * alerts through the device controller while a circular loader animates. The click cancels the
 * service notification, then on a Delayer saves and closes the current session, queues a reset
 * process, and opens a connection to the meter named by the mak extra. The process reports success
 * or failure to the loader on the UI thread and, on success, reopens the last device. When the
 * loader stops, success finishes the screen; failure brings back the stop button with a toast.
 */
package uk.co.gardaza.btlescan.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jlmd.animatedcircleloadingview.AnimatedCircleLoadingView;

import uk.co.gardaza.btlescan.Entities.Consts;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceGeneralData;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.services.ScanIntentService;
import uk.co.gardaza.btlescan.util.Delayer;

public class StopAlertActivity extends DeviceActivity implements View.OnClickListener {

    private AnimatedCircleLoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_alert);
        loadingView = (AnimatedCircleLoadingView) findViewById(R.id.cir_pro);
        loadingView.setAnimationListener(new AnimatedCircleLoadingView.AnimationListener() {

            @Override
            public void onAnimationEnd(boolean success) {
                if (success) {
                    StopAlertActivity.this.finish();
                } else {
                    findViewById(R.id.btn_stop_alert).setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.INVISIBLE);
                    loadingView.resetLoading();
                    Toast.makeText(StopAlertActivity.this, getString(R.string.msg_stop_alert_f), Toast.LENGTH_SHORT).show();
                }
            }
        });
        ((TextView) findViewById(R.id.tvMeterId)).setText(getIntent().getStringExtra(Consts.METERID_EXTRA));
        ((TextView) findViewById(R.id.tvAlerts)).setText(getIntent().getStringExtra(Consts.ALERTS_EXTRA));
    }

    @Override
    protected void filterByAuthorization() {
        if(!Consts.LOGGER_PERMISSION){

        }

    }

    @Override
    public void onClick(View v) {
        ScanIntentService.cancelNotification(getBaseContext());
        final String mak = getIntent().getStringExtra(Consts.MAK_EXTRA);
        // Without a mak extra, a click only cancels the notification.
        if (mak != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startIndeterminate();
            findViewById(R.id.btn_stop_alert).setVisibility(View.INVISIBLE);
            new Delayer(new Runnable() {
                @Override
                public void run() {
                    // The current session's memo is saved and its connection closed before the
                    // alert meter is opened.
                    niskoDeviceController().saveTmpMemo();
                    niskoDeviceController().dispose();
                    niskoDeviceController().setIsRegular(false);
                    niskoDeviceController().addProcess(new uk.co.gardaza.btlescan.Interfaces.Process() {

                        public void process() {
                            final boolean success = niskoDeviceController().resetAlertsProcess();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (success) {
                                        loadingView.stopOk();
                                    } else {
                                        loadingView.stopFailure();
                                    }


                                }
                            });

                            // Only after a successful reset is the alert connection dropped and
                            // the last device reopened.
                            if (success) {
                                niskoDeviceController().dispose();
                                niskoDeviceController().openlast();
                            }
                            try {
                                this.finalize();
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }

                        }
                    });
                    niskoDeviceController().open(new NiskoDeviceGeneralData(mak, "alert"));
                }
            }, 0, "reset alert process").startInFutur();
        }

    }

    @Override
    public StringBuilder getOrganizedData() {
        return null;
    }

    @Override
    protected void shareAction() {

    }

    @Override
    public void onDataReceived(byte[] data) {

    }


}
