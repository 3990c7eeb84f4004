/*
 * Draws circles around the rect centre, sized from the mean signed byte value of each frame, and
 * keeps up to 20 of them across calls in mCircles. Each call clears the canvas and puts one new
 * circle into the first free slot, if any. It then draws every live circle and ages it until its
 * alpha or radius goes below zero and the slot is freed. The FFT overload draws nothing.
 */
package com.sydabex.vision.components.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.sydabex.vision.components.visualizer.AudioData;
import com.sydabex.vision.components.visualizer.FFTData;

public class CircleRenderer extends Renderer {
    private static final String TAG = "CircleRenderer";

    private class Circle {
        int Alpha;
        float Radius;

        public Circle(float radius, int alpha) {
            Alpha = alpha;
            Radius = radius;
        }
    }

    private Paint mPaint;
    private float mDelta = 0f;
    private int mInitAlpha = 255;

    private Circle[] mCircles = new Circle[20];

    public CircleRenderer(Paint paint, float delta) {
        mPaint = paint;
        mDelta = delta;
        // Every new circle starts at the paint's own alpha, so the paint's alpha at construction
        // sets the starting brightness.
        mInitAlpha = paint.getAlpha();
    }

    @Override
    public void onRender(Canvas canvas, AudioData data, Rect rect) {
        float num = 0;
        for (int j = 0; j < data.bytes.length; j++) {
            num += (float) data.bytes[j];
        }

        num = num / (float) data.bytes.length;

        float delta = mDelta;
        // Signed bytes average between -128 and 127, so this maps the mean into 0 to just under 1.
        // Silence (mean 0) lands at 0.5.
        num = (128f + num) / 256f;
        // Example: delta 10 and a mean of 64 give num 0.75 and radius 4·10·0.75−10 = 20. A mean of
        // 0 gives exactly delta.
        float radius = ((4f * delta) * num) - delta;
        // Below the midpoint the formula would fall under delta, and under 0.25 it would go
        // negative, so quiet frames get radius 0.
        if (num < 0.5f) {
            radius = 0;
        }

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // draw the circles around the center

        boolean found = false;
        for (int i = 0; i < mCircles.length; i++) {
            if (mCircles[i] == null && !found) {
                mCircles[i] = new Circle(radius, mInitAlpha);
                found = true;
            }

            if (mCircles[i] != null) {
                mPaint.setAlpha(mCircles[i].Alpha);
                canvas.drawCircle(rect.width()/2, rect.height()/2, mCircles[i].Radius, mPaint);

                // Alpha drops by 10 per frame, so a circle starting at 255 is drawn 26 times (255
                // down to 5) before it is freed.
                mCircles[i].Alpha -= 10;
                // Only circles smaller than delta shrink, by 1 per frame. Larger ones keep their
                // size and disappear by fading.
                if (mCircles[i].Radius < mDelta)
                    mCircles[i].Radius -= 1;

                if (mCircles[i].Alpha < 0 || mCircles[i].Radius < 0)
                    mCircles[i] = null;
            }

        }

    }

    @Override
    public void onRender(Canvas canvas, FFTData data, Rect rect) {

    }

    @Override
    public void release() {
        // Drops the circle history before the base class releases its point buffers.
        mCircles = null;
        super.release();
    }
}
