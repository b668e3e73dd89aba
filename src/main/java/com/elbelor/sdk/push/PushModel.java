/*
 * Carries one push's display text, button actions, campaign ids, URLs and image size, plus a key
 * unique within the process. The receiver stores it with toJson into preferences, and fromJson
 * reads it back, so every field added must be written and read in both methods or it is lost in
 * between.
 */
package com.elbelor.sdk.push;

import com.elbelor.sdk.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One push: what the notification or popup shows and what its open does. It travels in an Intent
 * extra (Serializable) and is stored as JSON until the app opens it.
 */
public class PushModel implements Serializable {
    /**
     * isUrlOpenAction compares action with this value.
     */
    private static final String URL_OPEN_ACTION = "url";
    /**
     * The last key handed out; shared by all instances and guarded by the class lock.
     */
    private static long lastKey;

    /**
     * Set in the constructor and replaced only by fromJson; there is no setter.
     */
    private String uniqueKey;
    private String type;
    private String title;
    private String message;
    private String positiveText;
    private String positiveAction;
    private String negativeText;
    private String negativeAction;
    private String campaignId;
    private String targetCampaignId;
    private String action;
    private String url1;
    private String url2;
    private String imageUrl;
    /**
     * Width and height have setters only; they leave the object through toJson.
     */
    private int imageWidth;
    private int imageHeight;
    private int priority;
    private boolean custom;

    public PushModel() {
        synchronized (PushModel.class) {
            // Keys follow the clock but never repeat or go back: two pushes made in millisecond
            // 1000 get "1000" and "1001", and one made at 1001 right after gets "1002".
            lastKey = Math.max(lastKey + 1, System.currentTimeMillis());
            uniqueKey = String.valueOf(lastKey);
        }
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            // org.json's put drops a key whose value is null, so unset strings are left out and
            // come back null in fromJson.
            json.put("uniqueKey", uniqueKey).put("type", type).put("title", title).put("message", message)
                    .put("positiveText", positiveText).put("positiveAction", positiveAction)
                    .put("negativeText", negativeText).put("negativeAction", negativeAction)
                    .put("campaignId", campaignId).put("targetCampaignId", targetCampaignId).put("action", action)
                    .put("url1", url1).put("url2", url2).put("imageUrl", imageUrl).put("imageWidth", imageWidth)
                    .put("imageHeight", imageHeight).put("priority", priority).put("custom", custom);
        } catch (JSONException e) {
            // the values are strings, numbers and booleans
        }
        return json.toString();
    }

    /**
     * null for null or for text that is not a push.
     */
    public static PushModel fromJson(String text) {
        // null in gives null out without parsing.
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            // The constructor takes a fresh key, but the stored one replaces it below, so a push
            // keeps its key through storing and reading.
            PushModel push = new PushModel();
            // uniqueKey is the one required field: if absent, getString throws JSONException and
            // the method returns null.
            push.uniqueKey = json.getString("uniqueKey");
            // The null fallback keeps absent strings null rather than "".
            push.type = json.optString("type", null);
            push.title = json.optString("title", null);
            push.message = json.optString("message", null);
            push.positiveText = json.optString("positiveText", null);
            push.positiveAction = json.optString("positiveAction", null);
            push.negativeText = json.optString("negativeText", null);
            push.negativeAction = json.optString("negativeAction", null);
            push.campaignId = json.optString("campaignId", null);
            push.targetCampaignId = json.optString("targetCampaignId", null);
            push.action = json.optString("action", null);
            push.url1 = json.optString("url1", null);
            push.url2 = json.optString("url2", null);
            push.imageUrl = json.optString("imageUrl", null);
            // Absent numbers read as 0 and an absent custom flag as false.
            push.imageWidth = json.optInt("imageWidth");
            push.imageHeight = json.optInt("imageHeight");
            push.priority = json.optInt("priority");
            push.custom = json.optBoolean("custom");
            return push;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A number as text, unique per push.
     */
    public String getUniqueKey() {
        return uniqueKey;
    }

    public boolean hasImage() {
        // A null or empty image URL counts as no image.
        return StringUtils.isNotEmpty(imageUrl);
    }

    public boolean isUrlOpenAction() {
        // equals is called on the constant, so a null action gives false.
        return URL_OPEN_ACTION.equals(action);
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPositiveText() {
        return positiveText;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public String getPositiveAction() {
        return positiveAction;
    }

    public void setPositiveAction(String positiveAction) {
        this.positiveAction = positiveAction;
    }

    public String getNegativeText() {
        return negativeText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public String getNegativeAction() {
        return negativeAction;
    }

    public void setNegativeAction(String negativeAction) {
        this.negativeAction = negativeAction;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getTargetCampaignId() {
        return targetCampaignId;
    }

    public void setTargetCampaignId(String targetCampaignId) {
        this.targetCampaignId = targetCampaignId;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUrl1() {
        return url1;
    }

    public void setUrl1(String url1) {
        this.url1 = url1;
    }

    public String getUrl2() {
        return url2;
    }

    public void setUrl2(String url2) {
        this.url2 = url2;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
