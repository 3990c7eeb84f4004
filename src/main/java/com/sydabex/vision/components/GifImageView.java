/*
 * Extends the AppCompat image view so it can play an animated GIF decoded into an
 * android.graphics.Movie. A setAnimatedGif overload loads the movie and the scaling type.
 * onMeasure then sizes the view from the movie and that type, onLayout centres it, and onDraw
 * picks the frame from elapsed time and invalidates to keep animating. Setting an ordinary image
 * through the overridden setters clears the animated flag, and the view then behaves as a plain
 * image view.
 */
package com.sydabex.vision.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GifImageView extends AppCompatImageView {


    /**
     * FIT_CENTER keeps the aspect ratio by using the smaller scale, STREACH_TO_FIT scales each
     * axis on its own, and AS_IS draws at the movie's own size.
     */
    public enum TYPE {
        FIT_CENTER, STREACH_TO_FIT, AS_IS
    }

    /**
     * Chooses between the movie path and the normal image-view path in measure and draw.
     */
    boolean animatedGifImage = false;

    private Movie mMovie = null;
    /**
     * Uptime of the first animated draw; zero means no frame has been drawn yet.
     */
    private long mMovieStart = 0;
    private TYPE mType = TYPE.FIT_CENTER;

    private float mScaleH = (float) 1.0;
    private float mScaleW = (float) 1.0;

    private int mMeasuredMovieWidth;
    private int mMeasuredMovieHeight;

    private float mLeft;
    private float mTop;

    Paint paint;

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public GifImageView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public GifImageView(Context context) {
        super(context);
    }

    /**
     * Clears the bitmap, draws on a software layer for the Movie and decodes the raw resource. The
     * flag is set after the bitmap is cleared, so an overridden setter reached by that call can't
     * leave it false.
     */
    public void setAnimatedGif(int resId, TYPE type) {
        this.setImageBitmap(null);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mType = type;
        animatedGifImage = true;

        InputStream is = getContext().getResources().openRawResource(resId);

        try {
            // If stream decoding throws, the resource is reopened and its bytes are collected and
            // decoded as an array instead.
            mMovie = Movie.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(is);
            is = getContext().getResources().openRawResource(resId);
            byte[] array = streamToBytes(is);
            mMovie = Movie.decodeByteArray(array, 0, array.length);
        } finally {
            closeQuietly(is);
        }

        // onDraw uses this paint whenever the flag is set and a movie exists, so every loader
        // creates it.
        paint = new Paint();
    }

    /**
     * Decodes from a file path; the fallback reads the whole file into memory.
     * FileNotFoundException can only come from the fallback's FileInputStream.
     */
    public void setAnimatedGif(String filePath, TYPE type) throws FileNotFoundException {
        this.setImageBitmap(null);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mType = type;
        animatedGifImage = true;

        try {
            mMovie = Movie.decodeFile(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            FileInputStream fis = new FileInputStream(filePath);
            byte[] array;
            try {
                array = streamToBytes(fis);
            } finally {
                closeQuietly(fis);
            }
            mMovie = Movie.decodeByteArray(array, 0, array.length);
        }

        paint = new Paint();
    }

    /**
     * If decoding throws, mMovie keeps whatever it held before.
     */
    public void setAnimatedGif(byte[] array, TYPE type) throws FileNotFoundException {
        this.setImageBitmap(null);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mType = type;
        animatedGifImage = true;

        try {
            mMovie = Movie.decodeByteArray(array, 0, array.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        paint = new Paint();
    }

    @Override
    public void setImageResource(int resId) {
        // Showing a regular image turns off the movie path, so measure and draw defer to the
        // superclass.
        animatedGifImage = false;
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        animatedGifImage = false;
        super.setImageURI(uri);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        animatedGifImage = false;
        super.setImageDrawable(drawable);
    }

    private static byte[] streamToBytes(InputStream is) {
        // Copies the stream into memory in 1 KB chunks until read returns -1.
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = is.read(buffer)) >= 0) {
                os.write(buffer, 0, len);
            }
        } catch (IOException e) {
        }
        return os.toByteArray();
    }

    private static void closeQuietly(InputStream is) {
        try {
            is.close();
        } catch (IOException e) {
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For FIT_CENTER, a 200x100 movie with 400x400 available gives scaleW 2 and scaleH 4; the
        // smaller, 2, is used for both axes, so the view measures 400x200. STREACH_TO_FIT would
        // give 400x400 and AS_IS 200x100. An UNSPECIFIED axis keeps scale 1.
        if (animatedGifImage && mMovie != null) {
            // Calculate horizontal and vertical scale to best fit the movie
            // image in the available space
            int movieWidth = mMovie.width();
            int movieHeight = mMovie.height();
            float scaleW = (float) 1.0;
            float scaleH = (float) 1.0;

            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            if (widthMode != MeasureSpec.UNSPECIFIED) {
                int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
                if (movieWidth > maximumWidth) {
                    scaleW = (float) maximumWidth / (float) movieWidth;
                } else {
                    scaleW = (float) maximumWidth / (float) movieWidth;
                }
            }

            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if (heightMode != MeasureSpec.UNSPECIFIED) {
                int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (movieHeight > maximumHeight) {
                    scaleH = (float) maximumHeight / (float) movieHeight;
                } else {
                    scaleH = (float) maximumHeight / (float) movieHeight;
                }
            }

            // Calculate overall scale
            switch (mType) {
                case FIT_CENTER:
                    mScaleH = (scaleH > scaleW ? scaleW : scaleH);
                    mScaleW = mScaleH;
                    break;

                case STREACH_TO_FIT:
                    mScaleH = scaleH;
                    mScaleW = scaleW;
                    break;

                case AS_IS:
                    mScaleW = (float) 1.0;
                    mScaleH = (float) 1.0;
                    break;
            }

            // Calculate preferred size
            mMeasuredMovieWidth = (int) (movieWidth * mScaleW);
            mMeasuredMovieHeight = (int) (movieHeight * mScaleH);

            setMeasuredDimension(mMeasuredMovieWidth, mMeasuredMovieHeight);

        } else if (animatedGifImage) {
            // Animated but with no decoded movie, the view takes the suggested minimum size.
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Calculate the top/left, so it will be shown in the middle
        mLeft = (getWidth() - mMeasuredMovieWidth) / 2.0f;
        mTop = (getHeight() - mMeasuredMovieHeight) / 2.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (animatedGifImage) {
            long now = SystemClock.uptimeMillis();

            // If first draw, begin at 0
            if (mMovieStart == 0) {
                mMovieStart = now;
            }

            if (mMovie != null) {

                paint.setAntiAlias(true);

                int dur = mMovie.duration();

                // A zero duration falls back to 1000 ms, so the modulo below never divides by
                // zero.
                if (dur == 0) {
                    dur = 1000;
                }

                // Position inside the loop: 2500 ms elapsed with a 1000 ms duration gives frame
                // time 500.
                int relTime = (int) ((now - mMovieStart) % dur);

                mMovie.setTime(relTime);

                canvas.save();
                canvas.scale(mScaleW, mScaleH);
                // The canvas is scaled, so the offsets are divided back into movie units: mTop 100
                // at scale 2 becomes 50, which lands at 100 on screen.
                mMovie.draw(canvas, (mLeft / mScaleW), (mTop / mScaleH));
                canvas.restore();

                // Requests another draw at once, so frames keep advancing as long as the view is
                // drawn.
                invalidate();
            }
        }
    }
}
