package com.garnorix.battleship;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class RadarButton extends ImageView {

	private int xOffset, yOffset;
	private Animation anim;
	public boolean isSelf = true;

	public RadarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Loads the radar image for the current side and scales it to the view size
	private Bitmap radarImage() {
		Bitmap orgBitmap;
		if (isSelf) {
			orgBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.radar);
		} else {
			orgBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.radarblue);
		}
		int orgheight = orgBitmap.getHeight();
		int orgwidth = orgBitmap.getWidth();
		// Stretch factors are per axis, e.g. a 200x100 view over a 400x400 image gives 0.5 by
		// 0.25.
		float newHeight = (float) this.getHeight() / orgheight;
		float newWidth = (float) this.getWidth() / orgwidth;
		Matrix matrix = new Matrix();
		matrix.postScale(newWidth, newHeight);
		return Bitmap.createBitmap(orgBitmap, 0, 0, orgwidth,
				orgheight, matrix, true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The sweep is built on first draw, since only then are the view's width and height known
		// for the pivot; sweep relies on it existing.
		if (anim == null)
			createAnim(canvas);
		if (this.getVisibility() != INVISIBLE) {
			canvas.drawBitmap(radarImage(), 0, 0, null);
		}
	}

	public void sweep() {
		this.startAnimation(anim);
		this.invalidate();
	}

	private void createAnim(Canvas canvas) {
		xOffset = this.getWidth() / 2;
		yOffset = this.getHeight() / 2;
		// Going from 360 to 0 degrees turns counterclockwise once about the centre; repeat count 0
		// plays it once over 10 seconds.
		anim = new RotateAnimation(360, 0, xOffset, yOffset);
		anim.setRepeatMode(Animation.RESTART);
		anim.setRepeatCount(0);
		anim.setDuration(10000);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		this.startAnimation(anim);

	}

}
