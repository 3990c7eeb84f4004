/*
 * Declares the callbacks that a swipeable list reports to its owner: a row opening, closing,
 * moving or being clicked, rows being dismissed, choice mode starting and ending, and the list
 * reaching its first or last item.
 */
package com.sydabex.anywhere.activities.extensions;

public interface SwipeListViewListener {

    void onOpened(int position, boolean toRight);
    void onClosed(int position, boolean fromRight);
    void onListChanged();
    void onMove(int position, float x);
    void onStartOpen(int position, int action, boolean right);
    void onStartClose(int position, boolean right);
    void onClickFrontView(int position);
    void onClickBackView(int position);
    void onDismiss(int[] reverseSortedPositions);
    int onChangeSwipeMode(int position);
    void onChoiceChanged(int position, boolean selected);
    void onChoiceEnded();
    void onChoiceStarted();
    void onFirstListItem();
    void onLastListItem();

}
