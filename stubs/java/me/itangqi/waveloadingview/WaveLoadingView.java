/*
 * Each frame builds a fresh Path for the shape and the wave. Once startAnimation is called, the
 * view keeps scheduling its own redraws. The wave's phase comes from the uptime modulo
 * animDuration.
 */
package me.itangqi.waveloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the WaveLoadingView library (not served): a circle or square filled up to its
 * progress level, with a wave on top that moves while it animates. Only the setters the app calls;
 * the title settings are kept, and no title is drawn since the app sets none.
 */
public class WaveLoadingView extends View {

    public enum ShapeType {
        CIRCLE, SQUARE
    }

    private ShapeType shapeType = ShapeType.CIRCLE;
    private int progressValue = 50;
    private int amplitudeRatio = 50;
    private long animDuration = 2000;
    private boolean animating;
    private int centerTitleColor = Color.WHITE;
    private float bottomTitleSize;
    private float topTitleStrokeWidth;
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setColor(Color.rgb(0, 150, 136));
        borderPaint.setColor(Color.rgb(0, 105, 92));
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setCenterTitleColor(int color) {
        centerTitleColor = color;
    }

    public void setBottomTitleSize(float size) {
        bottomTitleSize = size;
    }

    public void setTopTitleStrokeWidth(float width) {
        topTitleStrokeWidth = width;
    }

    /**
     * Percent of the height that is filled, 0 to 100.
     */
    public void setProgressValue(int progressValue) {
        this.progressValue = Math.max(0, Math.min(100, progressValue));
        invalidate();
    }

    public void setBorderWidth(float width) {
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * Wave height in thousandths of the view's height.
     */
    public void setAmplitudeRatio(int amplitudeRatio) {
        this.amplitudeRatio = amplitudeRatio;
        invalidate();
    }

    /**
     * Milliseconds for the wave to travel one width.
     */
    public void setAnimDuration(long duration) {
        animDuration = Math.max(1, duration);
    }

    public void startAnimation() {
        animating = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        Path shape = new Path();
        if (shapeType == ShapeType.CIRCLE) {
            shape.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        } else {
            shape.addRect(0, 0, width, height, Path.Direction.CW);
        }
        double phase = animating ? 2 * Math.PI * (SystemClock.uptimeMillis() % animDuration) / animDuration : 0;
        float level = height * (100 - progressValue) / 100f;
        float amplitude = height * amplitudeRatio / 1000f;
        Path wave = new Path();
        wave.moveTo(0, height);
        for (int x = 0; x <= width; x += 4) {
            wave.lineTo(x, level + (float) (amplitude * Math.sin(2 * Math.PI * x / Math.max(1, width) + phase)));
        }
        wave.lineTo(width, height);
        wave.close();
        canvas.save();
        canvas.clipPath(shape);
        canvas.drawPath(wave, wavePaint);
        canvas.restore();
        if (borderPaint.getStrokeWidth() > 0) {
            canvas.drawPath(shape, borderPaint);
        }
        if (animating) {
            postInvalidateOnAnimation();
        }
    }
}
