/*
 * Draws a circular progress ring around a filled disc with a text label in the middle, and
 * animates the ring from empty to full over a given duration. startAnimation resets the shared
 * progress, step and accelerating fields, scales the view in, and starts a background thread.
 * Every 20 ms that thread adds step to progress and requests a redraw, and onDraw reads progress
 * to size the arc. Calling accelerate during a run makes step grow on each tick, so the ring fills
 * sooner. When progress reaches 1 or the thread is interrupted, the fade-out and the callback are
 * posted to the handler, which belongs to the thread that built the view.
 */
package com.rentara.itens.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.etsmart.util.ThreadUtils;

public class CircleProgressView extends View
{
    protected static final String TAG = CircleProgressView.class.getSimpleName();

    protected Context context;

    protected Paint fillPaint;
    protected Paint trackPaint;
    protected Paint progressPaint;
    protected Paint textPaint;

    /**
     * Fraction of the ring that is filled, from 0 up to slightly past 1 on the last tick; the
     * animation thread writes it and onDraw reads it, which is why it is volatile.
     */
    protected volatile float progress;
    protected volatile float step;

    protected String label;

    protected Thread animThread;
    protected Handler handler;

    /**
     * Set by accelerate and cleared by startAnimation; besides speeding up the fill, it suppresses
     * onFinish at the end, so an accelerated run reports only onDismiss.
     */
    protected volatile boolean accelerating;

    public CircleProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaints(context);
    }

    public void accelerate()
    {
        accelerating = true;
    }

    protected void initPaints(Context context)
    {
        this.context = context;

        handler = new Handler();
        progress = 0;
        label = "Connecting";

        Typeface cf = Typeface.createFromAsset(context.getAssets(), "fonts/calibri.otf");

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(0xFFFFFFFF);
        fillPaint.setStyle(Paint.Style.FILL);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(0xFF511767);
        trackPaint.setStyle(Paint.Style.STROKE);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(0xFF50A9C4);
        progressPaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(cf);
        textPaint.setTextAlign(Paint.Align.CENTER);

    }

    public interface Callback
    {
        void onFinish();
        void onDismiss();
    }

    public void startAnimation(String label, int durationMs, final Callback callback)
    {
        this.label = label;
        progress = 0;
        accelerating = false;
        // progress increment per 20 ms tick
        step = (1.0f / durationMs) * 20;

        // For example, durationMs 2000 gives step 0.01, so the thread needs 100 ticks of at least
        // 20 ms each; this redraw shows the emptied ring before the first tick.
        postInvalidate();

        // The view starts at 1.5 times its size and eases down to normal scale and full opacity
        // over 300 ms, the reverse of the exit animation posted when the run ends.
        setScaleX(1.5f);
        setScaleY(1.5f);

        final Interpolator interpolator = new DecelerateInterpolator();
        animate().scaleX(1f).setDuration(300).setInterpolator(interpolator);
        animate().scaleY(1f).setDuration(300).setInterpolator(interpolator);
        animate().alpha(1f).setDuration(300);

        // A new thread is started only when ThreadUtils.isThreadAlive reports false for the
        // previous one; otherwise the running thread picks up the fields reset above and keeps the
        // callback it was created with.
        if (!ThreadUtils.isThreadAlive(animThread))
        {
            animThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    while (progress < 1)
                    {
                        try
                        {
                            Thread.sleep(20);
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupt ends the loop early but still reaches the exit
                            // animation and callbacks below.
                            break;
                        }

                        // Each accelerated tick multiplies step by 1.08, so the increment grows
                        // geometrically; starting from 0.01 it roughly doubles in 9 ticks.
                        if (accelerating)
                            step *= 1.08;

                        progress += step;
                        postInvalidate();
                    }

                    // The fade-out and callbacks are posted to the handler rather than run on this
                    // background thread.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            animate().scaleX(1.5f).setDuration(400).setInterpolator(interpolator);
                            animate().scaleY(1.5f).setDuration(400).setInterpolator(interpolator);
                            animate().alpha(0f).setDuration(400);

                            if (callback != null)
                            {
                                // onFinish fires only for a run that was not accelerated, while
                                // onDismiss fires whenever a callback was given.
                                if (!accelerating)
                                    callback.onFinish();
                                callback.onDismiss();
                            }
                        }
                    });
                }
            });
            animThread.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int width = getWidth();
        int height = getHeight();
        // All geometry comes from the smaller side: r is half of it and the ring thickness w is
        // r/8 under integer division, so a 400x300 view gives r = 150 and w = 18.
        int size = width < height ? width : height;
        int cx = width / 2;
        int cy = height / 2;
        float r = size / 2;
        float w = size / 2 / 8;

        // The disc covers the inner 60 percent of the radius, leaving a gap inside the ring, whose
        // inner edge is at seven eighths of r.
        RadialGradient radialGradient = new RadialGradient(cx, cy, r * 0.6f,
            new int[]{0xFF6D4983, 0xFF6D4983, 0xFF511767},
            new float[]{0.0f, 0.6f, 1.0f}, Shader.TileMode.REPEAT);
        fillPaint.setShader(radialGradient);
        canvas.drawCircle(cx, cy, r * 0.6f, fillPaint);

        trackPaint.setStrokeWidth(w);
        // A stroke is centred on its path, so the radius r - w/2 keeps the ring's outer edge
        // exactly at r.
        canvas.drawCircle(cx, cy, r - w / 2, trackPaint);

        // The arc uses the same inset as the track so it lies on top of it; it starts at -90
        // degrees (twelve o'clock), and the negative sweep runs counter-clockwise to a full circle
        // at progress 1.
        RectF rectF = new RectF(cx - r + w / 2, cy - r + w / 2, cx + r - w / 2, cy + r - w / 2);
        SweepGradient sweepGradient = new SweepGradient(cx, cy, new int[]{0xFF40E0D0, 0xFF90E0FF, 0xFF40E0D0, 0xFF90E0FF, 0xFF40E0D0}, null);
        progressPaint.setStrokeWidth(w);
        progressPaint.setShader(sweepGradient);
        canvas.drawArc(rectF, -90, -360 * progress, false, progressPaint);

        textPaint.setTextSize(r / 5);
        // The text size is r/5, and the baseline is shifted down by a fraction of that size so the
        // label sits roughly centred on the disc.
        canvas.drawText(label, cx, cy + (r / 5) / 2.7f, textPaint);

        super.onDraw(canvas);
    }

}
