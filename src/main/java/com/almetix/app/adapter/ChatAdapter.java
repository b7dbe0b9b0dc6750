/*
 * Binds a list of UserProfile conversations into RecyclerView rows, each showing the other user's
 * name, avatar, verified badge, last message preview, time label and unread counter. A tap on a
 * row goes to the OnChatClickListener given to the constructor, while a tap on the avatar opens
 * ProfileActivity for that conversation's id. Avatars come through the shared Volley ImageLoader
 * from the App singleton, with the default photo used while loading, on error or when there is no
 * URL. The adapter keeps the list reference it was given, so callers change that list and then
 * call the notify methods.
 */
package com.almetix.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.almetix.app.ProfileActivity;
import com.almetix.app.R;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.UserProfile;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.List;

public final class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> implements ApiUrls {

    /**
     * Taken from the App singleton when the adapter is built, so App.getInstance() must already be
     * usable at that point.
     */
    ImageLoader imageLoader = App.getInstance().getImageLoader();
    Activity activity;
    List<UserProfile> conversations;
    private final OnChatClickListener listener;

    public ChatAdapter(Activity activity, List<UserProfile> conversations, OnChatClickListener onChatClickListener) {
        this.activity = activity;
        this.conversations = conversations;
        listener = onChatClickListener;
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    @Override
    public long getItemId(int i) {
        // Ids are the row positions, so a conversation's id changes when rows before it are
        // inserted or removed.
        return i;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, yet the parent still
        // supplies the layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_row, parent, false);
        return new ChatViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder chatViewHolder, final int position) {
        final UserProfile chatConversation = conversations.get(position);
        // Listeners are set again on every bind because holders are recycled; the captured item
        // and position belong to this bind, so a later insert without a rebind leaves the position
        // it reports stale.
        chatViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(chatConversation,position);
            }
        });
        chatViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The conversation bound to this row, even if the list changed since.
                Intent intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("profileId", chatConversation.id);
                activity.startActivity(intent);
            }
        });

        // The same entry as chatConversation above, read again for the display fields.
        UserProfile conversation = conversations.get(position);
        chatViewHolder.fullName.setText(conversation.fullName);

        // A null or empty photo URL shows the default photo.
        if (conversation.lowPhotoUrl != null) {

            if (conversation.lowPhotoUrl.length() > 0) {

                imageLoader.get(conversation.lowPhotoUrl,
                        ImageLoader.getImageListener(chatViewHolder.avatar, R.drawable.profile_default_photo, R.drawable.profile_default_photo));
            }
            else {

                chatViewHolder.avatar.setImageResource(R.drawable.profile_default_photo);
            }
        }
        else {

            chatViewHolder.avatar.setImageResource(R.drawable.profile_default_photo);
        }

        if (!conversation.isVerified()) {
            chatViewHolder.verifyBadge.setVisibility(View.GONE);
        }
        else {
            chatViewHolder.verifyBadge.setVisibility(View.VISIBLE);
        }

        // An empty last message shows the label_last_message_image string, and each "<br>" in a
        // text message becomes a space in the preview.
        if (conversation.lastMessage != null) {
            if (conversation.lastMessage.length() != 0) {
                chatViewHolder.lastMessage.setText(conversation.lastMessage.replaceAll("<br>", " "));
            } else {
                chatViewHolder.lastMessage.setText(activity.getString(R.string.label_last_message_image));
            }
        }

        if (conversation.lastMessageAgo != null) {
            if (conversation.lastMessageAgo.length() != 0) {
                chatViewHolder.lastMessageAgo.setText(conversation.lastMessageAgo);
            } else {
                chatViewHolder.lastMessageAgo.setText("");
            }
        }

        // The counter is hidden only at exactly zero; any other value, negatives included, shows
        // it.
        if (conversation.newMessagesCount == 0) {
            chatViewHolder.newMessagesCount.setVisibility(View.GONE);
        } else {
            chatViewHolder.newMessagesCount.setVisibility(View.VISIBLE);
        }

        // The number is written even when the counter is hidden, so showing it later needs no
        // extra text update.
        chatViewHolder.newMessagesCount.setText(Integer.toString(conversation.newMessagesCount));
    }

    /**
     * Holds the row's child views, looked up once when the row is inflated so binding does no
     * findViewById calls.
     */
    public final class ChatViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatar;
        public TextView fullName;
        public ImageView verifyBadge;
        public EmojiconTextView lastMessage;
        public TextView lastMessageAgo;
        public TextView newMessagesCount;

        public ChatViewHolder(View itemView) {
            super(itemView);

            this.avatar = (ImageView) itemView.findViewById(R.id.chatOpponent);
            this.fullName = (TextView) itemView.findViewById(R.id.chatOpponentFullname);
            this.verifyBadge = (ImageView) itemView.findViewById(R.id.verify_badge);
            // Starts hidden; onBindViewHolder then sets the badge's visibility on every bind from
            // isVerified().
            this.verifyBadge.setVisibility(View.GONE);

            this.lastMessage = (EmojiconTextView) itemView.findViewById(R.id.chatLastMessage);
            this.lastMessageAgo = (TextView) itemView.findViewById(R.id.chatLastMessageAgo);
            this.newMessagesCount = (TextView) itemView.findViewById(R.id.chatNewMessagesCount);

        }

    }
    /**
     * Receives the profile bound to the tapped row and the position it had when that row was
     * bound.
     */
    public interface OnChatClickListener {
        void onItemClick(UserProfile c, int pos);
    }
}
