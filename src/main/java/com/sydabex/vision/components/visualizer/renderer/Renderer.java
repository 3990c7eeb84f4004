/*
 * Base class for visualizer drawing. Each final render overload makes sure its point buffer holds
 * four floats per input byte, then calls the subclass's matching onRender. Buffers are kept
 * between calls and reallocated only when too small. release clears both buffers.
 */
package com.sydabex.vision.components.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.sydabex.vision.components.visualizer.AudioData;
import com.sydabex.vision.components.visualizer.FFTData;

public abstract class Renderer {
    protected float[] mPoints;
    protected float[] mFFTPoints;

    public abstract void onRender(Canvas canvas, AudioData data, Rect rect);

    public final void render(Canvas canvas, AudioData data, Rect rect) {
        // Example: 256 bytes need 1024 floats. A buffer that is already larger is reused as is.
        if (mPoints == null || mPoints.length < data.bytes.length * 4) {
            mPoints = new float[data.bytes.length * 4];
        }
        onRender(canvas, data, rect);
    }

    public abstract void onRender(Canvas canvas, FFTData data, Rect rect);

    public final void render(Canvas canvas, FFTData data, Rect rect) {
        if (mFFTPoints == null || mFFTPoints.length < data.bytes.length * 4) {
            mFFTPoints = new float[data.bytes.length * 4];
        }
        onRender(canvas, data, rect);
    }

    public void release() {
        mPoints = null;
        mFFTPoints = null;
    }
}
