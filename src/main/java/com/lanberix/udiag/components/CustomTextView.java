package com.lanberix.udiag.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanberix.udiag.general.Utility;

/**
 * A TextView in the font of the current language.
 */
public class CustomTextView extends TextView {
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Utility.getTypeFace());
    }
}
