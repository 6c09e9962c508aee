/*
 * Carries a user's report about some item in the app: who reported it, the kind of item and its
 * id, a report type, and an optional screenshot reference and comment. The seven-argument
 * constructor fills all of those, and toJSONObject writes them out. reportDateCreated is reachable
 * only through its getter and setter; it is neither set by a constructor nor serialized.
 */
package com.bravilix.ldp_base.objects;

import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

public class Report {

    private static final String TAG = "Report Model";

    /**
     * These fields have package access, so other classes in this package can read or write them
     * without the setters.
     */
    String reportId;
    String reportType;
    String reportScreenshot;
    String reportUserId;
    /**
     * Together with reportObjectId, names the reported item; the class places no rule on which
     * type strings are allowed.
     */
    String reportObjectType;
    String reportObjectId;
    String reportComment; //user's addition to the report


    /**
     * Stays null unless setReportDateCreated is called, and never appears in the JSON.
     */
    Date reportDateCreated;

    /**
     * Every field starts null.
     */
    public Report() {}


    public Report(String reportId, String reportType, String reportScreenshot, String reportUserId, String reportObjectType, String reportObjectId, String reportComment) {
        this.reportId = reportId;
        this.reportType = reportType;
        this.reportScreenshot = reportScreenshot;
        this.reportUserId = reportUserId;
        this.reportObjectType = reportObjectType;
        this.reportObjectId = reportObjectId;
        this.reportComment = reportComment;
    }

    /**
     * Writes the seven string fields under keys matching their names. org.json leaves out any that
     * are null, so a report without a screenshot or comment has no such keys. Errors are logged,
     * and the partly built object is still returned because of the return in finally.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("reportId", reportId);
            obj.put("reportType", reportType);
            obj.put("reportScreenshot", reportScreenshot);
            obj.put("reportUserId", reportUserId);
            obj.put("reportObjectType", reportObjectType);
            obj.put("reportObjectId", reportObjectId);
            obj.put("reportComment", reportComment);
        } catch (Exception e) {
            Log.e(TAG, "Error converting object to JSON: " + e.getMessage());
            e.printStackTrace();
        } finally {
            return obj;
        }

    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getReportScreenshot() {
        return reportScreenshot;
    }

    public void setReportScreenshot(String reportScreenshot) {
        this.reportScreenshot = reportScreenshot;
    }

    public String getReportUserId() {
        return reportUserId;
    }

    public void setReportUserId(String reportUserId) {
        this.reportUserId = reportUserId;
    }

    public String getReportObjectType() {
        return reportObjectType;
    }

    public void setReportObjectType(String reportObjectType) {
        this.reportObjectType = reportObjectType;
    }

    public String getReportObjectId() {
        return reportObjectId;
    }

    public void setReportObjectId(String reportObjectId) {
        this.reportObjectId = reportObjectId;
    }

    public String getReportComment() {
        return reportComment;
    }

    public void setReportComment(String reportComment) {
        this.reportComment = reportComment;
    }

    public Date getReportDateCreated() {
        return reportDateCreated;
    }

    public void setReportDateCreated(Date reportDateCreated) {
        this.reportDateCreated = reportDateCreated;
    }
}
