/*
 * Shows the state of one numbered program and asks the device for it again and again.
 * setProgramNumber stores the number and calls readProgram, which after a delay has readStep ask
 * the device controller for that program's status. update takes status packets, ignores those for
 * other programs, writes a text or the time left into m_TimeStatus, and schedules another read
 * only when the status byte is 3. Repeated requests therefore continue only while packets with
 * that value keep coming. onDismiss sets the number to -1, so a request that is still waiting
 * sends nothing.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.gardaza.btlescan.Controllers.App;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.Delayer;
import uk.co.gardaza.btlescan.util.Utils;

public class StatusDialog extends DialogFragment implements
        View.OnClickListener {
    private TextView m_Title;
    private Context m_Context;
    private TextView m_TimeStatus;
    private Button m_BOkStatus;
    private int m_MaxFlow;
    private int m_PrevCount;
    private int m_Series1Index;
    private boolean m_DonePressed = false;
    private int m_FlowRemain;
    private boolean m_StartChart;
    private int m_ProgramNumber;
    private boolean m_ProgramStart;
    /**
     * Last packet accepted by update; timeSet reads bytes 18 and 19 from it.
     */
    private byte[] m_ServiceData;

    public StatusDialog() throws InterruptedException {

    }

    public void setContext(Context context) {
        m_Context = context;
    }

    public void setMaxFlow(byte[] flow) {
        // The two bytes are combined by Utils.byteArrayToIntBackward, which decides the byte
        // order.
        m_MaxFlow = Utils.byteArrayToIntBackward(flow[0], flow[1]);
    }

    public void setMaxFlow(int flow) {
        m_MaxFlow = flow;
    }

    public void setProgramNumber(int pro) {
        // The delayed readStep reads m_ProgramNumber when it fires, not when it is scheduled, so a
        // later change here redirects a request already waiting.
        m_ProgramNumber = pro;
        try {
            readProgram();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_status, null);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        m_Title = (TextView) view.findViewById(R.id.status_title);
        // The number is zero-based inside the class; the title adds one, so program 0 shows as
        // "Program 1".
        m_Title.setText("Program " + (m_ProgramNumber + 1));
        m_Title.setTextSize(24);
        m_TimeStatus = (TextView) view.findViewById(R.id.status_time);
        m_BOkStatus = (Button) view.findViewById(R.id.ok_quantity_status);
        m_BOkStatus.setOnClickListener(this);
        return view;

    }

    /**
     * Must be called after onCreateView, because m_TimeStatus is only set there. Index 1 of the
     * packet is compared with the program number and index 15 selects the state.
     */
    public void update(byte[] serviceData) {
        if (serviceData[1] != m_ProgramNumber)
            return;
        m_ServiceData = serviceData;
        // Java bytes are signed, so a raw 0xFF reads as -1; casting 255 to byte makes the two
        // sides equal.
        if (serviceData[15] == (byte) 255) {
            m_TimeStatus.setText("Program's EMPTY");
        } else if (serviceData[15] == 3) {
            try {
                m_TimeStatus.setText(timeSet());
                readProgram();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if ((serviceData[15] & 1) == 1) {
            m_TimeStatus.setText("Program's WAITING");
        } else {
            m_TimeStatus.setText("Program's EMPTY");
        }
    }

    /**
     * Full-width window with height wrapped to content, white and untitled, offset 20 on both
     * axes; the cancel flags keep their defaults.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.WHITE));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        wmlp.y = 20;
        wmlp.x = 20;
        dialog.getWindow().setAttributes(wmlp);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The number is cleared before super.onDismiss, so readStep finds -1 if a scheduled
        // request fires later.
        m_ProgramNumber = -1;
        super.onDismiss(dialog);
        onDestroy();
    }

    private void readStep() {
        // A dialog dismissed meanwhile has cleared its number to -1 and asks for nothing.
        if (m_ProgramNumber >= 0)
            App.niskoDeviceController().sendForStatus((byte) m_ProgramNumber);

    }

    /* remaining minutes are stored little-endian in bytes 18 and 19 */
    private String timeSet() {
        // Byte 18 is masked to 0..255 and byte 19 is shifted up eight bits. For example, 0x2C and
        // 0x01 give 44 + 256 = 300 minutes, shown as "05:00".
        int sum = 0;
        sum = m_ServiceData[18] & (0xFF);
        sum += ((m_ServiceData[19] << 8));
        String hour = addZiro(sum / 60);
        String min = addZiro(sum % 60);
        return hour + ":" + min;
    }

    private String addZiro(int x) {
        // Pads single digits: 7 becomes "07", 12 stays "12", and 100 or more prints in full.
        if (x / 10 > 0)
            return x + "";
        return "0" + x;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok_quantity_status) {
            dismiss();
        }

    }

    /* requests the program status again after a short delay */
    public void readProgram() throws InterruptedException {
        // Each call schedules exactly one readStep, and nothing repeats on its own; the next call
        // comes from update or setProgramNumber.
        new Delayer(new Runnable() {

            @Override
            public void run() {
                readStep();
            }
        }, 900, "readProgram in statusDialog").startInFutur();
    }
}
