// Stand-in for Sinch's calling SDK (see Sinch). Its calls end without error, so nothing creates one.
package com.sinch.android.rtc;

public interface SinchError {
}
