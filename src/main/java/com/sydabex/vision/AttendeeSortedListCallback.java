package com.sydabex.vision;

import android.support.v7.util.SortedList;

import com.sydabex.vision.models.Attendee;

public class AttendeeSortedListCallback extends SortedList.Callback<Attendee> {
    @Override
    public int compare(Attendee item1, Attendee item2)
    {
        // A pair with the same main id compares as 0 and any other pair is ordered by the text of
        // its main ids.
        return areItemsTheSame(item1, item2)?0:String.valueOf(item1.getMainId()).compareTo(String.valueOf(item2.getMainId()));
    }

    @Override
    public void onInserted(int position, int count)
    {

    }

    @Override
    public void onRemoved(int position, int count)
    {

    }

    @Override
    public void onMoved(int fromPosition, int toPosition)
    {

    }

    @Override
    public void onChanged(int position, int count)
    {

    }

    @Override
    public boolean areContentsTheSame(Attendee oldItem, Attendee newItem)
    {
        // Always false, so an attendee added again under the same id always counts as changed.
        return false;
    }

    @Override
    public boolean areItemsTheSame(Attendee item1, Attendee item2)
    {
        // item1.getMainId() must not be null, because equals is called on it.
        return item1.getMainId().equals(item2.getMainId());
    }
}
