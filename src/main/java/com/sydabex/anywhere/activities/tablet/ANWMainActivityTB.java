/*
 * Runs the tablet conference screen. A side panel shows the attendee list, the chat list or
 * nothing, chosen by MainTBState and redrawn by updateScreen(); updateRights() moves that state
 * when the user's rights change. The slide viewer has a sliding drawer of thumbnails that closes
 * itself 10 s after a thumbnail update opens it. Video buttons, the top bar menu and the chat
 * popup menu all route through onClick() and the menu callbacks. For application sharing, each
 * PreCall frame hook enqueues data in mAppShareDataQueue and the matching later hook polls one
 * item to draw.
 */
package com.sydabex.anywhere.activities.tablet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.ANWMainActivity;
import com.sydabex.anywhere.activities.ANWPopupActivity;
import com.sydabex.anywhere.activities.ANWShareView;
import com.sydabex.anywhere.activities.ANWShareViewLayout;
import com.sydabex.anywhere.activities.ANWSlideThumbnailsAdapter;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWServerCommandsHelper;
import com.sydabex.anywhere.controllers.ANWViewManager;
import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWAppShareData;
import com.sydabex.anywhere.models.ANWChat;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWCursorMovement;
import com.sydabex.anywhere.models.ANWThumbnail;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.eventListeners.IAppShareListener;
import com.sydabex.anywhere.service.eventListeners.IMemoryListener;
import com.sydabex.anywhere.util.ANWChatUtil;
import com.sydabex.anywhere.util.ANWRightUtil;
import com.sydabex.common.util.ANWDebug;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Activity Main dedicated to Tablette.
 */
public class ANWMainActivityTB extends ANWMainActivity
		implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, IAppShareListener, IMemoryListener{
	
	/**
	 * Side panel modes. NOLIST and NORIGHTS draw the same screen. NORIGHTS records that the
	 * attendee list was hidden for lack of the right, so updateRights() can bring back ATTENDEES
	 * when the right returns, while a NOLIST the user chose is kept.
	 */
	public enum UIState{
		ATTENDEES,
		CHAT,
		NOLIST,
		NORIGHTS,
	}
	
	/**
	 * Stays null until onCreateOptionsMenu() runs; updateActionbar() passes it on as it is.
	 */
	private Menu menuTB;
    private SlidingDrawer slidingDrawer;
    /**
     * Starts true in onCreate() and is flipped on each updateTabBarVisibility() call.
     */
    private boolean tabBarIsVisible;
    private ANWSlideThumbnailsAdapter adapterSlideThumbnails;
    private static final String TAG = "ANWMainActivityTB";
    /**
     * Pairs frames from onAppShareNewFramePreCall() with onAppShareNewFrame() in FIFO order, one
     * frame per call on each side.
     */
    private ConcurrentLinkedQueue<ANWAppShareData> mAppShareDataQueue = new ConcurrentLinkedQueue<ANWAppShareData>();


	// Timer handling for hiding previews
	private final static Handler handlerCloseActionsViews = new Handler();
	/**
	 * Delay in milliseconds (10 s) between a thumbnail update that opens the drawer and its
	 * automatic close. The handler is static, but removeCallbacks() matches on this instance's
	 * runnable, so each activity only cancels its own pending close.
	 */
	private final static long timeBeforeCloseActionsViews = 10000;

	private FrameLayout fl;


	// Handle auto-hiding of previews after timeBeforeCloseActionsViews

	private final Runnable closeActionsViews = new Runnable() {
        public void run() {
        	try{
        		// Only closes the drawer; unlike closeActionsViews(), it leaves the chat panel as
        		// it is.
        		if (slidingDrawer.isOpened()) 
        		{
        			slidingDrawer.animateClose();
        		}
        	}
        	catch(Exception e)
		    {
        		ANWDebug.log(TAG, e);
		    }
        }
    };

    /**
     * True while onClickvideofullScreen() has the video filling the screen; onClick() passes it
     * back in so the next press reverses it.
     */
    private boolean isFullScreen = false;
    /**
     * Decides whether the attendees screen also shows the video panel. While it is true,
     * updateRights() does not rebuild the screen.
     */
    private boolean isVideoView = false;
    /**
     * The first updateScreen() call draws from this state, so the attendee list is the default
     * panel.
     */
    private UIState MainTBState = UIState.ATTENDEES;

    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		// The base class is set up before this layout is inflated and wired.
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.main_tb);
			// initScreen() runs before the thumbnail list is built, and both run before any
			// listener here can fire.
			initScreen();
			initSlideThumbnailsList();
			tabBarIsVisible = true;
			if(getActionBar()!=null)
				getActionBar().setTitle("");
			// Video control buttons
			findViewById(R.id.container).setOnClickListener(this);
			findViewById(R.id.video_button_start_pause).setOnClickListener(this);
			findViewById(R.id.video_button_stop).setOnClickListener(this);
			findViewById(R.id.video_button_fullscreen).setOnClickListener(this);
            // Re-registers the container with ANWViewManager only when its size differs from the
            // size the manager holds. For example, a 1280x800 container becoming 800x1280 after
            // rotation triggers SetContainer() and a video UI refresh, while a plain relayout at
            // the same size does nothing.
            FrameLayout viewContainer = findViewById(R.id.container);
            if(viewContainer != null) {
                viewContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (ANWViewManager.getInstance().getContainerWidth() != v.getWidth() ||
                                ANWViewManager.getInstance().getContainerHeight() != v.getHeight()) {
                            ANWDebug.log(TAG, "Size : " + findViewById(R.id.container).getWidth() + "x" + findViewById(R.id.container).getHeight());
                            ANWViewManager.getInstance().SetContainer(findViewById(R.id.container));
                            UpdateVideoUI();
                        }
                    }
                });
            }
            // The phone-style new chat button is hidden; setScreenChat() shows newchatTB instead.
            findViewById(R.id.newchat).setVisibility(View.GONE);
			findViewById(R.id.drawer_menu).setVisibility(View.GONE);
		}
		catch(Exception e)
		{
			ANWDebug.log(TAG,e);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation to leave instead of finishing at once, and returning true
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			askForExit();			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void updateRights(){
		try{
			ANWConference conference = ANWConference.getInstance();		
			// Only participants and presenters get the panel rework. If the participant list is
			// allowed again and the state is NORIGHTS, it returns to ATTENDEES. If the list is
			// forbidden, chat rights move the state to CHAT, and without chat an ATTENDEES state
			// becomes NORIGHTS. NOLIST and CHAT are otherwise kept.
			if (conference.userIsParticipant() ||
					conference.userIsPresenter()) {
				closeActionsViews();
				if (conference.getViewParticipantList()) {
					((View) findViewById(R.id.side_attendee_button).getParent()).setVisibility(View.VISIBLE);
					if (MainTBState == UIState.NORIGHTS)
						MainTBState = UIState.ATTENDEES;
				}
				else {
					((View) findViewById(R.id.side_attendee_button).getParent()).setVisibility(View.GONE);
					if (ANWRightUtil.showChat()) {
						MainTBState = UIState.CHAT;
					}
					else if (MainTBState == UIState.ATTENDEES){
						MainTBState = UIState.NORIGHTS;
					}
				}
				if (ANWRightUtil.showChat()) 
				{
					((View) findViewById(R.id.side_chat_button).getParent()).setVisibility(View.VISIBLE);
				}
				else 
				{
					((View) findViewById(R.id.side_chat_button).getParent()).setVisibility(View.GONE);
				}
				// With the video panel showing, the layout is left untouched, so only button
				// visibility changes here.
				if(!isVideoView){
					updateScreen();
				}
			}
		}catch(Exception e){
			ANWDebug.log(TAG,e);
		}
		// Runs even when the tablet-specific part above threw and was logged.
		super.updateRights();
	}
	
	@Override
	protected void updateParticipantsModel(String UsersWithCamera){
		super.updateParticipantsModel(UsersWithCamera);
	}
	
	/**
	 * Closes the thumbnail drawer and hides the chat panel. Both exception branches only log, so a
	 * failure on the drawer leaves the chat panel visible.
	 */
	@Override
	public void closeActionsViews(){
		try {
			if (slidingDrawer.isOpened()) 
			{
				slidingDrawer.animateClose();
			}
			findViewById(R.id.main_tb_layout_chat_panel).setVisibility(View.GONE);
		} 
		catch(IllegalStateException e){
			ANWDebug.log(TAG,e);
		}
		catch (Exception e) 
		{
			ANWDebug.log(TAG,e);
		}
	}
	
	@Override
	public void closeParticipantView(){
		findViewById(R.id.main_tb_layout_chat_panel).setVisibility(View.GONE);
	}

	@Override
	public void closeParticipantView(String userID){
	}
		
	/**
	 * Toggles the side action bar and passes the new visibility to the base participant list
	 * refresh.
	 */
	@Override
	protected void updateTabBarVisibility() {
		try{
			if (tabBarIsVisible)
			{
				findViewById(R.id.main_tb_layout_sideactionbar).setVisibility(View.GONE);
				tabBarIsVisible =false;
			}
			else
			{
				findViewById(R.id.main_tb_layout_sideactionbar).setVisibility(View.VISIBLE);
				tabBarIsVisible = true;
			}
			super.refreshParticipantList(tabBarIsVisible);
		}catch(Exception e)
		{
			ANWDebug.log(TAG,e);
		}
	}

	@Override
	protected void userRoleUpdated(String UserID)
	{
		try
		{
			super.userRoleUpdated(UserID);
		}
		catch(Exception e)
		{
			ANWDebug.log(TAG,e);
		}
	}

	@Override
	protected void clickOnPublicChat(){
		// An empty UserID with both group flags false tells the chat activity to open the public
		// chat rather than a private one.
		Intent intent = new Intent(ANWMainActivityTB.this, ANWChatActivityTB.class);
		intent.putExtra("UserID", "");
		intent.putExtra("IsToModerators", false);
		intent.putExtra("IsToPresenters", false);
		startActivity(intent);
	}
	
	/**
	 * Only userID and the two group flags reach the chat activity; sender and senderName are not
	 * forwarded.
	 */
	@Override
	protected void clickOnPrivateChat(String userID, String sender, String senderName, boolean toModerators, boolean toPresenters){
		Intent intent = new Intent(ANWMainActivityTB.this, ANWChatActivityTB.class);
		intent.putExtra("UserID", userID);
		intent.putExtra("IsToModerators", toModerators);
		intent.putExtra("IsToPresenters", toPresenters);
		startActivity(intent);
	}
	
	/**
	 * Skipped while application sharing owns the viewer. Otherwise the viewer is resized to its
	 * current bounds, the current slide is drawn with its annotations, and the wait message from a
	 * thumbnail click is cancelled. Each thumbnail is then flagged displayed only if its content
	 * ID equals the current slide's. With thumbnails A, B, C and current ID "B", only B is
	 * flagged; a null current ID flags none.
	 */
	@Override
	public void documentSharingSlideChanged() {
		try {
			ANWShareViewLayout shareViewLayout = findViewById(R.id.main_tb_slide);
			// Nothing to display while Application Sharing is in progress
			if (shareViewLayout.getShareMode() != ANWShareView.ShareMode.APPSHARE) {
				String contentID = ANWConference.getInstance().getCurrentSlideID();
				List<ANWAnnotation> annotationList = ANWConference.getInstance().getAnnotationForCurrentSlide();
				shareViewLayout.setLayoutSize(shareViewLayout.getWidth(), shareViewLayout.getHeight());
				shareViewLayout.displaySlide(ANWConference.getInstance().getCurrentSlide(), annotationList);
				// Pairs with slideMessage() shown in the thumbnail click handler at 504.
				ANWController.getInstance().cancelSlideMessage();
				for (ANWThumbnail thumbnail : adapterSlideThumbnails.getThumbnailsList()){
					if (thumbnail.getContentID().equals(contentID)){
						thumbnail.setIsDisplayed(true);
					}
					else{
						thumbnail.setIsDisplayed(false);
					}
				}
				adapterSlideThumbnails.UpdateThumbnailDisplay();
			}
		} catch (Exception e) {
			ANWDebug.log(TAG,e);
		}
	}
    
    /**
     * Reloads the whole annotation list for the current slide into the viewer.
     */
    @Override
    public void documentSharingAnnotations(boolean updateOnly) {
    	((ANWShareViewLayout)findViewById(R.id.main_tb_slide)).updateAnnotations(ANWConference.getInstance().getAnnotationForCurrentSlide());
    }

	@Override
	protected void updateSlideViewRight(){
		((ANWShareViewLayout)findViewById(R.id.main_tb_slide)).updateUserRole();
	}

    /**
     * Refreshes the thumbnails from the conference model. When asked to show them, it opens the
     * drawer and restarts the 10 s close timer. Removing the pending callback first keeps a single
     * scheduled close, so several updates in a row push the close back each time.
     */
    @Override
    public void documentSharingThumbnailUpdated(boolean showThumbnail) {
    	try{
    		adapterSlideThumbnails.updateModelSlide(ANWConference.getInstance().getSlideThumbnailsList());
    		if (showThumbnail) {
    			if (!slidingDrawer.isOpened()){
    				slidingDrawer.animateOpen();
    			}
    			// Schedule the automatic close
    			handlerCloseActionsViews.removeCallbacks(closeActionsViews);
    			handlerCloseActionsViews.postDelayed(closeActionsViews, timeBeforeCloseActionsViews);
    		}
    	}
    	catch(Exception e){
    		ANWDebug.log(TAG,e);
    	}
    }

	/**
	 * The bar appears while progress is below max and hides when they are equal. For example,
	 * 40/100 shows it and 100/100 hides it. Progress above max leaves the visibility unchanged.
	 * Max and progress are written even when the bar is hidden.
	 */
	@Override
	public void updateDownload(int progress, int max) {
		try
		{
			ProgressBar progressBarDl = findViewById(R.id.appShareProgressTablet);
			if (progress < max && progressBarDl.getVisibility() != View.VISIBLE){
				progressBarDl.setVisibility(View.VISIBLE);
			}
			if (progress == max){
				progressBarDl.setVisibility(View.GONE);
			}
			progressBarDl.setMax(max);
			progressBarDl.setProgress(progress);
		}
		catch(Exception error) {
			ANWDebug.log(TAG,error.toString(), ANWDebug.eSeverityType.ERROR);
		}
	}

	/**
	 * Works the same way as updateDownload(), but on the upload bar.
	 */
	@Override
	public void updateUpload(int progress, int max) {
		try
		{
			ProgressBar progressBarDl = findViewById(R.id.appShareUploadTablet);
			if (progress < max && progressBarDl.getVisibility() != View.VISIBLE){
				progressBarDl.setVisibility(View.VISIBLE);
			}
			if (progress == max){
				progressBarDl.setVisibility(View.GONE);
			}
			progressBarDl.setMax(max);
			progressBarDl.setProgress(progress);
		}
		catch(Exception error) {
			ANWDebug.log(TAG,error.toString(), ANWDebug.eSeverityType.ERROR);
		}
	}

	/**
	 * 100/100 hits the equal case, so the bar hides.
	 */
	@Override
	public void finishDownload() {
		updateDownload(100,100);
	}

	@Override
	public void finishUpload() {
		updateUpload(100,100);
	}

	/**
	 * Reads the class of the top activity of the running task. When video starts and the chat
	 * screen is on top, the video icon blinks. Otherwise the panel switches to attendees so the
	 * video is seen. When video stops, the blink is cleared only if no video still runs and the
	 * chat screen is on top.
	 */
	@Override
	protected void videoStart(boolean isStarting) {
		try{
			ImageView videoicon = findViewById(R.id.videoicon);
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			String curClassName = taskInfo.get(0).topActivity.getClassName();

			Animation enlargebouton = AnimationUtils.loadAnimation(this, R.anim.animation_blinking);

			if (isStarting){
				isVideoView = true;
				if (curClassName.equals(ANWChatActivityTB.class.getName())) {
					videoicon.startAnimation(enlargebouton);
				}
				else {
					MainTBState = UIState.ATTENDEES;
				}
				updateScreen();
			}
			else{
				if (!ANWViewManager.getInstance().isVideoRunning() &&
						curClassName.equals(ANWChatActivityTB.class.getName()))
					videoicon.setAnimation(null);
			}
			// Re-enables the start/pause button that onClick() disables on press, so a second tap
			// before the video reacts is ignored.
			findViewById(R.id.video_button_start_pause).setEnabled(true);
			updateActionbar();
		}catch(Exception e){ ANWDebug.log(TAG,e); }
	}

	@Override
	protected void updateActionbar(){
		// menuTB may still be null when this runs before the options menu exists.
		ANWConference.getInstance().updateActionbarMenu(this, menuTB, ANWConference.activityName.ANWMainActivityTB);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning true keeps the menu shown whatever the base class returns.
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	
	/**
	 * The video item gets an inflated ImageView, in a frame with its word, as its action view, so
	 * it can blink and its clicks reach onClick() as R.id.videoicon. menuTB stays null until this
	 * runs, and updateActionbar() uses it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainactivity_tb, menu);
		ImageView videoicon = (ImageView) ((LayoutInflater)this.getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.anim_videoicon, null).findViewById(R.id.videoicon);
		menu.findItem(R.id.top_bar_item_video).setActionView((View) videoicon.getParent());
		videoicon.setOnClickListener(this);
		menuTB = menu;
		updateActionbar();
		return true;
	}

	/**
	 * Callback for the option menu display.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The overflow menu opens only for moderators and presenters; for anyone else it returns
		// false and the menu stays closed.
		return (ANWConference.getInstance().userIsModerator() || 
				ANWConference.getInstance().userIsPresenter());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.top_bar_item_selfmute) {
		    ANWServerCommandsHelper.selfMuteToggle();
		} 
		else if (id == R.id.top_bar_item_dial) {
			ANWDebug.log(TAG, "Call button");
			Intent intent = new Intent(getApplicationContext(), ANWPopupActivity.class);
			intent.putExtra("EDI", R.id.dialog_reach_audio_conf);
			// The dial popup is started for a result with request code 654987, and VoIP uses its
			// own dialog ID as the code. The invite and upload popups are started without
			// expecting a result.
			startActivityForResult(intent, 654987);
		} 
		else if (id == R.id.top_bar_item_invite) {
			ANWDebug.log(TAG, "Invite participant");
			Intent intent = new Intent(getApplicationContext(), ANWPopupActivity.class);
			intent.putExtra("EDI", R.id.dialog_invite_an_attendee);
			startActivity(intent);
		} 
		else if (id == R.id.top_bar_item_upload) {			
			try {
				Intent intent = new Intent (getApplicationContext(), ANWPopupActivity.class);
				intent.putExtra("EDI", R.id.dialog_sharing);
				startActivity(intent);
			}
			catch (ActivityNotFoundException anfe){
				ANWController.getInstance().showMessage(this, R.string.no_activity_for_upload);
			}                    	   
		} 
		else if (id == R.id.top_bar_item_disconnect || id == R.id.top_bar_item_disconnect_alone){
			askForExit();
		}
		else if (id == R.id.top_bar_item_voip) {
			ANWDebug.log(TAG, "VoIP button");
			Intent intent = new Intent(getApplicationContext(), ANWPopupActivity.class);
			intent.putExtra("EDI", R.id.dialog_get_called_voip);
			startActivityForResult(intent, R.id.dialog_get_called_voip);
		}
		// Every item, recognised or not, is reported as handled.
		return true;

	}
	
	private void initSlideThumbnailsList() {
		try {
			ANWShareViewLayout shareViewLayout = findViewById(R.id.main_tb_slide);
			ListView slideListView = findViewById(R.id.slide_list_view);
			adapterSlideThumbnails = new ANWSlideThumbnailsAdapter(this);
			slideListView.setAdapter(adapterSlideThumbnails);
			slideListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						// The wait message is shown only when the change-slide action was
						// accepted; documentSharingSlideChanged() cancels it once the new slide
						// arrives.
						if (ANWController.getInstance().sendAction_changeSlide(adapterSlideThumbnails.getItem(position).getUrl())) {
							ANWDebug.log(TAG, "User clicked on a thumbnail");
							ANWController.getInstance().slideMessage(ANWMainActivityTB.this, R.string.wait_while_change_slide);
						}
					}
					catch(Exception e){
						ANWDebug.log(TAG,e);
					}
				}
			});
			// This runs before slidingDrawer is assigned below. It is harmless only because false
			// skips every drawer call.
			documentSharingThumbnailUpdated(false);
			slidingDrawer = findViewById(R.id.slide_drawer);
			ANWDebug.log(TAG,"Sliding = "+slidingDrawer);
			// The drawer handle icon swaps between slide_more when open and slide_less when
			// closed.
			slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
				
				@Override
				public void onDrawerOpened() {
					((ImageView)findViewById(R.id.slide_image_more)).setImageResource(R.drawable.slide_more);
				}
			});
			slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener(){
	
				@Override
				public void onDrawerClosed() {
					((ImageView)findViewById(R.id.slide_image_more)).setImageResource(R.drawable.slide_less);
				}
				
			});
		}
		catch(Exception e) {
			ANWDebug.log(TAG,e);
		}
	}


	/**
	 * The chat model takes "-1" for the moderators group and "-2" for the presenters group,
	 * matching the flags passed alongside; OpenPrivateChat opens it (clickOnPrivateChat). Every
	 * item is reported handled.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		try{
			Intent intent;
			intent = new Intent(ANWMainActivityTB.this, ANWChatActivityTB.class);
			int itemId = item.getItemId();
			if (itemId == R.id.chat_to_moderators) {
				ANWChat chat = ANWConference.getInstance().getChat("-1",
						"-1", null, true, true, false);
				ANWController.getInstance().OpenPrivateChat("-1",chat.recipientId(), chat.recipient2Id(), true, false);
			}
			else if (itemId == R.id.chat_to_presenters) {
				ANWChat chat = ANWConference.getInstance().getChat("-2",
						"-2", null, true, false, true);
				ANWController.getInstance().OpenPrivateChat("-2",chat.recipientId(), chat.recipient2Id(), false, true);
			}
			else if (itemId == R.id.chat_to_someone) {
				if (ANWChatUtil.PrivateChatAllowed()) {
					intent = new Intent(ANWMainActivityTB.this, ANWPopupActivity.class);
					intent.putExtra("EDI", R.id.dialog_open_private_chat);
					// The private chat popup uses its dialog ID as the request code; the moderator
					// and presenter branches open the chat directly.
					startActivityForResult(intent, R.id.dialog_open_private_chat);
				}
				else {
					Toast toast = Toast.makeText(getApplicationContext(), R.string.chat_panel_privatechatnotallowed, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
				}
			}
		}catch(Exception e){
			ANWDebug.log(TAG,e);
		}
		return true;
	}

	/**
	 * Each popup entry is visible only when the user's chat rights allow it. Since this activity
	 * is the click listener, the choice lands in onMenuItemClick().
	 */
	public final void onClickNewChat(View v){
		try{
			PopupMenu popup = new PopupMenu(this, v);
			popup.setOnMenuItemClickListener(this);
			popup.inflate(R.menu.chat);
			popup.getMenu().findItem(R.id.chat_to_moderators).setVisible(ANWChatUtil.ChatToModAllowed());
			popup.getMenu().findItem(R.id.chat_to_presenters).setVisible(ANWChatUtil.ChatToPreAllowed());
			popup.getMenu().findItem(R.id.chat_to_someone).setVisible(ANWChatUtil.PrivateChatAllowed());
			popup.show();
		}catch(Exception e){
			ANWDebug.log(TAG,e);
		}
	}
	
	/**
	 * Pressing the button of the list already shown hides the panel (NOLIST). Pressing the other
	 * button switches to that list. For example, CHAT plus an attendee press gives ATTENDEES, and
	 * a second attendee press gives NOLIST.
	 */
	public final void onClickSideList(View v){
		try{
			int id = v.getId();
			if (id == R.id.side_attendee_button) {
				if (MainTBState ==  UIState.ATTENDEES){
					MainTBState = UIState.NOLIST;
				}
				else {
					MainTBState = UIState.ATTENDEES;
				}
				updateScreen();
			}
			else if (id == R.id.side_chat_button) {
				if (MainTBState == UIState.CHAT) {
					MainTBState = UIState.NOLIST;
				}
				else {
					MainTBState = UIState.CHAT;
				}
				updateScreen();
			}
		}catch(Exception e){
			ANWDebug.log(TAG,e);
		}
	}
	
	/**
	 * Closes the drawer and chat panel first, then resets both side buttons before marking the
	 * chat button. Attendees and video are hidden. The new chat button appears if any of the three
	 * chat kinds is allowed. The slide is redrawn last so it fits the new layout.
	 */
	private void setScreenChat(){
		try{
			closeActionsViews();

			clearSideBarSelected();
			
			ImageButton imageView = findViewById(R.id.side_chat_button);
			imageView.setBackgroundResource(R.drawable.side_button_selected);
			imageView.setImageResource(R.drawable.chat);
			imageView.setSelected(true);
			View chatListView = findViewById(R.id.chat_list_panel);
			View mainTBlayoutPanel =  findViewById(R.id.main_tb_layout_panel);
			View mainTBslide = findViewById(R.id.main_tb_slide);
			View newChat = findViewById(R.id.newchatTB);
			findViewById(R.id.attendees_panel).setVisibility(View.GONE);
			findViewById(R.id.video_main_view).setVisibility(View.GONE);
			chatListView.setVisibility(View.VISIBLE);
			mainTBlayoutPanel.setVisibility(View.VISIBLE);
			mainTBslide.setVisibility(View.VISIBLE);
			boolean newChatVisible = (ANWChatUtil.ChatToModAllowed() ||
					ANWChatUtil.ChatToPreAllowed() ||
					ANWChatUtil.PrivateChatAllowed());
			newChat.setVisibility(newChatVisible? View.VISIBLE:View.GONE);
			documentSharingSlideChanged();
		}catch(Exception e){
			ANWDebug.log(TAG,e);
		}
	}
	
	/**
	 * Leaves the video panel alone; updateScreen() calls ShowHideVideoPanel() right after this.
	 */
	private void setScreenAttendees(){
		try{
			closeActionsViews();
			clearSideBarSelected();
			
			findViewById(R.id.side_attendee_button).setBackgroundResource(R.drawable.side_button_selected);
			((ImageButton)findViewById(R.id.side_attendee_button)).setImageResource(R.drawable.attendees_selected_tb);
			View attendeeList =  findViewById(R.id.attendees_panel);
			View mainTBlayoutPanel = findViewById(R.id.main_tb_layout_panel);
			View newChat = findViewById(R.id.newchatTB);
			findViewById(R.id.chat_list_panel).setVisibility(View.GONE);
			attendeeList.setVisibility(View.VISIBLE);
			mainTBlayoutPanel.setVisibility(View.VISIBLE);
			newChat.setVisibility(View.GONE);		
			documentSharingSlideChanged();
	
		}catch(Exception e){
			ANWDebug.log(TAG,e);
		}
	
	}
	
	/**
	 * Hides every side list, the video and the panel itself, then redraws the slide at its new
	 * size. The selected look set at the start is undone by clearSideBarSelected(), so both side
	 * buttons end unselected.
	 */
	private void setScreenNoList(){
		try{
			closeActionsViews();
			findViewById(R.id.side_attendee_button).setBackgroundResource(R.drawable.side_button_selected);
		    ((ImageButton)findViewById(R.id.side_attendee_button)).setImageResource(R.drawable.attendees_selected_tb);
		    View attendeeList =  findViewById(R.id.attendees_panel);
		    View mainTBlayoutPanel = findViewById(R.id.main_tb_layout_panel);
		    View newChat = findViewById(R.id.newchatTB);
			View videoView =  findViewById(R.id.video_main_view);
			View chatListView = findViewById(R.id.chat_list_panel);
			mainTBlayoutPanel.setVisibility(View.GONE);
			attendeeList.setVisibility(View.GONE);
			videoView.setVisibility(View.GONE);
			chatListView.setVisibility(View.GONE);
			newChat.setVisibility(View.GONE);		
			clearSideBarSelected();
			documentSharingSlideChanged();
		}
		catch(Exception e){
			ANWDebug.log(TAG,e);
		}
	}

	
	/**
	 * Only the chat button carries a selected flag to clear; the attendee button changes only its
	 * background and image.
	 */
	private void clearSideBarSelected(){
		try{
			findViewById(R.id.side_attendee_button).setBackgroundResource(R.drawable.side_button);
			((ImageButton)findViewById(R.id.side_attendee_button)).setImageResource(R.drawable.attendees_tb);
			
			findViewById(R.id.side_chat_button).setBackgroundResource(R.drawable.side_button);
			((ImageButton)findViewById(R.id.side_chat_button)).setImageResource(R.drawable.chat_tb);
			findViewById(R.id.side_chat_button).setSelected(false);

		}
		catch(Exception e){
			ANWDebug.log(TAG,e);
		}
	}
	
	/**
	 * Only ATTENDEES also updates the video panel. NOLIST and NORIGHTS share one screen and differ
	 * only in how updateRights() treats them.
	 */
	private void updateScreen(){
		try{
			switch(MainTBState){
			case ATTENDEES:
				setScreenAttendees();
				ShowHideVideoPanel();
				break;
			case CHAT:
				setScreenChat();
				break;
			case NOLIST:
				setScreenNoList();
				break;
			case NORIGHTS:
				setScreenNoList();
				break;
			}
		}
		catch(Exception e){
			ANWDebug.log(TAG,e);
		}
	}
	
	/**
	 * Showing puts the panel back instantly (duration 0, translation 0). Hiding slides it down by
	 * its own height over 400 ms and sets it GONE only when the animation ends, so it stays laid
	 * out during the slide.
	 */
	private void ShowHideVideoPanel(){
		try{
			final View videoLayout = findViewById(R.id.video_main_view);
			if(isVideoView){
				videoLayout.setVisibility(View.VISIBLE);
				videoLayout.animate().translationY(0).setDuration(0).setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation) 
					{
						super.onAnimationEnd(animation);
					}
				});
			}
			else{
				videoLayout.animate().translationY(videoLayout.getHeight()).setDuration(400).setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation) 
					{
						videoLayout.setVisibility(View.GONE);
					}
				});
			}
		}
		catch(Exception e){
			ANWDebug.log(TAG,e);
		}
	}
	
	@Override
	public void onClick(View v) {
		try{
			int id = v.getId();
			if (id == R.id.videoicon) {
				onClickTopBarVideoButton();
			}
			else if (id == R.id.video_button_start_pause) {
				// Stays disabled until videoStart() enables it again.
				v.setEnabled(false);
				onClickStartPause();
			}
			else if (id == R.id.video_button_stop) {
				onClickStop();
			}
			else if (id == R.id.container) {
				onClickVideoView();
			}
			else if (id == R.id.video_button_fullscreen) {
				// The current flag is passed in, and the method turns it into the opposite mode.
				onClickvideofullScreen(isFullScreen);
			}
			else {
				ANWDebug.log(TAG, "This view has not been handled " + v.getId());
			}
		}catch(Exception e) {
			ANWDebug.log(TAG, e);
		}
	}
		
		/**
		 * Clears any blink first. If the video is already shown with the attendees, this hides it.
		 * From any other state it shows the video and switches the panel to attendees.
		 */
		private void onClickTopBarVideoButton(){
			try{
				ImageView videoicon = findViewById(R.id.videoicon);
				videoicon.setAnimation(null);
				if(MainTBState == UIState.ATTENDEES && isVideoView){
					isVideoView = false;
				}
				else {
					isVideoView = true;
					MainTBState = UIState.ATTENDEES;
				}
				updateScreen();
			}catch(Exception e){
				ANWDebug.log(TAG,e);
			}
		}
		
		/**
		 * A tap toggles the video action bar. Hiding slides it down by its height over 400 ms,
		 * then sets it GONE. Showing makes it VISIBLE only with the video-start right, yet always
		 * resets its translation. It is also brought to front at the start and end so it stays
		 * above the video.
		 */
		private void onClickVideoView(){
			try {
				final LinearLayout actionbar = findViewById(R.id.video_action_bar);

				// click on the video view.
				if (actionbar.getVisibility() == View.VISIBLE){
					actionbar.animate().translationY(actionbar.getHeight()).setDuration(400).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							actionbar.setVisibility(View.GONE);
						}
					});
				}
				else{
					if(ANWRightUtil.showVideoStart()){
						actionbar.setVisibility(View.VISIBLE);
					}
					actionbar.animate().translationY(0).setDuration(0).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							actionbar.bringToFront();
							actionbar.invalidate();
							super.onAnimationEnd(animation);
						}
						@Override
						public void onAnimationStart(Animator animation) {
							actionbar.bringToFront();
							actionbar.invalidate();
							super.onAnimationStart(animation);
						}
					});
				}
			}
			catch (Exception e) {
				ANWDebug.log(TAG, e);
			}
		}
		
		/**
		 * Maps the controller's video state to the action: STOPPED starts, PAUSED resumes, RUNNING
		 * pauses; any other state does nothing.
		 */
		private void onClickStartPause(){
			try{
				switch(ANWController.getInstance().getVideoState()){
				case STOPPED:
					video_click_start();
					break;
				case PAUSED:
					video_click_resume();
					break;
				case RUNNING:
					video_click_pause();
					break;
				default:
					break;
				}
			}catch(Exception e){
				ANWDebug.log(TAG,e);
			}
		}
		
		private void onClickStop(){
			try{
				video_click_stop();
			}catch(Exception e){
				ANWDebug.log(TAG,e);
			}
		}
		
		/**
		 * Entering fullscreen hides the action bar, slide, attendee panel, slide list and side
		 * panel, and sets the video layout to fill its parent. Leaving restores them and sizes the
		 * video from the attendee panel width at a 32:25 ratio with integer division. For example,
		 * a width of 320 gives a height of 250, and 330 also gives 250, since 330/32 is 10.
		 */
		private void onClickvideofullScreen(boolean isFullScreen){
			try{
				ImageButton button = findViewById(R.id.video_button_fullscreen);

				if(isFullScreen == false){
					this.isFullScreen = true;
					getActionBar().hide();
					button.setImageResource(R.drawable.ic_fullscreen_exit);
					findViewById(R.id.main_tb_slide).setVisibility(View.GONE);
	                findViewById(R.id.attendees_panel).setVisibility(View.GONE);
	                findViewById(R.id.main_tb_layout_slide_list).setVisibility(View.GONE);
	                findViewById(R.id.main_tb_side_panel).setVisibility(View.GONE);

	                RelativeLayout videolayout = findViewById(R.id.video_main_view);
		            ViewGroup.LayoutParams layoutparams  = videolayout.getLayoutParams();
		            layoutparams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		            layoutparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				}
				else{
					this.isFullScreen = false;
					button.setImageResource(R.drawable.ic_fullscreen);
					findViewById(R.id.main_tb_slide).setVisibility(View.VISIBLE);
	                findViewById(R.id.attendees_panel).setVisibility(View.VISIBLE);
	                findViewById(R.id.main_tb_layout_slide_list).setVisibility(View.VISIBLE);
	                findViewById(R.id.main_tb_side_panel).setVisibility(View.VISIBLE);
	                FrameLayout layoutparamsAttendee = findViewById(R.id.attendees_panel);
	                ViewGroup.LayoutParams layoutparams = layoutparamsAttendee.getLayoutParams();
	                RelativeLayout videolayout = findViewById(R.id.video_main_view);
	                ViewGroup.LayoutParams videolayoutparams  = videolayout.getLayoutParams();
	                videolayoutparams.width = layoutparams.width;
		            videolayoutparams.height = (layoutparams.width/32)*25;
		            getActionBar().show();
				}
			}catch(Exception e){
				ANWDebug.log(TAG,e);
			}
		}

		@Override
		public void onAppShareStartedPreCall(MainService mainService, Bundle dataBundle) {
			// nothing to do
		}

		/**
		 * The viewer takes its current size before sharing starts. The thumbnail drawer goes
		 * INVISIBLE, which keeps its layout space, for as long as the share lasts.
		 */
		@Override
		public void onAppShareStarted(Bundle dataBundle) {
			blinkWebMeetingTab();

			updateActionbar();

			ANWShareViewLayout shareViewLayout = findViewById(R.id.main_tb_slide);
			shareViewLayout.setLayoutSize(shareViewLayout.getWidth(), shareViewLayout.getHeight());
			shareViewLayout.startAppShare();

			slidingDrawer.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAppShareStoppedPreCall(MainService mainService, Bundle dataBundle) {
			// nothing to do
		}

		/**
		 * Resets the sharing icon before refreshing the action bar, so the menu reflects the stop.
		 * It then hands the viewer back and shows the drawer again.
		 */
		@Override
		public void onAppShareStopped(Bundle dataBundle) {
			ANWConference.getInstance().setSharingIconStatus(false);
			updateActionbar();
			
			Log.d(TAG, "STOP APP SHARE VIEW");
			ANWShareViewLayout shareViewLayout = findViewById(R.id.main_tb_slide);
			shareViewLayout.stopAppShare();

			slidingDrawer.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAppShareUpdateViewPreCall(MainService mainService, Bundle dataBundle, Object appShareData) {
			// nothing to do
		}

		@Override
		public void onAppShareUpdateView(Bundle dataBundle) {
			// nothing to do
		}

		@Override
		public void onAppShareUpdateCursorOnlyPreCall(MainService mainService, Bundle dataBundle) {
			// nothing to do
		}

		@Override
		public void onAppShareUpdateCursorOnly(Bundle dataBundle) {
			// nothing to do
		}

		/**
		 * Reads cursorType, x and y from the bundle. A missing x or y makes the Integer unboxing
		 * throw NullPointerException, which is not caught here.
		 */
		@Override
		public void onAppShareNewCursorPositionPreCall(MainService mainService, Bundle dataBundle) {
			// display new cursor position

			String cursorType = (String) dataBundle.get("cursorType");
			int x = (Integer) dataBundle.get("x");
			int y = (Integer) dataBundle.get("y");
			ANWCursorMovement currentCursor = new ANWCursorMovement(cursorType, x, y);
			ANWShareViewLayout shareViewLayout = findViewById(R.id.main_tb_slide);
			shareViewLayout.updateCursor(currentCursor);
		}

		@Override
		public void onAppShareNewCursorPosition(Bundle dataBundle) {
			// nothing to do
		}

		/**
		 * The cast throws ClassCastException if the data is not ANWAppShareData.
		 */
		@Override
		public void onAppShareNewFramePreCall(MainService mainService, Bundle dataBundle, Object appShareData) {
			// add data in queue
			mAppShareDataQueue.add((ANWAppShareData)appShareData);
		}

		@Override
		public void onAppShareNewFrame(Bundle dataBundle) {
			// Takes the oldest queued frame. An empty queue yields null and the call draws
			// nothing.
			ANWAppShareData data = mAppShareDataQueue.poll();
			if(data != null) {
				Log.d(TAG, "UPDATE VIEW WITH " + data.getImgFileName());
				ANWShareViewLayout shareViewLayout = findViewById(R.id.main_tb_slide);
				shareViewLayout.updateAppShareData(data);
			}
		}

		@Override
		public void onOutOfMemoryPreCall(MainService mainService, Bundle dataBundle) {
			// nothing to do
		}

		@Override
		public void onOutOfMemory(Bundle dataBundle) {
			// Shows the out-of-memory message.
			ANWController.getInstance().showMessage(this, R.string.outofmemory);
		}

		@Override
		protected void updateUserName(String userName) {
		}
		
}
