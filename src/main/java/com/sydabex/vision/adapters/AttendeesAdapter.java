package com.sydabex.vision.adapters;

import android.widget.BaseAdapter;

/**
 * An adapter of attendees that the participants list keeps a field for; the list shows its rows
 * through ParticipantsAdapter, and nothing builds one of these.
 */
public abstract class AttendeesAdapter extends BaseAdapter {
}
