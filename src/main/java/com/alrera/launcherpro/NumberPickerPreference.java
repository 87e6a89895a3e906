/*
 * An integer setting is chosen on a dialog wheel and saved under the preference's key. The
 * constructor reads the bounds, onSetInitialValue loads or stores the starting value, and the
 * dialog opens on the stored value. Confirming saves the pick if the change listener accepts it,
 * and the summary shows the cached value.
 */
package com.alrera.launcherpro;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Stores an int under its key, picked in a dialog between android:min and android:max.
 */
public class NumberPickerPreference extends DialogPreference
{

    private final int min;
    private final int max;
    private int value;
    private NumberPicker picker;

    public NumberPickerPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // attribute ids in ascending order: max (0x01010136) before min (0x01010539)
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max, android.R.attr.min});
        // When the attributes are absent, the range is 0 to 100.
        max = a.getInt(0, 100);
        min = a.getInt(1, 0);
        a.recycle();
    }

    @Override
    protected View onCreateDialogView()
    {
        value = getPersistedInt(value);
        picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // An out-of-range stored value is clamped, so 150 with a max of 100 opens at 100.
        picker.setValue(Math.max(min, Math.min(max, value)));
        picker.setWrapSelectorWheel(false);
        return picker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        if (positiveResult)
        {
            // Clearing focus commits a typed-in number before getValue reads it.
            picker.clearFocus();
            int newValue = picker.getValue();
            // If a listener rejects the value, nothing is cached or stored.
            if (callChangeListener(newValue))
            {
                value = newValue;
                persistInt(value);
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        return a.getInt(index, min);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
    {
        // Otherwise the XML default is adopted and written, so later reads find it.
        value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
        if (!restorePersistedValue)
            persistInt(value);
    }

    @Override
    public CharSequence getSummary()
    {
        return String.valueOf(value);
    }
}
