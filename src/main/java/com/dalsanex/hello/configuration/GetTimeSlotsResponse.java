/*
 * Gson fills timeslots from the reply's timeslots array; the field stays null if the reply has
 * none.
 */
package com.dalsanex.hello.configuration;

import java.util.ArrayList;

final class GetTimeSlotsResponse extends BaseResponse {
    private ArrayList<HNTimeSlot> timeslots;

    public ArrayList<HNTimeSlot> getTimeslots() {
        return timeslots;
    }
}
