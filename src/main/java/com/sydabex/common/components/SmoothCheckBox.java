/*
 * Renders a round check box from one progress value between 0 and 1. setChecked moves that value,
 * animated through a ValueAnimator when the view is attached and set at once otherwise. onDraw
 * reads it to size the fill, blend the ring color and trim the tick. onSizeChanged builds the tick
 * path and the stroke widths from the padded square, so drawing relies on a layout having run
 * first.
 */
package com.sydabex.common.components;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round check box. Unchecked, it is a ring in the floor unchecked color. Checking it turns the
 * ring to the floor color, fills it from the center with a light wash of the checked color and
 * draws the tick stroke by stroke; unchecking runs the same animation backwards. A click (or a
 * touch forwarded by SmoothCheckBoxWithText) toggles it.
 */
public class SmoothCheckBox extends View {

    private static final int ANIM_DURATION = 300;
    /**
     * Scaled by display density in onMeasure, with the padding added on top.
     */
    private static final int DEFAULT_SIZE_DP = 24;
    // The fill is a wash, so a tick of the same color still shows on it.
    private static final int FILL_ALPHA = 0x55;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mTick = new Path();
    private final Path mTickPart = new Path();
    private final PathMeasure mTickMeasure = new PathMeasure();
    /**
     * Blends the ring from the unchecked floor color to the floor color as progress rises.
     */
    private final ArgbEvaluator mArgb = new ArgbEvaluator();

    private int mFloorColor = Color.WHITE;
    private int mFloorUncheckedColor = Color.LTGRAY;
    private int mCheckedColor = Color.WHITE;
    private int mTickColor = Color.WHITE;

    private boolean mChecked = false;
    // 0 unchecked, 1 checked; in between while animating.
    private float mProgress = 0f;
    private ValueAnimator mAnimator;

    public SmoothCheckBox(Context context) {
        this(context, null);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mFillPaint.setStyle(Paint.Style.FILL);
        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickPaint.setStrokeCap(Paint.Cap.ROUND);
        mTickPaint.setStrokeJoin(Paint.Join.ROUND);
        setClickable(true);
    }

    public void setFloorColor(int color) {
        mFloorColor = color;
        invalidate();
    }

    public void setFloorUncheckedColor(int color) {
        mFloorUncheckedColor = color;
        invalidate();
    }

    public void setCheckedColor(int color) {
        mCheckedColor = color;
        invalidate();
    }

    public void setTickColor(int color) {
        mTickColor = color;
        invalidate();
    }

    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Animates to the new state when the box is on screen, otherwise shows it at once.
     */
    public void setChecked(boolean checked) {
        // Setting the current state returns here, so no animation restarts and nothing is redrawn.
        if (checked == mChecked) {
            return;
        }
        mChecked = checked;
        if (mAnimator != null) {
            // The new animation starts from the current mProgress, so reversing halfway continues
            // from where the old one stopped.
            mAnimator.cancel();
        }
        float target = checked ? 1f : 0f;
        if (!isAttachedToWindow()) {
            mProgress = target;
            invalidate();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mProgress, target);
        // Duration scales with the distance left. From progress 0.4 back to 0 takes 300 × 0.4 =
        // 120 ms, and a full toggle takes 300 ms.
        mAnimator.setDuration((long) (ANIM_DURATION * Math.abs(target - mProgress)));
        mAnimator.addUpdateListener(animation -> {
            mProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    @Override
    public boolean performClick() {
        // The state flips before super runs the click listener, so isChecked already reports the
        // new state inside it.
        setChecked(!mChecked);
        return super.performClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            // end() jumps to the final value and runs the update listener, so a box detached
            // mid-animation is later drawn in its settled state.
            mAnimator.end();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 24 dp at density 2 gives 48 px plus padding. resolveSize lets an exact or tighter parent
        // spec win.
        int size = Math.round(DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Takes the smaller padded side and centers that square. For w=100 and h=60 with no
        // padding: size 60, left 20, top 0.
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2;
        // Strokes scale with the square but are never under 1 px. For 48 px the ring is 4 px and
        // the tick about 5.3 px.
        mRingPaint.setStrokeWidth(Math.max(1f, size / 12));
        mTickPaint.setStrokeWidth(Math.max(1f, size / 9));
        // The tick: down from the left to the bottom point, then up to the right.
        mTick.reset();
        mTick.moveTo(left + size * 0.28f, top + size * 0.52f);
        mTick.lineTo(left + size * 0.44f, top + size * 0.67f);
        mTick.lineTo(left + size * 0.73f, top + size * 0.36f);
        // The tick is measured once here; onDraw only reads its length. It is left open so the
        // length covers just its two strokes.
        mTickMeasure.setPath(mTick, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Half the ring stroke is taken off so the ring stays inside the padded square. For 48 px
        // and a 4 px stroke the radius is 24 − 2 = 22.
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - mRingPaint.getStrokeWidth() / 2;
        // A view too small for the ring draws nothing rather than a circle with a negative radius.
        if (radius <= 0) {
            return;
        }

        if (mProgress > 0) {
            mFillPaint.setColor(mCheckedColor);
            // setColor also sets alpha, so the wash alpha must be applied after it. An opaque
            // checked color gives alpha 0x55 (85).
            mFillPaint.setAlpha(Color.alpha(mCheckedColor) * FILL_ALPHA / 0xFF);
            // The fill grows with progress: at 0.5 its radius is 11 of 22.
            canvas.drawCircle(cx, cy, radius * mProgress, mFillPaint);
        }

        mRingPaint.setColor((Integer) mArgb.evaluate(mProgress, mFloorUncheckedColor, mFloorColor));
        canvas.drawCircle(cx, cy, radius, mRingPaint);

        if (mProgress > 0) {
            mTickPart.reset();
            // getSegment appends to mTickPart, hence the reset above. At progress 0.5 the first
            // half of the tick's length is drawn.
            mTickMeasure.getSegment(0, mTickMeasure.getLength() * mProgress, mTickPart, true);
            mTickPaint.setColor(mTickColor);
            canvas.drawPath(mTickPart, mTickPaint);
        }
    }
}
