package com.sydabex.anywhere.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.models.ANWChat;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.common.controllers.ANWConstant;
import com.sydabex.common.util.ANWDebug;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Adapteur pour la liste des chats
 */
public class ANWChatListAdapter extends BaseAdapter {
    private static final String TAG = "ANW_ChatListAdapter";

    private List<ANWChat> chats;
    private LayoutInflater inflater;
    private Context context;

    public ANWChatListAdapter(Context context) {
        this.context = context;
        chats = new ArrayList<>();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The given list reference is kept as is, so later changes to it show on the next redraw; a
     * null list makes getCount throw.
     */
    public final void updateChatListModel(List<ANWChat> chatList) {
        chats = chatList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return chats.size();
    }

    @Override
    public ANWChat getItem(int position) {
        return chats.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        try {
            View view = convertView;
            if (view == null) {
                // The Roboto typeface is set only when a row is first inflated; recycled rows
                // already carry it.
                view = inflater.inflate(R.layout.chat_list_row, null);
                TextView tv;
                tv = (TextView) ((view != null) ? view.findViewById(R.id.chat_row_text) : null);
                tv.setTypeface(ANWConstant.TYPEFACE_ROBOTO);

            }

            // Pointer vers le chat
            ANWChat chat;
            chat = getItem(position);

            ANWDebug.log(TAG, "Chat with: " + chat.getUserID() + " => nb unread message = " + chat.getNbUnreadMessage());

            // Définir le nom du chat
            String chatName;

            // An empty user id marks the public chat, and it is checked before the moderator and
            // presenter flags.
            if ("".equals(chat.getUserID())) {
                chatName = context.getString(R.string.chat_list_public_chat);
            } else if (chat.isToModerators()) {
                // "-1" désigne le groupe des modérateurs
                if (chat.getUserID().equals("-1")) {
                    chatName = context.getString(R.string.chat_list_title_to_moderators);
                } else {
                    chatName = ANWConference.getInstance().getUserName(chat.getUserID(), inflater.getContext()) + " " + context.getString(R.string.chat_list_invite_chat_moderators);
                }
            } else if (chat.isToPresenters()) {
                // "-2" désigne le groupe des présentateurs
                if (chat.getUserID().equals("-2")) {
                    chatName = context.getString(R.string.chat_list_title_to_presenters);
                } else {
                    chatName = ANWConference.getInstance().getUserName(chat.getUserID(), inflater.getContext()) + " " + context.getString(R.string.chat_list_invite_chat_presenters);
                }
            } else {
                // A private chat puts the resolved user name into the format string.
                chatName = String.format(context.getString(R.string.chat_list_private_chat),
                        ANWConference.getInstance().getUserName(chat.getUserID(), inflater.getContext()));
            }

            if (view != null) {
                TextView tvChatName = (TextView) view.findViewById(R.id.chat_row_text);
                tvChatName.setText(chatName);

                // Images
                ImageView iv = (ImageView) view.findViewById(R.id.chat_row_avatar);
                // Only a private chat outside the moderator and presenter groups gets the private
                // icon.
                iv.setImageResource((chat.isPrivateChat() && !chat.isToModerators() && !chat.isToPresenters()) ? R.drawable.chat_private : R.drawable.chat_public);

                // TextView dans lequel on notera le nombre de nouveaux messages
                TextView tvNewMessages = (TextView) view.findViewById(R.id.chat_row_new_message);
                int nbMessageNotRead = chat.getNbUnreadMessage();
                // A count of zero hides the counter. Otherwise the count both picks the plural
                // form and fills the format argument, so 3 gives the plural text for 3 with "3" in
                // it.
                if (nbMessageNotRead == 0) {
                    tvNewMessages.setVisibility(View.GONE);
                } else {
                    // Générer la chaine selon s'il y a un message ou plusieurs
                    String sNbMessages = context.getResources().getQuantityString(R.plurals.x_new_messages, nbMessageNotRead, nbMessageNotRead);

                    tvNewMessages.setText(sNbMessages);
                    tvNewMessages.setVisibility(View.VISIBLE);
                }
            }
            return view;
        } catch (Exception ex) {
            // Any failure while binding a row is logged, and the method falls through to return
            // null.
            ANWDebug.log(TAG, ex);
        }
        return null;
    }
}
