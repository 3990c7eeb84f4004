/*
 * Keeps a process-wide list of video tiles, one per participant whose video is shown, and works
 * out where each tile sits inside a container view. AddUser and RemoveUser change the list under
 * the videoListToken lock and keep each item's slot number contiguous. Both then call
 * UpdateScreen, which picks a ScreenLayer from the list size and from whether the local camera is
 * on. GetPanelPosition reads that layer, the item's slot and the cached container size to produce
 * pixel bounds, and sends the local user's tile to GetMyPanelPosition. TalkingUser reorders slots
 * so that the current remote speaker takes slot 1.
 */
package com.sydabex.anywhere.controllers;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.anywhere.models.ANWVideoStartMessage;
import com.sydabex.common.util.ANWDebug;

import java.util.ArrayList;
import java.util.List;

public class ANWViewManager {

    /**
     * Lock object guarding videoList; every add, remove, snapshot and reorder below synchronizes
     * on it.
     */
    public String videoListToken = "videoListToken";
    private static final String TAG = "ANWViewManager";
    public static final int MAX_IMAGES_VIDEO_IN_BUFFER = 10;

    /**
     * Lazily created singleton; after cleanInstance the next getInstance starts again with an
     * empty list and the noOne layer.
     */
    private static ANWViewManager viewManager=null;

    private View container;
    private List<VideoItem> videoList = new ArrayList<>();
    /**
     * Layout chosen by UpdateScreen from the item count; GetPanelPosition,
     * GetAllVideosPanelPosition and GetMyPanelPosition all branch on it.
     */
    private ScreenLayer screen = ScreenLayer.noOne;
    /**
     * Cached container size. UpdateScreen and GetPanelPosition re-read it while either dimension
     * is still 0, because a view that has not been laid out yet reports zero size.
     */
    private int containerWidth =0;
    private int containerHeight =0;
    /**
     * True while the local user's own tile is in the list. Its tile holds slot 0, so this flag
     * changes both the slot given to new remote users and the layer UpdateScreen picks.
     */
    private boolean myCameraIsOn = false;

    public int getContainerWidth(){return  containerWidth;}
    public int getContainerHeight(){return  containerHeight;}
    public boolean isMyCameraIsOn(){return  myCameraIsOn;}

    /**
     * Copies the list into an array under the lock so callers can iterate while other threads add
     * or remove items. The VideoItem objects in the array are the same ones held in the list.
     */
    public VideoItem[] getVideoList(){
        VideoItem[] returnItems = null;
        synchronized (videoListToken) {
            returnItems = videoList.toArray(new VideoItem[videoList.size()]);
        }
        return  returnItems;
    }


    private ANWViewManager()
    {

    }

    public static ANWViewManager getInstance()
    {
        if (viewManager == null){
            viewManager = new ANWViewManager();
        }
        return viewManager;
    }

    public  static void cleanInstance(){
        ANWDebug.log(TAG, "Clean instance of ANWViewManager", ANWDebug.eSeverityType.DEBUG);
        viewManager = null;
    }

    /**
     * One tile, made of a user id, the view showing that user's video, a slot number, and the
     * start message that carries the frame size. Slot 0 is the local user; remote users use 1 and
     * up, and slot 1 is the large main panel in multi-person layouts.
     */
    public class VideoItem
    {
        private String userId;
        private View view;
        private int position;
        private ANWVideoStartMessage message;
        private String imagesInBufferToken = "imagesInBufferToken";
        /**
         * Frame counter changed only through the two synchronized methods below, which both lock
         * imagesInBufferToken.
         */
        private int imagesInBuffer = 0;

        public VideoItem(String userId, View view, int position, ANWVideoStartMessage message){
            this.userId = userId;
            this.view = view;
            this.position = position;
            this.message = message;
        }

        /**
         * Looks the user up in ANWConferenceController on each call and gives null once the user
         * is no longer known; TalkingUser uses it for its log lines.
         */
        private String getUserName(){
            ANWUser user = (ANWUser)ANWConferenceController.getInstance().getUserById(this.getUserId());
            return user != null ? user.getUserName() : null;
        }

        /**
         * An unknown user counts as not the local one.
         */
        private boolean isMyVideo(){
            ANWUser user = (ANWUser)ANWConferenceController.getInstance().getUserById(this.getUserId());
            return user != null ? user.isMe () : false;
        }

        public void IncrementeImagesInBuffer(){
            synchronized (imagesInBufferToken) {
                imagesInBuffer += 1;
            }
        }

        public void DecrementeImagesInBuffer(){
            synchronized (imagesInBufferToken) {
                imagesInBuffer -= 1;
            }
        }

        public int GetImagesInBuffer(){
            return imagesInBuffer;
        }

        public String getUserId(){
            return userId;
        }

        public View getView(){
            return view;
        }

        public int getPosition(){
            return position;
        }

        public void setPosition(int position){
            this.position = position;
        }

        public ANWVideoStartMessage getMessage(){
            return message;
        }

        public int getWidth(){
            // Width and height arrive as strings in the start message and are parsed on every
            // call; a non-numeric value throws NumberFormatException.
            return Integer.parseInt(message.getWidth());
        }

        public int getHeight(){
            return Integer.parseInt(message.getHeight());
        }

        /**
         * Gives null unless the view is an ImageView that has a drawable. The cast assumes that
         * drawable is a BitmapDrawable.
         */
        public Bitmap getImageBitmap(){
            Bitmap bmp = null;
            if (getView() != null && getView() instanceof ImageView)
            {
                ImageView imgView = (ImageView) getView();
                if (imgView.getDrawable() != null){
                    bmp = ((BitmapDrawable)imgView.getDrawable()).getBitmap();
                }
            }
            return bmp;
        }

        public void setImageBitmap(ImageController.BitmapWithKey bitmap){
            if (getView() != null && getView() instanceof ImageView)
            {
                // Must run before the new bitmap is set, because recycleImage reads the drawable
                // still on the view; reversing the order would recycle the new frame.
                recycleImage("setImageBitmap");
                ((ImageView) getView()).setImageBitmap(bitmap.bitmap);
            }
        }

        /**
         * Finds the shown bitmap's entry in ImageController's LRU cache and passes it for
         * recycling, tagged with the caller's key plus "_recycleImage". Views that are not
         * ImageViews and drawables that are not bitmaps are left alone.
         */
        private void recycleImage(String key) {
            if (getView() != null && getView() instanceof ImageView) {
                Drawable drawable = ((ImageView) getView()).getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

                    ImageController.BitmapWithKey bitmapWithKey = ImageController.getInstance().findBitmapWithKeyInLruCache(bitmap);
                    ImageController.getInstance().recycleBitmap(bitmapWithKey, key + "_recycleImage");
                }
            }
        }
    }

    /**
     * Pixel bounds of one panel in container coordinates: its size plus left and top offsets.
     */
    public class PanelPosition{
        public int width;
        public int height;
        public int leftOffset;
        public int topOffset;
    }

    public void SetContainer(View container)
    {
        // A null container is ignored, so the earlier one stays. Called before layout, the sizes
        // read here are 0 and are filled in later.
        if (container != null) {
            this.container = container;
            containerWidth = this.container.getWidth();
            containerHeight = this.container.getHeight();
            ANWDebug.log(TAG, "Container size " + containerWidth + "x" + containerHeight);
        }
    }

    public void AddUser(String userId, View view, ANWVideoStartMessage message){

        try {
            // The local user always takes slot 0 and sets myCameraIsOn. A remote user takes the
            // next free slot, counting one less when the local tile is in the list: two remote
            // users plus the local tile gives size 3, videoNum 4, slot 3; two remote users without
            // it gives slot 3 as well.
            if (!userId.equals(ANWConferenceController.getInstance().getMyWebUserId())) {
                ANWDebug.log(TAG, "Add user " + userId);
                synchronized (videoListToken) {
                    int videoNum = videoList.size() + 1;
                    int position = myCameraIsOn ? videoNum -1 : videoNum;
                    videoList.add(new VideoItem(userId, view, position, message));
                }
                // Runs after the lock is released and recomputes the layer from the new count.
                UpdateScreen();
            } else {
                ANWDebug.log(TAG, "My camera is on");
                myCameraIsOn = true;
                synchronized (videoListToken) {
                    videoList.add(new VideoItem(userId, view, 0, message));
                }
                UpdateScreen();
            }
        }
        catch (Exception ex)
        {
            // Any failure, for example a null userId, is logged and swallowed, so the caller never
            // sees it.
            ANWDebug.log(TAG, ex);
        }
    }

    public void RemoveUser(String userId)
    {
        try {
            if (!userId.equals(ANWConferenceController.getInstance().getMyWebUserId())) {
                ANWDebug.log(TAG, "Remove user " + userId);
            } else {
                ANWDebug.log(TAG, "My camera is off");
                // Only the flag is cleared here; the local tile itself is removed below like any
                // other item.
                myCameraIsOn = false;
            }
            VideoItem videoItemToRemove = null;
            VideoItem[] videos = getVideoList();

            // The loop does not stop at the first hit, so with duplicate ids the last match is the
            // one removed.
            for (VideoItem video: videos) {
                if(video.getUserId().equals(userId)) {
                    videoItemToRemove = video;
                }
            }
            // Closes the gap left by a remote slot. Example: slots 1, 2 and 3, removing slot 2
            // moves slot 3 down to 2. Slot 0, the local tile, needs no renumbering.
            if (videoItemToRemove != null && videoItemToRemove.getPosition() != 0) {
                UpdatePosition(videoItemToRemove.getPosition());
            }
            if (videoItemToRemove != null) {
                ANWDebug.log(TAG, "Remove " + videoItemToRemove.getUserId());
                synchronized (videoListToken) {
                    videoList.remove(videoItemToRemove);
                }
                // Recycled only after the item has left the list.
                videoItemToRemove.recycleImage("RemoveUser");

            }
            // Runs even when no item matched, so the layer follows the current count.
            UpdateScreen();
        }
        catch (Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
    }

    public void TalkingUser(String userId)
    {
        try {
            ANWDebug.log(TAG, "This user is talking: " + userId);
            VideoItem videoItemTalking = null;
            // The local user is never searched, so its talking never moves any slot.
            if (!userId.equals(ANWConferenceController.getInstance().getMyWebUserId())) {
                for (VideoItem video: getVideoList()) {
                    ANWDebug.log(TAG, "Position for " + video.getUserId() + " " + video.getPosition());
                    if(video.getUserId().equals(userId)) {
                        videoItemTalking = video;
                        break;
                    }
                }
            }
            // Checked once on a snapshot and again under the lock, since slots may change between
            // the two reads.
            if (videoItemTalking != null && (videoItemTalking.getPosition() > 1)) {
                ANWDebug.log(TAG, "Change order");
                synchronized (videoListToken) {
                    int positionTalking = videoItemTalking.getPosition();
                    if (positionTalking > 1) {
                        // getVideoList takes the same lock again, which is allowed because Java
                        // monitors are reentrant. The speaker goes to slot 1, and every other
                        // remote tile whose slot is below the speaker's moves down one; tiles
                        // above it stay. Example: A at 1, B at 2, C at 3; when C talks, C becomes
                        // 1, A becomes 2 and B becomes 3.
                        for (VideoItem video : getVideoList()) {
                            if (video.getUserId().equals(userId)) {
                                ANWDebug.log(TAG, "VIDEO - Update position of user " + userId + " (" + video.getUserName() + ") to be the first in the list");
                                video.setPosition(1);
                            } else if (!video.getUserId().equals(ANWConferenceController.getInstance().getMyWebUserId())) {
                                int position = video.getPosition();
                                if (position < positionTalking) {
                                    position += 1;
                                    // A tile whose user resolves to the local user is logged and
                                    // left in place.
                                    if (video.isMyVideo()) {
                                        ANWDebug.log(TAG, "VIDEO - Attempt to update position of me  - " + userId + " (" + video.getUserName() + "): " + position, ANWDebug.eSeverityType.WARN);
                                    } else {
                                        ANWDebug.log(TAG, "VIDEO - Update position of user " + userId + " (" + video.getUserName() + "): " + position);
                                        video.setPosition(position);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Gives null for the myself and noOne layers, for slots outside 1 to 4 in multi-person
     * layouts, and on any exception. Example with a 1600x720 container in a multi-person layer:
     * the area is 1280x720 at left 160, so slot 1 is 960x720 at (160,0) and slot 3 is 320x240 at
     * (1120,240).
     */
    public PanelPosition GetPanelPosition(VideoItem video){
        PanelPosition panelPosition = null;
        try {
            if (container != null && (containerHeight == 0 || containerWidth == 0)) {
                containerWidth = this.container.getWidth();
                containerHeight = this.container.getHeight();
            }

            String userId = video.getUserId();
            int position = video.getPosition();
            ANWUser user = ((ANWUser) ANWConferenceController.getInstance().getUserById(userId));
            String userName = user != null ? user.getUserName() : null;

            // The local tile is placed by GetMyPanelPosition whatever its slot.
            if (userId.equals(ANWConferenceController.getInstance().getMyWebUserId())) {
                ANWDebug.log(TAG, "VIDEO - GetPanelPosition (" + userId + " - " + userName + "): GetMyPanelPosition");
                return GetMyPanelPosition();
            }

            ANWDebug.log(TAG, "VIDEO - GetPanelPosition (containerWidth: " + containerWidth +  ", containerHeight: " +  containerHeight + ")");
            panelPosition = new PanelPosition();

            PanelPosition allVideosPanelPosition;
            switch (screen) {
                case someoneElse:
                case withSomeone:
                    ANWDebug.log(TAG, "VIDEO - GetPanelPosition ("+ userId + " - " + userName + "): " + screen.toString());
                    // With a single remote video, that video fills the whole 4:3 area.
                    panelPosition = GetAllVideosPanelPosition();
                    break;
                case with2people:
                case with3people:
                case with4people:
                    ANWDebug.log(TAG, "VIDEO - GetPanelPosition ("+ userId + " - " + userName + "): " + screen.toString() + " - position: " + position );
                    allVideosPanelPosition =  GetAllVideosPanelPosition();

                    switch (position) {
                        case 1:
                            // The main panel takes the left three quarters of the area at full
                            // height.
                            panelPosition.width = (int)((float)allVideosPanelPosition.width*3d/4d);
                            panelPosition.height = allVideosPanelPosition.height;
                            panelPosition.leftOffset = allVideosPanelPosition.leftOffset;
                            panelPosition.topOffset = allVideosPanelPosition.topOffset;
                            break;
                        case 2:
                        case 3:
                        case 4:
                            // Slots 2 to 4 stack in the right quarter, each one third of the
                            // area's height, with slot 2 on top.
                            panelPosition.width = allVideosPanelPosition.width/4;
                            panelPosition.leftOffset =  (int)(allVideosPanelPosition.leftOffset + (float)allVideosPanelPosition.width*3d/4d);
                            panelPosition.height = allVideosPanelPosition.height/3;
                            panelPosition.topOffset = (int)(allVideosPanelPosition.topOffset + (float)allVideosPanelPosition.height*(position-2)/3d);

                            break;
                        default:
                            panelPosition = null;
                            break;
                    }
                    break;
                case myself:
                default:
                    panelPosition= null;
                    break;
            }
        }
        catch (Exception ex)
        {
            ANWDebug.log(TAG, ex);
            panelPosition = null;
        }
        return panelPosition;
    }

    public boolean isVideoRunning()
    {
        boolean isRunning = false;

        try{
            // True if the local camera flag is set or any tile is listed.
            isRunning = myCameraIsOn || videoList.size()>0;
        }
        catch (Exception ex)
        {
            ANWDebug.log(TAG, ex);
            isRunning = false;
        }
        return isRunning;
    }

    /**
     * Gives the first item whose view equals the one given, or null when none matches or a lookup
     * throws.
     */
    public VideoItem GetVideoItemByView(View view)
    {
        VideoItem item = null;
        try{
            for (VideoItem video : getVideoList()
                    ) {
                if (video.getView().equals(view))
                {
                    item = video;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            ANWDebug.log(TAG, ex);
            item = null;
        }

        return item;
    }

    public VideoItem GetVideoItemByUserId(String userId)
    {
        VideoItem item = null;
        try{
            for (VideoItem video : getVideoList()
                    ) {
                if (video.getUserId().equals(userId))
                {
                    item = video;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            ANWDebug.log(TAG, ex);
            item = null;
        }

        return item;
    }

    /**
     * Moves every slot above the removed one down by one, so remote slots stay contiguous from 1.
     */
    private void UpdatePosition(int positionRemovedItem)
    {
        try{
            synchronized (videoListToken) {
                for (VideoItem video : getVideoList()) {
                    if (video.getPosition() > positionRemovedItem) {
                        video.setPosition(video.getPosition() - 1);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Maps the item count to a layer. With the local camera on, its own tile is counted too, so
     * each multi-person layer is reached with one more item; for example, the local tile plus two
     * remote users gives 3 items and with2people. A count with no case leaves the layer unchanged.
     */
    private void UpdateScreen()
    {
        try{
            if (container != null && (containerHeight == 0 || containerWidth == 0)) {
                containerWidth = this.container.getWidth();
                containerHeight = this.container.getHeight();
            }

            if (!myCameraIsOn) {

                switch (videoList.size()){
                    case 0:
                        screen = ScreenLayer.noOne;
                        break;
                    case 1:
                        screen = ScreenLayer.someoneElse;
                        break;
                    case 2:
                        screen = ScreenLayer.with2people;
                        break;
                    case 3:
                        screen = ScreenLayer.with3people;
                        break;
                    case 4:
                        screen = ScreenLayer.with4people;
                        break;
                }
            }
            else{
                switch (videoList.size()){
                    case 1:
                        screen = ScreenLayer.myself;
                        break;
                    case 2:
                        screen = ScreenLayer.withSomeone;
                        break;
                    case 3:
                        screen = ScreenLayer.with2people;
                        break;
                    case 4:
                        screen = ScreenLayer.with3people;
                        break;
                    case 5:
                        screen = ScreenLayer.with4people;
                        break;
                }
            }
        }
        catch (Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Largest box of the layout's aspect ratio centred in the container. Single layouts use 4:3,
     * and multi-person layouts use 16:9 (4/3 times 4/3), which fits a 4:3 main panel in three
     * quarters of the width plus a side column.
     */
    private PanelPosition GetAllVideosPanelPosition() {
        PanelPosition panelPosition = new PanelPosition();
        switch (screen) {
            case someoneElse:
            case withSomeone:
            case noOne:
            case myself:

                // If the container is wider than 4:3, the box is full height and centred
                // horizontally; otherwise it is full width and centred vertically. Example:
                // 1280x720 gives 960x720 at left 160.
                if ((float)containerWidth/(float)containerHeight >= 4d/3d) {
                    panelPosition.width = (int)(((float)containerHeight)*4d/3d);
                    panelPosition.height = containerHeight;
                    panelPosition.leftOffset = (containerWidth - panelPosition.width)/2;
                    panelPosition.topOffset = 0;
                
                }
                else
                {
                    panelPosition.width = containerWidth;
                    panelPosition.height = (int)(((float)containerWidth)*3d/4d);
                    panelPosition.leftOffset = 0;
                    panelPosition.topOffset = (containerHeight - panelPosition.height)/2;
                }
                break;
            case with2people:
            case with3people:
            case with4people:
                // Example: 1280x1000 is narrower than 16:9, so the box is 1280 wide and 1280*9/16
                // = 720 high, at top 140.
                if ((float)containerWidth/(float)containerHeight >= 16d/9d) {
                    panelPosition.width = (int)(((float)containerHeight)*4d/3d * 4d/3d);
                    panelPosition.height =  containerHeight;
                    panelPosition.leftOffset = (containerWidth - panelPosition.width)/2;
                    panelPosition.topOffset = 0;

                }
                else
                {
                    panelPosition.width = containerWidth;
                    panelPosition.height =  (int)(((float)containerWidth)*3d/4d * 3d/4d);
                    panelPosition.leftOffset = 0;
                    panelPosition.topOffset = (containerHeight - panelPosition.height)/2;
                }
                break;
        }
        return panelPosition;
    }

    /**
     * noOne and someoneElse give a zero-size panel. withSomeone gives a bottom-right inset of 1/3
     * of the 4:3 area on each side. Multi layouts use the bottom slot of the right column; in
     * with4people, where the others fill that column, the bottom right corner of position 1. myself
     * fills the whole 4:3 area.
     */
    private PanelPosition GetMyPanelPosition() {
        PanelPosition panelPosition = new PanelPosition();
        PanelPosition allVideos;
        switch (screen) {
            case someoneElse:
            case noOne:
                ANWDebug.log(TAG, "VIDEO - GetMyPanelPosition: noOne or someoneElse");
                panelPosition.width = 0;
                panelPosition.height = 0;
                panelPosition.leftOffset = 0;
                panelPosition.topOffset = 0;
                break;
            case withSomeone:
                ANWDebug.log(TAG, "VIDEO - GetMyPanelPosition: withSomeone");

                allVideos = GetAllVideosPanelPosition();
                panelPosition.width = allVideos.width / 3;
                panelPosition.height = allVideos.height / 3;
                // The offsets are measured from the container's edges, not the area's; a 1280x720
                // container gives a 320x240 inset at (960,480).
                panelPosition.leftOffset = containerWidth - panelPosition.width;
                panelPosition.topOffset = containerHeight - panelPosition.height;
                break;
            case with2people:
            case with3people:
            case with4people:
                ANWDebug.log(TAG, "VIDEO - GetMyPanelPosition: withpeople");
                allVideos = GetAllVideosPanelPosition();
                panelPosition.width = allVideos.width / 4;
                panelPosition.height = allVideos.height / 3;
                // Example: with a 1280x720 area at left 160, the tile is 320x240 at top 480, with
                // left 1120, or 800 in with4people.
                panelPosition.leftOffset = (int)(allVideos.leftOffset + (float)allVideos.width*(screen == ScreenLayer.with4people ? 2d : 3d)/4d);
                panelPosition.topOffset = (int)(allVideos.topOffset + (float)allVideos.height*2d/3d);
                break;
            case myself:
                ANWDebug.log(TAG, "VIDEO - GetMyPanelPosition: myself");
                panelPosition= GetAllVideosPanelPosition();
                break;
            default:
                panelPosition= null;
                break;
        }
        return  panelPosition;
    }

    /**
     * The first three of these are single-tile layers. noOne and someoneElse are used while the
     * local camera is off, myself and withSomeone while it is on, and the last three are used in
     * both cases.
     */
    public enum  ScreenLayer
    {
        noOne,
        myself,
        someoneElse,
        withSomeone,
        with2people,
        with3people,
        with4people
    }
}
