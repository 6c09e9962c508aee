/*
 * Shows the credit rules and the signed-in user's live credit balance, and offers two actions:
 * watching a rewarded ad or opening the subscription screen. onCreate loads a rewarded ad into the
 * holder the constructor created, fills both rule texts from stored settings, then calls
 * refreshCoinCount. refreshCoinCount subscribes to the user's entry under the Coins node, which
 * keeps the balance text and the local credit cache current. onDestroy detaches that subscription
 * again.
 */
package com.bravilix.ldp_base.membership;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.objects.RewardedAdObject;
import com.bravilix.ldp_base.util.AdsUtil;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.BillingUtil;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.SharedPrefUtil;

public class RulesActivity extends AppCompatActivity {
    private static final String TAG = "RulesActivity";
    private RewardedAdObject rewardedAdObject;
    private TextView tvCoinCount, tvNewUserRule,tvRewardRule;
    private View pbLoading;
    private DatabaseReference drCoinCount;
    private ValueEventListener velCoinCount;

    /**
     * The ad holder exists before onCreate so loadRewarded and btnWatchAdClick share one object:
     * loadRewarded fills it and btnWatchAdClick plays what was loaded.
     */
    public RulesActivity() {
        rewardedAdObject = new RewardedAdObject();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);

        //load ad
        String adUnitId = AdsUtil.getAdUnitId(this, "ad_type_rewarded");
        AdsUtil.loadRewarded(this, adUnitId, rewardedAdObject, null);

        //findview
        tvCoinCount = findViewById(R.id.tvCoinCount);
        tvNewUserRule = findViewById(R.id.tvNewUserRule);
        tvRewardRule = findViewById(R.id.tvRewardRule);
        pbLoading = findViewById(R.id.pbLoading);
        // The spinner stays up until refreshCoinCount gets a first balance or an error, or finds
        // no signed-in user.
        pbLoading.setVisibility(View.VISIBLE);

        //set text views
        SharedPrefUtil shared = new SharedPrefUtil(this);
        // Stored values take precedence; 30 and 2 apply only when nothing is stored under these
        // keys.
        int newUserFreeCoins = shared.getInt("new_user_free_coins", 30);
        int rewardCoinIncrement = shared.getInt("reward_coin_increment", 2);
        String str = getString(R.string.as_a_new_user_you_are_awarded_x_credits_to_start, String.valueOf(newUserFreeCoins));
        tvNewUserRule.setText(str);
        str = getString(R.string.you_can_earn_x_credits_every_time_you_watch_a_rewarded_ad, String.valueOf(rewardCoinIncrement));
        tvRewardRule.setText(str);

        refreshCoinCount();
    }

    /**
     * Attaches a persistent listener, so onDataChange runs once with the current value and again
     * on every later change. The reference and listener are kept in fields so onDestroy can remove
     * them.
     */
    private void refreshCoinCount(){
        if(AuthenticationUtil.isLoggedIn(this)) {
            String fbuid = FirebaseCommunication.getCurrentUserId();
            drCoinCount = FirebaseDatabase.getInstance().getReference("Coins").child(fbuid);

            velCoinCount = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // A missing or null node shows as 0 credits and leaves the cached count
                    // untouched. For example, a user with no Coins entry sees 0, but the shared
                    // preference keeps its old value.
                    int val = 0;
                    if (snapshot.exists() && snapshot.getValue() != null) {
                        // Realtime Database returns whole numbers as Long, hence the cast;
                        // intValue keeps only the low 32 bits.
                        Long longVal = (Long) snapshot.getValue();
                        val = longVal.intValue();

                        BillingUtil.updateCreditCountSharedPref(RulesActivity.this, val);
                    }
                    String str = getString(R.string.you_have_x_credits_left, String.valueOf(val));
                    tvCoinCount.setText(str);
                    pbLoading.setVisibility(View.GONE);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.e(TAG, "Error message count from RDB", databaseError.toException());
                    String str = getString(R.string.server_error);
                    DialogUtil.errorPopup(RulesActivity.this, str, "Failed to retrieve user usage information", true);
                    pbLoading.setVisibility(View.GONE);
                }
            };

            drCoinCount.addValueEventListener(velCoinCount);
        } else {
            pbLoading.setVisibility(View.GONE); // no account, no credit count to wait for
        }

    }

    /**
     * Both click handlers take a single View argument, the signature android:onClick needs.
     */
    public void btnSubscribeClick(View v){
        startActivity(new Intent(this, SubscriptionActivity.class));
    }

    public void btnWatchAdClick(View v){
        AdsUtil.watchRewardedAd(this, rewardedAdObject, null);
    }

    @Override
    protected void onDestroy() {
        // Both are null when no user was signed in. Removing the listener stops balance updates
        // from reaching this destroyed activity's views.
        if(drCoinCount != null && velCoinCount != null){
            drCoinCount.removeEventListener(velCoinCount);
        }
        super.onDestroy();
    }
}
