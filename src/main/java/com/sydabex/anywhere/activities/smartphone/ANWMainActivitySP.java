/*
 * The phone's main conference screen, built on ANWMainActivity. onCreate sets the layout and
 * routes the sharing button, the video button and the drawer button to onClick. After each change
 * it calls updateNavigation so the navigation menu follows the ANWConference state. Whether the
 * video panel shows is kept in ANWController.isVideoPanel, which lets onResume restore it. Chats
 * open ANWChatActivitySP with their target in extras. The back key asks to leave the conference
 * instead of closing the screen.
 */
package com.sydabex.anywhere.activities.smartphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.ANWMainActivity;
import com.sydabex.anywhere.controllers.ANWAppShareController;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWOldAppShareController;
import com.sydabex.anywhere.controllers.ANWServerCommandsHelper;
import com.sydabex.anywhere.controllers.ANWViewManager;
import com.sydabex.anywhere.models.ANWChat;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.util.ANWChatUtil;
import com.sydabex.common.controllers.ANWConstant;
import com.sydabex.common.util.ANWDebug;

/**
 * The phone's conference screen: the participants and the chats, the video panel, buttons to the
 * shared content (ANWAppShareActivitySP) and the video, the menu. A chat opens in
 * ANWChatActivitySP.
 */
public class ANWMainActivitySP extends ANWMainActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    private static final String TAG = "ANWMainActivitySP";

    /**
     * Null until onCreateOptionsMenu runs; updateActionbar passes it to the conference as it is.
     */
    private Menu menuSP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is logged instead of being thrown, so a failure leaves the
        // screen partly wired.
        try {
            setContentView(R.layout.main_sp);
            initScreen();
            findViewById(R.id.floating_sharing).setOnClickListener(this);
            findViewById(R.id.floating_video).setOnClickListener(this);
            findViewById(R.id.drawer_menu).setOnClickListener(this);
            updateNavigation();
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
    }

    /**
     * Back from the chat that asked for it (floating video), the video panel shows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The panel shows when the user asked for it or when a video runs, even if the flag is
        // false.
        showVideoPanel(ANWController.getInstance().isVideoPanel() || ANWViewManager.getInstance().isVideoRunning());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed: askForExit decides instead of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            askForExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void updateNavigation() {
        ANWConference.getInstance().updateNavigationMenu(this, ANWConference.activityName.ANWMainActivitySP);
    }

    private void showVideoPanel(boolean show) {
        // GONE takes the panel out of the layout instead of leaving empty space.
        findViewById(R.id.video_main_view).setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            // The container is handed to the view manager before UpdateVideoUI, so the video views
            // are placed in this screen.
            ANWViewManager.getInstance().SetContainer(findViewById(R.id.container));
            UpdateVideoUI();
        }
    }

    @Override
    protected void clickOnPublicChat() {
        // The public chat is the private-chat path with an empty user id, no recipients and both
        // group flags false.
        clickOnPrivateChat("", null, null, false, false);
    }

    @Override
    protected void clickOnPrivateChat(String userID, String recipientId, String recipient2Id, boolean toModerators, boolean toPresenters) {
        // Each chat target travels as extras; the chat screen reads them under the same keys.
        Intent intent = new Intent(this, ANWChatActivitySP.class);
        intent.putExtra(ANWChatActivitySP.EXTRA_USER_CHAT, userID);
        intent.putExtra(ANWChatActivitySP.EXTRA_CHAT_TO_MODERATORS, toModerators);
        intent.putExtra(ANWChatActivitySP.EXTRA_CHAT_TO_PRESENTERS, toPresenters);
        intent.putExtra(ANWChatActivitySP.EXTRA_RECIPIENT_ID, recipientId);
        intent.putExtra(ANWChatActivitySP.EXTRA_RECIPIENT2_ID, recipient2Id);
        startActivity(intent);
    }

    @Override
    protected void updateActionbar() {
        // Rebuilds the action bar items from menuSP and the conference, then the navigation menu.
        ANWConference.getInstance().updateActionbarMenu(this, menuSP, ANWConference.activityName.ANWMainActivitySP);
        updateNavigation();
    }

    @Override
    protected void updateUserName(String userName) {
        if (getActionBar() != null) {
            getActionBar().setTitle(userName);
        }
    }

    @Override
    public void documentSharingSlideChanged() {
        // Any slide change except the welcome page makes the web-meeting tab blink.
        if (!ANWConference.getInstance().currentSlideIsTheWelcomePage()) {
            blinkWebMeetingTab();
        }
    }

    @Override
    protected void videoStart(boolean isStarting) {
        // Only a start sets the video notification; onClickVideo is what clears it.
        if (isStarting) {
            ANWConference.getInstance().setVideoNotification(true);
        }
        updateNavigation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainactivity_sp, menu);
        menuSP = menu;
        updateActionbar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every branch, and any unmatched id, returns true, so super is never asked about items.
        if (id == R.id.top_bar_item_selfmute) {
            ANWServerCommandsHelper.selfMuteToggle();
        } else if (id == R.id.top_bar_item_dial) {
            openPopup(R.id.dialog_reach_audio_conf);
        } else if (id == R.id.top_bar_item_invite) {
            openPopup(R.id.dialog_invite_an_attendee);
        } else if (id == R.id.top_bar_item_upload) {
            openPopup(R.id.dialog_sharing);
        } else if (id == R.id.top_bar_item_voip) {
            openPopup(R.id.dialog_get_called_voip);
        } else if (id == R.id.top_bar_item_video) {
            onClickVideo();
        } else if (id == R.id.top_bar_item_disconnect || id == R.id.top_bar_item_disconnect_alone) {
            askForExit();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.floating_sharing) {
            // Opening the shared content counts as seeing it, so the sharing icon is cleared and
            // the navigation is redrawn.
            ANWConference.getInstance().setSharingIconStatus(false);
            updateNavigation();
            Intent intent = new Intent(this, ANWAppShareActivitySP.class);
            // "ELTA" true keeps the share screen open when the sharing stops. "EAPS" is true if
            // either the new or the old sharing controller runs.
            intent.putExtra("ELTA", true);
            intent.putExtra("EAPS", ANWAppShareController.getInstance().isRunning() || ANWOldAppShareController.getInstance().isRunning());
            startActivity(intent);
        } else if (id == R.id.floating_video) {
            onClickVideo();
        } else if (id == R.id.drawer_menu) {
            openOptionsMenu();
        }
    }

    /**
     * Shows or hides the video panel.
     */
    private void onClickVideo() {
        ANWConference.getInstance().setVideoNotification(false);
        // Toggles the panel: a panel that is GONE gives show = true. The choice is stored in
        // ANWController before the view changes, so onResume brings back the same state.
        boolean show = findViewById(R.id.video_main_view).getVisibility() != View.VISIBLE;
        ANWController.getInstance().setisVideoPanel(show);
        showVideoPanel(show);
        updateNavigation();
    }

    /**
     * The new chat menu: each entry shows when its chat is allowed.
     */
    public final void onClickNewChat(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.chat);
        // Each entry's visibility follows its right when the menu opens.
        popup.getMenu().findItem(R.id.chat_to_moderators).setVisible(ANWChatUtil.ChatToModAllowed());
        popup.getMenu().findItem(R.id.chat_to_presenters).setVisible(ANWChatUtil.ChatToPreAllowed());
        popup.getMenu().findItem(R.id.chat_to_someone).setVisible(ANWChatUtil.PrivateChatAllowed());
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.chat_to_moderators || itemId == R.id.chat_to_presenters) {
            // Exactly one of the two group flags is true. The group id serves both as the chat key
            // and as the recipient id when the chat is looked up.
            boolean toModerators = itemId == R.id.chat_to_moderators;
            String groupId = toModerators ? ANWConstant.CHAT_TO_MODERATORS : ANWConstant.CHAT_TO_PRESENTERS;
            ANWChat chat = ANWConference.getInstance().getChat(groupId, groupId, null, true, toModerators, !toModerators);
            // ANWController tells every listener, and the screen on show opens the chat screen
            // from chatPrivate.
            ANWController.getInstance().OpenPrivateChat(groupId, chat.recipientId(), chat.recipient2Id(), toModerators, !toModerators);
        } else if (itemId == R.id.chat_to_someone) {
            // The private-chat right is checked again when the item is clicked; if it is no longer
            // granted, a short toast shows instead of the dialog.
            if (ANWChatUtil.PrivateChatAllowed()) {
                openPopup(R.id.dialog_open_private_chat);
            } else {
                Toast.makeText(getApplicationContext(), R.string.chat_panel_privatechatnotallowed, Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }
}
