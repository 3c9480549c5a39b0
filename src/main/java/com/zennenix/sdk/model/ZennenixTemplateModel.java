/*
 * Carries one server template from the JSON answer into a notification's intent, and back out in
 * ZennenixMainActivity. Gson fills the fields by name, then writeToParcel and the Parcel
 * constructor copy them in one fixed order. Rules, options and actions travel as Serializable
 * objects. Device and transaction id are the only fields with setters, so they can be stamped on a
 * template before it is parcelled.
 */
package com.zennenix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A template that the server answers. It goes into the notification's intent as a parcel, rules,
 * options and actions included.
 */
public class ZennenixTemplateModel implements Parcelable {

    private ArrayList<ZennenixTemplateRule> rules;
    private String imageGuid;
    private ZennenixTemplateOptions options;
    private String device;
    private String pushText;
    private ArrayList<ZennenixAction> actions;
    private int type;
    private String impressionLink;
    private String transactionId;
    private String richPushImage;
    private String notificationSound;

    /**
     * Reads in exactly the order writeToParcel writes. Adding or moving a field means changing
     * both, or every later value is read from the wrong place.
     */
    @SuppressWarnings("unchecked")
    protected ZennenixTemplateModel(Parcel in) {
        // readSerializable returns what was written, including null. The cast is unchecked, so a
        // wrong element type only shows up when an element is used.
        rules = (ArrayList<ZennenixTemplateRule>) in.readSerializable();
        imageGuid = in.readString();
        options = (ZennenixTemplateOptions) in.readSerializable();
        device = in.readString();
        pushText = in.readString();
        actions = (ArrayList<ZennenixAction>) in.readSerializable();
        type = in.readInt();
        impressionLink = in.readString();
        transactionId = in.readString();
        richPushImage = in.readString();
        notificationSound = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Works only while ZennenixTemplateRule, ZennenixTemplateOptions and ZennenixAction all
        // stay Serializable.
        dest.writeSerializable(rules);
        dest.writeString(imageGuid);
        dest.writeSerializable(options);
        dest.writeString(device);
        dest.writeString(pushText);
        dest.writeSerializable(actions);
        dest.writeInt(type);
        dest.writeString(impressionLink);
        dest.writeString(transactionId);
        dest.writeString(richPushImage);
        dest.writeString(notificationSound);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this static field, and getParcelableExtra and
     * getParcelableArrayListExtra use it to rebuild templates.
     */
    public static final Creator<ZennenixTemplateModel> CREATOR = new Creator<ZennenixTemplateModel>() {
        @Override
        public ZennenixTemplateModel createFromParcel(Parcel in) {
            return new ZennenixTemplateModel(in);
        }

        @Override
        public ZennenixTemplateModel[] newArray(int size) {
            return new ZennenixTemplateModel[size];
        }
    };

    public ArrayList<ZennenixTemplateRule> getRules() {
        return rules;
    }

    public String getImageGuid() {
        return imageGuid;
    }

    public ZennenixTemplateOptions getOptions() {
        return options;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getPushText() {
        return pushText;
    }

    public ArrayList<ZennenixAction> getActions() {
        return actions;
    }

    /**
     * False for both a null list and an empty list.
     */
    public boolean hasAction() {
        return actions != null && !actions.isEmpty();
    }

    public int getType() {
        return type;
    }

    public String getImpressionLink() {
        return impressionLink;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getRichPushImage() {
        return richPushImage;
    }

    public String getNotificationSound() {
        return notificationSound;
    }
}
