/*
 * Binds a list of comments to RecyclerView rows, each showing the author, the text, a relative
 * time and a translate button. onBindViewHolder hides rows whose comment or ID is missing and
 * fills the rest. It also attaches three handlers: a translate tap goes through ivTranslateClick
 * to TranslationAPI, an author photo tap opens that author's profile, and a long press offers copy
 * and, for admins, delete through ServerAPI. The adapter keeps the caller's list by reference and
 * reads it directly, so the caller must notify the adapter after changing it.
 */
package com.bravilix.ldp_base.fragment_post;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.nodejscomm.ServerAPI;
import com.bravilix.ldp_base.objects.Comment;
import com.bravilix.ldp_base.objects.User;
import com.bravilix.ldp_base.profile.ProfileActivity;
import com.bravilix.ldp_base.translate.TranslationAPI;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    private Context context;
    private View pbLoading;

    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it directly, so its
     * size and order define the rows.
     */
    private List<Comment> listComments;

    public CommentAdapter(Context context, List<Comment> listComments, View pbLoading) {
        this.context = context;
        this.listComments = listComments;
        this.pbLoading = pbLoading;
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does not search the layout
     * again on reuse.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout llComment;
        private ImageView ivCommentAuthorPhoto, ivTranslate;
        private TextView tvCommentAuthorName, tvComment, tvCommentTime, tvCommentTranslated;
        private View pbTranslate;

        public CommentViewHolder(View itemView) {
            super(itemView);

            llComment = itemView.findViewById(R.id.llComment);
            ivCommentAuthorPhoto = itemView.findViewById(R.id.ivUserPhoto);
            ivTranslate = itemView.findViewById(R.id.ivTranslate);
            tvCommentAuthorName = itemView.findViewById(R.id.tvCommentAuthorName);
            tvComment = itemView.findViewById(R.id.tvComment);
            tvCommentTime = itemView.findViewById(R.id.tvCommentTime);
            tvCommentTranslated = itemView.findViewById(R.id.tvCommentTranslated);
            pbTranslate = itemView.findViewById(R.id.pbTranslate);
        }
    }

    @NonNull
    @Override
    public CommentAdapter.CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still gives the row its layout params.
        View v = LayoutInflater.from(context).inflate(R.layout.rv_comment_layout, parent, false);
        return new CommentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentAdapter.CommentViewHolder holder, int position) {
        Comment comment = listComments.get(position);

        // Invalid rows are collapsed rather than removed, so positions still match listComments.
        // The VISIBLE branch undoes a collapse left on a recycled holder.
        if (comment == null || comment.getCommentId() == null || comment.getCommentId().isEmpty()) {
            holder.llComment.setVisibility(View.GONE);
            return;
        } else {
            holder.llComment.setVisibility(View.VISIBLE);
        }

        // Null or empty text falls back to undefined_value for display only; translate and copy
        // below still use the raw comment text.
        String commentText = (comment.getCommentText() != null && !comment.getCommentText().isEmpty()) ? comment.getCommentText() : context.getString(R.string.undefined_value);
        holder.tvComment.setText(commentText);

        // An empty gender, as judged by Utilities.isEmptyNS, gets placeholder name and photo.
        // Otherwise a temporary User is built from the name and photo stored on the comment, with
        // empty strings and 0 for the other constructor arguments.
        if (Utilities.isEmptyNS(comment.getCommentAuthorGender())) {
            Utilities.fillUnknownUserBasics(holder.tvCommentAuthorName, null, null, null, holder.ivCommentAuthorPhoto);
        } else {
            User commentAuthor = new User(comment.getCommentAuthorName(), comment.getCommentAuthorPhoto(), "", "", 0);
            Utilities.fetchUserBasicsWithUser(context, commentAuthor, holder.tvCommentAuthorName, holder.ivCommentAuthorPhoto, R.drawable.default_user, null, null, null, null);
        }

        // A missing time shows undefined_value; otherwise the Date becomes epoch milliseconds for
        // the relative-time text.
        long messageSentTime = 0;
        String messageSentTimeDisplay;
        if (comment.getCommentTime() != null) {
            messageSentTime = comment.getCommentTime().getTime();
            messageSentTimeDisplay = Utilities.getTimeAgoComplex(context, messageSentTime);
        } else {
            messageSentTimeDisplay = context.getString(R.string.undefined_value);
        }
        holder.tvCommentTime.setText(messageSentTimeDisplay);

        // Shown again because a tap on an earlier binding of this recycled holder may have hidden
        // it.
        holder.ivTranslate.setVisibility(View.VISIBLE);
        // A recycled holder may also still show an earlier comment's translation or spinner.
        holder.tvCommentTranslated.setVisibility(View.GONE);
        holder.pbTranslate.setVisibility(View.GONE);
        // Each bind replaces the listener, so the captured comment is always the one this holder
        // currently shows.
        holder.ivTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivTranslateClick(holder, comment.getCommentText());
            }
        });

        holder.ivCommentAuthorPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ProfileActivity.class);
                // The author ID is passed as it is, null included, under the profile_user_id
                // extra.
                intent.putExtra("profile_user_id", comment.getCommentAuthorId());
                context.startActivity(intent);
            }
        });

        // The option list is rebuilt on every press, so admin status is checked each time.
        // Returning true consumes the press, so no normal click follows.
        holder.llComment.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Null ID and text become empty strings, so the copy and delete actions never
                // receive null.
                String selectedMessageId = (comment.getCommentId() != null) ? comment.getCommentId() : "";
                String selectedMessage = (comment.getCommentText() != null) ? comment.getCommentText() : "";

                ArrayList<String> items = new ArrayList<String>();
                items.add(context.getString(R.string.comment_option_copy));
                if (AuthenticationUtil.isAdmin(context)) {
                    items.add(context.getString(R.string.comment_option_delete));
                }

                MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(context).setTitle(R.string.choose_action).setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Choices are matched by label text rather than index, because the delete
                        // entry exists only for admins and the list length varies.
                        if (context.getString(R.string.comment_option_copy).equals(items.get(i))) {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            // "app clipboard" is only the clip's label; the copied content is
                            // selectedMessage.
                            ClipData clip = ClipData.newPlainText("app clipboard", selectedMessage);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(context, R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                        } else if (context.getString(R.string.comment_option_delete).equals(items.get(i))) {
                            // The completion only shows a toast; the comment stays in
                            // listComments, so its row remains until the post is reloaded.
                            Runnable deleteCommentComplete = new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Comment successfully deleted. Please refresh post to confirm comment removed.", Toast.LENGTH_SHORT).show();
                                }
                            };
                            // Deletion needs both the comment ID and the ID of the post it belongs
                            // to.
                            ServerAPI.deleteComment(context, selectedMessageId, comment.getCommentPostId(), deleteCommentComplete);
                        }
                    }
                });
                materialAlertDialogBuilder.show();
                return true;
            }
        });
    }

    /**
     * Shows the spinner and hides the icon until the callback runs, then shows the translation
     * under the original text, unless the holder has been rebound to another row since the tap.
     */
    private void ivTranslateClick(CommentViewHolder holder, String originalText) {
        holder.pbTranslate.setVisibility(View.VISIBLE);
        holder.ivTranslate.setVisibility(View.GONE);
        // Records the position at tap time. For example, if the tap is at position 3 and the
        // holder is rebound to position 9 before the result arrives, onTranslated sees 9 != 3 and
        // returns without writing.
        int position = holder.getAdapterPosition();

        TranslationAPI.CallbackTranslate callbackTranslate = new TranslationAPI.CallbackTranslate() {
            @Override
            public void onTranslated(String targetLanguageText) {
                if (holder.getAdapterPosition() != position) {
                    return;
                }
                holder.tvCommentTranslated.setText(targetLanguageText);
                holder.tvCommentTranslated.setVisibility(View.VISIBLE);

                holder.pbTranslate.setVisibility(View.GONE);
                holder.ivTranslate.setVisibility(View.VISIBLE);
            }
        };
        // The call returns at once with the spinner showing; the UI is finished only in
        // onTranslated.
        TranslationAPI.translateText(context, originalText, false, callbackTranslate);
    }

    @Override
    public int getItemCount() {
        // Counts collapsed rows too, since invalid comments are hidden rather than skipped.
        return listComments.size();
    }
}
