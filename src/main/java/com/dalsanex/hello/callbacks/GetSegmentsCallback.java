/*
 * Hands back the channel list a request received, with the subscriber id and request code.
 */
package com.dalsanex.hello.callbacks;

import com.dalsanex.hello.configuration.HNSegment;

import java.util.ArrayList;

public interface GetSegmentsCallback {
    void onSegmentsReceived(ArrayList<HNSegment> segments, String subId, Integer requestCode);
}
