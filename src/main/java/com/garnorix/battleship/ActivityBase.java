/*
 * Gives every screen one helper for custom toasts, built from the toast_layout resource with a
 * fixed icon and the given text, and shown at a chosen gravity and length.
 */
package com.garnorix.battleship;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Base of the screens that show toasts with a chosen length and place.
 */
public class ActivityBase extends Activity {

	/**
	 * A new layout is inflated on each call. The gravity is applied with zero x and y offsets, and
	 * isLong picks LENGTH_LONG over LENGTH_SHORT.
	 */
	protected void makeToast(CharSequence toastText, boolean isLong, int gravity) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout,(ViewGroup) findViewById(R.id.toast_layout_root));
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.toasticon);
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(toastText);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(gravity, 0, 0);
		toast.setDuration(isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}
}
