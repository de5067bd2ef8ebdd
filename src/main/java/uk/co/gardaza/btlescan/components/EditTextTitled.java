/*
 * A text field with a title label that hands back its text only when a Checker accepts it.
 * loadViews binds the label and field, and it must run before setParams, which writes to both
 * views and stores the Checker. getSelectedValue needs setParams to have run first, because it
 * calls that Checker.
 */
package uk.co.gardaza.btlescan.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.gardaza.btlescan.Interfaces.Checker;
import uk.co.gardaza.btlescan.R;

public class EditTextTitled extends LinearLayoutBaseComponent {
    protected TextView textView;
    protected EditText editText;
    protected Checker checker;

    public EditTextTitled(Context context) {
        super(context);
    }

    public EditTextTitled(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextTitled(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public EditTextTitled(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int setLayoutId() {
        return R.layout.title_edittext;
    }

    @Override
    protected void loadViews() {
        textView = (TextView) findViewById(R.id.title_edit_tx);
        editText = (EditText) findViewById(R.id.edit_edit_tx);
    }

    @Override
    protected String getSelectedValue() {
        // Reads the text twice, once for the check and once as the result. Text the checker
        // rejects, such as "abc" under a numeric check, comes back as "0" instead of the raw text.
        return checker.check(editText.getText().toString()) ? editText.getText().toString() : "0";
    }

    public void setParams(int inputStyle, String title, String hint, Checker checker) {
        this.checker = checker;
        textView.setText(title);
        editText.setInputType(inputStyle);
        // An empty hint leaves whatever hint the layout already set.
        if (!hint.isEmpty()) editText.setHint(hint);
    }
}
