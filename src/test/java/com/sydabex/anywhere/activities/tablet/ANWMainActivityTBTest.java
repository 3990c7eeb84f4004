/*
 * Tests the tablet conference screen, test after test in name order, with the landscape sw800dp
 * qualifier and a camera shadow that lists three preview sizes. As on the phone, screen() joins
 * once through AnywhereApp.join into the static sPaul, each test builds a fresh screen, and
 * closeScreen destroys it unless the test already did. Tests depend on earlier ones: c_ makes Paul
 * presenter for f_ and g_, f_ puts the slide on show that g_ annotates, and i_ leaves and makes
 * sPaul leave. The video tests register camera infos with ShadowCamera, mark the screen as the top
 * task, tap the video buttons once they are enabled, and feed NV21 frames sized to the camera's
 * preview.
 */
package com.sydabex.anywhere.activities.tablet;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.ANWPopupActivity;
import com.sydabex.anywhere.activities.ANWShareView;
import com.sydabex.anywhere.activities.ANWShareViewLayout;
import com.sydabex.anywhere.activities.ANWSlideThumbnailsAdapter;
import com.sydabex.anywhere.controllers.ANWCamera2;
import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWViewManager;
import com.sydabex.anywhere.controllers.AnywhereConnectionController;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWContentBank;
import com.sydabex.anywhere.models.ANWMessage;
import com.sydabex.anywhere.models.ANWThumbnail;
import com.sydabex.anywhere.shareview.AppShareView;
import com.sydabex.testing.AnywhereApp;
import com.sydabex.testing.SecondUser;
import com.sydabex.testing.StubServer;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tablet conference screen in the anywhere conference of the stand-in server, test after test
 * in name order on one screen (the app's controllers are singletons: the conference joined stays
 * joined), with Paul acting through the server's HTTP API.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land", shadows = ANWMainActivityTBTest.DeviceCamera.class)
public class ANWMainActivityTBTest {

    /**
     * Static so it survives the new test instance JUnit makes for each test; null only until the
     * first screen() call.
     */
    private static SecondUser sPaul;
    /**
     * Controller of this test's screen; closeScreen drives the rest of its lifecycle.
     */
    private ActivityController<ANWMainActivityTB> mScreen;

    /** The screen, as the shell opens it once the login connected (the login once). */
    private ANWMainActivityTB screen() throws Exception {
        // Joins once; later tests reuse the second user and the app's singleton controllers.
        if (sPaul == null) {
            sPaul = AnywhereApp.join();
        }
        mScreen = Robolectric.buildActivity(ANWMainActivityTB.class).setup();
        return mScreen.get();
    }

    @After
    public void closeScreen() {
        // Skipped when the test already destroyed the screen, so the lifecycle is never driven
        // twice.
        if (mScreen != null && !mScreen.get().isDestroyed()) mScreen.pause().stop().destroy();
    }

    private static ANWConference conference() {
        return ANWConference.getInstance();
    }

    /** The names the participants list shows, as its rows draw them. */
    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        // getView with a null convertView covers every item, not only the rows currently on
        // screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.participant_row_name)).getText().toString());
        }
        return names;
    }

    /** What the popup that the screen started shows, and its intent. */
    private static ActivityController<ANWPopupActivity> popup(Intent started, int dialogId) {
        assertEquals(ANWPopupActivity.class.getName(), started.getComponent().getClassName());
        // The dialog id rides in an int extra; a missing extra reads as 0 and fails this check.
        assertEquals(dialogId, started.getIntExtra("EDI", 0));
        ActivityController<ANWPopupActivity> popup = Robolectric.buildActivity(ANWPopupActivity.class, started).setup();
        assertEquals(View.VISIBLE, popup.get().findViewById(dialogId).getVisibility());
        return popup;
    }

    /** The bitmap an image view shows; null while it shows none. */
    private static Bitmap bitmapOf(ImageView view) {
        // Null for any drawable that is not a BitmapDrawable, including none at all.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /**
     * A blank RGB image of this size as Base64 PNG, so the shown bitmap can be checked by its
     * dimensions.
     */
    private static String png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    public void a_theScreenListsTheConferencesParticipants() throws Exception {
        ANWMainActivityTB screen = screen();
        // The sw800dp landscape qualifier makes the app treat this device as a tablet.
        assertTrue(com.sydabex.common.service.MainService.isTablet);
        ListView list = (ListView) screen.findViewById(R.id.participant_list);
        assertTrue(AnywhereApp.await(() -> rowNames(list).containsAll(List.of("Mia (you)", "Alice Martin", "Bruno Costa", "Paul"))));
        // Me first, then the moderators and presenters
        assertEquals("Mia (you)", rowNames(list).get(0));
        // On the tablet the attendees panel is shown on the main screen itself.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.attendees_panel).getVisibility());
        // Not in the audio yet: no self-mute in the action bar
        Toolbar bar = (Toolbar) screen.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("action_bar", "id", "android"));
        // The self-mute item stays hidden until the device is in the audio.
        assertFalse(bar.getMenu().findItem(R.id.top_bar_item_selfmute).isVisible());
    }

    @Test
    public void b_aChatLineSentFromThePublicChatReachesTheServerAndShows() throws Exception {
        ANWMainActivityTB screen = screen();
        // The side chat button opens the chat list panel on the same screen.
        screen.findViewById(R.id.side_chat_button).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chat_list_panel).getVisibility());

        ListView chats = (ListView) screen.findViewById(R.id.chat_list);
        // The first chat in the model has an empty user id, which marks the public chat that is
        // opened below.
        assertEquals("", conference().getChatList().get(0).getUserID());
        chats.performItemClick(chats.getAdapter().getView(0, null, chats), 0, 0);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ANWChatActivityTB.class.getName(), started.getComponent().getClassName());

        ActivityController<ANWChatActivityTB> chat = Robolectric.buildActivity(ANWChatActivityTB.class, started).setup();
        // The chat title shows the app's string for the public chat.
        assertEquals(screen.getString(R.string.chat_list_public_chat), ((TextView) chat.get().findViewById(R.id.chat_title)).getText().toString());
        ((EditText) chat.get().findViewById(R.id.chat_panel_edit_message)).setText("Hello from the tablet");
        chat.get().findViewById(R.id.chat_panel_send_button).performClick();

        // The null after the sender's name means no single recipient, so the line went to the
        // whole conference.
        assertNotNull(sPaul.await("^naC\\('" + conference().getMyWebUserId() + "', 'Mia', null, null, 'Hello from the tablet', ", 5000));
        ListView lines = (ListView) chat.get().findViewById(R.id.chat_message_list);
        assertTrue(AnywhereApp.await(() -> {
            for (int i = 0; i < lines.getAdapter().getCount(); i++) {
                if ("Hello from the tablet".equals(((ANWMessage) lines.getAdapter().getItem(i)).getMessage())) return true;
            }
            return false;
        }));
        // The chat activity is separate from mScreen and is torn down here.
        chat.pause().stop().destroy();
    }

    @Test
    public void c_theSharedScreenShowsThePostedFrame() throws Exception {
        ANWMainActivityTB screen = screen();
        // Group 1 is Paul's id from his join line.
        String paulId = sPaul.await("^iU\\('(\\d+)','Paul',", 5000).group(1);
        ANWController.getInstance().sendAction_userControlsPromote(paulId, true);
        // The presenter flag must reach the conference model before Paul shares; f_ and g_ rely on
        // it too.
        assertTrue(AnywhereApp.await(() -> conference().getUserById(paulId).isPresenter()));

        // Action 29 with a 64 by 48 PNG and an empty string, where the phone test sent "old".
        assertEquals(200, sPaul.act(29, png(64, 48), ""));
        ANWShareViewLayout layout = (ANWShareViewLayout) screen.findViewById(R.id.main_tb_slide);
        AppShareView shared = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            // If the layout holds several share views, the last one found is used.
            if (layout.getChildAt(i) instanceof AppShareView) shared = (AppShareView) layout.getChildAt(i);
        }
        final AppShareView view = shared;
        // Visibility and the bitmap's 64 px width are polled together, since the frame arrives
        // asynchronously.
        assertTrue(AnywhereApp.await(() -> view.getVisibility() == View.VISIBLE && bitmapOf(view) != null && bitmapOf(view).getWidth() == 64));
        assertEquals(48, bitmapOf(view).getHeight());

        assertEquals(200, sPaul.act(30));
        // After action 30 the share view is removed from layout entirely.
        assertTrue(AnywhereApp.await(() -> view.getVisibility() == View.GONE));
    }

    @Test
    public void d_thePopupOfTheMenuInvitesByPhone() throws Exception {
        ANWMainActivityTB screen = screen();
        // The invite item must start the popup that shows the invite dialog.
        shadowOf(screen).clickMenuItem(R.id.top_bar_item_invite);
        ActivityController<ANWPopupActivity> popup = popup(shadowOf(screen).getNextStartedActivity(), R.id.dialog_invite_an_attendee);

        ((EditText) popup.get().findViewById(R.id.popup_attendee_name)).setText("Zoe");
        ((EditText) popup.get().findViewById(R.id.popup_attendee_phone)).setText("0612345678");
        // The phone invitation is sent with the typed name and number.
        popup.get().findViewById(R.id.popup_invite_phone).performClick();

        // The server calls Zoe: a phone user rings, then answers
        assertNotNull(sPaul.await("^iU\\('\\d+','Zoe',", 5000));
        // The popup closes itself once the invitation is sent.
        assertTrue(popup.get().isFinishing());
        // A static field, readable after the popup has finished.
        assertEquals("FR", ANWPopupActivity.lastAttendeeCalledCountryCode);
    }

    @Test
    public void e_theScreenShowsTheConferencesTitle() throws Exception {
        ANWMainActivityTB screen = screen();
        // The conference's title is shown as the action bar's subtitle.
        assertEquals("Anywhere weekly meeting", String.valueOf(screen.getActionBar().getSubtitle()));
    }

    @Test
    public void e_theSharingDialogListsTheContentBanksDocuments() throws Exception {
        ANWMainActivityTB screen = screen();
        // The upload item opens the sharing dialog, which lists the content bank.
        shadowOf(screen).clickMenuItem(R.id.top_bar_item_upload);
        ActivityController<ANWPopupActivity> popup = popup(shadowOf(screen).getNextStartedActivity(), R.id.dialog_sharing);
        ListView documents = (ListView) popup.get().findViewById(R.id.popup_content_bank);
        assertEquals(View.VISIBLE, documents.getVisibility());
        // Two documents are listed; the one at index 1 is checked by its title.
        assertEquals(2, documents.getAdapter().getCount());
        assertEquals("Roadmap", ((ANWContentBank) documents.getAdapter().getItem(1)).getFileTitle());
        // The popup is not tracked by mScreen, so it is torn down here.
        popup.pause().stop().destroy();
    }

    /** The thumbnail of this content in the drawer's list. */
    private static ANWThumbnail thumbnail(ListView thumbnails, String contentId) {
        // Linear search by content id; null when the drawer does not list that content, which the
        // await below tolerates only in its first clause.
        for (int i = 0; i < thumbnails.getAdapter().getCount(); i++) {
            ANWThumbnail t = (ANWThumbnail) thumbnails.getAdapter().getItem(i);
            if (contentId.equals(t.getContentID())) return t;
        }
        return null;
    }

    @Test
    public void f_aPresentersSlideShowsThenAnotherByAThumbnailTap() throws Exception {
        ANWMainActivityTB screen = screen();
        // Paul, presenter since c_, puts the content bank's report (3 pages) into the meeting
        assertEquals(200, sPaul.act(2, "1", "contentbank"));
        ListView thumbnails = (ListView) screen.findViewById(R.id.slide_list_view);
        // Waits until the third page's thumbnail exists and the first page is the one displayed.
        assertTrue(AnywhereApp.await(() -> thumbnail(thumbnails, "103") != null && thumbnail(thumbnails, "101").isDisplayed()));
        ANWShareView slide = (ANWShareView) ((ANWShareViewLayout) screen.findViewById(R.id.main_tb_slide)).getChildAt(0);
        // The slide view is the layout's first child; the page is drawn at 1024 px wide.
        assertTrue(AnywhereApp.await(() -> bitmapOf(slide) != null && bitmapOf(slide).getWidth() == 1024));

        // The item click needs the thumbnail's position in the adapter's own list.
        int third = ((ANWSlideThumbnailsAdapter) thumbnails.getAdapter()).getThumbnailsList().indexOf(thumbnail(thumbnails, "103"));
        thumbnails.performItemClick(thumbnails.getAdapter().getView(third, null, thumbnails), third, 0);
        // The tap is sent to the server, which announces page 103 with 3 as the next field.
        assertNotNull(sPaul.await("^sD\\('103',3,'PDF',", 5000));
        // The displayed flag moves from the first page to the third.
        assertTrue(AnywhereApp.await(() -> thumbnail(thumbnails, "103").isDisplayed() && !thumbnail(thumbnails, "101").isDisplayed()));
    }

    @Test
    public void g_aPresentersAnnotationReachesTheSlideOnShow() throws Exception {
        // Only needed so the screen exists; the checks read the conference model.
        screen();
        // Action 3 with type "4", four coordinates and a colour.
        assertEquals(200, sPaul.act(3, "4", "100,100,400,300", "#ff0000"));
        // Exactly one annotation belongs to the slide now shown.
        assertTrue(AnywhereApp.await(() -> conference().getAnnotationForCurrentSlide().size() == 1));
        assertEquals(4, conference().getAnnotationForCurrentSlide().get(0).getType());
        // P3 holds the third of the four coordinates, 400.
        assertEquals("400", conference().getAnnotationForCurrentSlide().get(0).getP3());
    }

    /** The tablet's camera: its preview sizes as a device lists them, largest first. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Replaces the platform's default preview sizes so the app picks its size from a realistic
         * list.
         */
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // Starts a new, empty list of sizes, so the three added below are the only ones the
            // parameters report.
            shadowOf(parameters).initSupportedPreviewSizes();
            shadowOf(parameters).addSupportedPreviewSize(1280, 720);
            shadowOf(parameters).addSupportedPreviewSize(640, 480);
            shadowOf(parameters).addSupportedPreviewSize(320, 240);
            return parameters;
        }
    }

    /** The app's task, as Android lists it: this screen on top. */
    private static void onTop(Activity screen) {
        // A task whose top activity is this screen; the app can read it through the activity
        // manager.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = screen.getComponentName();
        // The activity manager then reports this task as the only one.
        shadowOf((ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** A tap, as a user can give it: on the button once it is enabled. */
    private static void tap(View button) throws Exception {
        // Waits up to the helper's default time for the button to become enabled, then clicks it,
        // as a user could.
        assertTrue(AnywhereApp.await(button::isEnabled));
        button.performClick();
    }

    /** A frame of my camera, as the device delivers it: NV21 at the preview's size. */
    private static void frame(ShadowCamera camera) {
        // The preview size comes from the app's static camera, so the frame matches what the
        // stream was set up for.
        Camera.Size size = ANWCamera2.camera.getParameters().getPreviewSize();
        // NV21 uses 12 bits per pixel, so a frame is width by height by 3/2 bytes: 640 by 480
        // gives 460800 bytes.
        camera.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }

    @Test
    public void h_theVideoButtonPublishesMyCameraWhereTheServerSays() throws Exception {
        // The tablet's cameras, as the device declares them: the back one and the front one
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        // Camera 0 stays back-facing by default and camera 1 faces front.
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ANWMainActivityTB screen = screen();
        // The screen is registered as the top task before the video button is tapped.
        onTop(screen);
        String myId = conference().getMyWebUserId();
        View startPause = screen.findViewById(R.id.video_button_start_pause);
        tap(startPause);
        // The server answers with an RTMP address on the telephony server, carrying this device's
        // id.
        assertNotNull(sPaul.await("^startV\\('" + myId + "','rtmp://" + StubServer.telephony().hostPort() + "/telephony',", 5000));
        // The stream opens on the server's thread; the screen adds my camera's view on the UI thread after it
        assertTrue(AnywhereApp.await(() -> ANWController.getInstance().getVideoState() == ANWController.VideoState.RUNNING && ANWCamera2.getInstance() != null));
        // The device creates the preview's surface, then delivers the camera's frames to the callback the app set
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(ANWCamera2.getInstance()).getFakeSurfaceHolder();
        // Iterates over a copy, so callbacks added or removed while surfaceCreated runs do not
        // disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        ShadowCamera camera = shadowOf(ANWCamera2.camera);
        // Creating the surface lets the app start the camera preview.
        assertTrue(camera.isPreviewing());
        frame(camera);
        // Counted only at the size the stream declared
        assertTrue(AnywhereApp.await(() -> StubServer.telephony().videoFrames(myId) == 1));

        // Pause: the preview stops, no frame comes; the resume brings them back; then pause again
        tap(startPause);
        // A pause stops the preview.
        assertTrue(AnywhereApp.await(() -> !camera.isPreviewing()));
        // The frame delivered during the pause must not be counted; the count of 2 below shows it
        // was not.
        frame(camera);
        tap(startPause);
        // Resuming restarts the preview and sets the video state back to RUNNING.
        assertTrue(AnywhereApp.await(() -> camera.isPreviewing() && ANWController.getInstance().getVideoState() == ANWController.VideoState.RUNNING));
        frame(camera);
        assertTrue(AnywhereApp.await(() -> StubServer.telephony().videoFrames(myId) == 2));
        tap(startPause);
        // The second pause stops the preview again and leaves the state PAUSED.
        assertTrue(AnywhereApp.await(() -> !camera.isPreviewing() && ANWController.getInstance().getVideoState() == ANWController.VideoState.PAUSED));

        // Stop closes the camera
        tap(screen.findViewById(R.id.video_button_stop));
        // Stop releases the camera and clears the app's static reference to it.
        assertTrue(AnywhereApp.await(() -> camera.isReleased() && ANWCamera2.camera == null));
    }

    @Test
    public void h_withFourOthersOnVideoMyCameraHidesNoneOfThem() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Only a front camera, at index 0, is declared for this test.
        ShadowCamera.addCameraInfo(0, front);
        ANWMainActivityTB screen = screen();
        onTop(screen);
        // Paul and three more start their cameras, then I start mine
        List<SecondUser> others = new ArrayList<>(Collections.singletonList(sPaul));
        for (String name : new String[] {"Quinn", "Rosa", "Sam"}) {
            others.add(SecondUser.join(StubServer.hostPort(), "11223344", "1111", name));
        }
        List<String> ids = new ArrayList<>();
        for (SecondUser other : others) {
            // Group 1 is the id from a join line whose fourth field is true; action 57 with that
            // id and "start" starts that participant's camera.
            ids.add(other.await("^iU\\('(\\d+)','[^']*',\\d,true,", 5000).group(1));
            assertEquals(200, other.act(57, ids.get(ids.size() - 1), "start"));
        }
        // The four other videos are placed before this device starts its own.
        assertTrue(AnywhereApp.await(() -> ANWViewManager.getInstance().getVideoList().length == 4));
        tap(screen.findViewById(R.id.video_button_start_pause));
        // Adding this device's camera makes five videos.
        assertTrue(AnywhereApp.await(() -> ANWViewManager.getInstance().getVideoList().length == 5));

        // Each video where the screen places it: mine overlaps no other's square in the right column
        FrameLayout.LayoutParams mine = null;
        List<FrameLayout.LayoutParams> column = new ArrayList<>();
        // Position 0 is this device's video; position 1 is skipped, and every position above 1
        // goes into the column.
        for (ANWViewManager.VideoItem video : ANWViewManager.getInstance().getVideoList()) {
            assertEquals(View.VISIBLE, video.getView().getVisibility());
            FrameLayout.LayoutParams placed = (FrameLayout.LayoutParams) video.getView().getLayoutParams();
            if (video.getPosition() == 0) mine = placed;
            else if (video.getPosition() > 1) column.add(placed);
        }
        // Three videos sit in the right column.
        assertEquals(3, column.size());
        for (FrameLayout.LayoutParams other : column) {
            // Each placement is turned into a rectangle from its margins and size; the device's
            // own rectangle must not intersect any of them.
            assertFalse(Rect.intersects(new Rect(mine.leftMargin, mine.topMargin, mine.leftMargin + mine.width, mine.topMargin + mine.height),
                    new Rect(other.leftMargin, other.topMargin, other.leftMargin + other.width, other.topMargin + other.height)));
        }

        // This device stops first, then each other participant stops its camera.
        tap(screen.findViewById(R.id.video_button_stop));
        for (int i = 0; i < others.size(); i++) {
            others.get(i).act(57, ids.get(i), "stop");
            // Index 0 is sPaul, who stays for the i_ test; the others leave.
            if (i > 0) others.get(i).leave();
        }
    }

    @Test
    public void i_leavingFromTheMenuClosesTheScreen() throws Exception {
        ANWMainActivityTB screen = screen();
        String myId = conference().getMyWebUserId();
        // The disconnect item starts the exit dialog for a result.
        shadowOf(screen).clickMenuItem(R.id.top_bar_item_disconnect);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // The dialog id is the request code the screen uses for this result.
        assertEquals(R.id.dialog_confirm_exit, asked.requestCode);
        ActivityController<ANWPopupActivity> popup = popup(asked.intent, R.id.dialog_confirm_exit);
        popup.get().findViewById(R.id.popup_exit_leave).performClick();
        // Choosing leave closes the popup and sets RESULT_OK.
        assertTrue(popup.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(popup.get()).getResultCode());

        // The popup's result is handed back to the screen by hand, since Robolectric does not
        // deliver it.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(popup.get()).getResultIntent());

        // The server removes this device's web user.
        assertNotNull(sPaul.await("^rU\\('" + myId + "'\\);", 5000));
        // The screen closes only once the connection is down; both are polled together.
        assertTrue(AnywhereApp.await(() -> screen.isFinishing() && !AnywhereConnectionController.getInstance().isConnected()));
        // sPaul leaves last, after the device's own departure has been seen in his stream.
        sPaul.leave();
    }
}
