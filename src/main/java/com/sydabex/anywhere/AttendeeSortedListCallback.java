/*
 * Orders Attendee items in a SortedList by their main id and treats two attendees as one item when
 * their main ids are equal. The insert, remove, move and change callbacks do nothing, so no view
 * is told of list changes.
 */
package com.sydabex.anywhere;

import android.support.v7.util.SortedList;

import com.sydabex.anywhere.models.Attendee;

public class AttendeeSortedListCallback extends SortedList.Callback<Attendee> {

    @Override
    public int compare(Attendee o1, Attendee o2) {
        // Attendees with equal main ids compare as 0; any other pair is ordered by the text of
        // their main ids.
        return areItemsTheSame(o1, o2) ? 0
                : String.valueOf(o1.getMainId()).compareTo(String.valueOf(o2.getMainId()));
    }

    @Override
    public void onInserted(int position, int count) {
    }

    @Override
    public void onRemoved(int position, int count) {
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
    }

    @Override
    public void onChanged(int position, int count) {
    }

    @Override
    public boolean areContentsTheSame(Attendee oldItem, Attendee newItem) {
        // Always false, so any update that matches an existing item by main id counts as changed
        // content.
        return false;
    }

    @Override
    public boolean areItemsTheSame(Attendee item1, Attendee item2) {
        // item1's main id must be non-null, or equals throws a NullPointerException.
        return item1.getMainId().equals(item2.getMainId());
    }

}
