/*
 * Supplies chat message rows to a list view. updateMessageModel swaps in a new message list and
 * asks the view to redraw. getView reuses or inflates a chat_row layout, styles it by whether the
 * message came from the current user, and fills in the sender line and the message text. Sender
 * names come from the shared ANWConference instance, with the name carried by the message as a
 * fallback.
 */
package com.sydabex.anywhere.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWMessage;
import com.sydabex.common.util.ANWDebug;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Adapteur pour la liste des messages de chat
 */
public class ANWChatAdapter extends BaseAdapter {
    private static final String TAG = "ANW_ChatAdapter";

    private List<ANWMessage> messages;
    private LayoutInflater inflater;

    public ANWChatAdapter(Context context) {
        messages = new ArrayList<ANWMessage>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final void updateMessageModel(List<ANWMessage> messageList) {
        // The caller's list is kept by reference, so later changes to it show up at the next
        // redraw. A null list makes getCount throw.
        messages = messageList;
        notifyDataSetChanged();
        ANWDebug.log(TAG, "MODEL SET");
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ANWMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Instancier la ligne
            View view = convertView;

            // A recycled row keeps the visibility and background set for its previous message, so
            // both branches below set all three of them.
            if (view == null) {
                view = inflater.inflate(R.layout.chat_row, null);
            }

            // Récupérer l'instance conference
            ANWConference conference = ANWConference.getInstance();

            // Pointer vers la ligne
            ANWMessage message = getItem(position);

            ANWDebug.log(TAG, "Message is from me : " + message.IsFromMe());
            // Dessiner le layout selon qu'il s'agisse d'un message provenant de l'utilisateur courant
            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.chat_message_layout);
            // GONE takes no space and INVISIBLE keeps its space. Own messages keep the left spacer
            // and drop the right one, and other users' messages do the reverse.
            if (message.IsFromMe()) {
                view.findViewById(R.id.chat_message_marge_right).setVisibility(View.GONE);
                view.findViewById(R.id.chat_message_marge_left).setVisibility(View.INVISIBLE);
                rl.setBackgroundResource(R.drawable.chat_message_from_me);
            } else {
                view.findViewById(R.id.chat_message_marge_right).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.chat_message_marge_left).setVisibility(View.GONE);
                rl.setBackgroundResource(R.drawable.chat_message_from_other);
            }

            // Définir le nom de la personne
            String senderName;
            if (message.IsFromMe()) {
                senderName = conference.getMyUserName();
            } else {
                // The conference lookup is tried first. Only when it returns null is the name
                // stored in the message used.
                if (conference.getUserName(message.GetUserID(), inflater.getContext()) != null) {
                    senderName = conference.getUserName(message.GetUserID(), inflater.getContext());
                } else {
                    senderName = message.GetUserName();
                }
            }

            TextView tvSender = (TextView) view.findViewById(R.id.chat_row_sender);
            // Produces text such as "name (dateTime)", with the message's date and time in
            // parentheses after the sender.
            tvSender.setText(senderName + " (" + message.GetDateTime() + ")");

            // Définir le message
            TextView tvMessage = (TextView) view.findViewById(R.id.chat_row_message);
            tvMessage.setText(message.getMessage());

            return view;
        } catch (Exception ex) {
            // Any failure while filling the row is logged here, and the method falls through to
            // return null instead of a view.
            ANWDebug.log(TAG, ex);
        }

        return null;
    }
}
