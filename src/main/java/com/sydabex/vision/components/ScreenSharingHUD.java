/*
 * Runs as a started service that, during screen sharing, places three overlay windows above other
 * apps. The first is a full-screen border that can capture touches and draw a pointer trail. The
 * second is a side panel with cursor, quit and slide buttons that can be dragged vertically. The
 * third is a list of toast messages in the top-left corner. onCreate adds the windows and wires
 * the listeners, and clicks and touches then change window layout params or call
 * ScreenSharingController to set or hide the cursor or stop sharing. Sensor angles, configuration
 * changes and event bus messages keep the panel off the navigation bar's edge and show or hide the
 * toasts, and onDestroy removes the windows and listeners that onCreate added.
 */
package com.sydabex.vision.components;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sydabex.common.components.fonts.FontManager;
import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.tools.CompatUtils;
import com.sydabex.common.tools.ViewObserverHelper;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.fragments.chat.WrapContentLinearLayoutManager;
import com.sydabex.vision.activities.fragments.toast.ToastAdapter;
import com.sydabex.vision.controllers.ScreenSharingController;
import com.sydabex.vision.controllers.VisionBackgroundController;
import com.sydabex.vision.controllers.VisionToastController;
import com.sydabex.vision.models.toast.VisionToastMessage;
import com.sydabex.vision.service.MainServiceController;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as its own touch, click and toast-controller listener, so every button and the border route
 * through onTouch and onClick below, and the toast controller calls back into onPostNewMessage and
 * onRemoveMessage.
 */
public class ScreenSharingHUD extends Service implements View.OnTouchListener,
                                                         View.OnClickListener,
                                                         VisionToastController.VisionToastControllerListener {

    private final static String TAG = "ScreenSharingHUD";

    private final static int THRESHOLD = 40;

    /**
     * Rotation markers in degrees, stored in mLastRotatedTo and checked by
     * getNavigationBarGravity(rotation), where the value 90 is also compared literally.
     */
    private final static int PORTRAIT = 0;
    private final static int REVERSE_PORTRAIT = 180;
    private final static int LANDSCAPE = 270;
    private final static int REVERSE_LANDSCAPE = 90;

    /**
     * True while the panel is slid open and the 5-second auto-collapse callback is pending.
     */
    private boolean mAutoHide = false;
    /**
     * Configuration orientation the layout was last handled for; stays -1 until onCreate reads it.
     */
    private int mScreenOrientation = -1;
    /**
     * Edge the panel is docked to, either Gravity.LEFT or Gravity.RIGHT; only swapSide changes it.
     */
    private int mHUDside = Gravity.LEFT;

    /**
     * Limits a drag gesture to one side swap; cleared on ACTION_DOWN and after the first layout.
     */
    private boolean mIsSwapping = false;
    private CursorLayout mBorder;
    private OrientationEventListener mOrientationListener;
    /**
     * Display height in pixels, used to bound how far the panel may be dragged from the vertical
     * center.
     */
    private int mScreenHeight;
    private View mOverlayedFrame, mToastFrame;
    private WindowManager wm;
    private View mCursorButtonLeft, mQuitButtonLeft, mMoveButtonLeft;
    private View mCursorIconLeft, mQuitIconLeft;
    private View mCursorButtonRight, mQuitButtonRight, mMoveButtonRight;
    private View mCursorIconRight, mQuitIconRight;
    /**
     * Raw coordinates of the previous drag event, used to compute per-event deltas; mInitY holds
     * the panel's on-screen top from the first press and is reset to 0 on configuration changes.
     */
    private float mGetRawX, mInitY, mGetRawY;
    /**
     * Set once a drag has moved the panel, so the release can be consumed instead of counting as a
     * click.
     */
    private boolean moving;
    /**
     * Pixels the panel is pushed past its edge when collapsed; 0 until the first layout callback
     * computes it.
     */
    private int mHUDTranslationX;
    private Runnable mAutoHideRunnable;
    private ToastAdapterHUD mRecyclerListToastAdapter;
    /**
     * Latest result of getNavigationBarGravity: 0, Gravity.LEFT or Gravity.RIGHT.
     */
    private int mNavigationBarGravity;

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // On Android O and later all three windows use TYPE_APPLICATION_OVERLAY; below that,
            // the border and toast windows use TYPE_PHONE and the panel uses TYPE_SYSTEM_ALERT.
            int LAYOUT_FLAG;
            int LAYOUT_FLAG_SCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LAYOUT_FLAG_SCREEN = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                LAYOUT_FLAG = LAYOUT_FLAG_SCREEN;
            } else {
                LAYOUT_FLAG_SCREEN = WindowManager.LayoutParams.TYPE_PHONE;
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }

            // Only the height is kept; onConfigurationChanged reads it again after an orientation
            // change.
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            mScreenHeight = size.y;
            mScreenOrientation = getResources().getConfiguration().orientation;

            LayoutInflater inflate = LayoutInflater.from(getApplicationContext());
            mOverlayedFrame = inflate.inflate(R.layout.vision_screen_sharing_hud, null);
            mBorder = new CursorLayout(this);
            mBorder.setBackgroundResource(R.drawable.screensharing_border);


            // The border fills the screen but starts with FLAG_NOT_TOUCHABLE, so touches reach the
            // apps beneath until cursor mode clears that flag in onClick.
            WindowManager.LayoutParams paramBorder = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    LAYOUT_FLAG_SCREEN,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                          | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                          | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                          | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                                          | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);

            paramBorder.x = 0;
            paramBorder.y = 0;


            wm.addView(mBorder, paramBorder);


            // The panel window is touchable and keeps the screen on, and FLAG_LAYOUT_NO_LIMITS
            // lets a negative x push part of it past the screen edge when collapsed.
            WindowManager.LayoutParams paramsF2 = new WindowManager.LayoutParams(

                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                          | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                          | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                          | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            // With this gravity, params.x counts from the docked edge and params.y from the
            // vertical center, which is what the drag and slide code relies on.
            paramsF2.gravity = Gravity.CENTER_VERTICAL | mHUDside;

            wm.addView(mOverlayedFrame, paramsF2);


            // The toast window starts untouchable; onPostNewMessage makes it touchable and
            // onRemoveMessage or a toast click makes it untouchable again.
            mToastFrame = createToastView(inflate);
            WindowManager.LayoutParams toastParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG_SCREEN,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                          | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                          | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);

            toastParams.gravity = Gravity.TOP | Gravity.LEFT;
            // Offsets of 5 dp and 10 dp from the top-left corner.
            toastParams.x = CompatUtils.dp2px(this, 5);
            toastParams.y = CompatUtils.dp2px(this, 10);

            wm.addView(mToastFrame, toastParams);

            // Needs mOverlayedFrame already inflated, since it looks up the two inner layouts
            // inside it.
            setHUDVisibility();

            mCursorButtonLeft = mOverlayedFrame.findViewById(R.id.vision_screensharing_cursor_button_left);
            mCursorIconLeft = mOverlayedFrame.findViewById(R.id.vision_screensharing_cursor_icon_left);
            mMoveButtonLeft = mOverlayedFrame.findViewById(R.id.vision_screensharing_move_left);
            mQuitButtonLeft = mOverlayedFrame.findViewById(R.id.vision_screensharing_quit_left);
            mQuitIconLeft = mOverlayedFrame.findViewById(R.id.vision_screensharing_quit_icon_left);

            mCursorButtonRight = mOverlayedFrame.findViewById(R.id.vision_screensharing_cursor_button_right);
            mCursorIconRight = mOverlayedFrame.findViewById(R.id.vision_screensharing_cursor_icon_right);
            mMoveButtonRight = mOverlayedFrame.findViewById(R.id.vision_screensharing_move_right);
            mQuitButtonRight = mOverlayedFrame.findViewById(R.id.vision_screensharing_quit_right);
            mQuitIconRight = mOverlayedFrame.findViewById(R.id.vision_screensharing_quit_icon_right);

            // Each move button has both a touch listener for dragging and a click listener for the
            // slide toggle; onTouch returns true on release after a drag, which keeps the click
            // from firing.
            mMoveButtonLeft.setOnTouchListener(this);
            mMoveButtonLeft.setOnClickListener(this);
            mCursorButtonLeft.setOnClickListener(this);
            mQuitButtonLeft.setOnClickListener(this);
            mCursorIconLeft.setOnClickListener(this);
            mQuitIconLeft.setOnClickListener(this);

            mMoveButtonRight.setOnTouchListener(this);
            mMoveButtonRight.setOnClickListener(this);
            mCursorButtonRight.setOnClickListener(this);
            mQuitButtonRight.setOnClickListener(this);
            mCursorIconRight.setOnClickListener(this);
            mQuitIconRight.setOnClickListener(this);


            // The border only receives touches while FLAG_NOT_TOUCHABLE is cleared, that is, in
            // cursor mode.
            mBorder.setOnTouchListener(this);
            VisionToastController.getInstance()
                                 .addListener(this);

            // Raw sensor angles in degrees are handed to onOrientationChangedEvent for bucketing.
            mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
                @Override
                public void onOrientationChanged(int orientation) {
                    onOrientationChangedEvent(orientation);
                }
            };
            mOrientationListener.enable();

            // Posted by onClick with a 5000 ms delay to collapse a panel that was slid open.
            mAutoHideRunnable = () -> {
                showHUD(false);
                mAutoHide = false;
            };

            // The callback reads measured widths, which are zero until the frame has been laid
            // out. For example, a 300 px frame with two 40 px move buttons and 8 dp = 16 px gives
            // 204, so the panel starts at x = -204, collapsed to its edge.
            ViewObserverHelper.execute(mOverlayedFrame, new ViewObserverHelper.ViewObserverCallback() {
                @Override
                public void execute() {
                    mHUDTranslationX = mOverlayedFrame.getWidth() - mMoveButtonLeft.getWidth() - mMoveButtonRight.getWidth() -
                            CompatUtils.dp2px(getApplicationContext(), 8);
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) mOverlayedFrame.getLayoutParams();
                    params.x = -mHUDTranslationX;
                    wm.updateViewLayout(mOverlayedFrame, params);
                    mIsSwapping = false;

                    mNavigationBarGravity = getNavigationBarGravity();

                    // If the navigation bar sits on the panel's edge, the panel moves to the
                    // opposite edge.
                    if (mNavigationBarGravity == mHUDside) {
                        swapSide();
                    }
                }
            });

            // Registers this instance so onEventReceived gets background and foreground events.
            MainServiceController.getInstance()
                                 .registerToEventBus(this);
            FontManager.getInstance().applyFont(mOverlayedFrame, "DefaultFont");
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Last rotation bucket acted on; starts at PORTRAIT (0).
     */
    private int mLastRotatedTo = 0;

    /**
     * Buckets sensor degrees with dead zones between them. For example, 275 gives
     * REVERSE_LANDSCAPE (90) in landscape, 95 gives -90 in landscape, 180 gives REVERSE_PORTRAIT,
     * and 45 falls in a dead zone and changes nothing.
     */
    private void onOrientationChangedEvent(int orientation) {
        int endPosition = mLastRotatedTo;
        // Defaults to landscape; only the two portrait buckets override it, and the dead zone sets
        // -1, which never matches a configuration.
        int screenOrientation = Configuration.ORIENTATION_LANDSCAPE;

        if ((orientation >= 320 && orientation < 360) || (orientation >= 0 && orientation <= 40)) {
            endPosition = PORTRAIT;
            screenOrientation = Configuration.ORIENTATION_PORTRAIT;
        } else if (orientation >= 230 && orientation <= 310) {
            endPosition = REVERSE_LANDSCAPE;
        } else if (orientation >= 140 && orientation <= 220) {
            endPosition = REVERSE_PORTRAIT;
            screenOrientation = Configuration.ORIENTATION_PORTRAIT;
        } else if (orientation >= 50 && orientation <= 130) {
            endPosition = -90;
        } else {
            // in-between or unknown angle: matches no screen orientation
            screenOrientation = -1;
        }

        // Acts only when the bucket changes and agrees with the current configuration orientation.
        // This ignores tilts the screen has not followed, and it catches 90-to-(-90) flips that
        // stay in landscape and raise no configuration change.
        if (endPosition != mLastRotatedTo && screenOrientation == mScreenOrientation) {
            VisionToastController.getInstance()
                                 .addListener(this);
            final int rotation = endPosition;
            // Posting runs the navigation bar check on the panel's message queue with the new
            // bucket instead of the display rotation.
            mOverlayedFrame.post(() -> {
                mNavigationBarGravity = getNavigationBarGravity(rotation);
                if (mNavigationBarGravity == mHUDside) {
                    swapSide();
                }
            });
            mLastRotatedTo = endPosition;
        }
    }

    /**
     * Builds the toast window around a RecyclerView bound to the controller's visible-message
     * list, which onPostNewMessage and onRemoveMessage refresh. Swiping a row left or right
     * destructs its message.
     */
    private View createToastView(final LayoutInflater layoutInflater) {
        @SuppressLint("InflateParams") final View view = layoutInflater.inflate(R.layout.vision_toast_desktop, null, false);
        RecyclerView recyclerList = (RecyclerView) view.findViewById(R.id.vision_toast_window__recycler_list_toast);
        recyclerList.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerListToastAdapter = new ToastAdapterHUD(this, VisionToastController.getInstance()
                                                                                .getListVisibleMessage());
        recyclerList.setAdapter(mRecyclerListToastAdapter);
        // The list grows and shrinks with the message count, so its size is not fixed.
        recyclerList.setHasFixedSize(false);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback
                (ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.LEFT | ItemTouchHelper
                        .RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView
                    .ViewHolder target) {
                // Returning false turns off drag-to-reorder; only swipes are handled.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // Only ToastAdapter holders carry a message to destruct.
                if (viewHolder instanceof ToastAdapter.ToastViewHolder) {
                    ToastAdapter.ToastViewHolder toastViewHolder = (ToastAdapter.ToastViewHolder) viewHolder;
                    toastViewHolder.getMessage()
                                   .destruct();
                }
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerList);
        return view;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean stopService(Intent name) {
        // Drops the toast listener before delegating the stop request.
        ANWDebug.log(TAG, "Stop Sharing service");
        VisionToastController.getInstance()
                             .removeListener(this);
        return super.stopService(name);
    }


    /**
     * Animates the panel to x = 0 (fully shown) or to -mHUDTranslationX (collapsed); does nothing
     * once onDestroy has cleared the frame.
     */
    private void showHUD(boolean show) {
        if (mOverlayedFrame == null) {
            return;
        }
        if (show) {
            translateLayout(mOverlayedFrame, 0);
        } else {
            translateLayout(mOverlayedFrame, -mHUDTranslationX);
        }
    }

    /**
     * Animates params.x from its current value to end over 500 ms. Each frame writes into the same
     * LayoutParams object the window holds and pushes it, skipping the push if the service was
     * torn down mid-animation.
     */
    private void translateLayout(View view, int end) {
        final WindowManager.LayoutParams windowManagerParams = (WindowManager.LayoutParams) view.getLayoutParams();
        final ValueAnimator animator = ValueAnimator.ofInt(windowManagerParams.x, end);
        animator.addUpdateListener(valueAnimator -> {
            windowManagerParams.x = (Integer) valueAnimator.getAnimatedValue();
            if (wm != null && mOverlayedFrame != null) {
                wm.updateViewLayout(mOverlayedFrame, windowManagerParams);
            }
        });
        animator.setDuration(500);
        animator.start();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        try {
            super.onConfigurationChanged(configuration);
            // Recenters the panel vertically, since the old y offset may exceed the drag bound for
            // the new screen height.
            mInitY = 0;
            WindowManager.LayoutParams param = (WindowManager.LayoutParams) mOverlayedFrame.getLayoutParams();
            param.y = 0;
            wm.updateViewLayout(mOverlayedFrame, param);

            // Acts only when the orientation class changes; the LOLLIPOP gate covers the
            // ScreenSharingController calls.
            if (configuration.orientation != mScreenOrientation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ScreenSharingController.getInstance()
                                       .requestKeyFrame();
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mScreenHeight = size.y;
                } else {
                    mScreenHeight = size.y;
                }
                // Stored so onOrientationChangedEvent compares sensor buckets against the new
                // orientation.
                mScreenOrientation = configuration.orientation;

                VisionToastController.getInstance()
                                     .addListener(this);
                // Posted so the navigation bar check and possible swap run after the configuration
                // change is handled.
                mOverlayedFrame.post(() -> {
                    mNavigationBarGravity = getNavigationBarGravity();
                    ANWDebug.log(TAG, "Navigation bar is " + mNavigationBarGravity + " - mHUDSide is " + mHUDside + " Orientation " +
                            "is " + mScreenOrientation);
                    if (mNavigationBarGravity == mHUDside) {
                        ANWDebug.log(TAG, "Swap HUD Side");
                        swapSide();
                    }
                });
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onDestroy() {
        // Fields are nulled after their windows are removed, so the null checks in showHUD,
        // translateLayout, onPostNewMessage and onRemoveMessage skip work that arrives late.
        try {
            super.onDestroy();
            VisionToastController.getInstance()
                                 .removeListener(this);
            // Unregistered before the toast window is removed, so onEventReceived is not delivered
            // after teardown.
            MainServiceController.getInstance()
                                 .unregisterToEventBus(this);
            if (mOrientationListener != null) {
                mOrientationListener.disable();
                mOrientationListener = null;
            }
            if (mOverlayedFrame != null) {
                wm.removeView(mOverlayedFrame);
                mOverlayedFrame = null;
            }
            if (mBorder != null) {
                wm.removeView(mBorder);
                mBorder = null;
            }
            if (mToastFrame != null) {
                wm.removeView(mToastFrame);
                mToastFrame = null;
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            if (view == mMoveButtonLeft || view == mMoveButtonRight) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The panel's on-screen top is recorded only on the first press after creation
                    // or a configuration change.
                    if (mInitY == 0) {
                        int[] location = new int[2];
                        mOverlayedFrame.getLocationOnScreen(location);
                        mInitY = location[1];
                    }
                    mGetRawX = event.getRawX();
                    mGetRawY = event.getRawY();
                    mIsSwapping = false;
                    moving = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    WindowManager.LayoutParams windowManagerParams = (WindowManager.LayoutParams) mOverlayedFrame.getLayoutParams();

                    int x_cord = (int) (event.getRawX() - mGetRawX);
                    int y_cord = (int) (event.getRawY() - mGetRawY);

                    // Moves under 10 px vertically are dropped without updating the reference
                    // point, so small jitter builds up until it passes 10 px; because this returns
                    // first, a side swap also needs at least 10 px of vertical change.
                    if (Math.abs(y_cord) < 10) {
                        return false;
                    }
                    // A horizontal sweep over 100 px swaps sides once per gesture, but only when
                    // there is no navigation bar or it sits at the bottom (gravity 0).
                    if (Math.abs(x_cord) > 100 && !mIsSwapping) {
                        if (mNavigationBarGravity == 0) {
                            mIsSwapping = true;
                            swapSide();
                            return false;
                        }
                    }
                    // The bound is counted from the vertical center. For example, a 1920 px screen
                    // and a 400 px panel give a limit of 760, so y stays strictly between -760 and
                    // 760 and the panel never crosses the top or bottom edge.
                    int limit = mScreenHeight / 2 - mOverlayedFrame.getHeight() / 2;
                    if (windowManagerParams.y + y_cord > -limit && windowManagerParams.y + y_cord < limit) {
                        windowManagerParams.y += y_cord;
                        wm.updateViewLayout(mOverlayedFrame, windowManagerParams);
                    }
                    mGetRawX = event.getRawX();
                    mGetRawY = event.getRawY();
                    moving = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Consuming the release keeps onClick from toggling the slide state after a
                    // drag.
                    if (moving) {
                        return true;
                    }
                }
            } else if (view == mBorder) {
                // In cursor mode a press starts a new trail, moves extend it, and release or
                // cancel clears it.
                if (mCursorVisible) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mBorder.showCursor(event.getRawX(), event.getRawY(), true);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mBorder.showCursor(event.getRawX(), event.getRawY(), false);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        mBorder.hideCursor();
                    }
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        return false;
    }

    /**
     * Flips the docked edge, switches which inner layout is shown, and re-anchors the window's
     * gravity; params.x is kept, so a collapsed panel stays collapsed against the new edge.
     */
    private void swapSide() {
        try {
            mHUDside = (mHUDside == Gravity.LEFT) ? Gravity.RIGHT : Gravity.LEFT;
            setHUDVisibility();

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) mOverlayedFrame.getLayoutParams();
            params.gravity = Gravity.CENTER_VERTICAL | mHUDside;
            wm.updateViewLayout(mOverlayedFrame, params);
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Shows exactly one inner layout: the left layout when docked right and the right layout when
     * docked left.
     */
    private void setHUDVisibility() {
        View left = mOverlayedFrame.findViewById(R.id.vision_screen_sharing_hud_layout_left);
        View right = mOverlayedFrame.findViewById(R.id.vision_screen_sharing_hud_layout_right);
        if (mHUDside == Gravity.RIGHT) {
            left.setVisibility(View.VISIBLE);
            right.setVisibility(View.GONE);
        } else {
            left.setVisibility(View.GONE);
            right.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cursor mode flag, toggled by the cursor buttons and read by onTouch to decide whether border
     * touches draw.
     */
    boolean mCursorVisible = false;

    @Override
    public void onClick(View view) {
        // Handles three groups of buttons, and the left and right copies of each button behave the
        // same.
        if (view == mCursorButtonLeft || view == mCursorIconLeft ||
                view == mCursorButtonRight || view == mCursorIconRight) {
            // Clearing FLAG_NOT_TOUCHABLE makes the full-screen border take every touch, so apps
            // beneath get none while cursor mode is on; setting it hands touches back to them.
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) mBorder.getLayoutParams();
            mCursorVisible = !mCursorVisible;
            if (mCursorVisible) {
                ((TextView) mCursorButtonLeft).setText(getResources().getText(R.string.vision_screensharing_hud_hidecursor));
                ((TextView) mCursorButtonRight).setText(getResources().getText(R.string.vision_screensharing_hud_hidecursor));
                params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            } else {
                // Calls to ScreenSharingController are gated to API 21 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ScreenSharingController.getInstance()
                                           .hideCursor();
                }
                ((TextView) mCursorButtonLeft).setText(getResources().getText(R.string.vision_screensharing_hud_showcursor));
                ((TextView) mCursorButtonRight).setText(getResources().getText(R.string.vision_screensharing_hud_showcursor));
                params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            }
            wm.updateViewLayout(mBorder, params);
        } else if (view == mQuitButtonLeft || view == mQuitIconLeft ||
                view == mQuitButtonRight || view == mQuitIconRight) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ScreenSharingController.getInstance()
                                       .stopSharing(true);
            }
        } else if (view == mMoveButtonLeft || view == mMoveButtonRight) {
            // The first click slides the panel open and schedules collapse after 5 s. A second
            // click collapses it at once and removes the pending callback so it does not run
            // later.
            if (!mAutoHide) {
                showHUD(true);
                mAutoHide = true;
                mOverlayedFrame.postDelayed(mAutoHideRunnable, 5000);
            } else {
                showHUD(false);
                mAutoHide = false;
                mOverlayedFrame.removeCallbacks(mAutoHideRunnable);
            }
        }
    }

    /**
     * With no rotation given, the current configuration and the display rotation are used.
     */
    private int getNavigationBarGravity() {
        return getNavigationBarGravity(null);
    }

    /**
     * @return navigation bar gravity (Gravity.LEFT or Gravity.RIGHT), or 0 when there is none or it is at the bottom
     */
    private int getNavigationBarGravity(@Nullable Integer rotation) {
        boolean hasNavigation = hasNavBar();
        if (!hasNavigation) {
            return 0;
        }
        // Portrait, whether from the configuration or from bucket 0 or 180, yields 0.
        if ((rotation == null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ||
                (rotation != null && (rotation == PORTRAIT || rotation == REVERSE_PORTRAIT))) {
            return 0;
        }
        // up to Android 7.1 the navigation bar is always on the right in landscape
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return Gravity.RIGHT;
        }
        // Display ROTATION_90 or bucket 90 gives RIGHT, and anything else gives LEFT; for example,
        // bucket -90 from sensor angles 50 to 130 gives LEFT.
        return (rotation == null && wm.getDefaultDisplay().getRotation() == Surface.ROTATION_90)
                || (rotation != null && rotation == 90) ? Gravity.RIGHT : Gravity.LEFT;

    }


    /**
     * Reads the framework's config_showNavigationBar bool resource by name; a lookup that finds
     * nothing returns id 0, giving false.
     */
    public boolean hasNavBar() {
        int id = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && getResources().getBoolean(id);
    }

    /**
     * Only while the app is in the background, makes the toast window touchable so rows can be
     * tapped or swiped, then rebinds every visible row on the view's thread.
     */
    @Override
    public void onPostNewMessage() {
        try {
            if (mToastFrame == null || !VisionBackgroundController.getInstance()
                                                                  .isInBackground()) {
                return;
            }
            mToastFrame.post(() -> {
                try {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) mToastFrame.getLayoutParams();
                    params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                    wm.updateViewLayout(mToastFrame, params);

                    // Rebinds the whole current list instead of one row, so any changed or added
                    // message is drawn.
                    mRecyclerListToastAdapter.notifyItemRangeChanged(0,
                                                                     VisionToastController.getInstance()
                                                                                          .getListVisibleMessage()
                                                                                          .size());
                } catch (Exception e) {
                    ANWDebug.log(TAG, e);
                }
            });
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    public void onRemoveMessage(final boolean delayed, final int entryAtIndex) {
        if (mToastFrame == null) {
            return;
        }
        mToastFrame.post(() -> {
            try {
                if (mRecyclerListToastAdapter.getItemCount() == 0) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) mToastFrame.getLayoutParams();
                    params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                    wm.updateViewLayout(mToastFrame, params);
                }
                // A delayed removal is shown as the first row leaving and a row appearing at
                // entryAtIndex; otherwise the whole list is refreshed.
                if (delayed) {
                    mRecyclerListToastAdapter.notifyItemRemoved(0);
                    mRecyclerListToastAdapter.notifyItemInserted(entryAtIndex);
                } else {
                    mRecyclerListToastAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                ANWDebug.log(TAG, e);
            }
        });
    }

    @Subscribe
    public void onEventReceived(InternalEvent internalEvent) {
        internalEvent.getBundle();
        switch (internalEvent.getType()) {
            case BACKGROUND_MANAGER_ON_BACKGROUND:
                mToastFrame.post(() -> mToastFrame.setVisibility(View.VISIBLE));
                break;
            case BACKGROUND_MANAGER_ON_FOREGROUND:
                mToastFrame.post(() -> mToastFrame.setVisibility(View.GONE));
                break;
        }
    }

    /**
     * Reuses ToastAdapter but builds holders whose click also closes the overlay interaction.
     */
    private class ToastAdapterHUD extends ToastAdapter {
        public ToastAdapterHUD(Context context, ArrayList<VisionToastMessage> messages) {
            super(context, messages);
        }

        public class ToastViewHolderHUD extends ToastViewHolder {
            ToastViewHolderHUD(View itemView) {
                super(itemView);
            }

            @Override
            public void onClick(View v) {
                try {
                    getMessage().destruct();
                    VisionBackgroundController.getInstance()
                                              .bringAppToFront();
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) mToastFrame.getLayoutParams();
                    params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                    wm.updateViewLayout(mToastFrame, params);
                    super.onClick(v);
                } catch (Exception e) {
                    ANWDebug.log(TAG, e);
                }
            }
        }

        @Override
        public ToastViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            @SuppressLint("InflateParams") View view = LayoutInflater.from(mContext)
                                                                     .inflate(R.layout.vision_toast_message, null);
            return new ToastViewHolderHUD(view);
        }
    }

    /**
     * Full-screen view that draws the finger trail as a smoothed path plus a fading circle at the
     * press point, and forwards each point to the sharing controller.
     */
    private class CursorLayout extends View {
        boolean mShowCursor = false;
        private final Paint mCursorPaint;
        private final Paint mPathPaint;
        private Path mPath;
        private Circle mFirstCircle = null;
        private float mPreviousX, mPreviousY;
        /**
         * Starting alpha of the circle paint, restored by hideCursor before the next press.
         */
        private final int mInitAlpha;

        public CursorLayout(Context context) {
            super(context);

            mCursorPaint = new Paint();
            mCursorPaint.setAntiAlias(true);
            mCursorPaint.setColor(getResources().getColor(R.color.lightRedLanrotor));
            mCursorPaint.setShadowLayer(25f, 5.0f, 5.0f, Color.RED);
            mInitAlpha = mCursorPaint.getAlpha();

            mPathPaint = new Paint(Paint.DITHER_FLAG);
            mPathPaint.setColor(getResources().getColor(R.color.lightRedLanrotor));
            mPathPaint.setStyle(Paint.Style.STROKE);
            mPathPaint.setStrokeJoin(Paint.Join.ROUND);
            mPathPaint.setStrokeCap(Paint.Cap.ROUND);
            mPathPaint.setStrokeWidth(12f);
            mPathPaint.setAntiAlias(true);
            mPathPaint.setDither(true);
            mPathPaint.setShadowLayer(10f, 5.0f, 5.0f, Color.RED);

            mPath = new Path();
        }


        /**
         * The first press starts a new subpath and a 20 dp circle; later points add quadratic
         * segments. Each call lowers the circle alpha by 10, so an opaque 255 reaches 0 on the
         * 26th call, and the 27th removes the circle.
         */
        public void showCursor(float x, float y, boolean firstPress) {

            if (firstPress) {
                mFirstCircle = new Circle(x, y, CompatUtils.dp2px(getContext(), 20));
                mPath.moveTo(x, y);
            } else {
                // Uses the previous point as control and the midpoint as end; for example,
                // previous (100,100) and new (120,110) curve toward (110,105), which smooths the
                // trail.
                mPath.quadTo(mPreviousX, mPreviousY, (x + mPreviousX) / 2, (y + mPreviousY) / 2);
            }
            if (mFirstCircle != null) {
                if (mCursorPaint.getAlpha() > 0) {
                    mCursorPaint.setAlpha(Math.max(0, mCursorPaint.getAlpha() - 10));
                } else {
                    mFirstCircle = null;
                }
            }

            this.mPreviousX = x;
            this.mPreviousY = y;

            mShowCursor = true;
            invalidate();
            // Raw screen coordinates are passed truncated to int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ScreenSharingController.getInstance()
                                       .setCursor((int) x, (int) y);
            }
        }

        /**
         * Clears the trail and circle and restores the paint alpha so the next press starts fresh.
         */
        public void hideCursor() {
            mShowCursor = false;
            mFirstCircle = null;
            mCursorPaint.setAlpha(mInitAlpha);
            mPath.reset();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Nothing is drawn outside cursor mode, leaving only the border background.
            if (mShowCursor) {
                canvas.drawPath(mPath, mPathPaint);
                if (mFirstCircle != null) {
                    canvas.drawCircle(mFirstCircle.X, mFirstCircle.Y, mFirstCircle.Radius, mCursorPaint);
                }
            }
        }

        /**
         * Center and radius of the press-point circle drawn in onDraw.
         */
        private class Circle {
            public float X;
            public float Y;
            public float Radius;

            public Circle(float x, float y, float Radius) {
                this.X = x;
                this.Y = y;
                this.Radius = Radius;
            }
        }
    }
}
