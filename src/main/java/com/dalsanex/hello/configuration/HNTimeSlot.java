/*
 * A slot record. A slot built in code has no id until the service assigns one, so its toString
 * gives null until then.
 */
package com.dalsanex.hello.configuration;

import com.google.gson.annotations.Expose;

/**
 * A time slot, "HH:mm" to "HH:mm", in which the device takes pushes. The id is the service's, and
 * only the @Expose fields are sent in sub_hours.
 */
public class HNTimeSlot {
    public String id;
    @Expose
    public String start;
    @Expose
    public String end;

    /**
     * The id, as TextUtils.join sends it in unsub_hours.
     */
    @Override
    public String toString() {
        return id;
    }
}
