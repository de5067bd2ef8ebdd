/*
 * Base for compound views: each constructor calls the matching LinearLayout constructor, inflates
 * the layout id the subclass returns into this view, and then asks the subclass to find its child
 * views. getSelectedValue lets a subclass expose its current value with a type chosen by the
 * caller.
 */
package uk.co.gardaza.btlescan.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * A LinearLayout that inflates its subclass's layout into itself and then looks up its views.
 */
public abstract class LinearLayoutBaseComponent extends LinearLayout {

    public LinearLayoutBaseComponent(Context context) {
        super(context);
        inflateAndLoad(context);
    }

    public LinearLayoutBaseComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateAndLoad(context);
    }

    public LinearLayoutBaseComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateAndLoad(context);
    }

    @TargetApi(21)
    public LinearLayoutBaseComponent(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateAndLoad(context);
    }

    /**
     * Runs inside the base constructor, before the subclass's field initializers have run, so
     * setLayoutId and loadViews must not rely on subclass fields set by initializers.
     */
    private void inflateAndLoad(Context context) {
        // With attachToRoot true, the inflated views become children of this layout, so loadViews
        // can find them in this view.
        LayoutInflater.from(context).inflate(setLayoutId(), this, true);
        loadViews();
    }

    protected abstract int setLayoutId();

    protected abstract void loadViews();

    protected abstract <T> T getSelectedValue();
}
