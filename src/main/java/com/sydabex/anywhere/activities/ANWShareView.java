package com.sydabex.anywhere.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWAppShareData;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWCursorMovement;
import com.sydabex.anywhere.models.AppShare.CacheCursor;
import com.sydabex.anywhere.shareview.BufferedTouchImageView;
import com.sydabex.common.util.ANWDebug;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared content of the conference screens: the slide on show with its annotations, or,
 * while the old (tile) application sharing runs, the shared screen, whose frames are drawn one
 * over the other into the buffer (a key frame starts it again), with the presenter's cursor
 * moved over it.
 */
public class ANWShareView extends BufferedTouchImageView {

    private static final String TAG = "ANWShareView";

    /**
     * What the view shows.
     */
    public enum ShareMode {
        SLIDE,
        APPSHARE
    }

    private ShareMode shareMode = ShareMode.SLIDE;
    private ImageView cursorView;
    private ImageController.BitmapWithKey slide;
    private List<ANWAnnotation> annotations = new ArrayList<ANWAnnotation>();
    private boolean userCanInteract;
    private int layoutWidth;
    private int layoutHeight;
    private int imageWidth;
    private int imageHeight;
    private ANWCursorMovement lastCursor;

    // The shared screen kept across a pause (ANWOldAppShareController.appSharePause)
    private ImageController.BitmapWithKey restoredBitmapWithKey;
    private int restoredWidth;
    private int restoredHeight;

    private final Paint annotationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GestureDetector tapDetector;

    public ANWShareView(Context context) {
        super(context);
        init(context);
    }

    public ANWShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ANWShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        cursorView = new ImageView(context);
        // A tap is a click of the layout that holds the view (the tablet shows or hides its side bar)
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return getParent() instanceof View && ((View) getParent()).performClick();
            }
        });
        annotationPaint.setStrokeWidth(3f);
        annotationPaint.setTextSize(24f);
        updateUserCanInteract();
    }

    public ShareMode getShareMode() {
        return shareMode;
    }

    public View getCursorView() {
        return cursorView;
    }

    /**
     * Moderators and presenters may zoom and move the shared content.
     */
    public void updateUserCanInteract() {
        ANWConference conference = ANWConference.getInstance();
        userCanInteract = conference != null && (conference.userIsModerator() || conference.userIsPresenter());
        if (!userCanInteract) {
            resetZoom();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tapDetector.onTouchEvent(event);
        return userCanInteract ? super.onTouchEvent(event) : true;
    }

    /**
     * The slide is drawn again once the list is complete.
     */
    public void setAnnotations(List<ANWAnnotation> annotationList, boolean isEndOfListOfAnnotations) {
        annotations = annotationList == null ? new ArrayList<ANWAnnotation>() : annotationList;
        if (isEndOfListOfAnnotations && shareMode == ShareMode.SLIDE) {
            drawSlide();
        }
    }

    public void updateAnnotations(List<ANWAnnotation> annotationList) {
        setAnnotations(annotationList, true);
    }

    /**
     * Nothing changes on screen while the application sharing runs; the slide shows again when it
     * stops.
     */
    public void displaySlide(ImageController.BitmapWithKey bitmapData, List<ANWAnnotation> annotationList) {
        slide = bitmapData;
        annotations = annotationList == null ? new ArrayList<ANWAnnotation>() : annotationList;
        if (shareMode == ShareMode.SLIDE) {
            drawSlide();
        }
    }

    /**
     * The size of the space the view is shown in; the view fills it.
     */
    public void setLayoutSize(int width, int height) {
        if (width <= 0 || height <= 0 || (width == layoutWidth && height == layoutHeight)) {
            return;
        }
        layoutWidth = width;
        layoutHeight = height;
        if (getLayoutParams() != null) {
            getLayoutParams().width = width;
            getLayoutParams().height = height;
            requestLayout();
        }
    }

    /**
     * The slide (its own copy: the conference recycles the slide it replaces) and the annotations
     * on it.
     */
    private void drawSlide() {
        try {
            if (slide == null || slide.isRecycled()) {
                return;
            }
            Canvas canvas = newCanvasBuffer(slide.bitmap);
            if (canvas == null) {
                return;
            }
            canvas.drawBitmap(slide.bitmap, 0, 0, paintBuffer);
            for (ANWAnnotation annotation : annotations) {
                drawAnnotation(canvas, annotation);
                annotation.setAlreadyDraw(true);
            }
            showBuffer(slide.bitmap.getWidth(), slide.bitmap.getHeight());
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    private static float coordinate(String value) {
        return value == null || "null".equals(value) ? 0f : Float.parseFloat(value);
    }

    /**
     * In the slide's pixels: a line or an arrow from (P1, P2) to (P3, P4), a rectangle or an
     * ellipse between them, a check mark or the text P5 at (P1, P2).
     */
    private void drawAnnotation(Canvas canvas, ANWAnnotation annotation) {
        try {
            annotationPaint.setColor(Color.parseColor(annotation.getColor()));
        } catch (Exception e) {
            annotationPaint.setColor(Color.RED);
        }
        float x = coordinate(annotation.getP1()), y = coordinate(annotation.getP2());
        float x1 = coordinate(annotation.getP3()), y1 = coordinate(annotation.getP4());
        annotationPaint.setStyle(Paint.Style.STROKE);
        switch (annotation.getType()) {
            case ANWAnnotation.TYPE_ANNOTATION_LINE:
                canvas.drawLine(x, y, x1, y1, annotationPaint);
                break;
            case ANWAnnotation.TYPE_ANNOTATION_ARROW:
                canvas.drawLine(x, y, x1, y1, annotationPaint);
                double angle = Math.atan2(y1 - y, x1 - x);
                for (double side : new double[]{Math.PI * 5 / 6, -Math.PI * 5 / 6}) {
                    canvas.drawLine(x1, y1, (float) (x1 + 15 * Math.cos(angle + side)), (float) (y1 + 15 * Math.sin(angle + side)), annotationPaint);
                }
                break;
            case ANWAnnotation.TYPE_ANNOTATION_RECTANGLE:
                canvas.drawRect(Math.min(x, x1), Math.min(y, y1), Math.max(x, x1), Math.max(y, y1), annotationPaint);
                break;
            case ANWAnnotation.TYPE_ANNOTATION_ELLIPSE:
                canvas.drawOval(new RectF(Math.min(x, x1), Math.min(y, y1), Math.max(x, x1), Math.max(y, y1)), annotationPaint);
                break;
            case ANWAnnotation.TYPE_ANNOTATION_CHECKMARK:
                canvas.drawLine(x - 10, y, x, y + 10, annotationPaint);
                canvas.drawLine(x, y + 10, x + 20, y - 15, annotationPaint);
                break;
            case ANWAnnotation.TYPE_ANNOTATION_TEXT:
                annotationPaint.setStyle(Paint.Style.FILL);
                canvas.drawText(annotation.getP5() == null ? "" : annotation.getP5(), x, y, annotationPaint);
                break;
            default:
                break;
        }
    }

    private void showBuffer(int width, int height) {
        if (width != imageWidth || height != imageHeight) {
            imageWidth = width;
            imageHeight = height;
            setImageSize(width, height);
        }
        refresh();
    }

    public void startAppShare() {
        shareMode = ShareMode.APPSHARE;
        recycleBitmaps();
        // A sharing resumed after a pause starts again from the screen it showed
        if (restoredBitmapWithKey != null && !restoredBitmapWithKey.isRecycled()) {
            Canvas canvas = newCanvasBuffer(restoredWidth, restoredHeight);
            if (canvas != null) {
                canvas.drawBitmap(restoredBitmapWithKey.bitmap, 0, 0, paintBuffer);
                showBuffer(restoredWidth, restoredHeight);
            }
        } else {
            setImageBitmap(null);
        }
    }

    /**
     * Back to the slide on show.
     */
    public void stopAppShare() {
        shareMode = ShareMode.SLIDE;
        lastCursor = null;
        resetZoom();
        recycleBitmaps();
        setImageBitmap(null);
        imageWidth = 0;
        imageHeight = 0;
        ANWConference conference = ANWConference.getInstance();
        if (conference != null) {
            displaySlide(conference.getCurrentSlide(), conference.getAnnotationForCurrentSlide());
        }
    }

    /**
     * Draws a frame of the shared screen at its place; its bitmap is no longer needed after.
     */
    public void updateAppShareData(ANWAppShareData data) {
        try {
            Bitmap frame = data.getBitmap();
            if (shareMode != ShareMode.APPSHARE || frame == null) {
                return;
            }
            int width = Math.max(data.getX() + frame.getWidth(), data.isKeyFrame() ? 0 : imageWidth);
            int height = Math.max(data.getY() + frame.getHeight(), data.isKeyFrame() ? 0 : imageHeight);
            Canvas canvas = getCanvasBuffer();
            if (data.isKeyFrame() || canvas == null || bufferedBitmapWithKey == null
                    || width > bufferedBitmapWithKey.bitmap.getWidth() || height > bufferedBitmapWithKey.bitmap.getHeight()) {
                Bitmap previous = !data.isKeyFrame() && bufferedBitmapWithKey != null ? bufferedBitmapWithKey.bitmap.copy(Bitmap.Config.ARGB_8888, false) : null;
                canvas = newCanvasBuffer(width, height);
                if (canvas == null) {
                    return;
                }
                if (previous != null) {
                    canvas.drawBitmap(previous, 0, 0, paintBuffer);
                    previous.recycle();
                }
            }
            canvas.drawBitmap(frame, data.getX(), data.getY(), paintBuffer);
            data.recyleBitmap();
            showBuffer(bufferedBitmapWithKey.bitmap.getWidth(), bufferedBitmapWithKey.bitmap.getHeight());
            updateCursor(new ANWCursorMovement(data.getCursorType(), data.getCursorX(), data.getCursorY()));
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Places the cursor image at its point of the shared screen, as the image is zoomed and moved.
     */
    public void updateCursor(final ANWCursorMovement cursorMovement) {
        if (cursorMovement == null) {
            return;
        }
        lastCursor = cursorMovement;
        post(new Runnable() {
            @Override
            public void run() {
                placeCursor();
            }
        });
    }

    private void placeCursor() {
        ANWCursorMovement cursor = lastCursor;
        if (cursor == null || shareMode != ShareMode.APPSHARE) {
            cursorView.setVisibility(GONE);
            return;
        }
        ImageController.BitmapWithKey image = cursor.getCursorType() == null ? null : CacheCursor.CACHE.getCursor(cursor.getCursorType());
        if (image != null && !image.isRecycled()) {
            cursorView.setImageBitmap(image.bitmap);
        }
        float[] point = {cursor.getX(), cursor.getY()};
        getImageMatrix().mapPoints(point);
        cursorView.setTranslationX(getLeft() + point[0]);
        cursorView.setTranslationY(getTop() + point[1]);
        cursorView.setVisibility(VISIBLE);
    }

    @Override
    protected void onMatrixChange(Matrix matrix) {
        super.onMatrixChange(matrix);
        if (lastCursor != null) {
            placeCursor();
        }
    }

    /**
     * A copy of the shared screen on show, for a pause; null when none is shown.
     */
    public ImageController.BitmapWithKey createRestoredBitmap() {
        if (bufferedBitmapWithKey == null || bufferedBitmapWithKey.isRecycled()) {
            return null;
        }
        Bitmap source = bufferedBitmapWithKey.bitmap;
        ImageController.BitmapWithKey copy = ImageController.getInstance().createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888, "restoredBitmap");
        new Canvas(copy.bitmap).drawBitmap(source, 0, 0, null);
        restoredWidth = source.getWidth();
        restoredHeight = source.getHeight();
        return copy;
    }

    public int getRestoredWidth() {
        return restoredWidth;
    }

    public void setRestoredWidth(int restoredWidth) {
        this.restoredWidth = restoredWidth;
    }

    public int getRestoredHeight() {
        return restoredHeight;
    }

    public void setRestoredHeight(int restoredHeight) {
        this.restoredHeight = restoredHeight;
    }

    public void setRestoredBitmapWithKey(ImageController.BitmapWithKey restoredBitmapWithKey) {
        this.restoredBitmapWithKey = restoredBitmapWithKey;
    }
}
