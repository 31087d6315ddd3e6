/*
 * Subclasses the astuetz tab strip under this package, so layouts can name it here; each
 * constructor passes its arguments unchanged to the matching super constructor.
 */
package com.lanbefen.freemobile.deal.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab strip the layouts name. All its work is done by the astuetz strip it extends.
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

	public PagerSlidingTabStrip(Context context) {
		super(context);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
