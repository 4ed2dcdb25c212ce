/*
 * Gson maps the reply's sub_id onto subId, which the subclasses inherit.
 */
package com.dalsanex.hello.configuration;

import com.google.gson.annotations.SerializedName;

/**
 * Every reply of the service carries the device's subscriber id.
 */
class BaseResponse {
    @SerializedName("sub_id")
    String subId;
}
