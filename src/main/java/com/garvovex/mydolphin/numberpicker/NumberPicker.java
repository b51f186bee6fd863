/*
 * Subclass of the platform NumberPicker with no added behaviour; its three constructors pass
 * straight to the framework's, so layouts can inflate it by name.
 */
package com.garvovex.mydolphin.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The time picker's number wheel.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
