/*
 * Lets the user choose hours and minutes on two NumberPickers. On Set, it sends them as one
 * "hours:minutes" string to every communicator registered through DialogFragmentBase and then
 * closes; Cancel closes without sending.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import uk.co.gardaza.btlescan.R;

public class DurationDialog extends DialogFragmentBase implements View.OnClickListener {

    Button m_Cancel, m_Set;
    NumberPicker m_HourPicker, m_MinutPicker;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.duration_dialog, null);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        m_Cancel = (Button) view.findViewById(R.id.CancelButton);
        m_Set = (Button) view.findViewById(R.id.SetButton);
        m_Cancel.setOnClickListener(this);
        m_Set.setOnClickListener(this);
        m_HourPicker = (NumberPicker) view.findViewById(R.id.hourPicker);
        // Hours range from 0 to 23 and minutes from 0 to 59, so the longest duration that can be
        // picked is 23:59.
        m_HourPicker.setMaxValue(23);
        m_HourPicker.setMinValue(0);
        m_MinutPicker = (NumberPicker) view.findViewById(R.id.minutPicker);
        m_MinutPicker.setMaxValue(59);
        m_MinutPicker.setMinValue(0);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Full width and wrapped height; the layout from onCreateView replaces this empty root as
        // content once DialogFragment attaches it.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.SetButton) {
            // The values are joined without zero padding, so 1 hour 5 minutes sends "1:5" and 0
            // hours 30 minutes sends "0:30". Receivers must split on the colon rather than rely on
            // fixed positions.
            triggerAllInterfaces(m_HourPicker.getValue() + ":" + m_MinutPicker.getValue());
            dismiss();
        } else if (v.getId() == R.id.CancelButton) {
            dismiss();
        }


    }
}
