/*
 * Static helpers that set the icon and selected state of AnimateImageButton controls for call
 * features such as mute, video, lock and recording. Each public method passes its own pair of
 * drawables to a chain of private updateButton overloads. The View overloads look the button up by
 * id and can also set its selected state. The AnimateImageButton overloads change only the icon
 * and leave selection as it is. A null view, an id that is not found or a null button leaves
 * everything unchanged.
 */
package com.sydabex.vision.tools;

import android.view.View;

import com.sydabex.vision.R;
import com.sydabex.vision.components.AnimateImageButton;

public final class IconsUpdateHelper {

	/*
	 * Update mute button icon depending on boolean isMuted:
	 * 
	 * true : vision_mobile_2_line_muted
	 * false: vision_mobile_1_line_unmuted
	 */
    public static void updateMuteButton(View view, int ButtonID, boolean bEnabled, boolean bIsMuted)
    {
        updateButton(view, ButtonID, R.drawable.vision_mobile_2_line_muted, 
        		R.drawable.vision_mobile_1_line_unmuted, bEnabled, bIsMuted, bIsMuted);
    }

    /**
     * Works on a button the caller already holds and passes no override, so only the icon changes
     * and the selected state stays as it was.
     */
    public static void updateMuteButton(AnimateImageButton ButtonId, boolean bEnabled, boolean bIsMuted)
    {
		updateButton(ButtonId, R.drawable.vision_mobile_2_line_muted, 
        		R.drawable.vision_mobile_1_line_unmuted, bEnabled, bIsMuted);
    }
    
    /**
     * Both states use the same drawable, so the state flag has no visible effect here; only
     * bEnabled changes what is shown.
     */
    public static void updateShareLinkButton(AnimateImageButton ButtonId, boolean bEnabled, boolean bActivated)
    {
		updateButton(ButtonId, R.drawable.vision_mobile_38_share_floating, 
		        		R.drawable.vision_mobile_38_share_floating, bEnabled, bActivated);
    }
    
    public static void updateVideoButton(View view, int ButtonID, boolean bHasVideoActivated)
    {
    	// The button is always enabled. An active video shows the first camera drawable, and
    	// selection is the inverse of the flag, so the button is selected while video is off.
    	updateButton(view, ButtonID, R.drawable.vision_mobile_3_camera_stopped, 
	        		R.drawable.vision_mobile_4_camera_stopped, true, bHasVideoActivated, !bHasVideoActivated);
    }
    
    public static void updateMuteAllButton(View view, int ButtonID, boolean bEnabled, boolean bMuteAll)
    {
        updateButton(view, ButtonID, R.drawable.vision_mobile_26_unmute_conference, 
        		R.drawable.vision_mobile_25_more_conference, bEnabled, bMuteAll, bMuteAll);
    }
    
    public static void updateLockButton(View view, int ButtonID, boolean bEnabled, boolean bLockRoom)
    {
         updateButton(view, ButtonID, R.drawable.vision_mobile_29_lock_the_conference, 
        		R.drawable.vision_mobile_43_unlock_the_conference, bEnabled, bLockRoom, bLockRoom);
    }
    
    public static void updateRecordingButton(View view, int ButtonID, boolean bEnabled, boolean bIsRecording)
    {
        updateButton(view, ButtonID, R.drawable.vision_recording_stop, 
        		R.drawable.vision_recording_start, bEnabled, bIsRecording, bIsRecording);
    }
    
    public static void updateLowConsumptionButton(View view, int ButtonID, boolean bEnabled, boolean bIsLowConsumptionActivated)
    {
         // The same eco drawable is used for both states, so on this button the flag only shows as
         // the selected state.
         updateButton(view, ButtonID, R.drawable.vision_mobile_eco_mode_48x48, 
        		 R.drawable.vision_mobile_eco_mode_48x48, bEnabled, bIsLowConsumptionActivated, bIsLowConsumptionActivated);
    }
    
    public static void updateScreenSharingButton(View view, int ButtonID, boolean bEnabled, boolean bIsScreensharingActivated)
    {
         updateButton(view, ButtonID, R.drawable.vision_mobile_33_go_to_the_sharing_view, 
        		 R.drawable.vision_mobile_33_go_to_the_sharing_view, bEnabled, bIsScreensharingActivated, bIsScreensharingActivated);
    }

    /**
     * Passing null as the override tells the main overload to leave the button's selected state
     * untouched.
     */
    private static void updateButton(AnimateImageButton button, int GreenIcon, int RedIcon, boolean bEnabled, boolean bIsMuted) {
    	updateButton(button, GreenIcon, RedIcon, bEnabled, bIsMuted, null);
    }
    
    private static void updateButton(View view, int ButtonID, int GreenIcon, int RedIcon, boolean bEnabled, boolean bIsMuted, Boolean overrideSelectedParam) {
        AnimateImageButton btMute;
        if (view != null)
        {
            // The cast assumes the id points to an AnimateImageButton; if the id is missing from
            // the view, the result is null and the next call does nothing.
            btMute = (AnimateImageButton)view.findViewById(ButtonID);
            updateButton(btMute, GreenIcon, RedIcon, bEnabled, bIsMuted, overrideSelectedParam);
        }
    }
    
    private static void updateButton(AnimateImageButton button, int GreenIcon, int RedIcon, boolean bEnabled, boolean bIsMuted, Boolean overrideSelectedParam)
    {
        if (button != null)
        {
            // A true flag picks the first drawable passed in, e.g. updateRecordingButton with
            // bIsRecording true shows vision_recording_stop.
            if (bIsMuted)
            {
            	button.setImage(GreenIcon, bEnabled);
            }
            else
            {
            	button.setImage(RedIcon, bEnabled);
            }
            
            // A Boolean rather than a boolean, so that null can mean "keep the current selection".
            if (overrideSelectedParam != null)
            {
                button.setSelected(overrideSelectedParam);
            }

        }
    }

}
