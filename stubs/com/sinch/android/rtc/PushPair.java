// Stand-in for Sinch's calling SDK (see Sinch). There are no push notifications, so nothing creates one.
package com.sinch.android.rtc;

public interface PushPair {
}
