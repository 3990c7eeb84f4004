/*
 * Shows one chat conversation as a message list with a text box for sending, a footer with copy
 * and share actions, and a scroll-to-bottom button with an unread badge. The conversation is kept
 * in a static field that setConversation must fill before onCreateView reads it. Between onResume
 * and onStop the fragment is registered with VisionChatController under the conversation's
 * identifier, and its callbacks refresh the adapter and either scroll or count unread messages. A
 * long press on a message selects it and slides in the footer, a left swipe closes the chat, and
 * pull-to-refresh asks the server for older history.
 */
package com.sydabex.vision.activities.fragments.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.sydabex.common.components.fonts.TextViewWithCustomFont;
import com.sydabex.common.service.MainService;
import com.sydabex.common.tools.CompatUtils;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.FragmentBase;
import com.sydabex.vision.components.button.ButtonBadge;
import com.sydabex.vision.controllers.MainActivityController;
import com.sydabex.vision.controllers.VisionChatController;
import com.sydabex.vision.controllers.VisionServerCommandsController;
import com.sydabex.vision.main.MainActivity;
import com.sydabex.vision.models.chat.VisionChatMessage;
import com.sydabex.vision.models.chat.VisionConversation;

import java.util.Collections;
import java.util.Date;

/**
 * One object serves as controller listener, click listener, adapter listener, footer animation
 * listener, touch listener, refresh listener and keyboard listener, so each callback below shares
 * the same view fields set up in onCreateView.
 */
public class ChatFragment extends FragmentBase implements VisionChatController.VisionChatControllerListener,
        View.OnClickListener,
        MessageAdapter.MessageListener, Animation.AnimationListener, View.OnTouchListener, SwipeRefreshLayout.OnRefreshListener, MainActivity.KeyboardListener {
    private static final String TAG = "ChatFragment";
    private EditText mMessageToSendTb;
    private AppCompatImageButton mCopyButton;
    private AppCompatImageButton mShareButton;
    private AppCompatImageButton mCloseButton;
    private AppCompatImageButton mSendButton;
    private RecyclerView mListMessagesRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MessageAdapter mListMessagesAdapter;
    private WrapContentLinearLayoutManager mRecyclerListMessagesLayoutManager;
    private ButtonBadge mFabScrollDown;
    private RecyclerView.OnScrollListener mScrollListener;
    /**
     * Static, so it is shared by every instance and outlives recreation of the view. It is true
     * while position 0 (the bottom row) is fully visible, and it decides whether an incoming
     * message scrolls into view or is counted as unread.
     */
    private static boolean mAutoScrollEnable = true;
    private static final String LIST_STATE_KEY = "LIST_STATE_KEY";
    /**
     * Layout manager state saved in onSaveInstanceState; it is applied again in
     * onViewStateRestored and in onResume when the user was not at the bottom.
     */
    private Parcelable mListState;
    private View view_footerActions;
    private Animation mSlideUp;
    private Animation mSlideDown;
    private ChatGestureDetector mGestureDetector;
    /**
     * Message currently selected for the footer's copy and share actions; it is set by
     * onSelectMessage and cleared when the slide-down animation ends.
     */
    private VisionChatMessage mMessage;

    public static ChatFragment newInstance() {
        ChatFragment newFragment = new ChatFragment();
        return newFragment;
    }

    /**
     * The Vision active chat room
     */
    private static VisionConversation  mVisionConversation;

    /**
     * Set the new conversation
     *
     * @param conversation
     */
    public void setConversation(VisionConversation conversation) {
        // The field is static, so whatever is set here is what any later onCreateView shows. The
        // sort reorders the conversation's own list in place by the messages' natural order, and
        // that same list is the one handed to the adapter.
        ChatFragment.mVisionConversation = conversation;
        if(mVisionConversation!=null) {
            Collections.sort(mVisionConversation.getListMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Depends on onCreateView having created the layout manager.
        mListState = mRecyclerListMessagesLayoutManager.onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, mListState);

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null)
        {
            // Restore state members from saved instance
            mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
            // Scroll position restored here may be applied again in onResume.
            mRecyclerListMessagesLayoutManager.onRestoreInstanceState(mListState);

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        View vision_chat_window = inflater.inflate(R.layout.vision_chat_window, container, false);

        // list messages
        mListMessagesRecyclerView = (RecyclerView) vision_chat_window.findViewById(R.id.vision_chat_window__recycler_list_message);

        mSwipeRefreshLayout = (SwipeRefreshLayout) vision_chat_window.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        //init slide animations of the footer actions
        mSlideUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        mSlideDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        mSlideDown.setAnimationListener(this);

        // use a wrapContentLinear layoutManager
        mRecyclerListMessagesLayoutManager = new WrapContentLinearLayoutManager(getContext());
        // Reverse layout draws position 0 at the bottom, which is why every scrollToPosition(0) in
        // this class means jumping to the bottom of the chat.
        mRecyclerListMessagesLayoutManager.setStackFromEnd(true);
        mRecyclerListMessagesLayoutManager.setReverseLayout(true);
        mListMessagesRecyclerView.setLayoutManager(mRecyclerListMessagesLayoutManager);

        // The adapter is given the conversation's live list rather than a copy, so later changes
        // only need notifyDataSetChanged. mVisionConversation must already be non-null here.
        mListMessagesAdapter = new MessageAdapter(getContext(),mVisionConversation.getListMessage());
        mListMessagesAdapter.setMessageListener(this);
        mListMessagesRecyclerView.setAdapter(mListMessagesAdapter);
        mListMessagesRecyclerView.setHasFixedSize(false);

        mFabScrollDown = (ButtonBadge) vision_chat_window.findViewById(R.id.vision_chat_window__fab_scroll_down);

        // The two-argument getColor exists only from API 23, so older devices use the one-argument
        // form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mFabScrollDown.setBadgeTextColor(getResources().getColor(R.color.primaryColor, null));
        } else {
            mFabScrollDown.setBadgeTextColor(getResources().getColor(R.color.primaryColor));
        }

        // The Theme-taking getDrawable exists only from API 21. Below that, the arrow icon is
        // loaded through AppCompatResources, which can inflate vector drawables on older versions.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            mFabScrollDown.setBackgroundButton(getResources().getDrawable(R.drawable.drawable_circle_primary_color,null));
            mFabScrollDown.setIconButton(getResources().getDrawable(R.drawable.vision_mobile_60_arrow_down,null));
            mFabScrollDown.setBadgeBackground(getResources().getDrawable(R.drawable.drawable_circle_white, null));
        } else {
            mFabScrollDown.setBackgroundButton(getResources().getDrawable(R.drawable.drawable_circle_primary_color));
            mFabScrollDown.setIconButton(AppCompatResources.getDrawable(getContext(),R.drawable.vision_mobile_60_arrow_down));
            mFabScrollDown.setBadgeBackground(getResources().getDrawable(R.drawable.drawable_circle_white));
        }

        mFabScrollDown.setPaddingButton(0);
        // A 10dp margin is converted to pixels for the current screen density.
        mFabScrollDown.setMarginButton(CompatUtils.dp2px(getContext(),10f));

        TextViewWithCustomFont textview_name = (TextViewWithCustomFont) vision_chat_window.findViewById(R.id.vision_chat_window__textview_name);

        mCloseButton = (AppCompatImageButton) vision_chat_window.findViewById(R.id.vision_chat_window__button_close);

        textview_name.setText(mVisionConversation.getName());

        mSendButton = (AppCompatImageButton) vision_chat_window.findViewById(R.id.vision_chat_window__button_send);
        mMessageToSendTb = (EditText) vision_chat_window.findViewById(R.id.vision_chat_window__edittext_send_message);
        // The raw text input type together with IME_ACTION_SEND makes the keyboard show a send key
        // instead of a newline.
        mMessageToSendTb.setRawInputType(InputType.TYPE_CLASS_TEXT);
        mMessageToSendTb.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // A null event means the soft keyboard's action button was used. A hardware key delivers
        // both down and up events, so it sends only on ACTION_UP to avoid sending twice. Returning
        // true consumes every action, including ones that are not send.
        mMessageToSendTb.setOnEditorActionListener((v, actionId, event) -> {
            if (event == null) {
                if (actionId == EditorInfo.IME_ACTION_SEND){
                    sendMessage();
                }

            } else if (event.getAction() == KeyEvent.ACTION_UP && actionId == EditorInfo.IME_ACTION_SEND){
                sendMessage();
            }
            // Return true if you have consumed the action, else false.
            return true;
        });

        // actions navigations footer
        view_footerActions = vision_chat_window.findViewById(R.id.vision_chat_window__footer_action);
        mCopyButton = (AppCompatImageButton) vision_chat_window.findViewById(R.id.vision_chat_window__copy);
        mShareButton = (AppCompatImageButton) vision_chat_window.findViewById(R.id.vision_chat_window__share);
        // The four buttons share one onClick, which tells them apart by reference.
        mSendButton.setOnClickListener(this);
        mCopyButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        mCloseButton.setOnClickListener(this);

        // The adapter gets the same detector as the list's touch listener.
        // GestureListener.setMessage is the only way to give it the message that a later long
        // press or tap acts on.
        mGestureDetector = new ChatGestureDetector(getContext(), new GestureListener());

        mListMessagesAdapter.setGestureDetector(mGestureDetector);
        mListMessagesRecyclerView.setOnTouchListener(this);

        // Opening the chat while already scrolled to the bottom clears the conversation's badge
        // right away.
        if (mAutoScrollEnable) {
            VisionChatController.getInstance(getContext()).clearConversationBadge(mVisionConversation);
        }

        // Created here but attached only in onResume, after any previously added copy has been
        // removed.
        mScrollListener = new HideShowScrollListener(mRecyclerListMessagesLayoutManager) {

            @Override
            public void onScrollUp() {
                // Scrolling up hides the keyboard so that more messages are visible.
                closeKeyboard();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Recomputed on every scroll callback. The flag is true only when the bottom row,
                // position 0, is fully visible.
                mAutoScrollEnable = (mRecyclerListMessagesLayoutManager
                        .findFirstCompletelyVisibleItemPosition() == 0);

                // Each scroll event posts its own check, which runs 300 ms later and reads the
                // flag as it is then. At the bottom with the button shown, it hides the button and
                // clears the unread count and badge. Away from the bottom with the button gone and
                // at least one message, it shows the button.
                final Handler handler = new Handler();
                handler.postDelayed(() -> {
                    if (mAutoScrollEnable && mFabScrollDown.getVisibility() == View.VISIBLE) {
                        mFabScrollDown.setVisibility(View.GONE);
                        mVisionConversation.clearUnread();
                        mFabScrollDown.onclearBadge();
                    } else if (!mAutoScrollEnable && mFabScrollDown.getVisibility() == View.GONE && mVisionConversation.countMessage() >0) {
                        mFabScrollDown.setVisibility(View.VISIBLE);
                    }
                }, 300);

                // Pull-to-refresh is allowed only when the last position, drawn at the top, is
                // fully visible. For example, with 30 messages it is enabled only when position 29
                // is fully visible. With none, -1 is compared with NO_POSITION (-1), so it stays
                // enabled.
                boolean enable = mRecyclerListMessagesLayoutManager.findLastCompletelyVisibleItemPosition() == mVisionConversation.countMessage() - 1;
                mSwipeRefreshLayout.setEnabled(enable);

            }

            @Override
            public void onScrollToFirstItem() {
            }

            @Override
            public void onScrollDown() {

            }
        };

        return vision_chat_window;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The registration is keyed by conversation identifier and removed in onStop, so
        // controller callbacks arrive only while the fragment is started.
        VisionChatController.getInstance(getContext()).addListener(mVisionConversation.getIdentifier(),this);

        // Jumps to the bottom and resets unread on both the badge and the conversation.
        mFabScrollDown.setOnClickListener(view -> {
            mListMessagesRecyclerView.scrollToPosition(0);
            mFabScrollDown.onclearBadge();
            mVisionConversation.clearUnread();
        });

        // Removing the listener first keeps repeated resumes from attaching it twice.
        mListMessagesRecyclerView.removeOnScrollListener(mScrollListener);
        mListMessagesRecyclerView.addOnScrollListener(mScrollListener);

        // The saved position is kept only if the user had scrolled away from the bottom; otherwise
        // the list opens at the newest row.
        if (mListState != null && !mAutoScrollEnable)
        {
            mListMessagesRecyclerView.getLayoutManager().onRestoreInstanceState(mListState);
        } else {
            mListMessagesRecyclerView.scrollToPosition(0);
        }

        // Messages may have changed while no listener was registered, so the whole list is
        // redrawn.
        mListMessagesAdapter.notifyDataSetChanged();
        VisionChatController.getInstance(getContext()).clearConversationBadge(mVisionConversation);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clears the selected flag so the message is not still highlighted when the chat is shown
        // again.
        if (mMessage != null) {
            mMessage.setSelected(false);
        }

        VisionChatController.getInstance(getContext()).removeListener(mVisionConversation.getIdentifier());
    }

    @Override
    public void onShowKeyboard(int keyboardHeight) {
        // Only a positive keyboard height counts. The scroll runs on the UI thread and is skipped
        // if the fragment has been detached by then.
        if(getActivity()!=null && keyboardHeight > 0) {
            getActivity().runOnUiThread(() -> {
                if (!isDetached()) {
                    mListMessagesRecyclerView.smoothScrollToPosition(0);
                }
            });
        }
    }

    @Override
    public void onHideKeyboard() {
    }

    private void closeKeyboard() {
        // Assumes the fragment is still attached, since getActivity is used without a check.
        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(mMessageToSendTb.getWindowToken(), 0);
        }
        mMessageToSendTb.clearFocus();
    }

    @Override
    public void onClick(View v) {
        // Send message
        if (v == mSendButton) {
            sendMessage();
        } else if(v == mCopyButton){
            // Copy and share read mMessage, which onSelectMessage sets before the footer holding
            // these buttons slides in.
            ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Message", mMessage.getMessage());
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }

            // After copying, the selection is dropped and a short toast confirms it.
            mListMessagesAdapter.deselectMessage();
            Toast.makeText(getContext(), getResources().getString(R.string.chat_panel_text_copied), Toast.LENGTH_SHORT).show();

        } else if (v == mShareButton) {
            // A plain-text ACTION_SEND intent is started directly from the fragment's context with
            // the selected message's text.
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, mMessage.getMessage());
            sharingIntent.setType("text/plain");
            getContext().startActivity(sharingIntent);
            mListMessagesAdapter.deselectMessage();

        } else if(v == mCloseButton){
            closeWindow();
        }
    }

    /**
     * Clears any selection and hides the keyboard, then leaves closing the chat to
     * MainActivityController.
     */
    private void closeWindow() {
        if (mMessage != null) {
            mMessage.setSelected(false);
        }

        closeKeyboard();
        MainActivityController.getInstance().askCloseChat(getContext());
    }

    private void sendMessage() {
        // Only an exactly empty field is ignored; text made only of spaces is still sent.
        if (mMessageToSendTb.getText().toString().equals(""))
            return;
        // close keyboard when clicking send in landscape on phones
        if(!MainService.isTablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(mMessageToSendTb.getWindowToken(), 0);
            }
            mMessageToSendTb.clearFocus();
        }
        // The outgoing message is tagged "Local" with the current time and handed to the
        // controller. The list then jumps to the bottom and the field is cleared.
        VisionChatMessage visionChatMessage = new VisionChatMessage("Local", mMessageToSendTb.getText().toString(),
                VisionChatMessage.MessageOrigin.OUT, new Date());
        VisionChatController.getInstance(getContext()).sendMessage(mVisionConversation, visionChatMessage);
        mListMessagesRecyclerView.scrollToPosition(0);
        mMessageToSendTb.setText("");
    }

    /**
     * The message argument is not read. The work is posted with runOnUiThread because it touches
     * views. At the bottom, the list scrolls to the new row. Otherwise the unread count grows and
     * the badge shows the total; for example, a third message arriving while scrolled up shows 3.
     */
    @Override
    public synchronized void onNewMessageIsArrived(int message) {
        getActivity().runOnUiThread(() -> {
            mListMessagesAdapter.notifyDataSetChanged();
            if (mAutoScrollEnable) {
                mListMessagesRecyclerView.smoothScrollToPosition(0);
            }
            if (!mAutoScrollEnable){
                mVisionConversation.incrementUnread();
                mFabScrollDown.onIncrementBadge(mVisionConversation.getUnreadMessage());
            }

        });
    }

    /**
     * Ends the refresh spinner started by fetchMoreHistory. Away from the bottom, it scrolls one
     * row past the last fully visible position toward the top; for example, if position 19 is the
     * last fully visible one, it scrolls to 20.
     */
    @Override
    public synchronized void onNewMessagesArrived(int[] messages) {
        getActivity().runOnUiThread(() -> {
            mSwipeRefreshLayout.setRefreshing(false);
            mListMessagesAdapter.notifyDataSetChanged();
            if (mAutoScrollEnable) {
                mListMessagesRecyclerView.smoothScrollToPosition(0);
            } else {
                mListMessagesRecyclerView.smoothScrollToPosition(mRecyclerListMessagesLayoutManager.findLastCompletelyVisibleItemPosition()+1);
            }
        });
    }

    @Override
    public void onClearMessages() {
        // Redraws the emptied list and drops any selection, which also affects the footer state
        // kept here.
        getActivity().runOnUiThread(() -> {
            mListMessagesAdapter.notifyDataSetChanged();
            mListMessagesAdapter.deselectMessage();
        });
    }

    @Override
    public void onSelectMessage(VisionChatMessage message) {
        // Only one message stays selected: the previous one's flag is reset before it is replaced.
        if(mMessage != null){
            mMessage.setSelected(false);
        }
        mMessage = message;

        // open panel
        if(view_footerActions.getVisibility() == View.GONE) {
            view_footerActions.setVisibility(View.INVISIBLE);
            view_footerActions.startAnimation(mSlideUp);
            view_footerActions.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onDeselectMessage() {
        if (mMessage != null) {
            mMessage.setSelected(false);
        }

        // close panel
        if (view_footerActions.getVisibility() == View.VISIBLE) {
            view_footerActions.startAnimation(mSlideDown);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only mSlideDown has this fragment as its listener, but the check keeps slide-up endings
        // from hiding the footer.
        if (animation == mSlideDown){
            view_footerActions.setVisibility(View.GONE);
            mMessage = null;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Keeps a typed reference to the listener when it is a GestureListener; for any other
     * listener, getGestureListener returns null.
     */
    final class ChatGestureDetector extends GestureDetector {
        private GestureListener mListener;
        ChatGestureDetector(Context context, OnGestureListener listener) {
            super(context, listener);
            addListener(listener);
        }

        private void addListener(OnGestureListener gestureListener) {
            if (gestureListener instanceof GestureListener) {
                mListener = (GestureListener) gestureListener;
            }
        }

        GestureListener getGestureListener() {
            return mListener;
        }
    }

    /**
     * Holds the message that the next long press or single tap acts on. The thresholds are in
     * pixels and pixels per second, the units of MotionEvent and onFling.
     */
    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;
        private VisionChatMessage message;

        public GestureListener setMessage(VisionChatMessage message) {
            this.message = message;
            return this;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on the down event makes onTouch report the gesture as consumed, so
            // the rest of it reaches this detector.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            ANWDebug.log(TAG, "GestureListener onFling");
            // A fling counts as a swipe only if it is more horizontal than vertical and both its
            // distance and speed exceed 100. For example, dx = -150, dy = 20 and velocityX = -800
            // is a left swipe, which closes the chat. e1 may be null, and then nothing happens.
            float distanceX = 0.0f, distanceY = 0.0f;
            if (e1 != null && e2 != null) {
                distanceX = e2.getX() - e1.getX();
                distanceY = e2.getY() - e1.getY();
                if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (distanceX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            ANWDebug.log(TAG, "GestureListener onLongPress");
            // Selects the held message and then clears it, so one setMessage call is used by at
            // most one press or tap.
            if (message != null) {
                mListMessagesAdapter.selectMessage(message, mRecyclerListMessagesLayoutManager);
                message = null;
            }
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            ANWDebug.log(TAG, "GestureListener onSingleTapUp");
            // A tap while a message is held drops the adapter's selection.
            if (message != null) {
                mListMessagesAdapter.deselectMessage();
                message = null;
            }
            return super.onSingleTapUp(e);
        }
    }

    /**
     * Swiping left closes the chat the same way as the close button.
     */
    public void onSwipeLeft() {
        //CLOSE WINDOW
        closeWindow();
    }

    public void onSwipeRight() {
        //NOTHING TO DO
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // The detector's result becomes the consumed flag for the list's touch events.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void onRefresh() {
        fetchMoreHistory();
    }

    /**
     * Uses the ID of the list's last element as the history anchor and asks for 20 messages. With
     * no conversation or no messages, an empty ID is sent and the spinner is stopped at once.
     * Otherwise the spinner keeps running until onNewMessagesArrived turns it off.
     */
    private void fetchMoreHistory() {
        String messageId = "";
        if (null != mVisionConversation && mVisionConversation.countMessage() != 0) {
            messageId = mVisionConversation.getListMessage().get(mVisionConversation.countMessage() - 1).getMessageId();
        }

        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_REQUESTHISTORY, messageId, 20);
        if (Utils.isEmpty(messageId)) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
