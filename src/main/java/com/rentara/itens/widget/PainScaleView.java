/*
 * Draws a pain-score chart with a gradient polyline of the points passed to setData. The
 * background has ten horizontal guide lines numbered 1 to 10 from bottom to top, left and right
 * vertical bars, captions under both ends, rotated labels with an arrowed axis on the right, and a
 * centred title. initPaints loads the localized strings and configures every paint once. onDraw
 * recomputes the whole layout from the current view size on every pass. Point y is a score clamped
 * to at most 10, and x is scaled so that the largest x reaches the right bar.
 */
package com.rentara.itens.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.rentara.itens.R;
import com.etsmart.util.DensityUtils;

import java.util.ArrayList;

public class PainScaleView extends View
{
    protected Context context;
    protected ArrayList<Point> points;

    protected Paint gridPaint, guidePaint, axisPaint, curvePaint;
    protected Paint captionPaint, numberPaint, labelPaint, titlePaint;

    /**
     * Converts dp to pixels through DensityUtils and needs the context field, which initPaints
     * assigns before its first dp call.
     */
    protected int dp(float value)
    {
        return DensityUtils.dpToPx(context, value);
    }

    /**
     * These defaults are replaced by string resources in initPaints.
     */
    private String titleText="Pain scale";
    private String severeText="SEVERE PAIN";
    private String onPainText="ON PAIN";
    private String finishText="FINISH";
    private String startText="START";

    public PainScaleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaints(context);
    }

    protected void initPaints(Context context)
    {
        Typeface cf = Typeface.createFromAsset(context.getAssets(), "fonts/calibri.otf");
        this.context = context;

        titleText=this.context.getString(R.string.fragment_chart_results_chart_title);
        severeText = this.context.getString(R.string.fragment_chart_results_severe_pain);
        onPainText = this.context.getString(R.string.fragment_chart_results_no_pain);
        finishText = this.context.getString(R.string.fragment_chart_results_chart_finish);
        startText = this.context.getString(R.string.fragment_chart_results_chart_start);

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(0xFF888888);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(dp(3));
        gridPaint.setStrokeCap(Paint.Cap.ROUND);

        guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        guidePaint.setColor(0xFFFFFFFF);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(dp(2));

        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setColor(0xFF000000);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(dp(1));

        CornerPathEffect pathEffect = new CornerPathEffect(dp(4));

        curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        curvePaint.setColor(0xFF000000);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setPathEffect(pathEffect);
        curvePaint.setStrokeWidth(dp(6));
        curvePaint.setStrokeCap(Paint.Cap.ROUND);

        captionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        captionPaint.setColor(0xFF000000);
        captionPaint.setTypeface(cf);
        captionPaint.setTextSize(dp(18));

        numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        numberPaint.setColor(0xFF000000);
        numberPaint.setTypeface(cf);
        numberPaint.setTextSize(dp(15));

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(0xFF000000);
        labelPaint.setTypeface(cf);
        labelPaint.setTextSize(dp(12));

        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.rgb(111, 51, 170));
        titlePaint.setTypeface(cf);
        titlePaint.setTextSize(dp(23));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Rect rect = new Rect();
        Path path = new Path();
        Path strip = new Path();

        int width = getWidth();
        int height = getHeight();

        captionPaint.getTextBounds(startText, 0, startText.length(), rect);
        int leftTextWidth = rect.right - rect.left;
        captionPaint.getTextBounds(finishText, 0, finishText.length(), rect);
        int rightTextWidth = rect.right - rect.left;

        // pLeft and pRight are inset by a quarter of each caption's width plus 7 dp, and the band
        // from pTop to pBottom is split into 9 steps for the 10 guide lines.
        int pLeft = leftTextWidth / 4 + dp(7);
        int pRight = width - rightTextWidth / 4 - dp(7);
        int pBottom = height - dp(30);
        int pTop = dp(30);
        // pStep is truncated by integer division, and pTop is then recomputed as pBottom minus
        // nine steps and half of dp(3), so it follows the truncated grid rather than the 30 dp
        // margin.
        float pStep = (pBottom - pTop) / 9 ;
        int pSlope = (int) (pStep * 9) + dp(3) / 2;
        pTop = pBottom - pSlope;

        // The series area starts 2 dp right of the 8 dp tick strip and sits 2 dp above the bottom
        // line; sHeight and sWidth are long, so the scaling products below are computed in long
        // arithmetic.
        int sLeft = pLeft + dp(8) + dp(2);
        int sRight = pRight;
        int sBottom = pBottom - dp(2);
        int sTop = pTop;
        long sHeight = sBottom - sTop;
        long sWidth = sRight - sLeft;

        captionPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(startText, 0, height - dp(2), captionPaint);

        captionPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(finishText, width, height - dp(2), captionPaint);

        labelPaint.setTextAlign(Paint.Align.LEFT);
        // Rotating the canvas 90 degrees about the anchor draws the label running downward from
        // pTop, and the matching -90 turn restores the canvas for the drawing that follows.
        canvas.rotate(90, pRight + dp(5), pTop);
        canvas.drawText(severeText, pRight + dp(5), pTop, labelPaint);
        canvas.rotate(-90, pRight + dp(5), pTop);

        labelPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.rotate(90, pRight + dp(5), pBottom);
        canvas.drawText(onPainText, pRight + dp(5), pBottom, labelPaint);
        canvas.rotate(-90, pRight + dp(5), pBottom);

        // In rotated text the bounds width is a vertical extent: nSevere lies 7 dp below the end
        // of the top label, pOnPain lies 7 dp above the start of the bottom label, and pSevere
        // runs through the middle of the glyph height.
        labelPaint.getTextBounds(severeText, 0, severeText.length(), rect);
        int pSevere = pRight + dp(5) + rect.height() / 2;
        int nSevere = pTop + (rect.right - rect.left) + dp(7);

        labelPaint.getTextBounds(onPainText, 0, onPainText.length(), rect);
        int pOnPain = pBottom - (rect.right - rect.left) - dp(7);

        if (pOnPain > nSevere)  // don't draw axis if text labels don't fit
        {
            Path axis = new Path();
            axis.moveTo(pSevere, pOnPain);
            axis.lineTo(pSevere, nSevere);
            canvas.drawPath(axis, axisPaint);

            // The arrowhead is made of two 4 dp strokes going up and 2 dp to either side from
            // pOnPain, so the tip points down at the bottom label.
            axis.moveTo(pSevere, pOnPain);
            axis.lineTo(pSevere - dp(2), pOnPain - dp(4));
            canvas.drawPath(axis, axisPaint);

            axis.moveTo(pSevere, pOnPain);
            axis.lineTo(pSevere + dp(2), pOnPain - dp(4));
            canvas.drawPath(axis, axisPaint);
        }

        titlePaint.setTextAlign(Paint.Align.LEFT);
        titlePaint.getTextBounds(titleText, 0, titleText.length(), rect);
        // The title is centred by subtracting half its measured width, with its baseline at the
        // text height so it touches the top edge.
        canvas.drawText(titleText,
            width / 2 - (rect.right - rect.left) / 2, rect.height(),
            titlePaint);

        // The bounds of the two-digit "10" give all numbers a shared right edge, and a quarter of
        // its height is added to each baseline to bring the number closer to its line.
        numberPaint.getTextBounds("10", 0, 2, rect);
        for (int i = 0; i < 10; i++)
        {
            String number = String.valueOf(i + 1);
            numberPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(number,
                (float)rect.width(),
                pBottom - i * pStep + rect.height() / 4,
                numberPaint);

            // Line i lies i steps above pBottom; the same y is used for the number, the guide
            // across the plot and the 8 dp tick at the left.
            path.moveTo(pLeft, pBottom - i * pStep);
            path.lineTo(pRight, pBottom - i * pStep);
            canvas.drawPath(path, guidePaint);

            strip.moveTo(pLeft, pBottom - i * pStep);
            strip.lineTo(pLeft + dp(8), pBottom - i * pStep);
            canvas.drawPath(strip, gridPaint);
        }

        // The baseline is drawn in the grid paint on top of the first guide line.
        strip.moveTo(pLeft, pBottom);
        strip.lineTo(pRight, pBottom);
        canvas.drawPath(strip, gridPaint);

        if (points != null && !points.isEmpty())
        {
            // Scaling divides by maxX. When no x is positive, every point is drawn at sLeft.
            int maxX = 0;

            for (int i = 0; i < points.size(); i++)
                if (points.get(i).x > maxX)
                    maxX = points.get(i).x;

            Path curve = new Path();

            for (int i = 0; i < points.size(); i++)
            {
                // Scores above 10 are clamped to 10, and scores 1 to 10 map onto the nine steps of
                // sHeight, so 1 lands on sBottom and 10 on sTop; 0 and negatives skip the minus
                // one, so 0 also lands on sBottom. With sHeight 360, a score of 5 gives sBottom -
                // 160.
                long y = points.get(i).y > 10 ? 10 : points.get(i).y;
                y = sBottom - (y > 0 ? (y - 1) : y) * sHeight / 9;
                // x is scaled in proportion to the largest x: with maxX 20 and sWidth 300, a point
                // at x = 10 lands 150 px right of sLeft.
                long x = sLeft + (maxX > 0 ? points.get(i).x * sWidth / maxX : 0);

                if (i == 0)
                    curve.moveTo(x, y);
                else
                    curve.lineTo(x, y);
            }

            // The gradient runs vertically from 5 dp above pTop down to pBottom, so the curve's
            // colour depends on its height and not on its position along x.
            LinearGradient linearGradient = new LinearGradient(
                pRight, pTop - dp(5),
                pRight, pBottom,
                new int[] {
                    Color.rgb(101, 49, 146),
                    Color.rgb(97, 74, 155),
                    Color.rgb(95, 92, 164),
                    Color.rgb(89, 117, 178),
                    Color.rgb(78, 150, 198),
                    Color.rgb(65, 172, 212)
                }, null, Shader.TileMode.REPEAT);
            curvePaint.setShader(linearGradient);

            canvas.drawPath(curve, curvePaint);
        }

        // The two vertical bars are drawn after the curve, so they lie over its ends, and they
        // extend 10 dp below pBottom.
        strip.moveTo(pLeft + dp(8), pBottom + dp(10));
        strip.lineTo(pLeft + dp(8), pTop);
        canvas.drawPath(strip, gridPaint);

        strip.moveTo(pRight, pBottom + dp(10));
        strip.lineTo(pRight, pTop);
        canvas.drawPath(strip, gridPaint);

        super.onDraw(canvas);
    }

    /**
     * Keeps a reference to the given list rather than a copy and requests a redraw. A null
     * argument clears the points without calling invalidate, so the old curve stays visible until
     * the view is redrawn for another reason.
     */
    public void setData(ArrayList<Point> points)
    {
        if (points == null)
            this.points = null;
        else
        {
            this.points = points;
            invalidate();
        }
    }
}
