/*
 * Callbacks a share view fires when its image is moved, zoomed or swiped, with the swipe's
 * direction.
 */
package com.sydabex.anywhere.activities;

import com.sydabex.anywhere.shareview.TouchImageView;

public interface ANWShareViewListener {

    public void onMove();

    public void onZoom();

    public void onSwipe(TouchImageView.DIRECTION swipeDirection);
}
