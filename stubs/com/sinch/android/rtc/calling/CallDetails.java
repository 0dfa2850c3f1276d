// Stand-in for Sinch's calling SDK (see com.sinch.android.rtc.Sinch).
package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.SinchError;

public class CallDetails {

    // Calls in this stand-in always end without error.
    public SinchError getError() {
        return null;
    }
}
