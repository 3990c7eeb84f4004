/*
 * Image view that paints overlays on top of its image: an optional white user name near the
 * top-left corner and, while paused, two half-transparent white bars in the middle. Callers set
 * the name and the pause state, and onDraw reads both on every redraw. The pause state is simply
 * whether paintForPause is non-null, which both GetPause and onDraw check. Errors while drawing or
 * toggling pause are logged rather than thrown.
 */
package com.sydabex.anywhere.activities.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

public class VideoView extends AppCompatImageView
{
    private static final String TAG = "VideoView";
    private Paint paintForName = null;
    private Paint paintForPause = null;
    private String userName = null;

    public VideoView(Context context) {
        super(context);
        InitPaintForName();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        InitPaintForName();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        InitPaintForName();
    }
    /**
     * Every constructor runs this so the name paint exists before the first draw; the text size is
     * set in onDraw because it depends on the canvas height.
     */
    private void InitPaintForName() {
        this.paintForName = new Paint();
        this.paintForName.setColor(Color.WHITE);
        this.paintForName.setAlpha(255);
        this.paintForName.setAntiAlias(true);
        this.paintForName.setUnderlineText(false);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            if (this.paintForName != null && !TextUtils.isEmpty(this.userName)) {
                // Text scales with the view: a 240 px tall canvas gives 20 px text and, with
                // integer math, a 30 px offset, so the baseline starts at (30, 30).
                final int textSize = canvas.getHeight() / 12;
                this.paintForName.setTextSize(textSize);
                final float nameOffset = textSize * 3 / 2;
                canvas.drawText(this.userName, nameOffset, nameOffset, this.paintForName);
            }
            if (this.paintForPause != null) {
                // The bars run from 4/11 to 5/11 and from 6/11 to 7/11 of the width, over the
                // middle half of the height; on a 220 by 200 px canvas that is x 80–100 and
                // 120–140, y 50–150.
                final Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setAlpha(128);
                // left Bar
                canvas.drawRect(canvas.getWidth() / 11 * 4, canvas.getHeight() / 4, canvas.getWidth() / 11 * 5, canvas.getHeight() / 4 * 3, paint);
                // right bar
                canvas.drawRect(canvas.getWidth() / 11 * 6, canvas.getHeight() / 4, canvas.getWidth() / 11 * 7, canvas.getHeight() / 4 * 3, paint);
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "" + ex);
        }
    }

    /**
     * Setting the name does not request a redraw, so call Refresh to show the new name.
     */
    public void SetUserName(String userName) {
        this.userName = userName;
    }

    public boolean GetPause() {
        return this.paintForPause != null;
    }
    /**
     * Pausing always redraws the view, while unpausing redraws only if the view was paused.
     */
    public void SetPause(boolean pause) {
        try {
            if (pause) {
                this.paintForPause = new Paint();
                this.paintForPause.setColor(Color.WHITE);
                this.paintForPause.setAlpha(128);
                invalidate();
            }
            else {
                if (this.paintForPause != null) {
                    this.paintForPause = null;
                    invalidate();
                }
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "" + ex);
        }
    }

    public void Refresh() {
        invalidate();
    }
}
