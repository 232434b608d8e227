/*
 * Stand-in for the ad service's banner view, compiled into the app in place of the ad library:
 * an empty view that shows no ad and calls no server. Only the members the app calls are here.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	/** Receives the banner's events; this stand-in has none to report. */
	public interface AdListener {
	}

	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}
}
