package com.bravilix.ldp_base.fragment_chat_previews;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.bravilix.ldp_base.LandingPageActivity;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.chat.ChatActivity;
import com.bravilix.ldp_base.objects.ChatPreviewModel;
import com.bravilix.ldp_base.objects.User;
import com.bravilix.ldp_base.util.AdsUtil;
import com.bravilix.ldp_base.util.Utilities;

import java.util.List;

/**
 * Adapter for the chat list, where each entry is either a chat preview or an ad slot (a preview
 * with a null chatroom id). It keeps the caller's list itself, not a copy, so changes made here
 * (ad removal, unread reset) and changes made by the owner must both be followed by the matching
 * notify call.
 */
public class ChatPreviewListAdapter extends RecyclerView.Adapter<ChatPreviewListAdapter.ChatPreviewListHolder> {
    private Context context;
    private List<ChatPreviewModel> listMain;
    private View pbLoading;
    private String currentUserId;
    private ChatPreviewFragment chatPreviewFragment;

    public class ChatPreviewListHolder extends RecyclerView.ViewHolder {
        private LinearLayout llChatPreviewWrapper;
        private LinearLayout llChatPreview;
        private ImageView ivHeadshot;
        private TextView tvPartnerName;
        private TextView tvLastMessage;
        private TextView tvLastMessageTime;
        private TextView tvUnreadCount;
        private TemplateView templateViewChatPreview;

        public ChatPreviewListHolder(View view) {
            super(view);
            llChatPreviewWrapper = view.findViewById(R.id.llChatPreviewWrapper);
            llChatPreview = view.findViewById(R.id.llChatPreview);
            ivHeadshot = view.findViewById(R.id.ivHeadshot);
            tvPartnerName = view.findViewById(R.id.tvPartnerName);
            tvLastMessage = view.findViewById(R.id.tvLastMessage);
            tvLastMessageTime = view.findViewById(R.id.tvLastMessageTime);
            tvUnreadCount = view.findViewById(R.id.tvUnreadCount);
            templateViewChatPreview = view.findViewById(R.id.templateViewChatPreview);
        }
    }

    public ChatPreviewListAdapter(Context context, List<ChatPreviewModel> listMain, View pbLoading, String currentUserId, ChatPreviewFragment chatPreviewFragment) {
        this.context = context;
        this.listMain = listMain;
        this.pbLoading = pbLoading;
        this.currentUserId = currentUserId;
        this.chatPreviewFragment = chatPreviewFragment;
    }

    @NonNull
    @Override
    public ChatPreviewListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.rv_chat_preview_layout, parent, false);

        return new ChatPreviewListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatPreviewListHolder holder, int position) {
        // An entry with a null chatroom id is an ad slot, not a chat. Holders are recycled, so both
        // branches set all three visibilities on every bind.
        final ChatPreviewModel chatPreviewModel = listMain.get(position);
        if (chatPreviewModel != null && chatPreviewModel.getChatroomId() != null) {
            holder.llChatPreviewWrapper.setVisibility(View.VISIBLE);
            holder.llChatPreview.setVisibility(View.VISIBLE);
            holder.templateViewChatPreview.setVisibility(View.GONE);
            refreshViewHolder(holder, chatPreviewModel);
        } else {
            holder.llChatPreviewWrapper.setVisibility(View.VISIBLE);
            holder.llChatPreview.setVisibility(View.GONE);
            holder.templateViewChatPreview.setVisibility(View.VISIBLE);
            AdLoader adLoader = AdsUtil.getNativeAdLoader(context, holder.templateViewChatPreview, new AdListener() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    // A slot whose ad fails to load is hidden and dropped from the list. The
                    // position is read again because the callback runs later; -1 means the holder
                    // is no longer bound, and then nothing is removed.
                    holder.llChatPreviewWrapper.setVisibility(View.GONE);
                    int position = holder.getAdapterPosition();
                    if (position >= 0) {
                        listMain.remove(position);
                        notifyItemRemoved(position);
                    }
                }
            });
            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    private void refreshViewHolder(ChatPreviewListHolder holder, ChatPreviewModel chatPreviewModel) {
        // A missing partner name is shown with the unknown-user placeholder instead of being
        // fetched.
        if (Utilities.isEmptyNS(chatPreviewModel.getPartnerName())) {
            Utilities.fillUnknownUserBasics(holder.tvPartnerName, null, null, null, holder.ivHeadshot);
        } else {
            User partner = new User(chatPreviewModel.getPartnerName(), chatPreviewModel.getPartnerPhoto(), "", "", 0);
            Utilities.fetchUserBasicsWithUser(context, partner, holder.tvPartnerName, holder.ivHeadshot, R.drawable.default_user, null, null, null, null);
        }

        // LAST MESSAGE: files and system messages are shown as their descriptive text
        String lastMessage = Utilities.treatMessageAsText(context, chatPreviewModel.getLastMessage(), chatPreviewModel.getLastMessageType());
        holder.tvLastMessage.setText(lastMessage != null ? Utilities.truncateMessage(lastMessage) : "");

        if (chatPreviewModel.getLastMessageTime() != null) {
            holder.tvLastMessageTime.setText(Utilities.getTimeAgo(context, chatPreviewModel.getLastMessageTime().getTime()));
        } else {
            holder.tvLastMessageTime.setText("");
        }

        showUnreadCount(holder, chatPreviewModel.getUnreadCount());

        // CHAT CLICK
        // ENTIRE LAYOUT IS CLICKABLE. The unread count is cleared when the chat is left (the
        // fragment's "broadcast_exit_chat" receiver calls clearUnreadCount).
        holder.llChatPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String partnerId = !Utilities.isEmptyNS(chatPreviewModel.getPartnerId()) ? chatPreviewModel.getPartnerId()
                        : Utilities.getPartnerId(chatPreviewModel.getChatroomId(), currentUserId);
                Intent chatIntent = new Intent(context, ChatActivity.class);
                chatIntent.putExtra("user_id", currentUserId);
                chatIntent.putExtra("partner_id", partnerId);
                context.startActivity(chatIntent);
            }
        });

        // SCREEN IS LONG PRESSABLE
        // USER CAN DELETE THE CHAT
        holder.llChatPreview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final String chatroomId = chatPreviewModel.getChatroomId();
                Runnable cleanupAfter = new Runnable() {
                    @Override
                    public void run() {
                        chatPreviewFragment.removeChatEntry(chatroomId);
                    }
                };
                Utilities.runDeleteChatSequence(context, chatroomId, cleanupAfter, pbLoading);
                return true;
            }
        });
    }

    // MECHANISM FOR READ/UNREAD CHAT: unread chats get the pink background and a count
    private void showUnreadCount(ChatPreviewListHolder holder, int unreadCount) {
        if (unreadCount > 0) {
            holder.tvUnreadCount.setText(String.valueOf(unreadCount));
            holder.tvUnreadCount.setVisibility(View.VISIBLE);
            holder.llChatPreview.setBackgroundColor(context.getResources().getColor(R.color.light_pink, null));
        } else {
            holder.tvUnreadCount.setVisibility(View.GONE);
            holder.llChatPreview.setBackgroundColor(context.getResources().getColor(R.color.white, null));
        }
    }

    /**
     * Sets the chat at this position to read. holder is the row's holder, or null when the row is
     * not laid out; then the row is redrawn when it is next bound.
     */
    public void clearUnreadCount(int position, ChatPreviewListHolder holder) {
        if (position < 0 || position >= listMain.size()) return;
        listMain.get(position).setUnreadCount(0);
        if (holder != null) {
            showUnreadCount(holder, 0);
        } else {
            notifyItemChanged(position);
        }
        // The unread tab count is refreshed only when the host is LandingPageActivity.
        if (context instanceof LandingPageActivity) {
            ((LandingPageActivity) context).updateChatTabUnreadCount(LandingPageActivity.TAB_POSITION_CHAT, listMain);
        }
    }

    /**
     * Returns the index of the chat with this chatroom id, or -1 if none is found. Ad slots, which
     * have a null chatroom id, are skipped.
     */
    public int getPositionById(String chatroomId) {
        int position = -1;

        for (int i = 0; i < listMain.size(); i++) {
            ChatPreviewModel chatPreviewModel = listMain.get(i);
            if (chatPreviewModel != null && chatPreviewModel.getChatroomId() != null && chatPreviewModel.getChatroomId().equals(chatroomId)) {
                position = i;
                break;
            }
        }

        return position;
    }

    @Override
    public int getItemCount() {
        return listMain.size();
    }
}
