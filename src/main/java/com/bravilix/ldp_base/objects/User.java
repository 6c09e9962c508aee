/*
 * Plain data holder for one user's profile, with a getter and setter for each field and two
 * partial constructors. It offers two outputs: toJSONObject copies most fields into an org.json
 * object, and getUserSimple builds a smaller UserSimple snapshot. Setters do no validation and
 * derive nothing; the only computed value is in getUserSimple, which takes the age from the birth
 * date when one is stored. Lists and dates are kept as the references passed in, so callers share
 * them with this object.
 */
package com.bravilix.ldp_base.objects;

import android.util.Log;

import com.bravilix.ldp_base.util.Utilities;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class User {
    /**
     * Log tag used when JSON conversion fails in toJSONObject.
     */
    private static final String TAG = "User Model";

    // User database fields
    private String userEmail, userId, userName, userPhoto, userMood, userGender, userLocationCode, userConnectedLocationCode, userIntro, userAdId;
    /**
     * List fields stay null until their setters run, because no constructor fills them.
     */
    private List<String> userGenderPreference, userRelationshipType, userImageFiles, userTeachCodes, userLearnCodes;
    /**
     * Numbers default to 0 and the booleans below default to false until set. userAge is a stored
     * value that getUserSimple uses only when no birth date is present.
     */
    private int userAge, userLikeCount, profileImpressions, profileLikes;
    private float profileScore;
    private boolean userIsVerified, userIsPromoted, userIsPremier;
    /**
     * Date fields default to null. toJSONObject puts them in as Date objects, not as formatted
     * strings or timestamps.
     */
    private Date userLastActivityTime, userDateCreated, userBirthDate, userLastLiked;
    private boolean userIsComplete, userIsDisabled;

    // Callback invoked once a valid user's details have been fetched
    public interface CallbackValidUserFetched {
        void onValidUserFetched(User user);
    }

    /**
     * Leaves every field at its default: null references, zero numbers and false flags.
     */
    @SuppressWarnings("unused")
    public User() {}

    /**
     * Sets only the identity fields, and everything else keeps its default.
     */
    public User(String userEmail, String userId, String userName) {
        this.userEmail = userEmail;
        this.userId = userId;
        this.userName = userName;
    }

    /**
     * Fills the display fields only; userGender and userBirthDate stay null. getUserSimple on such
     * an object therefore falls back to the age given here and passes a null gender.
     */
    public User(String userName, String userPhoto, String userMood, String userConnectedLocationCode, int userAge) {
        this.userName = userName;
        this.userPhoto = userPhoto;
        this.userMood = userMood;
        this.userConnectedLocationCode = userConnectedLocationCode;
        this.userAge = userAge;
    }

    /**
     * Copies fields into a new JSONObject. userAge, the profile counters and score, and the
     * verified, promoted and premier flags are not written. On Android's org.json, putting a null
     * value removes the key, so unset strings and dates do not appear. Each list is wrapped in a
     * JSONArray.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userEmail", getUserEmail());
            jsonObj.put("userId", getUserId());
            jsonObj.put("userName", getUserName());
            jsonObj.put("userPhoto", getUserPhoto());
            jsonObj.put("userMood", getUserMood());
            jsonObj.put("userGender", getUserGender());
            jsonObj.put("userLocationCode", getUserLocationCode());
            jsonObj.put("userConnectedLocationCode", getUserConnectedLocationCode());
            jsonObj.put("userIntro", getUserIntro());
            jsonObj.put("userAdId", getUserAdId());
            jsonObj.put("userIsComplete", isUserIsComplete());
            jsonObj.put("userIsDisabled", isUserIsDisabled());
            jsonObj.put("userLikeCount", getUserLikeCount());
            jsonObj.put("userLastActivityTime", getUserLastActivityTime());
            jsonObj.put("userDateCreated", getUserDateCreated());
            jsonObj.put("userBirthDate", getUserBirthDate());
            jsonObj.put("userLastLiked", getUserLastLiked());
            jsonObj.put("userImageFiles", new JSONArray(getUserImageFiles()));
            jsonObj.put("userGenderPreference", new JSONArray(getUserGenderPreference()));
            jsonObj.put("userRelationshipType", new JSONArray(getUserRelationshipType()));
            jsonObj.put("userTeachCodes", new JSONArray(getUserTeachCodes()));
            jsonObj.put("userLearnCodes", new JSONArray(getUserLearnCodes()));

        } catch (Exception exception) {
            // Any exception stops the remaining puts; it is logged and printed, not rethrown.
            Log.e(TAG, "Error converting match object to JSON: " + exception.getMessage());
            exception.printStackTrace();
        } finally {

            // Because the return is in finally, the caller always gets an object and never sees
            // the exception. That object holds whatever keys were added before a failure.
            return jsonObj;
        }
    }

    /**
     * Builds a new UserSimple from the current fields on each call, so later changes to this User
     * do not show in an earlier result.
     */
    public UserSimple getUserSimple() {
        int age;
        // A stored birth date takes priority over the stored age. With a birth date and userAge
        // 30, the result comes from Utilities.getAge; with no birth date, it is 30, or 0 if the
        // age was never set.
        if (getUserBirthDate() != null) {
            age = Utilities.getAge(getUserBirthDate());
        } else {
            age = getUserAge();
        }
        return new UserSimple(userName, userPhoto, userMood, userConnectedLocationCode, age, userGender);
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhoto() {
        return this.userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public String getUserMood() {
        return this.userMood;
    }

    public void setUserMood(String userMood) {
        this.userMood = userMood;
    }

    public String getUserGender() {
        return this.userGender;
    }

    public void setUserGender(String userGender) {
        this.userGender = userGender;
    }

    /**
     * Returns the stored value only; unlike the age getUserSimple picks, it is not recomputed from
     * userBirthDate.
     */
    public int getUserAge() {
        return userAge;
    }

    public void setUserAge(int userAge) {
        this.userAge = userAge;
    }

    public String getUserLocationCode() {
        return this.userLocationCode;
    }

    public void setUserLocationCode(String userLocationCode) {
        this.userLocationCode = userLocationCode;
    }

    public String getUserConnectedLocationCode() {
        return this.userConnectedLocationCode;
    }

    public void setUserConnectedLocationCode(String userConnectedLocationCode) {
        this.userConnectedLocationCode = userConnectedLocationCode;
    }

    public String getUserIntro() {
        return userIntro;
    }

    public void setUserIntro(String userIntro) {
        this.userIntro = userIntro;
    }

    public String getUserAdId() {
        return userAdId;
    }

    public void setUserAdId(String userAdId) {
        this.userAdId = userAdId;
    }

    public List<String> getUserGenderPreference() {
        return this.userGenderPreference;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through this object and
     * its JSON output.
     */
    public void setUserGenderPreference(List<String> userGenderPreference) {
        this.userGenderPreference = userGenderPreference;
    }

    public List<String> getUserRelationshipType() {
        return this.userRelationshipType;
    }

    public void setUserRelationshipType(List<String> userRelationshipType) {
        this.userRelationshipType = userRelationshipType;
    }

    public List<String> getUserImageFiles() {
        return userImageFiles;
    }

    public void setUserImageFiles(List<String> userImageFiles) {
        this.userImageFiles = userImageFiles;
    }

    public List<String> getUserTeachCodes() {
        return userTeachCodes;
    }

    public void setUserTeachCodes(List<String> userTeachCodes) {
        this.userTeachCodes = userTeachCodes;
    }

    public List<String> getUserLearnCodes() {
        return userLearnCodes;
    }

    public void setUserLearnCodes(List<String> userLearnCodes) {
        this.userLearnCodes = userLearnCodes;
    }

    public boolean isUserIsComplete() {
        return userIsComplete;
    }

    public void setUserIsComplete(boolean userIsComplete) {
        this.userIsComplete = userIsComplete;
    }

    public Date getUserLastActivityTime() {
        return userLastActivityTime;
    }

    public void setUserLastActivityTime(Date userLastActivityTime) {
        this.userLastActivityTime = userLastActivityTime;
    }

    public Date getUserDateCreated() {
        return userDateCreated;
    }

    public void setUserDateCreated(Date userDateCreated) {
        this.userDateCreated = userDateCreated;
    }

    public Date getUserBirthDate() {
        return userBirthDate;
    }

    public void setUserBirthDate(Date userBirthDate) {
        this.userBirthDate = userBirthDate;
    }

    public boolean isUserIsDisabled() {
        return userIsDisabled;
    }

    public void setUserIsDisabled(boolean userIsDisabled) {
        this.userIsDisabled = userIsDisabled;
    }

    public int getUserLikeCount() {
        return userLikeCount;
    }

    public void setUserLikeCount(int userLikeCount) {
        this.userLikeCount = userLikeCount;
    }

    public Date getUserLastLiked() {
        return userLastLiked;
    }

    public void setUserLastLiked(Date userLastLiked) {
        this.userLastLiked = userLastLiked;
    }

    /**
     * The profile counters and score, like the three flags below, live only in this object;
     * toJSONObject leaves them out.
     */
    public int getProfileImpressions() {
        return profileImpressions;
    }

    public void setProfileImpressions(int profileImpressions) {
        this.profileImpressions = profileImpressions;
    }

    public int getProfileLikes() {
        return profileLikes;
    }

    public void setProfileLikes(int profileLikes) {
        this.profileLikes = profileLikes;
    }

    public float getProfileScore() {
        return profileScore;
    }

    public void setProfileScore(float profileScore) {
        this.profileScore = profileScore;
    }

    public boolean isUserIsVerified() {
        return userIsVerified;
    }

    public void setUserIsVerified(boolean userIsVerified) {
        this.userIsVerified = userIsVerified;
    }

    public boolean isUserIsPromoted() {
        return userIsPromoted;
    }

    public void setUserIsPromoted(boolean userIsPromoted) {
        this.userIsPromoted = userIsPromoted;
    }

    public boolean isUserIsPremier() {
        return userIsPremier;
    }

    public void setUserIsPremier(boolean userIsPremier) {
        this.userIsPremier = userIsPremier;
    }

}
