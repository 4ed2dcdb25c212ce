/*
 * A channel record whose toString gives the bare code, so a printed list of segments reads [news,
 * sport].
 */
package com.dalsanex.hello.configuration;

/**
 * A channel of the service, and whether this device is in it.
 */
public class HNSegment {
    public String code;
    public String name;
    public boolean subscribed;

    /**
     * The code, as TextUtils.join sends it.
     */
    @Override
    public String toString() {
        return code;
    }
}
