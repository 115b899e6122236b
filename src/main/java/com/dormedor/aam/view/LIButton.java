/*
 * A plain Button subclass that adds no behaviour; XML inflation uses its two-argument constructor.
 */
package com.dormedor.aam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The framework's button, for layouts.
 */
public class LIButton extends Button {

	public LIButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
