/*
 * Shows a list of incoming likes and hellos mixed with native ad slots, where any entry with a
 * null or empty match id is an ad slot rather than a match. onBindViewHolder picks the row kind,
 * loads an ad for slots and hands match rows to refreshViewHolder, which fills in the partner's
 * name, photo, label and read colour and attaches the click handlers. Actions on a match go
 * through a confirm dialog, then a ServerAPI call, and on success call
 * matchFragment.removeMatchHolder, showing pbLoading while the call runs. The adapter works on the
 * same list object it was given and removes failed ad slots from it directly; getIndex and
 * getPositionByTime let callers locate or insert entries in that list.
 */
package com.bravilix.ldp_base.fragment_match;

import android.content.Context;
import android.content.DialogInterface;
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.bravilix.ldp_base.LandingPageActivity;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.nodejscomm.ServerAPI;
import com.bravilix.ldp_base.objects.MatchModel;
import com.bravilix.ldp_base.objects.User;
import com.bravilix.ldp_base.profile.ProfileActivity;
import com.bravilix.ldp_base.util.AdsUtil;
import com.bravilix.ldp_base.util.BillingUtil;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MatchListAdapter extends RecyclerView.Adapter<MatchListAdapter.MatchListViewHolder> {
    private Context context;
    /**
     * Shared with the caller: entries removed here, and changes the caller makes, only show up
     * once the matching notify call is made.
     */
    private List<MatchModel> listMain;
    /**
     * Progress view shared by every row: shown while dismiss calls run and passed to the billing,
     * block and writeMatch helpers.
     */
    private View pbLoading;
    /**
     * Receives removeMatchHolder once a server action on a match has succeeded; this adapter does
     * not remove match rows itself.
     */
    private MatchFragment matchFragment;

    /**
     * One holder serves both row kinds, so binding switches between the match layout llMatch and
     * the ad template by visibility rather than by view type.
     */
    public class MatchListViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout llMatch;
        private LinearLayout llMatchWrapper;
        private ImageView ivHeadshot;
        private TextView tvPartnerName;
        private TextView tvMessage;
        private ImageView ivHeartOrHello;
        private ImageView ivMore;
        private TemplateView templateViewMatch;

        public MatchListViewHolder(View view) {
            super(view);
            llMatch = view.findViewById(R.id.llMatch);
            llMatchWrapper = view.findViewById(R.id.llMatchWrapper);
            ivHeadshot = view.findViewById(R.id.ivHeadshot);
            tvPartnerName = view.findViewById(R.id.tvPartnerName);
            tvMessage = view.findViewById(R.id.tvMessage);
            // Bound to R.id.ivHeart but shows either the heart or the hello icon, depending on the
            // match.
            ivHeartOrHello = view.findViewById(R.id.ivHeart);
            ivMore = view.findViewById(R.id.ivMore);
            templateViewMatch = view.findViewById(R.id.templateViewMatch);
        }
    }

    public MatchListAdapter(Context context, List<MatchModel> listMain, View pbLoading, MatchFragment matchFragment) {
        this.context = context;
        this.listMain = listMain;
        this.pbLoading = pbLoading;
        this.matchFragment = matchFragment;
    }

    @NonNull
    @Override
    public MatchListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates without attaching to the parent, because RecyclerView adds the row view itself.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.rv_match_layout, parent, false);

        return new MatchListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MatchListViewHolder holder, int position) {
        final MatchModel matchModel = listMain.get(position);
        // A row counts as a match only when its id is non-null and non-empty; a null entry or an
        // id of "" makes it an ad slot.
        if (matchModel != null && matchModel.getMatchId() != null && !matchModel.getMatchId().isEmpty()) {
            // Holders are recycled between row kinds, so each branch sets all three visibilities;
            // otherwise a holder last used for an ad could keep showing its template over a match.
            holder.llMatchWrapper.setVisibility(View.VISIBLE);
            holder.llMatch.setVisibility(View.VISIBLE);
            holder.templateViewMatch.setVisibility(View.GONE);
            refreshViewHolder(holder, matchModel);
        } else {
            holder.llMatchWrapper.setVisibility(View.VISIBLE);
            holder.llMatch.setVisibility(View.GONE);
            holder.templateViewMatch.setVisibility(View.VISIBLE);
            // A new ad request is made every time an ad row is bound, including when a recycled
            // holder scrolls back into view.
            AdLoader adLoader = AdsUtil.getNativeAdLoader(context, holder.templateViewMatch, new AdListener() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    // A holder rebound to another row by now keeps showing that row.
                    int boundPosition = holder.getAdapterPosition();
                    if (boundPosition >= 0 && listMain.get(boundPosition) != matchModel) {
                        return;
                    }
                    // On failure the slot is hidden and its entry removed, so no empty gap stays
                    // in the list; notifyItemRemoved shifts the later rows up by one.
                    holder.llMatchWrapper.setVisibility(View.GONE);
                    // The position is read again from the holder because earlier removals may have
                    // moved this entry since binding.
                    int position = holder.getAdapterPosition();
                    if (position >= 0) {
                        listMain.remove(position);
                        notifyItemRemoved(position);
                    }
                }
            });
            // The request runs asynchronously, so the listener above fires later, after this bind
            // has returned.
            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Sets every visible field and listener for a match row each time it is bound, so nothing from
     * a holder's previous match is left behind.
     */
    private void refreshViewHolder(MatchListViewHolder holder, MatchModel matchModel) {
        int backgroundColor;
        final String partnerID = Utilities.getPartnerId(matchModel);
        // Only run at the end of this method for a sender with no name; its listeners then replace
        // the heart, row and more handlers set above, so each of them leads to the delete prompt.
        Runnable postSetup = new Runnable() {
            @Override
            public void run() {
                // STEP 1: SET EVENT LISTENERS
                // CLICK ON AN UNKNOWN USER -> PROMPT A DIALOG FOR THEM TO DELETE THIS ENTRY
                View.OnClickListener userInvalidCB = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = context.getString(R.string.invalid_user);
                        String content = context.getString(R.string.you_cannot_take_this_action_because_this_user_no_longer_exists_please_click_confirm_to_delete_this_entry);
                        Runnable confirmCB = new Runnable() {
                            @Override
                            public void run() {
                                pbLoading.setVisibility(View.VISIBLE);
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        matchFragment.removeMatchHolder(matchModel);
                                        pbLoading.setVisibility(View.GONE);
                                    }
                                };
                                // Removes the match on the server; the callback then drops the
                                // entry through the fragment and hides the progress view.
                                ServerAPI.dismissMatch(context, matchModel, runnable);
                            }
                        };
                        DialogUtil.showDialogConfirmCancel(context, title, content, confirmCB);
                    }
                };
                holder.ivHeartOrHello.setOnClickListener(userInvalidCB);
                holder.llMatch.setOnClickListener(userInvalidCB);
                holder.ivMore.setOnClickListener(userInvalidCB);
            }
        };
        // An empty sender name shows the unknown-user placeholder instead of fetching the sender's
        // details.
        if (Utilities.isEmptyNS(matchModel.getMatchSenderName())) {
            Utilities.fillUnknownUserBasics(holder.tvPartnerName, null, null, null, holder.ivHeadshot);
        } else {
            // The User is built only for display, from the sender's name and photo; its other
            // fields are empty or zero.
            User sender = new User(matchModel.getMatchSenderName(), matchModel.getMatchSenderPhoto(), "", "", 0);
            Utilities.fetchUserBasicsWithUser(context, sender, holder.tvPartnerName, holder.ivHeadshot, R.drawable.default_user, null, null, null, null);
        }

        // MECHANISM FOR READ/UNREAD MATCH
        // Change background to read/unread
        if (matchModel.isMatchIsRead()) {
            // Read rows are white and unread rows light pink; the colour is set on every bind
            // because holders are reused.
            backgroundColor = context.getResources().getColor(R.color.white, null);
        } else {
            backgroundColor = context.getResources().getColor(R.color.light_pink, null);
        }
        holder.llMatch.setBackgroundColor(backgroundColor);

        // VISUAL ASPECTS (ICONS)
        // Show correct text label
        String label;
        if (matchModel.isMatchIsHello()) {
            label = context.getString(R.string.says_hello_you_can_greet_back_to_start_sending_messages);
        } else {
            label = context.getString(R.string.likes_you_you_can_like_back_to_start_sending_messages);
        }

        // CLICKABLE HEART/HAND
        // Click for confirmation dialog
        // Show correct icon based on if it's a hello
        if (matchModel.isMatchIsHello()) {
            holder.ivHeartOrHello.setImageResource(R.drawable.ic_hi_fill);
        } else {
            holder.ivHeartOrHello.setImageResource(R.drawable.ic_heart);
        }
        // Tapping the icon runs a chain: a confirm dialog, then BillingUtil.runOnPaid, then
        // writeMatch, and finally removal of the row through the fragment.
        holder.ivHeartOrHello.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String helloOrHeart;
                String message;
                if (matchModel.isMatchIsHello()) {
                    helloOrHeart = context.getString(R.string.say_hello);
                    message = context.getString(R.string.are_you_sure_you_will_become_friends_and_the_partner_will_be_able_to_send_you_messages);
                } else {
                    helloOrHeart = context.getString(R.string.send_a_like);
                    message = context.getString(R.string.are_you_sure_you_will_be_matched_and_the_partner_will_be_able_to_send_you_messages);
                }

                // ONCONFIRM BLOCK BEGIN
                Runnable onConfirm = new Runnable() {
                    @Override
                    public void run() {
                        Runnable writeMatchCB = new Runnable() {
                            @Override
                            public void run() {
                                Runnable onServerSuccess = new Runnable() {
                                    @Override
                                    public void run() {
                                        matchFragment.removeMatchHolder(matchModel);
                                    }
                                };
                                // The model is marked as matched before writeMatch is called, so
                                // the flag is already set on the shared model when the request is
                                // built.
                                matchModel.setMatchIsMatched(true);
                                ServerAPI.writeMatch(context, matchModel, pbLoading, onServerSuccess, null);
                            }
                        };
                        BillingUtil.runOnPaid(context, writeMatchCB, null, pbLoading);
                    }
                };
                // ONCONFIRM BLOCK END

                DialogUtil.showDialogConfirmCancel(context, helloOrHeart, message, onConfirm);
            }
        });

        // MESSAGE TEXT
        holder.tvMessage.setText(label);

        // PROFILE CLICK
        // ENTIRE LAYOUT IS CLICKABLE
        holder.llMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(context, ProfileActivity.class);
                profileIntent.putExtra("profile_user_id", Utilities.getPartnerId(matchModel));
                context.startActivity(profileIntent);
                int backgroundColor;
                // The row turns white right away, without waiting for setMatchAsRead to complete.
                backgroundColor = context.getResources().getColor(R.color.white, null);
                holder.llMatch.setBackgroundColor(backgroundColor);
                ServerAPI.setMatchAsRead(context, matchModel);
                // The unread count is only updated when the adapter was created with the landing
                // page as its context.
                if (context instanceof LandingPageActivity) {
                    ((LandingPageActivity) context).updateMatchTabUnreadCount(LandingPageActivity.TAB_POSITION_MATCH, listMain);
                }
            }});

        // MORE IS CLICKABLE
        // USER CAN REPORT
        holder.ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreOptions(matchModel);
            }
        });

        // SCREEN IS LONG PRESSABLE
        holder.llMatch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMoreOptions(matchModel);
                // Consumes the long press, so releasing it does not also click the row.
                return true;
            }
        });

        // A sender without a name no longer exists: the row then only offers to delete the entry.
        if (Utilities.isEmptyNS(matchModel.getMatchSenderName())) {
            postSetup.run();
        }
    }

    /**
     * Offers report, block and dismiss in a dialog; the choice is matched by comparing the chosen
     * label with the string resources, and the first equal label wins.
     */
    private void showMoreOptions(MatchModel matchModel) {
        List<String> options = new ArrayList<>();
        options.add(context.getString(R.string.report));
        options.add(context.getString(R.string.block));
        options.add(context.getString(R.string.dismiss));
        new MaterialAlertDialogBuilder(context).setTitle(R.string.choose_action).setItems(options.toArray(new String[0]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (context.getString(R.string.report).equals(options.get(which))) {
                            // If REPORT is selected
                            Utilities.reportClick(context, Utilities.getPartnerId(matchModel), "Profile");
                        } else if (context.getString(R.string.block).equals(options.get(which))) {
                            // If BLOCK is selected
                            String partnerID = Utilities.getPartnerId(matchModel);
                            // Blocking is handed to Utilities together with the shared progress
                            // view; this adapter does not remove the row itself.
                            Utilities.blockClick(context, partnerID, pbLoading);
                        } else if (context.getString(R.string.dismiss).equals(options.get(which))) {
                            // ON DISMISS BLOCK BEGIN
                            String dismissType;
                            // The dismiss dialog title depends on whether the match is a hello or
                            // a like, while the warning text is the same for both.
                            if (matchModel.isMatchIsHello()) {
                                dismissType = context.getString(R.string.dismiss_hello);
                            } else {
                                dismissType = context.getString(R.string.dismiss_like);
                            }
                            String message = context.getString(R.string.are_you_sure_you_will_lose_your_chance_to_connect_with_this_user);
                            Runnable onConfirm = new Runnable() {
                                @Override
                                public void run() {
                                    // The progress view is shown before the server call and hidden
                                    // only in onSuccess.
                                    pbLoading.setVisibility(View.VISIBLE);
                                    // ONSUCCESS BLOCK BEGIN
                                    Runnable onSuccess = new Runnable() {
                                        @Override
                                        public void run() {
                                            matchFragment.removeMatchHolder(matchModel);
                                            pbLoading.setVisibility(View.GONE);
                                        }
                                    };
                                    // ONSUCCESS BLOCK END

                                    ServerAPI.dismissMatch(context, matchModel, onSuccess);
                                }
                            };
                            DialogUtil.showDialogConfirmCancel(context, dismissType, message, onConfirm);
                            // ON DISMISS BLOCK END
                        }
                    }
                }).show();
    }


    // THIS FUNCTION FINDS THE INDEX OF THE MATCH WITH THE GIVEN MATCHID (-1 IF ABSENT)
    public int getIndex(String matchId) {
        // Null ids are compared as "", so getIndex("") finds the first entry with a null or empty
        // id, while getIndex(null) always returns -1, because "".equals(null) is false.
        for (int i = 0; i < listMain.size(); i++) {
            MatchModel matchModel = listMain.get(i);
            String thisMatchId;
            if (matchModel.getMatchId() != null) thisMatchId = matchModel.getMatchId();
            else thisMatchId = "";
            if (thisMatchId.equals(matchId)) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Returns the first index whose event time is earlier than time, which is where a new entry
     * belongs in a list ordered newest first. For example, with times [10:00, 9:00], a time of
     * 9:30 gives 1, 11:00 gives 0 and 8:00 gives the list size; an equal time goes after the
     * existing entry.
     */
    public int getPositionByTime(Date time) {
        for (int i = 0; i < listMain.size(); i++) {
            MatchModel thisMatch = listMain.get(i);
            if (time.after(thisMatch.getMatchEventTime())) return i;
        }
        return listMain.size();
    }


    @Override
    public int getItemCount() {
        // The count includes ad slots, since they are entries of listMain like any match.
        return listMain.size();
    }
}
