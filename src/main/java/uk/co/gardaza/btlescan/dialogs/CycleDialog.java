/*
 * Lets the user pick a whole number on a SeekBar whose positions are shifted by offset, and shows
 * the chosen value in a caption built from prefix, replaceInPrefix and suffix. On OK it passes
 * that value to every registered communicator through triggerAllInterfaces. setParams must be
 * called before the view is created, because onCreateView reads maxSteps, offset, title and the
 * caption parts once when building the SeekBar.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import uk.co.gardaza.btlescan.R;

public class CycleDialog extends DialogFragmentBase implements View.OnClickListener {

    Button m_Cancel, m_Set;
    SeekBar m_CycleNumber;
    private TextView mCycleTitle;
    private String prefix = "";
    private String replaceInPrefix = "";
    private String suffix = "";
    private int offset = 0;
    private int maxSteps = 0;
    private int progress = 0;
    private String title = "";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_cycle, null);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        m_Cancel = (Button) view.findViewById(R.id.cancel_cycle);
        m_Set = (Button) view.findViewById(R.id.ok_cycle);
        m_CycleNumber = (SeekBar) view.findViewById(R.id.sbCycle);
        mCycleTitle = (TextView) view.findViewById(R.id.cycle_progress);
        m_Cancel.setOnClickListener(this);
        m_Set.setOnClickListener(this);

        m_CycleNumber.setMax(maxSteps);
        // add dialog title
        TextView titleText = (TextView) view.findViewById(R.id.title_dialog_cycle);
        titleText.setText(title);
        // The bar starts at position maxSteps / 2 - offset. For example, maxSteps 20 and offset 5
        // give position 5, shown as 0, with a selectable range of -5 to 15.
        m_CycleNumber.setProgress(maxSteps / 2 - offset);
        displayText(m_CycleNumber.getProgress());
        m_CycleNumber.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                displayText(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return view;
    }

    private void displayText(int progress) {
        // With no marker, the value sits between prefix and suffix. Otherwise every occurrence of
        // replaceInPrefix in prefix is replaced by the value. For example, prefix "Every N",
        // marker "N", suffix " min", position 8 and offset 3 give "Every 5 min".
        if (replaceInPrefix.isEmpty()) {
            mCycleTitle.setText(prefix + (progress - offset) + suffix);
        } else {
            mCycleTitle.setText(prefix.replace(replaceInPrefix, "" + (progress - offset)) + suffix);
        }
    }

    /**
     * Stores the caption parts and the SeekBar range; none of them is applied until onCreateView,
     * so calling this after the view exists has no visible effect.
     */
    public void setParams(String title, String prefix, String replaceInPrefix, String suffix, int offset, int maxSteps) {
        this.prefix = prefix;
        this.replaceInPrefix = replaceInPrefix;
        this.suffix = suffix;
        this.offset = offset;
        this.maxSteps = maxSteps;
        this.title = title;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Offsets the window by 20 pixels on each axis from its default position.
        lp.y = 20;
        lp.x = 20;
        dialog.getWindow().setAttributes(lp);
        return dialog;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok_cycle) {
            // Sends the displayed value, the position minus offset, as an Integer, then closes.
            triggerAllInterfaces(m_CycleNumber.getProgress() - offset);
            dismiss();
        } else if (v.getId() == R.id.clear_cycle) {
            // Returns the SeekBar to the same starting position used in onCreateView.
            m_CycleNumber.setProgress(maxSteps / 2 - offset);
        } else if (v.getId() == R.id.cancel_cycle) {
            dismiss();
        }
    }

    public interface Communicator {
        void onCycleDialodMessage(String msg);
    }
}
