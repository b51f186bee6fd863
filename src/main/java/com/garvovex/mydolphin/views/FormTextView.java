/*
 * TextView subclass with no added behaviour; its constructors forward to TextView, so layouts can
 * use it by name and style it on its own.
 */
package com.garvovex.mydolphin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view of the LED settings form buttons.
 */
public class FormTextView extends TextView {

    public FormTextView(Context context) {
        super(context);
    }

    public FormTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
