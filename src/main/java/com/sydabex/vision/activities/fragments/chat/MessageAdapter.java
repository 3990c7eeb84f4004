/*
 * Binds a list of chat messages to rows, using one of two holder types chosen by each message's
 * origin, and tracks a single highlighted row. selectMessage and deselectMessage repaint the
 * static selectedRootView and notify the optional MessageListener. Each holder repaints its
 * background from the message's selected flag on bind. Touches on a row pass the row's message to
 * the gesture detector's listener before the event itself, so gesture callbacks know which message
 * was touched.
 */
package com.sydabex.vision.activities.fragments.chat;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sydabex.vision.R;
import com.sydabex.vision.activities.fragments.chat.links.LinkTransformationMethod;
import com.sydabex.vision.models.chat.VisionChatMessage;
import com.sydabex.vision.models.chat.VisionChatMessage.MessageOrigin;

import java.util.ArrayList;

class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    private static final String TAG = "MessageAdapter";
    /**
     * View-type codes returned by getItemViewType and read in onCreateViewHolder to pick the
     * layout and holder.
     */
    public static final int MESSAGE_IN =0;
    public static final int MESSAGE_OUT =1;

    /**
     * This is the list object the caller passed in, not a copy, so item count and positions follow
     * the caller's changes to it.
     */
    private ArrayList<VisionChatMessage> mListMessages;
    private ChatFragment.ChatGestureDetector mGestureDetector;
    private MessageListener listener;
    Context context;

    int selectColor;

    /**
     * Static, so one highlighted row is shared by every adapter instance; null when nothing is
     * highlighted.
     */
    static View selectedRootView;

    public MessageAdapter(Context context,ArrayList<VisionChatMessage> mListMessages) {
        this.context = context;
        this.mListMessages = mListMessages;

        // Context.getColor exists from API 23 (M); older devices use the Resources variant.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            selectColor = context.getColor(R.color.LightwhiteLanrotor);
        }else{
            selectColor = context.getResources().getColor(R.color.LightwhiteLanrotor);
        }
    }

    public void setMessageListener(MessageListener listener){
        this.listener = listener;
    }

    /**
     * Clears the previous highlight first, then maps the message to its adapter position with
     * indexOf and asks the layout manager for that row's view.
     */
    public void selectMessage(VisionChatMessage msg,LinearLayoutManager llm){
        if(selectedRootView!=null)
            selectedRootView.setBackgroundColor(Color.TRANSPARENT);

        View view = llm.findViewByPosition(mListMessages.indexOf(msg));
        // No view is laid out at that position, for example when the row is scrolled off screen.
        // The old highlight is already cleared here, but selectedRootView keeps its old value.
        if(view==null)
            return;
        view.setBackgroundColor(selectColor);
        selectedRootView = view;
        // The selected flag that setMessage reads on rebind is set only when a listener is
        // registered.
        if(listener!=null) {
            msg.setSelected(true);
            listener.onSelectMessage(msg);
        }
    }

    public void deselectMessage(){
        // The listener is told of a deselection only when a row was actually highlighted.
        if(selectedRootView!=null) {
            selectedRootView.setBackgroundColor(Color.TRANSPARENT);
            if(listener!=null) {
                listener.onDeselectMessage();
            }
        }
        selectedRootView = null;
    }

    @Override
    public int getItemCount() {
        return mListMessages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any origin other than IN, including null, is shown as an outgoing row.
        if(mListMessages.get(position).getMessageOrigin()==MessageOrigin.IN){
            return MESSAGE_IN;
        }else{
            return MESSAGE_OUT;
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if(viewType==MESSAGE_IN){
            // The row is inflated without a parent, so layout params from the XML root are not
            // applied; onBindViewHolder sets RecyclerView.LayoutParams on the root view instead.
            View convertView = LayoutInflater.from(context).inflate(R.layout.vision_chat_message_in,null);
            return new MessageInViewHolder(convertView);
        }else{
            View convertView = LayoutInflater.from(context).inflate(R.layout.vision_chat_message_out,null);
            return new MessageOutViewHolder(convertView);
        }
    }

    @Override
    public void onBindViewHolder(MessageViewHolder messageViewHolder, int position) {
        messageViewHolder.setMessage(mListMessages.get(position));

        // For outgoing rows, the root view must be a LinearLayout for this cast; END gravity
        // pushes the bubble to the trailing side.
        if(mListMessages.get(position).getMessageOrigin()==MessageOrigin.OUT){
            RecyclerView.LayoutParams params =new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            ((LinearLayout)(messageViewHolder.rootView)).setGravity(Gravity.END);
            messageViewHolder.rootView.setLayoutParams(params);
        }else {
            // Incoming rows only get full-width params; their gravity is left as inflated.
            RecyclerView.LayoutParams params =new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            messageViewHolder.rootView.setLayoutParams(params);
        }
    }

    /**
     * Each subclass must assign rootView in its constructor, because binding and selection paint
     * its background.
     */
    public abstract class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
        View rootView;
        VisionChatMessage message;

        public MessageViewHolder(View itemView) {
            super(itemView);
        }

        abstract void setMessage(VisionChatMessage message);

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mGestureDetector!=null){
                mGestureDetector.getGestureListener().setMessage(message);
                mGestureDetector.onTouchEvent(event);
            }
            return false;
        }
    }

    public class MessageInViewHolder extends MessageViewHolder{
        AppCompatTextView textView_sender;
        AppCompatTextView textView_message;
        AppCompatTextView textView_time;

        public MessageInViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.vision_chat_message__in_rootview);
            textView_sender = (AppCompatTextView) itemView.findViewById(R.id.vision_chat_message__in_sender);
            textView_message = (AppCompatTextView) itemView.findViewById(R.id.vision_chat_message__in_message);
            textView_time = (AppCompatTextView) itemView.findViewById(R.id.vision_chat_message__in_time);
        }

        @Override
        void setMessage(VisionChatMessage message) {
            this.message = message;
            textView_sender.setText(message.getSender());
            textView_message.setText(message.getMessage());
            textView_time.setText(message.getFormattedDateMessage());
            // Link styling depends on the message origin, so the transformation is rebuilt on each
            // bind.
            textView_message.setTransformationMethod(new LinkTransformationMethod(context,message.getMessageOrigin()));
            textView_message.setMovementMethod(LinkMovementMethod.getInstance());

            // Both the row and the message text forward touches, since the text view would
            // otherwise handle its own touches for links.
            rootView.setOnTouchListener(this);
            textView_message.setOnTouchListener(this);

            // Holders are recycled, so the background is always set from the current message;
            // otherwise a highlight could stay on a row now showing another message.
            if(this.message.isSelected()){
                rootView.setBackgroundColor(selectColor);
            }else
                rootView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public class MessageOutViewHolder extends MessageViewHolder{
        AppCompatTextView textView_message;
        AppCompatTextView textView_time;

        public MessageOutViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.vision_chat_message__out_rootview);
            textView_message = (AppCompatTextView) itemView.findViewById(R.id.vision_chat_message__out_message);
            textView_time = (AppCompatTextView) itemView.findViewById(R.id.vision_chat_message__out_time);
        }

        @Override
        void setMessage(VisionChatMessage message) {
            this.message = message;
            textView_message.setText(message.getMessage());
            textView_time.setText(message.getFormattedDateMessage());
            // Same per-bind link setup as the incoming holder, keyed on this message's origin.
            textView_message.setTransformationMethod(new LinkTransformationMethod(context,this.message.getMessageOrigin()));
            textView_message.setMovementMethod(LinkMovementMethod.getInstance());

            rootView.setOnTouchListener(this);
            textView_message.setOnTouchListener(this);

            // Reset on each bind for the same recycling reason as in the incoming holder.
            if(this.message.isSelected()){
                rootView.setBackgroundColor(selectColor);
            }else
                rootView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Optional; while it is null, onTouch passes nothing on and touches only reach the views' own
     * handling.
     */
    public void setGestureDetector(ChatFragment.ChatGestureDetector gestureDetector){
        mGestureDetector =gestureDetector;
    }

    /**
     * Callbacks fired from selectMessage and deselectMessage; onSelectMessage fires only when a
     * row view was found and highlighted.
     */
    public interface MessageListener{
        void onSelectMessage(VisionChatMessage message);
        void onDeselectMessage();
    }
}
