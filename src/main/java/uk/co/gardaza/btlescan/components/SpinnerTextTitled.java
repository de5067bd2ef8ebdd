/*
 * A drop-down with a title label. loadViews binds the label and the Spinner, and SetParams, which
 * must come after it, sets the title and fills the Spinner from a list through an ArrayAdapter.
 * getSelectedValue returns the item currently chosen.
 */
package uk.co.gardaza.btlescan.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import uk.co.gardaza.btlescan.R;

public class SpinnerTextTitled extends LinearLayoutBaseComponent {
    private TextView title;
    private Spinner spinner;

    public SpinnerTextTitled(Context context) {
        super(context);
    }

    public SpinnerTextTitled(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerTextTitled(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public SpinnerTextTitled(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int setLayoutId() {
        return R.layout.title_spinner;
    }

    @Override
    protected void loadViews() {
        title = (TextView) findViewById(R.id.title_sp_tx_tit);
        spinner = (Spinner) findViewById(R.id.spinner_sp_tx_tit);
    }

    public <T> void SetParams(String title, List<T> tList) {
        this.title.setText(title);
        // ArrayAdapter shows each item by its toString in both the closed spinner and the
        // drop-down.
        ArrayAdapter<T> dataAdapter = new ArrayAdapter<T>(getContext(), android.R.layout.simple_spinner_item, tList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
    }

    @Override
    public <T> T getSelectedValue() {
        // The cast is unchecked, so the caller's T must match the list's element type or a
        // ClassCastException occurs at the call site. Nothing selected, as with an empty list,
        // yields null.
        return (T) spinner.getSelectedItem();
    }
}
