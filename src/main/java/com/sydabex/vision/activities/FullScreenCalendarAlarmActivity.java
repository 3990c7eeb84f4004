/*
 * Full-screen activity that wakes the screen, appears over the lock screen and lists alarm entries
 * whose titles and subtitles arrive as the string-list extras "titles" and "subtitles". onCreate
 * takes a timed wake lock and sets the window flags. It then builds a RecyclerView with an inline
 * adapter, a spaced divider and CalendarAlarmViewHolder rows, and releases the lock. Tapping the
 * close button finishes the activity.
 */
package com.sydabex.vision.activities;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sydabex.vision.R;

import java.util.ArrayList;

public class FullScreenCalendarAlarmActivity extends FragmentActivityBase implements View.OnClickListener
{
	// ===========================================================
	// Variables
	// ===========================================================

	private static String TAG = FullScreenCalendarAlarmActivity.class.getSimpleName();


	// ===========================================================
	// Lifecycle
	// ===========================================================

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_full_screen_calendar_alarm);

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = null;
			if (pm != null)
			{
				// FULL_WAKE_LOCK with a 10-minute timeout (10 * 60 * 1000 = 600000 ms). It is
				// released at the end of onCreate, and the timeout limits it if that line is never
				// reached.
				wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getSimpleName());
				wl.acquire(10 * 60 * 1000L); // 10mins
			}

			// These flags let the window show over the keyguard and switch the screen on.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

			Bundle extras = getIntent().getExtras();
			// Without extras, setup stops here, before the list adapter and the close listener are
			// attached.
			if(extras == null) { Log.w(TAG, "No Extra Bundle in activity !"); return; }

			final ArrayList<String> titles = extras.getStringArrayList("titles");
			final ArrayList<String> subTitles = extras.getStringArrayList("subtitles");

			RecyclerView invitationList = findViewById(R.id.invitation_list);
			invitationList.setLayoutManager(new LinearLayoutManager(this));
			invitationList.setHasFixedSize(false);
			invitationList.addItemDecoration(new CalendarAlarmDividerItemDecoration(this, DividerItemDecoration.VERTICAL));

			RecyclerView.Adapter<CalendarAlarmViewHolder> adapter = new RecyclerView.Adapter<CalendarAlarmViewHolder>()
			{
				@Override
				public CalendarAlarmViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
				{
					View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_alarm_row, parent, false);
					return new CalendarAlarmViewHolder(view);
				}

				@Override
				public void onBindViewHolder(CalendarAlarmViewHolder holder, int position)
				{
					// Rows bind only when both lists exist. Because the row count comes from
					// titles, subtitles needs at least as many entries.
					if((titles != null)&&(subTitles!= null))
					{
						holder.setAlarm(titles.get(position), subTitles.get(position));
					}
				}

				@Override
				public int getItemCount()
				{
					// A missing titles list gives an empty list.
					if(titles != null)
					{
						return titles.size();
					}

					return 0;
				}
			};
			invitationList.setAdapter(adapter);

			// Add the callback on the view
			findViewById(R.id.invitation_close_button).setOnClickListener(this);

			if(wl != null) wl.release();

		}
		catch (Exception ex)
		{
			Log.e(TAG, ""+ex);
		}
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	// ===========================================================
	// GUI events
	// ===========================================================

	@Override
	public void onClick(View v)
	{
		// Only the close button gets this listener, so any click ends the activity.
		finish();
	}

	// ===========================================================
	// Inner classes
	// ===========================================================

	private class CalendarAlarmDividerItemDecoration extends DividerItemDecoration
	{
		private CalendarAlarmDividerItemDecoration(Context context, int orientation)
		{
			super(context, orientation);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
		{
			super.getItemOffsets(outRect, view, parent, state);

			// Adds 10 px above and below each row on top of the divider's own offset; with a 2 px
			// vertical divider the bottom becomes 12 and the top 10.
			outRect.top += 10;
			outRect.bottom += 10;
		}
	}

	private class CalendarAlarmViewHolder extends RecyclerView.ViewHolder
	{
		// ===========================================================
		// Variables
		// ===========================================================

		private final TextView mTitleTextView;
		private final TextView mMessageContent;

		// ===========================================================
		// Lifecycle (RecyclerView.ViewHolder)
		// ===========================================================

		private CalendarAlarmViewHolder(View itemView)
		{
			super(itemView);
			// Both views come from the calendar_alarm_row layout inflated in onCreateViewHolder.
			mTitleTextView = itemView.findViewById(R.id.invitation_title);
			mMessageContent = itemView.findViewById(R.id.invitation_content);
		}

		// ===========================================================
		// Public methods
		// ===========================================================

		private void setAlarm(String title, String subtitle)
		{
			mTitleTextView.setText(title);
			mMessageContent.setText(subtitle);
		}
	}
}
