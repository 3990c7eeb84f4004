/*
 * Shows the visible toast messages in a vertical RecyclerView and lets the user swipe any of them
 * away. The adapter wraps VisionToastController's visible-message list directly. The fragment
 * listens to the controller only between onResume and onPause and redraws everything on resume.
 * Controller callbacks are moved onto the UI thread before they notify the adapter.
 */
package com.sydabex.vision.activities.fragments.toast;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sydabex.vision.R;
import com.sydabex.vision.activities.FragmentBase;
import com.sydabex.vision.activities.fragments.chat.WrapContentLinearLayoutManager;
import com.sydabex.vision.controllers.VisionToastController;

public class ToastFragment extends FragmentBase implements VisionToastController.VisionToastControllerListener {

    private ToastAdapter mRecyclerListToastAdapter;


    @Override
    public void onResume() {
        super.onResume();
        // Receives updates only while resumed. Changes made while paused are picked up by a full
        // redraw on resume.
        VisionToastController.getInstance().addListener(this);
        mRecyclerListToastAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        VisionToastController.getInstance().removeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.vision_toast_window, null, false);

        RecyclerView listToast = root.findViewById(R.id.vision_toast_window__recycler_list_toast);
        listToast.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter is given the controller's own list, so the notify calls below describe
        // changes the controller has already made to that list.
        mRecyclerListToastAdapter = new ToastAdapter(getContext(), VisionToastController.getInstance().getListVisibleMessage());
        listToast.setAdapter(mRecyclerListToastAdapter);
        listToast.setHasFixedSize(false);

        // A swipe left or right asks the row's message to destruct itself. Moves are rejected, so
        // a drag never reorders rows.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int position) {
                if (viewHolder instanceof ToastAdapter.ToastViewHolder) {
                   ((ToastAdapter.ToastViewHolder) viewHolder).getMessage().destruct();
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

        });
        itemTouchHelper.attachToRecyclerView(listToast);

        return root;
    }

    @Override
    public void onPostNewMessage() {
        if(getActivity() == null) {return;}
        // Marks every current row, from 0 to the list size, as changed instead of inserting one
        // row, so all visible messages are rebound.
        getActivity().runOnUiThread(() -> mRecyclerListToastAdapter.notifyItemRangeChanged(0, VisionToastController.getInstance().getListVisibleMessage().size()));
    }

    @Override
    public void onRemoveMessage(boolean first, int position) {
        if(getActivity() == null) {return;}
        getActivity().runOnUiThread(() -> {
            if (first) {
                mRecyclerListToastAdapter.notifyItemRemoved(0);
                mRecyclerListToastAdapter.notifyItemInserted(position);
            } else {
                mRecyclerListToastAdapter.notifyDataSetChanged();
            }
        });
    }
}
