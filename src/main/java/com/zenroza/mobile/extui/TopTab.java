/*
 * A LinearLayout subclass whose constructors and onDraw only hand off to LinearLayout, so it
 * measures, lays out and draws exactly like its parent.
 */
package com.zenroza.mobile.extui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TopTab extends LinearLayout {

	public TopTab(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public TopTab(Context context) {
		super(context);
	}

	@Override
	    protected void onDraw(Canvas aCanvas) {
	        super.onDraw(aCanvas);
	    }	
}
