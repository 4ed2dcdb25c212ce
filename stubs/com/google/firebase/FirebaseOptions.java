/*
 * Stand-in for Firebase's app options, which can't be had here: the values that
 * FirebaseApp.initializeApp is given. Not Google's code.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private final String gcmSenderId;
    private final String applicationId;

    private FirebaseOptions(String gcmSenderId, String applicationId) {
        this.gcmSenderId = gcmSenderId;
        this.applicationId = applicationId;
    }

    public static final class Builder {
        private String gcmSenderId;
        private String applicationId;

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public FirebaseOptions build() {
            // Nothing is checked here, while Firebase's build throws when applicationId is unset
            // or blank.
            return new FirebaseOptions(gcmSenderId, applicationId);
        }
    }
}
