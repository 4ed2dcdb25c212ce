package com.dalsanex.hello.reception;

import com.google.gson.Gson;

/**
 * This object is a serialization of the json data when HNPushListenerService receive a push message
 */
public class HNPush {

    public String cpgId;
    public String type;
    public String message;
    public String data;
    public String title;
    public String priority;
    /**
     * Gson writes this enum by constant name, so toString and fromString round-trip it by name,
     * not by the numeric ordinal used in the push payload.
     */
    public HNPushListenerService.PushRedirectType redirect;
    public String urlScheme;
    public String smsShortCode;
    public String smsKeyWord;
    public boolean smsLinkHnId;
    public String emailRecipient;
    public String emailObject;
    public String emailMessage;
    public String webUrl;
    public String sound;

    /**
     * Gson matches JSON keys to these field names; keys absent from the JSON leave fields null or
     * false.
     */
    public static HNPush fromString(String data)
    {
        Gson gson = new Gson();
        return gson.fromJson(data, HNPush.class);
    }

    /**
     * Return this object's serialized json data
     * @return json string
     */
    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
