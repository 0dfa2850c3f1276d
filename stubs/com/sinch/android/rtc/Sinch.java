// Stand-in for Sinch's calling SDK, which is not served here and needs Sinch's servers and a phone's
// audio. It routes calls between the clients started in this process, by user id, and carries no
// sound. The key, secret and host are taken as given and checked by nothing.
package com.sinch.android.rtc;

public class Sinch {

    public static SinchClientBuilder getSinchClientBuilder() {
        return new SinchClientBuilder();
    }
}
