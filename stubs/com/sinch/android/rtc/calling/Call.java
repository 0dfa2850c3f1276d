// Stand-in for Sinch's calling SDK (see com.sinch.android.rtc.Sinch): one side of a call between two
// clients of this process. Its listeners hear of each event on the main Looper.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class Call {

    private final List<CallListener> listeners = new ArrayList<>();
    private boolean established;
    private boolean ended;
    Call peer;

    public void addCallListener(CallListener listener) {
        listeners.add(listener);
    }

    // As with a real call, answering an established or ended call and ending it twice do nothing.
    public void answer() {
        if (!established && !ended) {
            for (Call side : sides()) {
                side.established = true;
                side.tell(CallListener::onCallEstablished);
            }
        }
    }

    public void hangup() {
        if (!ended) {
            for (Call side : sides()) {
                side.ended = true;
                side.tell(CallListener::onCallEnded);
            }
        }
    }

    /**
     * Gives a fresh CallDetails each time, with no times or duration. Sinch's details record when
     * the call started, was answered and ended.
     */
    public CallDetails getDetails() {
        return new CallDetails();
    }

    private List<Call> sides() {
        return peer == null ? List.of(this) : List.of(this, peer);
    }

    // Posted, so that a listener added just after the call that caused the event still hears it.
    void tell(BiConsumer<CallListener, Call> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (CallListener listener : new ArrayList<>(listeners)) {
                event.accept(listener, this);
            }
        });
    }
}
