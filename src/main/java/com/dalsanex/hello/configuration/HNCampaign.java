/*
 * Gson fills these public fields by name. How date text becomes a Date depends on the Gson
 * instance that reads it.
 */
package com.dalsanex.hello.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * An in-app campaign of one of the device's channels, shown between its start and end dates.
 */
public class HNCampaign {
    public String id;
    public String channel;
    public String title;
    public String message;
    @SerializedName("start_date")
    public Date startDate;
    @SerializedName("end_date")
    public Date endDate;
}
