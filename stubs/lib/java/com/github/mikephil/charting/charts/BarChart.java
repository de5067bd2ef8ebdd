// Stand-in for MPAndroidChart's BarChart: only the members this app calls. A plain View that
// draws the bars (in their colours), the x labels, the values, the left axis's limit lines and the
// description with Canvas; when fewer bars are visible than there are, a horizontal drag scrolls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Everything is worked out again on each draw from the data and the left axis's limit lines; the x
 * axis object and all other axis settings are never read, so the x labels always sit below the
 * bars.
 */
public class BarChart extends View {
    private static final int LIMIT_LINE_COLOR = Color.rgb(237, 91, 91);

    private final YAxis axisLeft = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat valueFormat = new DecimalFormat("0.##");

    private BarData data;
    private String description = "";
    private boolean drawValueAboveBar = true;
    private float visibleXMax;
    private float scrollSlots;
    private float lastTouchX;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        scrollSlots = 0;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public boolean isEmpty() {
        return data == null || data.getDataSet() == null || data.getDataSet().getYVals().isEmpty();
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /** Drops the entries but keeps the data object. */
    public void clearValues() {
        if (data != null && data.getDataSet() != null) {
            data.getDataSet().getYVals().clear();
        }
        invalidate();
    }

    /** Drops the data. */
    public void clear() {
        data = null;
        invalidate();
    }

    /** Scrolls back to the first bar. */
    public void fitScreen() {
        scrollSlots = 0;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setDrawValueAboveBar(boolean above) {
        drawValueAboveBar = above;
        invalidate();
    }

    /** No animation: the bars are drawn at full height at once. */
    public void animateY(int durationMillis) {
        // The duration is ignored, while the library grows the bars from the axis over that time.
        invalidate();
    }

    /** At most maxXRange bars are shown at a time (0 or less: all of them). */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        // minXRange is ignored, and the value only caps how many bars are shown, while the library
        // uses both bounds to limit zooming.
        visibleXMax = maxXRange;
        invalidate();
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
        invalidate();
    }

    private int slotCount() {
        int count = data.getXVals() == null ? 0 : data.getXVals().size();
        for (BarEntry e : data.getDataSet().getYVals()) {
            count = Math.max(count, e.getXIndex() + 1);
        }
        return count;
    }

    private int visibleSlots(int count) {
        return visibleXMax > 0 ? Math.max(1, Math.min(count, (int) Math.ceil(visibleXMax))) : count;
    }

    /**
     * Only a one-finger horizontal drag is handled; the library's pinch zoom, double-tap zoom and
     * tap to highlight a bar do not exist here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEmpty() || visibleSlots(slotCount()) >= slotCount()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float slotWidth = (float) getWidth() / visibleSlots(slotCount());
                scrollSlots -= (event.getX() - lastTouchX) / slotWidth;
                lastTouchX = event.getX();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft() + 44 * dp;
        float right = getWidth() - getPaddingRight() - 8 * dp;
        float top = getPaddingTop() + 20 * dp;
        float bottom = getHeight() - getPaddingBottom() - 36 * dp;
        paint.setTextSize(10 * dp);
        paint.setStyle(Paint.Style.FILL);

        if (right <= left || bottom <= top) {
            return;
        }
        if (isEmpty()) {
            paint.setColor(Color.GRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            drawDescription(canvas, dp);
            return;
        }

        BarDataSet set = data.getDataSet();
        List<BarEntry> entries = set.getYVals();
        List<LimitLine> limits = axisLeft.getLimitLines();

        float minY = 0;
        float maxY = 0;
        for (BarEntry e : entries) {
            minY = Math.min(minY, e.getVal());
            maxY = Math.max(maxY, e.getVal());
        }
        for (LimitLine l : limits) {
            minY = Math.min(minY, l.getLimit());
            maxY = Math.max(maxY, l.getLimit());
        }
        if (maxY - minY <= 0) {
            maxY = minY + 1;
        }
        maxY += (maxY - minY) * 0.1f;

        int count = slotCount();
        int visible = visibleSlots(count);
        scrollSlots = Math.max(0, Math.min(scrollSlots, count - visible));
        int first = Math.round(scrollSlots);
        float slotWidth = (right - left) / visible;

        // Grid and left axis labels.
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setStrokeWidth(1);
        for (int k = 0; k <= 4; k++) {
            float v = minY + (maxY - minY) * k / 4;
            float y = yOf(v, minY, maxY, top, bottom);
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(left, y, right, y, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(valueFormat.format(v), left - 4 * dp, y + 4 * dp, paint);
        }
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(left, top, left, bottom, paint);
        float zeroY = yOf(0, minY, maxY, top, bottom);
        canvas.drawLine(left, zeroY, right, zeroY, paint);

        // Bars and their values.
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < entries.size(); i++) {
            BarEntry e = entries.get(i);
            int slot = e.getXIndex() - first;
            if (slot < 0 || slot >= visible) {
                continue;
            }
            float x0 = left + slot * slotWidth + slotWidth * 0.1f;
            float x1 = x0 + slotWidth * 0.8f;
            float yTop = yOf(Math.max(e.getVal(), 0), minY, maxY, top, bottom);
            float yBottom = yOf(Math.min(e.getVal(), 0), minY, maxY, top, bottom);
            paint.setColor(set.getColor(i));
            canvas.drawRect(x0, yTop, x1, yBottom, paint);
            paint.setColor(Color.DKGRAY);
            float textY = drawValueAboveBar ? yTop - 3 * dp : yTop + 12 * dp;
            canvas.drawText(valueFormat.format(e.getVal()), (x0 + x1) / 2, textY, paint);
        }

        // X labels, thinned out so that they do not overlap.
        List<String> labels = data.getXVals();
        if (labels != null && !labels.isEmpty()) {
            float widest = 0;
            for (String label : labels) {
                widest = Math.max(widest, paint.measureText(String.valueOf(label)));
            }
            int step = Math.max(1, (int) Math.ceil((widest + 4 * dp) / slotWidth));
            for (int slot = 0; slot < visible; slot += step) {
                int index = first + slot;
                if (index < labels.size()) {
                    canvas.drawText(String.valueOf(labels.get(index)),
                            left + (slot + 0.5f) * slotWidth, bottom + 14 * dp, paint);
                }
            }
        }

        // Limit lines.
        paint.setColor(LIMIT_LINE_COLOR);
        // Every limit line is drawn in this one fixed colour, the library's default, and without
        // any label.
        for (LimitLine l : limits) {
            float y = yOf(l.getLimit(), minY, maxY, top, bottom);
            paint.setStrokeWidth(Math.max(0.2f, Math.min(12f, l.getLineWidth())) * dp);
            canvas.drawLine(left, y, right, y, paint);
        }
        paint.setStrokeWidth(1);

        // Legend: the data set's colour and label.
        paint.setColor(set.getColor(0));
        canvas.drawRect(left, getPaddingTop() + 6 * dp, left + 8 * dp, getPaddingTop() + 14 * dp, paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(set.getLabel() == null ? "" : set.getLabel(),
                left + 12 * dp, getPaddingTop() + 14 * dp, paint);

        drawDescription(canvas, dp);
    }

    private void drawDescription(Canvas canvas, float dp) {
        if (description.isEmpty()) {
            return;
        }
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description, getWidth() - getPaddingRight() - 4 * dp,
                getHeight() - getPaddingBottom() - 4 * dp, paint);
    }

    private static float yOf(float v, float minY, float maxY, float top, float bottom) {
        return bottom - (v - minY) / (maxY - minY) * (bottom - top);
    }
}
