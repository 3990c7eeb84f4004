package com.sydabex.login;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sydabex.FragmentActivityBase;
import com.sydabex.R;
import com.sydabex.activities.DispatcherActivity;
import com.sydabex.activities.SplashScreenActivity;
import com.sydabex.activities.components.AppMessageDialogFragment;
import com.sydabex.activities.components.AutoCompleteTextViewWithKeyboardHandler;
import com.sydabex.anywhere.controllers.ANWDialController;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.anywhere.util.ANWCache;
import com.sydabex.common.components.AnimateButton;
import com.sydabex.common.components.EditTextWithKeyboardHandler;
import com.sydabex.common.components.IEditTextListener;
import com.sydabex.common.components.SmoothCheckBoxWithText;
import com.sydabex.common.components.carouselview.CarouselView;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.NetworkController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.service.MainService;
import com.sydabex.common.service.MainServiceController;
import com.sydabex.common.service.eventListeners.IConnectionListener;
import com.sydabex.common.tools.CompatUtils;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.ViewObserverHelper;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.settings.SettingsActivity;
import com.sydabex.vision.controllers.VisionChatController;
import com.sydabex.vision.controllers.VisionDialController;
import com.sydabex.vision.lobby.LobbyActivity;
import com.sydabex.vision.service.CalendarJobService;
import com.sydabex.vision.service.CalendarScanReceiver;
import com.sydabex.webex.activities.WBXVoipActivity;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends FragmentActivityBase implements IEditTextListener, IConnectionListener, View.OnClickListener, LoginContract.View {

    /**
     * Widths are in pixels as returned by getWidth.
     */
    public static final int MIN_WIDTH_BEFORE_MARGINS = 900;
    public static final int MARGIN_SIZE_IN_PERCENT = 10;

    public final static int TAB_ANIM_DURATION = 1100;
    /**
     * Alpha out of 255 for the open panel background.
     */
    public final static int ALPHA_LOGIN_PANEL = 180;

    private AppMessageDialogFragment mWaitModeratorDialog = null;
    /**
     * Non-null only while a login is in progress. It holds the login button that started the
     * login.
     */
    private Button mConnectingBt = null;
    private View mLoginHeader;
    private View mLoginIam;
    private Button mModBt;
    private Button mPartBt;
    private ViewFlipper mFlipper;
    private ScrollView mLoginScrollView;
    private View mViewtabContent;
    private View mLoginSpace;
    private int mFlipperHeight;
    private Tab mTabOpened;
    private View mFocusedField = null;
    private boolean mCancelling = false;
    private CharSequence mModBtInitText;
    private CharSequence mPartBtInitText;
    private View[] mlabelTextViewCollection;
    private CarouselView customCarouselView;
    private ImageView[] mImageResourceCollection;
    private ImageController.BitmapWithKey[] mBitmapsWithKeyCollection;
    private LoadImageTask mLoadImageTask = null;
    /**
     * While true, popups are deferred as flags and replayed in onResume.
     */
    private boolean mPaused = false;
    private boolean mShowWaitForModeratorPopup = false;
    private boolean mShowConnectionFailedPopup = false;
    private boolean mShowConnectionErrorPopup = false;
    /**
     * Set while waiting for a moderator after auto-login, to keep the participant form on screen.
     */
    private boolean mKeepPartFormOpen = false;
    private String mErrorMessage = "";
    private boolean loginSuccessfulForVision;
    private boolean isWaitingForPermission;
    private LoginContract.Presenter mPresenter;

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    private Animation mAnim_out_left;
    private Animation mAnim_out_right;
    private Animation mAnim_in_right;
    private Animation mAnim_in_left;

    private boolean _permissionDeniedDialogOpened = false;

    private List<View> mCarouselPages;

    private static final String TAG = "LoginActivity";

    /**
     * Tab data tags
     */
    private enum Tab {

        /**
         * NONE means the carousel is visible and playing.
         */
        NONE,
        PARTICIPANT,
        MODERATOR
    }

    /**
     * The order must match the carousel sentences. Indices are also sent to the lobby.
     */
    final int[] mCarouselImages = new int[]{
            R.drawable.login_image_1,
            R.drawable.login_image_2,
            R.drawable.login_image_3,
            R.drawable.login_image_4,
            R.drawable.login_image_5
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_login);
            mPresenter = new LoginPresenter(getApplicationContext(), this);
            initCarousel();

            mViewtabContent = findViewById(R.id.logintab_layout);
            mLoginSpace = findViewById(R.id.login_space);
            mLoginIam = findViewById(R.id.login_iam);
            mLoginScrollView = findViewById(R.id.login_scrollview);
            mFlipper = findViewById(R.id.tabcontent);
            mLoginHeader = findViewById(R.id.login_header);
            // Save initial button text
            mModBtInitText = ((Button) findViewById(R.id.login_mod_bt)).getText();
            mPartBtInitText = ((Button) findViewById(R.id.login_part_bt)).getText();

            // Listeners
            findViewById(R.id.login_mod_bt).setOnClickListener(this);
            findViewById(R.id.login_part_bt).setOnClickListener(this);

            mAnim_in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
            mAnim_in_right = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            mAnim_out_left = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
            mAnim_out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

            mFlipper.setAutoStart(false);

            // Forward scroll view touches to the carousel while no tab is opened
            mLoginScrollView.setOnTouchListener((View arg0, MotionEvent event) -> {
                // If tab closed
                if (mTabOpened == Tab.NONE)
                    customCarouselView.onTouchEvent(event);
                return true;
            });

            // Initialize navigation tabs
            mPartBt = findViewById(R.id.participant_bt);
            mPartBt.setOnClickListener(this);
            create2LinesButton(mPartBt, getString(R.string.common_login_participant_button), getString(R.string.common_login_participant_button_subtitle));

            mModBt = findViewById(R.id.moderator_bt);
            mModBt.setOnClickListener(this);
            create2LinesButton(mModBt, getString(R.string.common_login_moderator_button), getString(R.string.common_login_moderator_button_subtitle));

            mTabOpened = Tab.NONE;

            // Reduce width of the content if required
            ViewObserverHelper.execute(mViewtabContent, new ViewObserverHelper.ViewObserverCallback() {
                public void execute() {
                    // Margins are 10 px on each side by default. Views wider than 900 px use 10 %
                    // of the width instead, for example 1200 px gives 120 px per side.
                    int margin = 10;
                    if (mViewtabContent.getWidth() > MIN_WIDTH_BEFORE_MARGINS) {
                        // Use a percentage of the width as margin on wide screens
                        margin = (mViewtabContent.getWidth() * MARGIN_SIZE_IN_PERCENT) / 100;
                    }

                    ((ViewGroup.MarginLayoutParams) mViewtabContent.getLayoutParams()).leftMargin = margin;
                    ((ViewGroup.MarginLayoutParams) mViewtabContent.getLayoutParams()).rightMargin = margin;
                }
            });

            // Event listener on text fields
            View hiddenFocus = findViewById(R.id.login_hiddenFocus);
            ((EditTextWithKeyboardHandler) findViewById(R.id.partNameTb)).setEditTextListener(this, hiddenFocus, this);

            ((EditTextWithKeyboardHandler) findViewById(R.id.partLoginTb)).setEditTextListener(this, hiddenFocus, this);

            // Set Privacy policy string action
            TextView partPrivacyTextView = findViewById(R.id.privacy_policy_textview_part);
            partPrivacyTextView.setText(Html.fromHtml(getResources().getString(R.string.common_gdpr_link)));
            partPrivacyTextView.setMovementMethod(LinkMovementMethod.getInstance());

            TextView modPrivacyTextView = findViewById(R.id.privacy_policy_textview_mod);
            modPrivacyTextView.setText(Html.fromHtml(getResources().getString(R.string.common_gdpr_link)));
            modPrivacyTextView.setMovementMethod(LinkMovementMethod.getInstance());

            ((EditTextWithKeyboardHandler) findViewById(R.id.partPasswordTb)).setEditTextListener(this, hiddenFocus, this);
            ((EditTextWithKeyboardHandler) findViewById(R.id.partPasswordTb)).setOnEditorActionListener(new EditText.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Handle pressing "Done" button
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        loginParticipant();
                        return true;
                    } else return false;
                }
            });

            ((AutoCompleteTextViewWithKeyboardHandler) findViewById(R.id.modLoginTb)).setEditTextListener(this, hiddenFocus, this);
            ((EditTextWithKeyboardHandler) findViewById(R.id.modPasswordTb)).setEditTextListener(this, hiddenFocus, this);
            ((EditTextWithKeyboardHandler) findViewById(R.id.modPasswordTb)).setOnEditorActionListener(new EditText.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Handle pressing "Done" button
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        loginModerator();
                        return true;
                    } else return false;
                }
            });

            // Set page height when keyboard displayed
            final View loginBase = findViewById(R.id.login_base);
            // This runs on every layout pass of the login base, including when the keyboard opens
            // or closes. It keeps the flipper sized to the space left below the tab buttons, or to
            // its tallest form where that needs more (a small screen).
            mGlobalLayoutListener = () -> {
                // Listens whenever the activity view is updated, eg. when the keyboard is opened

                // r will be populated with the coordinates of the view area still visible.
                int previousHeight = loginBase.getHeight();
                Rect r = new Rect();
                loginBase.getWindowVisibleDisplayFrame(r);
                int newHeight = r.bottom - r.top;

                // Recalculate flipper size
                int height = ((View) mViewtabContent.getParent()).getHeight();
                int heightMargin = CompatUtils.dp2px(mViewtabContent.getContext(), 3); // Margin around test tab to allow user to close tab on click
                int heightOthers = mPartBt.getHeight() + mLoginIam.getHeight() + heightMargin;
                // Flipper height is the parent height minus the tab button, the label and the
                // margin. For example 1600 - (200 + 100 + 9) = 1291. The login space gets this
                // height so that, closed, only the tabs show; the flipper gets it too, or the height
                // of its tallest form where that is more, so that every control of a form fits.
                int newHeightFlipper = height - heightOthers;
                int heightForms = newHeightFlipper;
                for (int i = 0; i < mFlipper.getChildCount(); i++) {
                    mFlipper.getChildAt(i).measure(View.MeasureSpec.makeMeasureSpec(mFlipper.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
                    heightForms = Math.max(heightForms, mFlipper.getChildAt(i).getMeasuredHeight());
                }
                // A new layout only when a height changes: each layout calls this listener again.
                if (mLoginSpace.getLayoutParams().height != newHeightFlipper || mFlipperHeight != heightForms) {
                    mFlipper.getLayoutParams().height = heightForms;
                    mLoginSpace.getLayoutParams().height = newHeightFlipper;
                    mLoginSpace.requestLayout();
                }

                // Store flipper height for closing keyboard use
                mFlipperHeight = heightForms;

                // If this is resume and the keyboard was displayed we are in edit mode. To save the height value in this case. To limit size of the logo after keyboard leave
                if (isInEditMode() && ((previousHeight - newHeight) > 0) && mFlipper.getLayoutParams().height != newHeight) {
                    mFlipper.getLayoutParams().height = newHeight;
                    mFlipper.requestLayout();
                }

            };
            loginBase.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

            InitializeLoginData();

            // Removed again in onDestroy.
            MainServiceController.getInstance().addServiceListener(this);
            registerForContextMenu(mLoginIam);

            // Disable audio while on the login screen
            ANWDialController.getInstance().setAudioMode(this, ANWDialController.eAudioMode.NO_CALL);
            VisionDialController.getInstance().setAudioMode(this, VisionDialController.eAudioMode.NO_CALL);

            // Each one-shot flag is handled only when present and true. connectionError is routed
            // to connectionFailed like connectionFailed itself.
            Bundle extraParams = getIntent().getExtras();
            if (extraParams != null) {
                if (extraParams.containsKey("waitForModerator")) {
                    if (extraParams.getBoolean("waitForModerator")) {
                        extraParams.remove("waitForModerator");
                        displayWaitForModeratorPopup();
                    }
                }
                if (extraParams.containsKey("connectionFailed")) {
                    if (extraParams.getBoolean("connectionFailed")) {
                        extraParams.remove("connectionFailed");
                        connectionFailed(extraParams);
                    }
                }
                if (extraParams.containsKey("connectionError")) {
                    if (extraParams.getBoolean("connectionError")) {
                        extraParams.remove("connectionError");
                        connectionFailed(extraParams);
                    }
                }
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult called");
        // Only answers to the request made in askPermissions, which always uses code 103, are
        // handled; results for any other code are ignored.
        if (requestCode != 103) {
            return;
        }

        boolean everythingAuthorized = true;
        boolean calendarAccessAuthorized = false;
        boolean visionAuthorized = true;
        // Three verdicts come out of one pass. visionAuthorized needs both RECORD_AUDIO and
        // CAMERA. calendarAccessAuthorized is set when READ_CALENDAR was granted.
        // everythingAuthorized needs every permission except READ_CALENDAR, so refusing the
        // calendar never blocks a login.
        for (int i = 0; i < permissions.length; i++) {
            if ((permissions[i].equals(Manifest.permission.RECORD_AUDIO) || permissions[i].equals(
                    Manifest.permission.CAMERA)) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                visionAuthorized = false;
            }
            if (permissions[i].equals(Manifest.permission.READ_CALENDAR) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                calendarAccessAuthorized = true;
            }
            // We allow the user to refuse access to the calendar it is not something mandatory
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !permissions[i].equals(
                    Manifest.permission.READ_CALENDAR)) {
                everythingAuthorized = false;
            }
        }

        // The flag is set only by askPermissions and is cleared before any work, so a result
        // arriving without a pending request does nothing.
        if (isWaitingForPermission) {

            isWaitingForPermission = false;

            if (calendarAccessAuthorized) {
                // The periodic calendar job is only started on Android N and above, but the
                // immediate scan below runs on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    CalendarJobService.startJob(getApplicationContext());
                }
                // Scan calendar immediately because we are now allowed to
                CalendarScanReceiver.getInstance().scanCalendar(getApplicationContext());
            }

            // For a vision login only audio and camera count. Any other login needs every
            // non-calendar permission. Either refusal disconnects, restores the login button and
            // shows the denied dialog.
            if (loginSuccessfulForVision) {
                if (visionAuthorized) {
                    goToNextActivity(true);
                } else {
                    ConnectionController.getInstance().disconnect(false, true);
                    resetConnectionButton();
                    openPermissionDeniedDialog();
                }
            } else {
                if (everythingAuthorized) {
                    // A non-vision login is only marked connected here, after permissions, with
                    // isVision set to false in the event bundle.
                    Log.d(TAG, "XXX Broadcasting LOGIN_ON_SUCCESS");
                    Bundle bundleLoginOnSuccess = new Bundle();
                    bundleLoginOnSuccess.putBoolean("isVision", false);
                    MainServiceController.getInstance().getServiceInstance().postEventBus(InternalMessage.LOGIN_ON_SUCCESS, bundleLoginOnSuccess);
                    ConnectionController.getInstance().setIsConnected(true);
                    goToNextActivity(false);
                } else {
                    ConnectionController.getInstance().disconnect(false, true);
                    resetConnectionButton();
                    openPermissionDeniedDialog();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if(mLoadImageTask != null){
                mLoadImageTask.cancel(true);
                mLoadImageTask = null;
            }

            cleanCarousel();

            mKeepPartFormOpen = false;
            if (mGlobalLayoutListener != null) {
                // The layout listener is removed so it no longer fires during teardown.
                findViewById(R.id.login_base).getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
                mGlobalLayoutListener = null;
            }
            MainServiceController.getInstance().removeServiceListener(this);

            if (mPresenter != null) {
                // Matches registerToBusEvent in onResume. mPresenter is then nulled, so later
                // resumes skip registration.
                MainServiceController.getInstance().unregisterToEventBus(mPresenter);
                mPresenter = null;
            }
            super.onDestroy();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    /**
     * Code on exiting the current activity becomes not active, but still in background
     */
    @Override
    protected void onPause() {

        try {
            mPaused = true;

            // Bitmaps are released on every pause and loaded again in onResume through
            // initImagesOfCarousel.
            recycleImagesOfCarousel();

            // Close keyboard if opened
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
            // Stop on pause
            super.onPause();

            // When a tab is open, the carousel was already paused by onChangeTab.
            if (mTabOpened == Tab.NONE) customCarouselView.pauseCarousel();

            ANWDebug.log("Tomas", "ANWLogin.onPause(" + WBXVoipActivity.isWebExCrossLaunched + ", " + DispatcherActivity.uri + ")");
        } catch (Exception e) {

            ANWDebug.log(TAG, e);
        }
    }

    /**
     * OnResume
     */
    @Override
    protected void onResume() {
        try {
            ANWDebug.log(TAG, "onResume called");
            // Restart on resume
            super.onResume();

            mPaused = false;
            // The presenter is registered on every resume and unregistered only in onDestroy.
            if (mPresenter != null) mPresenter.registerToBusEvent();

            // Reset the gotkicked flag if user get back on the launch screen (after being kicked, for example)
            ConnectionController.getInstance().gotKicked(false);

            initImagesOfCarousel();

            /* Cross launch WebEx */
            ANWDebug.log("Tomas", "ANWLogin.onResume(" + WBXVoipActivity.isWebExCrossLaunched + ", " + DispatcherActivity.uri + ")");
            // A pending WebEx cross-launch is started again whenever this screen resumes with a
            // URI still set.
            if (WBXVoipActivity.isWebExCrossLaunched && DispatcherActivity.uri != null) {
                ANWDebug.log(TAG, "crossLaunch from the Login resume.");
                startActivity(new Intent(this, WBXVoipActivity.class).putExtra("uri", DispatcherActivity.uri));
            }

            // Reinitialize button text
            Button partButton = findViewById(R.id.login_part_bt);
            initButton(partButton, mPartBtInitText);
            Button modButton = findViewById(R.id.login_mod_bt);
            initButton(modButton, mModBtInitText);

            onResumeEditText();

            // Popups requested while paused were only recorded as flags. They are replayed here
            // now that the activity is in the foreground.
            if (mShowWaitForModeratorPopup) {
                displayWaitForModeratorPopup();
            } else {
                if (mWaitModeratorDialog != null) {
                    mWaitModeratorDialog.hide();
                    mWaitModeratorDialog = null;
                }
            }
            if (mShowConnectionFailedPopup) {
                connectionFailed(null);
            }
            if (mShowConnectionErrorPopup) {
                connectionError(mErrorMessage);
            }
            // With no tab open, the close animation runs again so the panel background and scroll
            // position return to the closed state, and the carousel restarts.
            if (mTabOpened == Tab.NONE) {
                closeOpenedTab();
                customCarouselView.playCarousel();
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Initialize carousel view with text and other objects associated to each page
     */
    private void initCarousel() {

        // The five sentences pair with mCarouselImages by index, so both lists must stay the same
        // length.
        String[] strings = new String[5];
        strings[0] = getString(R.string.common_login_sentence1);
        strings[1] = getString(R.string.common_login_sentence2);
        strings[2] = getString(R.string.common_login_sentence3);
        strings[3] = getString(R.string.common_login_sentence4);
        strings[4] = getString(R.string.common_login_sentence5);

        mCarouselPages = new ArrayList<>();
        mlabelTextViewCollection = new View[mCarouselImages.length];
        mImageResourceCollection = new ImageView[mCarouselImages.length];
        mBitmapsWithKeyCollection = new ImageController.BitmapWithKey[mCarouselImages.length];

        for (int i = 0; i < mCarouselImages.length; i++) {

            // Inflate views from xml
            View view = getLayoutInflater().inflate(R.layout.activity_login_carousel_view, null);
            TextView pageTextView = view.findViewById(R.id.common_activity_login_carousel_text);
            ImageView pageImageView = view.findViewById(R.id.common_activity_login_carousel_view);
            pageTextView.setText(strings[i]);

            // Collect views to be used in other functions
            mlabelTextViewCollection[i] = pageTextView;
            mImageResourceCollection[i] = pageImageView;

            mCarouselPages.add(view);

            view.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        customCarouselView = findViewById(R.id.common_activity_login_carousel);
        // A position outside the page list is logged and yields a null page.
        customCarouselView.setViewListener(position -> {
            try {
                return mCarouselPages.get(position);
            } catch (Exception e) {
                ANWDebug.log(TAG, e);
                return null;
            }
        });
        customCarouselView.setPageCount(mCarouselImages.length);
    }

    /**
     * Recycle images bitmap
     */
    private void recycleImagesOfCarousel() {

        // The image view drops its bitmap before the bitmap is recycled, so the view never draws a
        // recycled bitmap.
        for (int i = 0; i < mImageResourceCollection.length; i++) {
            mImageResourceCollection[i].setImageResource(0);

            // clear image from cache
            ImageController.getInstance().recycleBitmap(mBitmapsWithKeyCollection[i], "mBitmapsWithKeyCollection");
            mBitmapsWithKeyCollection[i] = null;
        }
    }

    /**
     * Load required bitmaps in cache, in background and draw current image(s) on the UI thread
     */
    private void initImagesOfCarousel() {

        // Load all others images by a background thread
        mLoadImageTask = new LoadImageTask();
        mLoadImageTask.execute();

        // Prepare the current image directly on the UI thread
        ImageController.BitmapWithKey bitmapWithKey = ImageController.getInstance().createBitmapFromResources(this, getResources(), mCarouselImages[customCarouselView.getCurrentItem()], "LoginActivityCarousel");
        mBitmapsWithKeyCollection[customCarouselView.getCurrentItem()] = bitmapWithKey;
        mImageResourceCollection[customCarouselView.getCurrentItem()].setImageBitmap(mBitmapsWithKeyCollection[customCarouselView.getCurrentItem()].bitmap);

        ANWDebug.log(TAG, "Update Image " + customCarouselView.getCurrentItem() + " in main thread");
    }
    /**
     * Destroy some data related to the carousel
     */
    private void cleanCarousel(){

        // Recycle all bitmaps from cache
        recycleImagesOfCarousel();

        // Clear array of label text view
        for (int i = 0; i < mImageResourceCollection.length; i++) {
            mlabelTextViewCollection[i] = null;
        }

        // Clear views allocated lists
        mImageResourceCollection = null;
        mlabelTextViewCollection = null;

        // Call carousel cleaner
        customCarouselView.cleanUp();
    }

    private boolean isInEditMode() {

        EditTextWithKeyboardHandler pTb = findViewById(R.id.partNameTb);
        EditTextWithKeyboardHandler pLoginTb = findViewById(R.id.partLoginTb);
        EditTextWithKeyboardHandler pPassword = findViewById(R.id.partPasswordTb);
        AutoCompleteTextViewWithKeyboardHandler mLoginTb = findViewById(R.id.modLoginTb);
        EditTextWithKeyboardHandler mPassword = findViewById(R.id.modPasswordTb);

        // True while any of the five login fields is in edit mode, which the layout listener uses
        // to detect the keyboard.
        return (pTb.isInEditMode || pLoginTb.isInEditMode || pPassword.isInEditMode || mLoginTb.isInEditMode || mPassword.isInEditMode);
    }

    private void onResumeEditText() {

        EditTextWithKeyboardHandler pTb = findViewById(R.id.partNameTb);
        EditTextWithKeyboardHandler pLoginTb = findViewById(R.id.partLoginTb);
        EditTextWithKeyboardHandler pPassword = findViewById(R.id.partPasswordTb);
        AutoCompleteTextViewWithKeyboardHandler mLoginTb = findViewById(R.id.modLoginTb);
        EditTextWithKeyboardHandler mPassword = findViewById(R.id.modPasswordTb);

        pTb.onResume();
        pLoginTb.onResume();
        pPassword.onResume();
        mLoginTb.onResume();
        mPassword.onResume();

    }

    private void leaveEditText() {

        EditTextWithKeyboardHandler pTb = findViewById(R.id.partNameTb);
        EditTextWithKeyboardHandler pLoginTb = findViewById(R.id.partLoginTb);
        EditTextWithKeyboardHandler pPassword = findViewById(R.id.partPasswordTb);
        AutoCompleteTextViewWithKeyboardHandler mLoginTb = findViewById(R.id.modLoginTb);
        EditTextWithKeyboardHandler mPassword = findViewById(R.id.modPasswordTb);

        // Close keyboard if opened
        if (pTb.isInEditMode) pTb.leaveEditText();
        if (pLoginTb.isInEditMode) pLoginTb.leaveEditText();
        if (pPassword.isInEditMode) pPassword.leaveEditText();
        if (mLoginTb.isInEditMode) mLoginTb.leaveEditText();
        if (mPassword.isInEditMode) mPassword.leaveEditText();
    }

    /**
     * Connection error.
     *
     * @param errorMessage optional error message
     */
    private void connectionError(String errorMessage) {
        try {
            if (!mPaused) {
                // Lock orientation to avoid losing current data
                lockOrientation();

                // check if we need to auto login
                if (SplashScreenActivity.getInstance() != null && SplashScreenActivity.getInstance().getAutoLoginParams() != null) {
                    getIntent().putExtras(SplashScreenActivity.getInstance().getAutoLoginParams());
                    this.InitializeLoginData();
                    SplashScreenActivity.getInstance().finish();
                }

                // The wait for a moderator, if any, ends with the error
                if (mWaitModeratorDialog != null) mWaitModeratorDialog.hide();
                // popup message
                String message = errorMessage;
                // An empty message falls back to the one stored while paused, so a replay from
                // onResume keeps the original text.
                if (Utils.isEmpty(errorMessage)) message = mErrorMessage;
                popupMessage(getString(R.string.login_connection_failed), message);

            } else {

                // While paused the error is kept and the popup is deferred to onResume.
                mErrorMessage = errorMessage;
                mShowConnectionErrorPopup = true;
            }
        } catch (Exception ex) {

            ANWDebug.log(TAG, ex.getMessage(), ANWDebug.eSeverityType.ERROR);
        }
    }

    /**
     * Start animations for tab opening and closing
     *
     * @param duration Opening/closing duration
     * @param opening  True if opening the tab, False if closing
     */
    protected void openTabAnimation(int duration, boolean opening) {

        try {
            final View v = (View) mViewtabContent.getParent();

            // Animate container background
            int colorFrom = opening ? 0 : ALPHA_LOGIN_PANEL;
            int colorTo = opening ? ALPHA_LOGIN_PANEL : 0;
            int baseColor = v.getContext().getResources().getColor(R.color.grayPopup);
            int colorFrom2 = Color.argb(colorFrom, Color.red(baseColor), Color.red(baseColor), Color.red(baseColor));
            int colorTo2 = Color.argb(colorTo, Color.red(baseColor), Color.red(baseColor), Color.red(baseColor));

            // Opening scrolls the panel up to the bottom of the scroll view. Closing scrolls back
            // to the top, revealing the carousel.
            int toY = opening ? mLoginScrollView.getBottom() : mLoginScrollView.getTop();

            ObjectAnimator colorAnimator = ObjectAnimator.ofObject(v, "backgroundColor", new ArgbEvaluator(), colorFrom2, colorTo2);
            ObjectAnimator positionAnimator = ObjectAnimator.ofInt(mLoginScrollView, "scrollY", toY);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(colorAnimator, positionAnimator);
            animatorSet.setDuration(duration);
            animatorSet.start();

            // Fade the carousel labels along with the panel
            updateTextAlpha(opening, duration);
            // The container takes clicks only while a tab is open.
            v.setClickable(opening);
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    private void updateTextAlpha(boolean opening, int duration) {

        try {
            // Can only be called if carousel is building
            if (mlabelTextViewCollection == null) return;

            AnimatorSet animatorSet = new AnimatorSet();
            for (int i = 0; i < mlabelTextViewCollection.length; i++) {
                if (mlabelTextViewCollection[i] != null)
                    animatorSet.play(ObjectAnimator.ofFloat(mlabelTextViewCollection[i], View.ALPHA, opening ? 1 : 0.2f, opening ? 0.2f : 1));
            }
            animatorSet.setDuration(duration);
            animatorSet.start();
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * On Click event
     */
    public void onClick(View view) {

        if ((view.getId() == R.id.participant_bt) || (view.getId() == R.id.moderator_bt)) {
            onChangeTab(view);
        } else if (view.getId() == R.id.login_part_bt) {
            onClickLoginParticipant(view);
        } else if (view.getId() == R.id.login_mod_bt) {
            onClickLoginModerator(view);
        }
    }

    /**
     * Change tab
     *
     * @param view selected tab title button
     */
    public void onChangeTab(View view) {
        try {
            final Button otherButtonView;
            final Tab tabs;
            final Animation viewInAnim, viewOutAnim;
            // Check which tab as been selected
            if (view == mPartBt) {
                otherButtonView = mModBt;
                tabs = Tab.PARTICIPANT;
                viewInAnim = mAnim_in_left;
                viewOutAnim = mAnim_out_right;
            } else {
                otherButtonView = mPartBt;
                tabs = Tab.MODERATOR;
                viewInAnim = mAnim_in_right;
                viewOutAnim = mAnim_out_left;
            }
            // Test if this is the same tab already open
            boolean sameTabOpened = ((view == mPartBt) && (mTabOpened == Tab.PARTICIPANT)) || ((view == mModBt) && (mTabOpened == Tab.MODERATOR));

            if (mTabOpened == Tab.NONE) // Test if need to open the tab
            {
                final View focusedField = mFocusedField;
                // Flipper child 0 is the participant form and child 1 is the moderator form. The
                // layout must keep that order.
                mFlipper.setDisplayedChild(view == mPartBt ? 0 : 1);
                openTabAnimation(TAB_ANIM_DURATION, true);
                mFocusedField = focusedField;
                view.setSelected(true);
                otherButtonView.setSelected(false);
                mTabOpened = tabs;
                // Stop carousel
                customCarouselView.pauseCarousel();
            } else if (!mKeepPartFormOpen) {
                if (sameTabOpened) // If same tab open
                {
                    closeOpenedTab();
                } else // Other tab open
                {
                    // With two children, showNext toggles to the other form. The in and out
                    // animations are chosen so the slide direction follows the tab that was
                    // tapped.
                    mFlipper.setInAnimation(viewInAnim);
                    mFlipper.setOutAnimation(viewOutAnim);
                    mTabOpened = tabs;
                    view.setSelected(true);
                    otherButtonView.setSelected(false);
                    mFlipper.showNext();
                }
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }
    
    /**
     * Close opened tab
     */
    public void closeOpenedTab() {
        
        ANWDebug.log(TAG, "closeOpenedTab called");
        openTabAnimation(TAB_ANIM_DURATION, false);
        mPartBt.setSelected(false);
        mModBt.setSelected(false);
        mTabOpened = Tab.NONE;

        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Start carousel
        customCarouselView.playCarousel();
    }
    
    /**
     * Handle back button when in login panel
     */
    public void onBackPressed() {
        try {

            // Don't handle back button while trying to connect or cancel
            if ((mConnectingBt != null) || mCancelling) return;

            if (mTabOpened == Tab.PARTICIPANT) {
                // Change tab to close opened one
                onChangeTab(mPartBt);
            } else if (mTabOpened == Tab.MODERATOR) {
                // Change tab to close opened one
                onChangeTab(mModBt);
            } else {
                // perform back button to exit the app
                super.onBackPressed();
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }
    
    /**
     * Called when the text fields are leaving edit mode
     */
    public void onEditTextLeave() {

        try {

            mLoginHeader.setVisibility(View.VISIBLE);

            // Restore the flipper height manually when the keyboard is removed
            mFlipper.getLayoutParams().height = mFlipperHeight;
            ViewObserverHelper.execute(mFlipper, new ViewObserverHelper.ViewObserverCallback() {
                public void execute() {
                    // The scroll waits until the flipper has been laid out at its restored height,
                    // so the panel stays scrolled fully into view.
                    mLoginScrollView.scrollTo(mLoginScrollView.getScrollX(), mLoginScrollView.getBottom());
                }
            });
        } catch (Exception ex) {

            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Function called when the textFields are getting focus
     */
    public void onEditTextEnter() {

        try {
            // The header is hidden while typing to free room above the keyboard. onEditTextLeave
            // shows it again.
            mLoginHeader.setVisibility(View.GONE);

            if (mTabOpened == Tab.PARTICIPANT) {
                // Reinitialize button text
                Button partButton = findViewById(R.id.login_part_bt);
                // Editing a field restores the open tab's login button, stopping its loading
                // animation and making it clickable again. mConnectingBt is left as it is.
                initButton(partButton, mPartBtInitText);
            } else if (mTabOpened == Tab.MODERATOR) {
                // Reinitialize button text
                Button modButton = findViewById(R.id.login_mod_bt);
                initButton(modButton, mModBtInitText);
            }
        } catch (Exception ex) {

            ANWDebug.log(TAG, ex);
        }
    }


    /**
     * On Click Login button
     *
     * @param view View
     */
    public void onClickLoginParticipant(View view) {
        try {
            if (mConnectingBt == null) {
                loginParticipant();
            } else if ((mConnectingBt == view) && !mCancelling) {
                cancelLoginParticipant((Button) view);
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Cancel the login to conference
     */
    private void cancelLoginParticipant(final Button button) {

        try {
            // Can be cancelled, stop connection process by reinitializing connection controller
            if (!mCancelling && !ConnectionController.getInstance().isCancelledLogin()) {
                mCancelling = true;
                mPresenter.cancelLoginInProgress(false);
                button.setBackgroundResource(R.drawable.button_with_text_shape_grey);

                // Prevent user to press multiple time when button is grey
                final Handler handler = new Handler();
                // For 1000 ms mCancelling stays true. During that time login, a second cancel and
                // the back button are all refused. After it, the button returns to its initial red
                // state and the lock is cleared.
                handler.postDelayed(() -> {
                    mConnectingBt = null;
                    mCancelling = false;
                    button.setText(mPartBtInitText);
                    button.setBackgroundResource(R.drawable.button_with_text_shape_red);

                    // Hide the progress bar
                    ((AnimateButton) button).stopLoadingAnimation();
                    unlockOrientation();
                }, 1000);
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * On Click Login button
     */
    public void onClickLoginModerator(View view) {
        try {
            if (mConnectingBt == null) {
                loginModerator();
            } else if ((mConnectingBt == view) && !mCancelling) {
                cancelLoginModerator((Button) view);
            }
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Cancel the login to conference
     */
    private void cancelLoginModerator(final Button button) {

        try {
            if (!mCancelling) {
                // Stop connection process by reinitializing connection controller
                mCancelling = true;
                mPresenter.cancelLoginInProgress(false);
                button.setBackgroundResource(R.drawable.button_with_text_shape_grey);

                // Prevent user to press multiple time when button is grey
                final Handler handler = new Handler();
                // Same 1000 ms grace period as the participant cancel. Only mCancelling guards it
                // here.
                handler.postDelayed(() -> {
                    mConnectingBt = null;
                    mCancelling = false;
                    button.setText(mModBtInitText);
                    button.setBackgroundResource(R.drawable.button_with_text_shape_red);

                    // Hide the progress bar
                    ((AnimateButton) button).stopLoadingAnimation();
                    unlockOrientation();
                }, 1000);
            }

        } catch (Exception ex) {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Method that resume or prefill informations of the login page if we already entered it before
     */
    private void InitializeLoginData() {

        EditTextWithKeyboardHandler pTb = findViewById(R.id.partNameTb);
        AutoCompleteTextViewWithKeyboardHandler mLoginTb = findViewById(R.id.modLoginTb);
        EditTextWithKeyboardHandler mPassword = findViewById(R.id.modPasswordTb);
        SmoothCheckBoxWithText mRememberCb = findViewById(R.id.rememberModCb);
        EditTextWithKeyboardHandler pLoginTb = findViewById(R.id.partLoginTb);
        EditTextWithKeyboardHandler pPassword = findViewById(R.id.partPasswordTb);

        // Clear cache
        ANWCache.ClearCache(getApplicationContext());

        // Clear the PIN when a login is picked from the list
        mLoginTb.setOnItemClickListener((arg0, arg1, pos, id) -> {
            // Picking a saved login from the dropdown clears the PIN, so the PIN of another
            // conference is not reused.
            mPassword.setText("");
        });

        // Load data saved from current or previous activity
        String webLogin = SharedPreferencesController.getInstance().getConfRef(this);
        String pinCode = SharedPreferencesController.getInstance().getModPin(this);
        String userName = SharedPreferencesController.getInstance().getName(this);
        boolean saveSettings = SharedPreferencesController.getInstance().getSaveSettings(this);

        // Name priority, lowest first: device profile owner, saved name, non-empty intent "name".
        // prefFoundName is true only when a saved name exists.
        if (userName.isEmpty()) {
            userName = getOwnerName();
        }
        boolean prefFoundName = false;
        if(!Utils.isEmpty(SharedPreferencesController.getInstance().getName(this))){
            userName = SharedPreferencesController.getInstance().getName(this);
            prefFoundName = true;
        }

        String webLoginRemote = "";
        String pinCodeRemote = "";

        // If there's information stored in the bundle, then this information overwrite the information from sharedpreferences in the view
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("confRef")) {
                webLoginRemote = extras.getString("confRef");
            }
            if (extras.containsKey("PINCode")) {
                pinCodeRemote = extras.getString("PINCode");
            }
            if (extras.containsKey("name")) {
                if (!Utils.isEmpty(extras.getString("name"))) {
                    userName = extras.getString("name");
                }
            }

            // Avoid showing the confRef/PIN SharedPreferences values if we are using the intent values
            // This covers the following main activity flow: staying in background, leaving the app, using the URI to enter the app
            if (!Utils.isEmpty(webLoginRemote) && !Utils.isEmpty(pinCodeRemote) && prefFoundName) {
                getIntent().removeExtra("confRef");
                getIntent().removeExtra("PINCode");
            }
        }

        // Refresh combobox data
        List<String> loginList = SharedPreferencesController.getInstance().getLoginList(this);
        if ((loginList != null) && (!loginList.isEmpty())) {
            mLoginTb.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, loginList));
        } else {
            // Set adapter to null to avoid crash if login list had only one element previously and now empty
            mLoginTb.setAdapter(null);
        }

        // Check if there's a custom login/password
        SettingsController settingsController = SettingsController.getInstance();
        // A custom login replaces the saved moderator values only when both the login and the
        // password are set.
        if (!Utils.isEmpty(settingsController.settings.customLogin) && !Utils.isEmpty(settingsController.settings.customPassword)) {
            webLogin = settingsController.settings.customLogin;
            pinCode = settingsController.settings.customPassword;
        }

        settingsController.settings.userName = userName;

        // Update moderator UI fields
        mLoginTb.setText(webLogin);
        mPassword.setText(pinCode);
        pTb.setText(userName);
        mRememberCb.setChecked(saveSettings);

        // Update participant UI fields using the Intent params
        if (extras != null) {
            pLoginTb.setText(webLoginRemote);
            pPassword.setText(pinCodeRemote);
            pTb.setText(userName);

            // Click on participant tab
            ViewObserverHelper.execute(mViewtabContent, new ViewObserverHelper.ViewObserverCallback() {
                public void execute() {
                    onChangeTab(mPartBt);
                }
            });
        }
    }

    /**
     * Login as participant
     */
    private void loginParticipant() {

        EditText partName = findViewById(R.id.partNameTb);
        EditText partLogin = findViewById(R.id.partLoginTb);
        EditText partPassword = findViewById(R.id.partPasswordTb);
        Button partButton = findViewById(R.id.login_part_bt);

        // Login using the entered credentials
        login(false, partName.getText().toString(), partLogin, partPassword, null, partButton);
    }

    /**
     * Login as moderator
     */
    private void loginModerator() {

        EditText partName = findViewById(R.id.partNameTb);
        EditText modLogin = findViewById(R.id.modLoginTb);
        EditText modPassword = findViewById(R.id.modPasswordTb);
        Button modButton = findViewById(R.id.login_mod_bt);
        SmoothCheckBoxWithText rememberModCb = findViewById(R.id.rememberModCb);

        // Login using the entered credentials
        login(true, partName.getText().toString(), modLogin, modPassword, rememberModCb, modButton);
    }

    /**
     * Initialize button with default text and stop progress bar
     */
    private void initButton(Button button, CharSequence text) {
        // Also used to clear a loading state, so the button is made clickable again.
        button.setText(text);
        button.setClickable(true);
        // Stop Progress bar
        ((AnimateButton) button).stopLoadingAnimation();
    }

    /**
     * Connect to the conference server.
     *
     * @param isMod      True is the user is a moderator otherwise false
     * @param name       Participant name
     * @param webLogin   Conference Web reference
     * @param pinCode    Enter PIN code
     * @param rememberCb Remember the information for the login
     * @param button     Login button being used
     */
    private void login(final boolean isMod, final String name, final EditText webLogin, final EditText pinCode, final SmoothCheckBoxWithText rememberCb, final Button button) {

        try {
            // mConnectingBt works as the in-progress lock. It is set before any check, so a second
            // tap or an IME "Done" is ignored until resetConnectionButton, a finished cancel or
            // goToNextActivity clears it.
            if ((mConnectingBt != null) || (mCancelling)) return;
            mConnectingBt = button;
            // Lock orientation to avoid losing current data
            lockOrientation();

            // Set connecting status to button and connecting animation to image view
            button.setText(R.string.vision_connecting);
            ((AnimateButton) button).startLoadingAnimation();

            // The name is stored before the field checks below, so it is kept even when one of
            // those checks fails.
            SharedPreferencesController.getInstance().updateName(this, name);
            SettingsController.getInstance().settings.userName = name;
            // Moderators log in with an empty participant name, so the name is only required on
            // the participant path.
            String partName = isMod ? "" : name;

            // On a failed check the method returns with mConnectingBt still set. The popup's
            // callback resets the button and the lock when the popup is dismissed.
            if (!isMod && Utils.isEmpty(partName)) {
                popupMessage(getString(R.string.common_popup_title_login_error), getString(R.string.login_error_name));
                return;
            }
            // If the web address is empty, generate error popup
            String conferenceRef = webLogin.getText().toString();
            if (Utils.isEmpty(conferenceRef)) {
                popupMessage(getString(R.string.common_popup_title_login_error), getString(R.string.login_error_web_login));
                return;
            }
            // If the PIN is empty, generate error popup
            String hostPin = pinCode.getText().toString();
            if (Utils.isEmpty(hostPin)) {
                popupMessage(getString(R.string.common_popup_title_login_error), getString(R.string.login_error_pin_code));
                return;
            }
            // The participant path passes no checkbox, so savePref is always false for
            // participants.
            boolean savePref = rememberCb != null && rememberCb.isChecked();

            // Leaving edit mode closes the keyboard before the attempt.
            leaveEditText();
            // Attempt to connect to conference. The entered login could be a correct or wrong info but we can't check while its not being done.
            mPresenter.loginAttempt(partName, conferenceRef, hostPin, null, false, savePref, isMod, true);

        } catch (Exception e) {

            // An exception anywhere above shows a generic failure and releases the button lock and
            // the orientation.
            popupMessage(getString(R.string.login_connection_failed), getString(R.string.login_conf_connection_error));
            resetConnectionButton();

            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Display popup message to the user (ie. error message to warn user something wrong happens)
     * @param title Title
     * @param message Message
     */
    private void popupMessage(String title, String message) {

        // The orientation is released as soon as the popup shows. The button is only reset when
        // the popup is dismissed.
        unlockOrientation();

        AppMessageDialogFragment appMessageDialog = AppMessageDialogFragment.createPopupMessage(this, title, message);
        appMessageDialog.setCallback(() -> {
            resetConnectionButton();
            mShowConnectionFailedPopup = false;
            mShowConnectionErrorPopup = false;
        });
        appMessageDialog.show();
    }

    /**
     * Show popup for on wait moderator.
     *
     * @param extras Bundle params
     */
    @Override
    public void onConnectionOnWaitModerator(Bundle extras) {

        // Show popup
        displayWaitForModeratorPopup();
    }

    /**
     * Show popup for on failure.
     *
     * @param extras Bundle params
     */
    @Override
    public void onConnectionOnFailure(Bundle extras) {

        connectionFailed(extras);
    }

    /**
     * Reset connection button.
     */
    private void resetConnectionButton() {

        // The button is identified by reference so the matching initial text is restored. If
        // mConnectingBt is already null, neither branch runs, but the lock is still cleared and
        // the orientation unlocked.
        if (mConnectingBt == findViewById(R.id.login_part_bt)) {
            initButton(mConnectingBt, mPartBtInitText);
        }
        if (mConnectingBt == findViewById(R.id.login_mod_bt)) {
            initButton(mConnectingBt, mModBtInitText);
        }

        mConnectingBt = null;
        unlockOrientation();
    }

    /**
     * Create menu (for settings)
     *
     * @return Menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    /**
     * Create context menu (for settings)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.login, menu);
    }

    /**
     * Menu item selected
     *
     * @param item Menu item
     * @return True
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.itemLogin1) {
            // Settings activity
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        } else if (item.getItemId() == R.id.itemLoginclear) {
            // Clear the saved login list
            SharedPreferencesController.getInstance().clearLoginList(this);
            // The fields and the dropdown are refilled from what remains stored.
            this.InitializeLoginData();
        }
        return true;
    }

    /**
     * Menu item selected
     *
     * @param item Menu item
     * @return True
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.itemLogin1) {
            // Settings activity
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        } else if (item.getItemId() == R.id.itemLoginclear) {
            // Clear shared preferences
            SharedPreferencesController.getInstance().clearSharedPreference(this);
            // The form is refilled with defaults after all stored preferences were cleared.
            this.InitializeLoginData();
        }
        return true;
    }

    /**
     * Save state (before minimizing)
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // The tab is saved by enum name and parsed back with Tab.valueOf in
        // onRestoreInstanceState.
        savedInstanceState.putString("mTabOpened", mTabOpened.toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Restore state (after maximizing)
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        ANWDebug.log(TAG, "onRestoreInstanceState called");
        super.onRestoreInstanceState(savedInstanceState);
        final Tab tabOpened;
        // Get the tab that was opened
        String tabOpenedString = savedInstanceState.getString("mTabOpened");
        tabOpened = Tab.valueOf(tabOpenedString);
        // After recreation mTabOpened is NONE, so onChangeTab reopens the saved tab once the
        // layout is measured.
        if (tabOpened != Tab.NONE) {
            ViewObserverHelper.execute(mViewtabContent, new ViewObserverHelper.ViewObserverCallback() {
                public void execute() {
                    onChangeTab(tabOpened == Tab.PARTICIPANT ? mPartBt : mModBt);
                }
            });
        }
    }

    /**
     * Create 2 lines button with bold title and smaller subtitle
     *
     * @param button   Button view
     * @param title    Title
     * @param subtitle Subtitle
     */
    protected void create2LinesButton(Button button, String title, String subtitle) {
        // Two newlines separate the title from the subtitle. For a 4-char title and an 8-char
        // subtitle the text is 14 chars long: chars 0–4 are bold and chars 4–14 (the newlines and
        // the subtitle) are at 0.6 size.
        Spannable newText = new SpannableString(title + "\n\n" + subtitle);
        newText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        newText.setSpan(new RelativeSizeSpan(0.6f), title.length(), title.length() + subtitle.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(newText);
    }

    /**
     * Get owner name
     *
     * @return Owner name
     */
    private String getOwnerName() {
        String name = "";
        Cursor c = null;
        try {
            c = getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null,
                    null, null, null);
            if (c != null) {
                // On an empty profile the getString calls throw, and the catch returns an empty
                // name.
                c.moveToFirst();

                String isUser = c.getString(c.getColumnIndex(ContactsContract.Profile.IS_USER_PROFILE));
                String profileName = c.getString(c.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
                // The display name is used only when the row is the device owner's own profile.
                if (isUser.equals("1")) {
                    if (profileName != null) {
                        name = profileName;
                    }
                }
                c.close();
            }
            return name;
        } catch (Exception ex) {
            ANWDebug.log(TAG, ex.getMessage(), ANWDebug.eSeverityType.WARN);
            if (c != null && !c.isClosed()) {
                c.close();
            }
            return "";
        }
    }

    /**
     * Check if we need to display a popup for wait for moderator dialog box.
     */
    private void displayWaitForModeratorPopup() {

        // While paused, nothing is shown; only the flag is recorded so onResume can show the
        // popup.
        if (!mPaused) {
            // Lock orientation to avoid losing current data
            lockOrientation();

            // check if we need to autologin
            if (SplashScreenActivity.getInstance() != null && SplashScreenActivity.getInstance().getAutoLoginParams() != null) {
                getIntent().putExtras(SplashScreenActivity.getInstance().getAutoLoginParams());
                // This stops onChangeTab from closing or switching the participant form while
                // waiting for the moderator.
                mKeepPartFormOpen = true;
                InitializeLoginData();
                SplashScreenActivity.getInstance().finish();
            }

            // start progress bar
            final Button loadingButton = findViewById(R.id.login_part_bt);
            ((AnimateButton) loadingButton).startLoadingAnimation();

            // The null check keeps a resume from stacking a second dialog while one is still
            // referenced.
            if (mWaitModeratorDialog == null) {
                mWaitModeratorDialog = AppMessageDialogFragment.createPopupMessage(this, "", getString(R.string.common_wait_moderator));
                mWaitModeratorDialog.setOkButtonText(getString(R.string.common_popup_cancel));
                mWaitModeratorDialog.setAnimatedGif(R.drawable.vision_mobile_59_spinner);
                // Dismissing the dialog cancels the pending login through the controller with
                // true, unlike the button cancel. It then releases every lock so a new login can
                // start.
                mWaitModeratorDialog.setCallback(() -> {

                    unlockOrientation();
                    mKeepPartFormOpen = false;
                    ConnectionController.getInstance().cancelLoginInProgress(true);
                    resetConnectionButton();
                    // stop progress bar
                    ((AnimateButton) loadingButton).stopLoadingAnimation();
                    mShowWaitForModeratorPopup = false;
                    mWaitModeratorDialog = null;
                });
                mWaitModeratorDialog.show();
            }
        }

        // The flag stays true even after the dialog is shown, so onResume shows it again. Only the
        // dialog callback or goToNextActivity clears it.
        mShowWaitForModeratorPopup = true;
    }

    @Override
    public void setPresenter(LoginContract.Presenter presenter) {
        mPresenter = presenter;
        // The presenter is started as soon as it is attached.
        mPresenter.start();
    }

    @Override
    // Application context for the presenter
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public void goToNextActivity(boolean vision) {
        // This runs on the UI thread so presenter callbacks from any thread can call it. It clears
        // the wait popup, the tab, the button lock and the orientation lock before leaving.
        runOnUiThread(() -> {
            mShowWaitForModeratorPopup = false;
            if (mWaitModeratorDialog != null) {
                // The wait ended in the conference: no cancel of the login, as the user's dismissal does
                mWaitModeratorDialog.setCallback(null);
                mWaitModeratorDialog.hide();
            }
            closeOpenedTab();
            unlockOrientation();
            mConnectingBt = null;

            ConnectionController.getInstance().setIsConnected(true);
            Log.d(TAG, "Conference has now 'connected' set to true");

            if (ConnectionController.getInstance().isVision()) {
                VisionChatController.getInstance(getApplicationContext()).clearChatMessages();

                Intent intent = new Intent(this, LobbyActivity.class);
                // The lobby receives the drawable id of the carousel page on screen, to use as its
                // background.
                intent.putExtra("BgImage", mCarouselImages[customCarouselView.getCurrentItem()]);
                startActivity(intent);
            } else {
                DispatcherActivity.goToMainActivity(this);
            }
        });
    }

    @Override
    public void showErrorMessage(String message) {
        // Posted to the UI thread because connectionError touches views and dialogs.
        runOnUiThread(() -> connectionError(message));
    }

    @Override
    public void onConnectionOnError(Bundle extras) {
    }

    @Override
    public void connectionFailed(Bundle extras) {

        if (!mPaused) {
            // check if we need to autologin
            if (SplashScreenActivity.getInstance() != null && SplashScreenActivity.getInstance().getAutoLoginParams() != null) {
                getIntent().putExtras(SplashScreenActivity.getInstance().getAutoLoginParams());
                this.InitializeLoginData();
                SplashScreenActivity.getInstance().finish();
            }
            // A login cancelled by the user ends without any popup. A missing bundle or key counts
            // as not cancelled.
            boolean cancelled = extras != null && extras.containsKey("cancelledLogin") ? ((Boolean) extras.get("cancelledLogin")) : false;
            if (!cancelled) {
                // The message depends on whether a network connection is present, so network loss
                // is reported separately from a server refusal.
                if (NetworkController.getInstance().checkConnection(false)) {
                    popupMessage(getString(R.string.login_connection_failed), getString(R.string.login_conf_connection_error));
                } else {
                    popupMessage(getString(R.string.login_connection_failed), getString(R.string.network_issue));
                }
            }
        } else {
            mShowConnectionFailedPopup = true;
        }
    }

    @Override
    public void askPermissions(String[] permissions, boolean vision) {
        // Runtime permissions do not exist below API 23. The method returns without setting
        // isWaitingForPermission, so onRequestPermissionsResult will not act for this login.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Both flags must be set before the request, because onRequestPermissionsResult reads them
        // to choose the vision or non-vision outcome.
        isWaitingForPermission = true;
        loginSuccessfulForVision = vision;
        requestPermissions(permissions, 103);
    }

    @Override
    public void displayPermissionsPopup(String[] permissions, boolean vision) {
        AppMessageDialogFragment dialogPopup;
        if (vision) {
            dialogPopup = AppMessageDialogFragment.createPopupMessage(this, getString(R.string.common_permissions_authorizations_requested_title), getString(R.string.common_permissions_authorizations_requested_vision), true);
        } else {
            dialogPopup = AppMessageDialogFragment.createPopupMessage(this, getString(R.string.common_permissions_authorizations_requested_title), getString(R.string.common_permissions_authorizations_requested_anw), true);
        }
        dialogPopup.setCancelable(false);

        // OK runs the system permission request. Cancel drops the connection and restores the
        // button.
        dialogPopup.setOkClicked(() -> askPermissions(permissions, vision));

        dialogPopup.setCancelClicked(() -> {
            ConnectionController.getInstance().disconnect(false, true);
            resetConnectionButton();
        });

        dialogPopup.setTransparentBackground(false);
        dialogPopup.show();
    }

    @Override
    public void openPermissionDeniedDialog() {
        // The flag keeps a second denied dialog from opening. Either button clears it.
        if (_permissionDeniedDialogOpened) return;

        _permissionDeniedDialogOpened = true;

        AppMessageDialogFragment dialogPopup = AppMessageDialogFragment.createPopupMessage(this, getString(R.string.common_permissions_denied_title), getString(R.string.common_permissions_denied_message), true);
        dialogPopup.setCancelable(false);
        dialogPopup.setOkButtonText(getString(R.string.common_permissions_denied_quit_button));
        dialogPopup.setCancelButtonText(getString(R.string.common_permissions_denied_settings_button));

        dialogPopup.setOkClicked(() -> {
            // if a call is in progress, end it
            if (ConnectionController.getInstance().isConnected()) {
                ConnectionController.getInstance().disconnect(false, true);
            }
            this.finish();
            _permissionDeniedDialogOpened = false;
        });

        dialogPopup.setCancelClicked(() -> {
            // The settings screen opens in a new task on this app's details page, where the user
            // can grant the permissions.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            dialogPopup.hide();
            _permissionDeniedDialogOpened = false;
        });

        dialogPopup.setTransparentBackground(false);
        dialogPopup.show();
    }

    @Override
    public void onConnectedOnSuccessPreCall(MainService service, Bundle extras) {
    }

    @Override
    public void onConnectedOnSuccess(Bundle extras) {
    }

    @Override
    public void onReconnectedOnSuccessPreCall(MainService service, Bundle extras) {
    }

    @Override
    public void onReconnectedOnSuccess(Bundle extras) {
    }

    @Override
    public void onConnectionOnErrorPreCall(MainService service, Bundle extras) {
    }

    @Override
    public void onConnectionOnFailurePreCall(MainService service, Bundle extras) {
    }

    @Override
    public void onConnectionOnWaitModeratorPreCall(MainService service, Bundle extras) {
    }

    /**
     * Asynchronous task that load resources images in the background while UI Thread is available
     */
    private class LoadImageTask extends AsyncTask<Void, Integer, Void> {

        private Resources mResources;
        private int mCurrentItem;

        /**
         * Collect resources object and current pager index
         * This is done on the UI thread for accessing protected data
         */
        @Override
        protected void onPreExecute() {

            // Resources and the current page index are read on the UI thread before the background
            // work starts.
            mResources = getResources();
            mCurrentItem = customCarouselView.getCurrentItem();
            ANWDebug.log(TAG, "Skipping Image " + mCurrentItem + " in background");
        }

        /**
         * Load each not loaded image bitmap in background thread
         * @param params No parameters accepted
         * @return Null at the end
         */
        @Override
        protected Void doInBackground(Void... params) {

            // Can only be called if carousel is building
            if (mImageResourceCollection == null) return null;

            // For each view that will contain an image, except the current one already loaded
            for (int i = 0; i < mImageResourceCollection.length; i++) {

                // Get image for current location
                if (i != mCurrentItem) {

                    ImageController.BitmapWithKey bitmapWithKey = ImageController.getInstance().createBitmapFromResources(getApplicationContext(), mResources, mCarouselImages[i], "LoginActivityCarousel");
                    mBitmapsWithKeyCollection[i] = bitmapWithKey;
                    // The bitmap is only set on its view in onProgressUpdate, on the UI thread.
                    publishProgress(i);
                }
            }

            return null;
        }

        /**
         * Draw a loaded image bitmap on the UI thread
         * @param params Index of the loaded image
         */
        @Override
        protected void onProgressUpdate(Integer... params) {

            // Can only be called if carousel is building
            if (mImageResourceCollection == null) return;

            ANWDebug.log(TAG, "Update Image " + params[0] + " in background");
            ImageView image = mImageResourceCollection[params[0]];

            // A pause between decoding and this update may have recycled the slot and set it to
            // null.
            if((mBitmapsWithKeyCollection != null) && (mBitmapsWithKeyCollection[params[0]] != null)){
                image.setImageBitmap(mBitmapsWithKeyCollection[params[0]].bitmap);
            }
        }
    }
}
