package com.alrera.launcher.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alrera.launcher.R;

/**
 * Stores an ARGB colour int under its key, picked in a dialog with one slider per channel.
 * The alpha slider shows only with app:alphaSlider="true".
 */
public class ColorPickerPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private final boolean alphaSlider;
    private int value = Color.BLACK;
    private TextView preview;
    private final SeekBar[] bars = new SeekBar[4];

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorPickerPreference);
        alphaSlider = a.getBoolean(R.styleable.ColorPickerPreference_alphaSlider, false);
        a.recycle();
    }

    @Override
    protected View onCreateDialogView() {
        value = getPersistedInt(value);
        Context c = getContext();
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * c.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        preview = new TextView(c);
        preview.setGravity(Gravity.CENTER);
        preview.setMinHeight(pad * 3);
        layout.addView(preview);
        int[] channels = {Color.alpha(value), Color.red(value), Color.green(value), Color.blue(value)};
        for (int i = 0; i < 4; i++) {
            bars[i] = new SeekBar(c);
            bars[i].setMax(255);
            bars[i].setProgress(channels[i]);
            bars[i].setPadding(pad, pad, pad, 0);
            bars[i].setOnSeekBarChangeListener(this);
            if (i > 0 || alphaSlider)
                layout.addView(bars[i]);
        }
        showColor(currentColor());
        return layout;
    }

    private int currentColor() {
        int alpha = alphaSlider ? bars[0].getProgress() : 255;
        return Color.argb(alpha, bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
    }

    private void showColor(int color) {
        preview.setBackgroundColor(color);
        preview.setText(String.format("#%08X", color));
        float luminance = (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f;
        preview.setTextColor(luminance > 0.5f || Color.alpha(color) < 128 ? Color.BLACK : Color.WHITE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        showColor(currentColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            int color = currentColor();
            if (callChangeListener(color)) {
                value = color;
                persistInt(value);
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // settings_v2.xml gives the defaults as "#AARRGGBB" strings, which getColor reads as a file name.
        TypedValue v = a.peekValue(index);
        return v != null && v.type == TypedValue.TYPE_STRING ? Color.parseColor(v.string.toString()) : a.getColor(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
        if (!restorePersistedValue)
            persistInt(value);
    }

    @Override
    public CharSequence getSummary() {
        return String.format("#%08X", value);
    }
}
