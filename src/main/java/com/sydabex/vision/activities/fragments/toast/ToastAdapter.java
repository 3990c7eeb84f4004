/*
 * RecyclerView adapter that draws toast messages from a list it shares with its caller. Binding a
 * row sets its title and text, picks an icon and line limit from the message type, and starts that
 * message's self-destruct. A tap on a row is forwarded once per bind to VisionToastController.
 */
package com.sydabex.vision.activities.fragments.toast;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydabex.vision.R;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionToastController;
import com.sydabex.vision.models.toast.VisionToastMessage;

import java.util.ArrayList;

public class ToastAdapter extends RecyclerView.Adapter<ToastAdapter.ToastViewHolder>{

    public class ToastViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        AppCompatImageView mMessageLogo;
        TextView mTitleTextView;
        TextView mMessageContent;
        VisionToastMessage mMessage;
        /**
         * Guards against repeat taps. It is reset on each bind, so a recycled holder accepts one
         * tap for its new message.
         */
        boolean isClicked = false;

        protected ToastViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            mMessageLogo = itemView.findViewById(R.id.vision_toast_message_logo);
            mTitleTextView = itemView.findViewById(R.id.vision_toast_message_title);
            mMessageContent = itemView.findViewById(R.id.vision_toast_message_content);
        }
        void setMessage(@NonNull VisionToastMessage message){
            mMessage = message;
             mTitleTextView.setText(mMessage.getTitle());
             mMessageContent.setText(mMessage.getMessage());
            switch (mMessage.getType()){
                case TM_RECORDING:
                    // The recording icon follows the conference's recording state at bind time,
                    // not when the message was made.
                    if(VisionConferenceController.getInstance().getConference().isRecordingState()){
                        mMessageLogo.setImageResource(R.drawable.vision_recording_start);
                    }else {
                        mMessageLogo.setImageResource(R.drawable.ic_stop_black_24dp);
                    }
                    mMessageContent.setMaxLines(Integer.MAX_VALUE);
                    mMessageContent.setEllipsize(null);
                    break;
                case TM_CHAT:
                    mMessageLogo.setImageResource(R.drawable.vision_mobile_11_chat_red);
                    // Chat text is cut at two lines with a trailing ellipsis. Recording and
                    // low-bandwidth text has no line limit and no ellipsis, which also clears
                    // settings left on a recycled chat row.
                    mMessageContent.setMaxLines(2);
                    mMessageContent.setEllipsize(TextUtils.TruncateAt.END);
                    break;
                case TM_LOW_BANDWIDTH:
                    mMessageLogo.setImageResource(R.drawable.ic_bad_network);
                    mMessageContent.setMaxLines(Integer.MAX_VALUE);
                    mMessageContent.setEllipsize(null);
                    break;
            }
            // Runs on every bind, so the same message is asked to start its self-destruct again
            // whenever its row is rebound.
            mMessage.startSelfDestruct();

            isClicked = false;

        }

        public VisionToastMessage getMessage() {
            return mMessage;
        }

        @Override
        public void onClick(View v) {
            if(!isClicked) {
                isClicked = true;
                VisionToastController.getInstance().onClickMessage(mMessage);
            }
        }
    }

    protected Context mContext;
    protected ArrayList<VisionToastMessage> mListToast;

    public ToastAdapter(Context context, ArrayList<VisionToastMessage> listToast) {
        mContext = context;
        // The list is stored as given, not copied, so the caller's later changes show up once the
        // adapter is notified.
        mListToast = listToast;
    }

    @Override
    public int getItemCount() {
        return mListToast.size();
    }

    @Override
    public ToastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.vision_toast_message, null);
        return new ToastViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ToastViewHolder holder, int position) {
        holder.setMessage(mListToast.get(position));
    }
}
