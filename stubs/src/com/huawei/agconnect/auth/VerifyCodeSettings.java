// Stand-in for Huawei AGConnect auth (not served here): how a verify code is sent.
package com.huawei.agconnect.auth;

import java.util.Locale;

public class VerifyCodeSettings {

    // seconds before the same phone may get another code
    final int sendInterval;

    private VerifyCodeSettings(int sendInterval) {
        this.sendInterval = sendInterval;
    }

    public static class Builder {

        private int sendInterval;

        public Builder action(int action) {
            return this;
        }

        public Builder sendInterval(int sendInterval) {
            this.sendInterval = sendInterval;
            return this;
        }

        public Builder locale(Locale locale) {
            return this;
        }

        public VerifyCodeSettings build() {
            return new VerifyCodeSettings(sendInterval);
        }
    }
}
