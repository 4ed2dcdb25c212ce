/*
 * Hands back the campaigns a request received, with the subscriber id and request code.
 */
package com.dalsanex.hello.callbacks;

import com.dalsanex.hello.configuration.HNCampaign;

import java.util.ArrayList;

public interface GetCampaignsCallback {
    void onCampagnsReceived(ArrayList<HNCampaign> campaigns, String subId, Integer requestCode);
}
