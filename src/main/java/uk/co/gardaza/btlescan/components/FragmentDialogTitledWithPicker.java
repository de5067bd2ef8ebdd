/*
 * Extends the titled field with a NumberPicker for stepping around the current number, and with an
 * optional dialog that supplies a value. The field cannot take focus but still gets clicks, so a
 * tap opens the dialog rather than the keyboard. The dialog sends its result back through
 * onCommunicate, which writes the text and re-centres the picker. Picker positions 0 to 2*limit
 * stand for currVal + position - limit, so the middle position shows the current value.
 * initSeekBar re-reads currVal from the field's checked text, so each re-centring starts from what
 * is shown.
 */
package uk.co.gardaza.btlescan.components;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import uk.co.gardaza.btlescan.Interfaces.Checker;
import uk.co.gardaza.btlescan.Interfaces.GenericCommunicator;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.dialogs.DialogFragmentBase;
import uk.co.gardaza.btlescan.util.Utils;

public class FragmentDialogTitledWithPicker extends EditTextTitled implements Checker, GenericCommunicator {
    protected NumberPicker picker;
    /**
     * Half the picker's range on each side of the centre; showSideNumberPicker replaces this
     * default.
     */
    protected int limit = 20;
    private View.OnClickListener editClick;
    /**
     * The number the picker is centred on, set in initSeekBar from the field's current value.
     */
    private int currVal;

    public FragmentDialogTitledWithPicker(Context context) {
        super(context);
    }

    public FragmentDialogTitledWithPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FragmentDialogTitledWithPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FragmentDialogTitledWithPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean check(Object toCheck) {
        // Delegates to the checker stored by setParams, so it must not run before setParams.
        return checker.check(toCheck);
    }

    @Override
    protected void loadViews() {
        super.loadViews();
        picker = (NumberPicker) findViewById(R.id.seek_bar_edit_tx);
        // With focus off, a tap reaches only the click listener set in setParams.
        editText.setFocusable(false);
        editText.setClickable(true);
    }

    public int getView() {
        return editText.getId();
    }

    /**
     * Registering with the dialog routes its results to onCommunicate; without a dialog, clicks do
     * nothing.
     */
    public void setParams(int inputStyle, String title, String hint, Checker checker, final DialogFragmentBase dialogFragment) {
        super.setParams(inputStyle, title, hint, checker);
        if (dialogFragment != null) {
            dialogFragment.addCommunicator(this);
            editText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires the view's context to be an Activity.
                    dialogFragment.show(((Activity) getContext()).getFragmentManager(), "dialogFragment");
                }
            });
        } else {
            editText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        }
    }

    public void showSideNumberPicker(final int limit) {
        picker.setVisibility(View.VISIBLE);
        this.limit = limit;
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // With currVal 50 and limit 20, picker position 23 writes "53" into the field.
                editText.setText("" + (picker.getValue() + currVal - FragmentDialogTitledWithPicker.this.limit));
                // Within 3 of either end, initSeekBar re-centres on the new text, for example 53,
                // so scrolling can go past the original ±limit.
                if (newVal + 3 > picker.getMaxValue() || newVal - 3 < picker.getMinValue())
                    initSeekBar();
            }
        });
        initSeekBar();
    }

    private void initSeekBar() {
        // If the checker rejects the text, getSelectedValue returns "0", so the picker centres on
        // 0.
        currVal = Utils.ParseInt(getSelectedValue(), 0);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Shows the offset value rather than the position; with currVal 50 and limit 20,
                // position 0 reads 30.
                return "" + (currVal + value - limit);
            }
        });
        picker.setMinValue(0);
        // The maximum is set first, so the value is not clamped to the old maximum.
        picker.setMaxValue(limit * 2);
        // The middle position shows currVal itself.
        picker.setValue(limit);
    }

    @Override
    public <T> void onCommunicate(T message) {
        editText.setText(message.toString());
        // Re-centres on the value the dialog delivered.
        initSeekBar();
    }
}
