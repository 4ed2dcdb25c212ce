/*
 * Gson fills campaigns from the reply's campaigns array; the field stays null if the reply has
 * none.
 */
package com.dalsanex.hello.configuration;

import java.util.ArrayList;

final class CampaignsResponse extends BaseResponse {
    private ArrayList<HNCampaign> campaigns;

    public ArrayList<HNCampaign> getCampaigns() {
        return campaigns;
    }
}
