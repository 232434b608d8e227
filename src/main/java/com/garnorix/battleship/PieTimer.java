/*
 * Draws a pie wedge for the time remaining. It starts at 12 o'clock and sweeps clockwise in
 * proportion to remaining/total. The wedge is green above half the time, yellow above a quarter
 * and red otherwise, and nothing is drawn at zero. Callers set the total with setMax, push the
 * remaining time with updateMillisRemaining and must invalidate the view for it to redraw.
 */
package com.garnorix.battleship;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PieTimer extends View {
	protected final int ARCSTROKEWIDTH = 20;
	protected long myMillisRemaining = 0;
	protected long myMillisTotal = 0;
	
	protected final Paint myArcSecondPaint = new Paint();
	protected final Paint myCountDownTextPaint = new Paint();
	protected final Paint myPaintGreen = new Paint();
	protected final Paint myPaintYellow = new Paint();
	protected final Paint myPaintRed = new Paint();

	public PieTimer(Context context, AttributeSet as) {
		super(context, as);
		
		myPaintGreen.setARGB(255, 163, 197, 53);
		myPaintGreen.setAntiAlias(true);
		myPaintGreen.setStyle(Paint.Style.FILL);
		myPaintYellow.setARGB(255, 237, 231, 67);
		myPaintYellow.setAntiAlias(true);
		myPaintYellow.setStyle(Paint.Style.FILL);
		myPaintRed.setARGB(255, 237, 67, 67);
		myPaintRed.setAntiAlias(true);
		myPaintRed.setStyle(Paint.Style.FILL);
		
		myArcSecondPaint.setARGB(200, 255, 130, 20);
		myArcSecondPaint.setAntiAlias(true);
		myArcSecondPaint.setStyle(Paint.Style.FILL);

	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		if (myMillisRemaining > 0) {
			// The wedge angle for remaining time: a total of 30000 with 12000 left gives 0.4 × 360
			// = 144 degrees.
			float sweepAngle = (((myMillisRemaining * 1f) / myMillisTotal) * 360f);
			// The wedge is inset 10 pixels from each edge of the view.
			RectF arcRect = new RectF(10, 10, getWidth() - 10, getHeight() - 10);
			// In that example 12000 is not above 15000 but is above 7500, so the wedge is yellow.
			if (myMillisRemaining > myMillisTotal * .5) {
				canvas.drawArc(arcRect, -90f, sweepAngle, true, myPaintGreen);
			}
			else if (myMillisRemaining > myMillisTotal * .25) {
				canvas.drawArc(arcRect, -90f, sweepAngle, true, myPaintYellow);
			}
			else {
				canvas.drawArc(arcRect, -90f, sweepAngle, true, myPaintRed);
			}
		}
	}

	/**
	 * Only the value is stored. The view redraws only after the caller invalidates it.
	 */
	public void updateMillisRemaining(long millisRemaining) {
		myMillisRemaining = millisRemaining;
	}

	public void setMax(long totalMillis) {
		myMillisTotal = totalMillis;
	}
	
	public long getMax() {
		return myMillisTotal;
	}
}
