// Stand-in for Sinch's calling SDK (see Sinch): only the user id is kept.
package com.sinch.android.rtc;

import android.content.Context;

/**
 * build() uses only the user id, while Sinch's real builder also uses the key, secret and host.
 */
public class SinchClientBuilder {

    private String userId;

    public SinchClientBuilder context(Context context) {
        return this;
    }

    public SinchClientBuilder userId(String userId) {
        this.userId = userId;
        return this;
    }

    public SinchClientBuilder applicationKey(String applicationKey) {
        return this;
    }

    public SinchClientBuilder applicationSecret(String applicationSecret) {
        return this;
    }

    public SinchClientBuilder environmentHost(String environmentHost) {
        return this;
    }

    public SinchClient build() {
        return new SinchClient(userId);
    }
}
