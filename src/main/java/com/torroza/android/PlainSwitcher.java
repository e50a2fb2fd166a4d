/*
 * Holds at most one ad view at a time in a frame layout and swaps in each new one immediately,
 * with no animation.
 */
package com.torroza.android;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * For internal use only - do not modify!
 *
 */
class PlainSwitcher extends FrameLayout implements TorrozaAdSwitcher {

	private View current;

	public PlainSwitcher(Context cxt) {
		super(cxt);
	}


	@Override
	public void setAnimationType(String type) {
	}
	
	/**
	 * Re-adding the view already shown does nothing, and a different view replaces the current
	 * one.
	 */
	public void addAdView(View view) {
		if (current != view) {
			if (current != null) {
				removeView(current);
			}
			current = view;
			addView(view);
		}
	}
	
	/**
	 * Returns the view that was detached, or null when nothing was shown.
	 */
	public View removeAdView() {
		if (current != null)
			removeView(current);
		View v = current;
		current = null;
		return v;
	}

	@Override 
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (current != null)
			current.setVisibility(visibility);
	}
	
	@Override
	public boolean animated() {
		return false;
	}

}
