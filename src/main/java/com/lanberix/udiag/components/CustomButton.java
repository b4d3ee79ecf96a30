package com.lanberix.udiag.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.lanberix.udiag.general.Utility;

/**
 * A Button in the font of the current language.
 */
public class CustomButton extends Button {
    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Utility.getTypeFace());
    }
}
