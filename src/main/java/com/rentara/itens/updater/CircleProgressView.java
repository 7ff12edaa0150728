/*
 * Draws a circular progress ring with a centred percentage label, sized from the smaller of the
 * view's width and height. setProgress stores the value and calls postInvalidate, so it may be
 * called from any thread, and onDraw reads the stored value. The drawing math assumes progress
 * runs from 0 to 1.
 */
package com.rentara.itens.updater;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
	protected static final String TAG = "CircleProgressView";
	
	protected Handler handler;
	protected Paint trackPaint, progressPaint, textPaint;
	
	protected Context context;
	
	protected float progress;
	
	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	protected void init(Context context) {
		this.context = context;
		handler = new Handler();
		
		progress = 0;
		
		trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trackPaint.setColor(0x10000000);
		trackPaint.setStyle(Style.STROKE);
		
		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setColor(0xFF33A78F);
		progressPaint.setStyle(Style.STROKE);
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(0xFF33A78F);
		textPaint.setTextAlign(Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int width = getWidth();
		final int height = getHeight();
		// d is the ring's outer radius and w its stroke width, both from integer division: a
		// 400x300 view gives d = 150, w = 7, centre (200, 150).
		final int d = Math.min(width, height) / 2;
		final float cx = width / 2;
		final float cy = height / 2;
		final float w = d / 20;
		
		this.trackPaint.setStrokeWidth(w);
		// Insetting the radius by half the stroke keeps the stroke inside the view's bounds.
		canvas.drawCircle(cx, cy, d - w/2, this.trackPaint);
		
		RectF oval = new RectF(cx - d + w/2, cy - d + w/2, cx + d - w/2, cy + d - w/2);
		
		// Alpha rises linearly with progress, from 102 at 0 to 255 at 1.
		this.progressPaint.setAlpha((int)((0.4 + 0.6 * progress) * 255));
		this.progressPaint.setStrokeWidth(w);
		// The arc starts at 12 o'clock (-90 degrees) and sweeps clockwise by 360 degrees times
		// progress.
		canvas.drawArc(oval, -90, 360*progress, false, progressPaint);
		
		final float textSize = d / 2.5f;
		this.textPaint.setTextSize(textSize);
		// The percentage is truncated, so 0.456 shows "45%"; the textSize/2.7 offset lowers the
		// baseline so the text sits near the vertical centre.
		canvas.drawText((int)(progress * 100) + "%", cx, cy + textSize/2.7f, textPaint);
		
		super.onDraw(canvas);
	}
	
	public void setProgress(float progress) {
		this.progress = progress;
		postInvalidate();
	}
}
