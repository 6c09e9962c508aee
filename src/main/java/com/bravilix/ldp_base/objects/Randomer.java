/*
 * Models a user's entry for random chat: a user id, a gender flag, a chatroom id, a partner id,
 * and a matched flag with a timestamp, all serialized by toJSONObject. The two-argument
 * constructor takes a chatroom id from FirebaseCommunication.getPushId. The no-argument
 * constructor leaves every field unset for filling through setters. Partner id, matched flag and
 * timestamp are never set by a constructor.
 */
package com.bravilix.ldp_base.objects;

import android.util.Log;

import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;

import java.util.Date;

import org.json.JSONObject;

public class Randomer {

    private static final String TAG = "Randomer Model";
    //in short, a Randomer is a user's ID and alignment, ready for random chat

    private String randomerUserId; //the Id of the user
    /**
     * The only record of gender here; false is also the value an unset Randomer reports.
     */
    private boolean randomerIsFemale;
    private String randomerChatroomId;
    private String randomerPartnerId;

    private boolean randomerIsMatched;
    private Date randomerTimestamp;

    /**
     * Partner id stays null and the matched flag false until their setters run; the timestamp also
     * stays null.
     */
    public Randomer(String randomerUserId, boolean isFemale) {
        this.randomerUserId = randomerUserId;
        this.randomerIsFemale = isFemale;
        this.randomerChatroomId = FirebaseCommunication.getPushId(); //get a random push id
    }

    /**
     * Leaves the chatroom id null as well, unlike the other constructor.
     */
    public Randomer(){}

    /**
     * Six fields go out under keys equal to their names. A null partner id, timestamp or chatroom
     * id is dropped rather than written as null. A failure is logged and the partial object is
     * still returned, since the return sits in finally.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("randomerUserId", randomerUserId);
            obj.put("randomerPartnerId", randomerPartnerId);
            obj.put("randomerIsMatched", randomerIsMatched);
            obj.put("randomerIsFemale", randomerIsFemale);
            obj.put("randomerTimestamp", randomerTimestamp);
            obj.put("randomerChatroomId", randomerChatroomId);
        } catch (Exception e) {
            Log.e(TAG, "Error converting match object to JSON: " + e.getMessage());
            e.printStackTrace();
        } finally {
            return obj;
        }
    }

    public String getRandomerUserId() {
        return randomerUserId;
    }

    public void setRandomerUserId(String randomerUserId) {
        this.randomerUserId = randomerUserId;
    }

    public boolean isRandomerIsFemale() {
        return randomerIsFemale;
    }

    public void setRandomerIsFemale(boolean randomerIsFemale) {
        this.randomerIsFemale = randomerIsFemale;
    }

    public String getRandomerChatroomId() {
        return randomerChatroomId;
    }

    public void setRandomerChatroomId(String randomerChatroomId) {
        this.randomerChatroomId = randomerChatroomId;
    }

    public String getRandomerPartnerId() {
        return randomerPartnerId;
    }

    public void setRandomerPartnerId(String randomerPartnerId) {
        this.randomerPartnerId = randomerPartnerId;
    }

    public boolean isRandomerIsMatched() {
        return randomerIsMatched;
    }

    public void setRandomerIsMatched(boolean randomerIsMatched) {
        this.randomerIsMatched = randomerIsMatched;
    }

    public Date getRandomerTimestamp() {
        return randomerTimestamp;
    }

    public void setRandomerTimestamp(Date randomerTimestamp) {
        this.randomerTimestamp = randomerTimestamp;
    }
}
