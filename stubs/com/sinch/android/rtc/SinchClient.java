// Stand-in for Sinch's calling SDK (see Sinch). There is no push service to manage and no connection
// to listen on; a started client with calling support can be called by its user id.
package com.sinch.android.rtc;

import com.sinch.android.rtc.calling.CallClient;

public class SinchClient {

    private final CallClient callClient;
    private boolean supportCalling;

    SinchClient(String userId) {
        callClient = new CallClient(userId);
    }

    public void setSupportManagedPush(boolean supportManagedPush) {
    }

    public void setSupportCalling(boolean supportCalling) {
        this.supportCalling = supportCalling;
    }

    /**
     * Does nothing here; in Sinch it keeps a connection open to receive incoming calls.
     */
    public void startListeningOnActiveConnection() {
    }

    public void start() {
        if (supportCalling) {
            callClient.start();
        }
    }

    public void terminate() {
        callClient.stop();
    }

    public CallClient getCallClient() {
        return callClient;
    }
}
