package com.rilixtech.materialfancybutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the MaterialFancyButton library, which no registry here serves: a plain button
 * that layouts inflate and that shows its android:text.
 */
public class MaterialFancyButton extends Button {
    public MaterialFancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
