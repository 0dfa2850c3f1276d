// Stand-in for Sinch's calling SDK (see com.sinch.android.rtc.Sinch): the started clients of this
// process, by user id, and the calls between them.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallClient {

    private static final Map<String, CallClient> STARTED = new HashMap<>();

    private final String userId;
    private final List<CallClientListener> listeners = new ArrayList<>();

    public CallClient(String userId) {
        this.userId = userId;
    }

    // Called by SinchClient.start(): the client that started last for a user id takes its calls.
    public void start() {
        STARTED.put(userId, this);
    }

    // Called by SinchClient.terminate(): calls to the user id no longer reach this client.
    public void stop() {
        STARTED.remove(userId, this);
    }

    public void addCallClientListener(CallClientListener listener) {
        listeners.add(listener);
    }

    // A user with no started client is not reached: the caller hears ringing until it hangs up.
    public Call callUser(String calleeId) {
        Call outgoing = new Call();
        outgoing.tell(CallListener::onCallProgressing);
        CallClient callee = STARTED.get(calleeId);
        if (callee != null) {
            Call incoming = new Call();
            incoming.peer = outgoing;
            outgoing.peer = incoming;
            new Handler(Looper.getMainLooper()).post(() -> {
                for (CallClientListener listener : new ArrayList<>(callee.listeners)) {
                    listener.onIncomingCall(callee, incoming);
                }
            });
        }
        return outgoing;
    }
}
