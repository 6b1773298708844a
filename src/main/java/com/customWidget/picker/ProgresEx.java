/*
 * A number picker: a title, the current value, the labels of both range ends (all three through
 * the translate, when one is set), minus and plus buttons and a bar. A change made by the user
 * calls the OnChangedListener; setCurrentNoNotify does not.
 */
package com.customWidget.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanbelor.R;

/**
 * Keeps current inside start..end and the bar's progress equal to current minus start. With the
 * defaults 0 to 100, the constructor's show() draws 0, 0 and 100 before any range or translate is
 * set.
 */
public class ProgresEx extends LinearLayout {

    public interface OnChangedListener {
        void onChanged(ProgresEx parent, int newVal);
    }

    /**
     * start and end bound current. labelStart and labelEnd only feed the two end labels, so they
     * may differ from the range; for example, a range of 0..40 can be labelled -20 and 20.
     */
    private int start = 0;
    private int end = 100;
    private int current = 0;
    private int labelStart = 0;
    private int labelEnd = 100;
    private ProgresExViewTranslateInterface translate;
    private OnChangedListener listener;
    private final SeekBar bar;

    public ProgresEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.progres_ex, this, true);
        bar = (SeekBar) findViewById(R.id.progres_bar);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // show() itself calls setProgress, which reports fromUser as false; skipping those
                // calls keeps a redraw from reaching change and the listener again.
                if (fromUser) {
                    // Progress counts from start, so with start 10 a progress of 15 means the
                    // value 25.
                    change(start + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.progres_minus).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // At start, current − 1 is clamped back to start, so change sees no difference and
                // the listener is not called.
                change(current - 1);
            }
        });
        findViewById(R.id.progres_plus).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // At end, current + 1 is clamped back to end, so a press there changes nothing and
                // notifies no one.
                change(current + 1);
            }
        });
        show();
    }

    public void setTitle(int resId) {
        ((TextView) findViewById(R.id.progres_title)).setText(resId);
    }

    public void setTranslate(ProgresExViewTranslateInterface translate) {
        this.translate = translate;
        show();
    }

    public void setOnChangeListener(OnChangedListener listener) {
        this.listener = listener;
    }

    public void setRange(int start, int end) {
        // The ends are labelled with the range's own values.
        setRange(start, end, start, end);
    }

    /** The range, and the values that its two ends are labelled with. */
    public void setRange(int start, int end, int labelStart, int labelEnd) {
        this.start = start;
        this.end = end;
        this.labelStart = labelStart;
        this.labelEnd = labelEnd;
        // The bar runs from 0 to end − start, for example 0..40 for a range of 10..50.
        bar.setMax(end - start);
        // Re-clamps the old value into the new range and redraws without notifying the listener;
        // for example, current 70 becomes 50 when the range becomes 10..50.
        setCurrentNoNotify(current);
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrentNoNotify(int value) {
        // Clamps into start..end: with a range of 10..50, 60 gives 50 and 5 gives 10.
        current = Math.max(start, Math.min(end, value));
        show();
    }

    private void change(int value) {
        // old is taken before clamping, so the listener fires only when the clamped value really
        // differs, and it receives that clamped value.
        int old = current;
        setCurrentNoNotify(value);
        if (current != old && listener != null) {
            listener.onChanged(this, current);
        }
    }

    private void show() {
        // Each call rewrites the bar and all three labels, so setting the range, the value or the
        // translate keeps them in step.
        bar.setProgress(current - start);
        ((TextView) findViewById(R.id.progres_current)).setText(translate == null
                ? String.valueOf(current) : translate.translateCurrent(current));
        ((TextView) findViewById(R.id.progres_left)).setText(translate == null
                ? String.valueOf(labelStart) : translate.translateMin(labelStart));
        ((TextView) findViewById(R.id.progres_right)).setText(translate == null
                ? String.valueOf(labelEnd) : translate.translateMax(labelEnd));
    }
}
