/*
 * Gson target for the segment-list reply, reading its "channels" array.
 */
package com.dalsanex.hello.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

final class SegmentsResponse extends BaseResponse {
    /**
     * Left null when the reply has no "channels" key.
     */
    @SerializedName("channels")
    private ArrayList<HNSegment> segments;
    public ArrayList<HNSegment> getSegments() {
        return segments;
    }


}
