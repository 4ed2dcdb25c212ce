/*
 * Hands back the time slots a request received, with the subscriber id and request code.
 */
package com.dalsanex.hello.callbacks;

import com.dalsanex.hello.configuration.HNTimeSlot;

import java.util.ArrayList;

public interface TimeSlotsCallback {
    void onTimeSlotsReceived(ArrayList<HNTimeSlot> timeslots, String subId, Integer requestCode);
}
