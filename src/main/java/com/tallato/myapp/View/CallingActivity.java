/*
 * Runs a one-to-one voice call with the user whose ID arrives in the "userIDvisited" extra,
 * combining a Sinch client for the audio with flags that both users write under a Firebase calling
 * tree at calling/<user>/<peer>, with "call" and "incommingcall" children. The caller writes
 * call=true under its own entry and call=false plus incommingcall=false under the peer's entry.
 * The peer's database listener then sees "false", rings and offers Accept. Accept writes
 * incommingcall=true, and onIncomingCall waits for that value before answering. The calltext
 * string holds the send button's mode ("Call", "Hang up" or "Accept"), and button taps, database
 * listeners and Sinch call callbacks all rewrite it, along with the views, the duration timer and
 * the two sound players.
 */
package com.tallato.myapp.View;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallato.myapp.Model.dbClassFirebase;
import com.tallato.myapp.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.calling.CallListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

public class CallingActivity extends AppCompatActivity {

    private String TAG;
    private ImageView btnMySendCall;
    private ImageView btnMyHangUp;
    private ImageView imgvPhotoUserVoiceCall;
    private ImageView imgvHandTap;
    private LinearLayout lymyCalling;
    private LinearLayout lyCallViber;
    private ImageView imgvCallViberation;
    private TextView tvcallState;
    private TextView tvCallingTime;
    private TextView tvusernameVoiceCall;
    /**
     * Starts as null, so a tap on the send button before the database listener has set a mode
     * matches no branch and only changes the animation.
     */
    private String calltext;
    private ImageView imgvMute;
    private ImageView imgvSpeaker;
    /**
     * Ring for an incoming call; released in onDestroy.
     */
    private MediaPlayer mp1;
    private SinchClient sinchClient;
    private String user_id_visited;
    private dbClassFirebase classFirebase;
    /**
     * The current Sinch call, set by callUser or by answering in onIncomingCall, and null when
     * there is none; onCallEnded and the hang-up paths clear it.
     */
    private Call call;
    /**
     * Ringback heard by the caller while the call is progressing; it is null whenever nothing
     * plays, which stopPlaying relies on.
     */
    private MediaPlayer mp;
    private String endCalling;
    /**
     * Starts false and is flipped on each speaker tap; it is the value handed to
     * setSpeakerphoneOn.
     */
    private boolean isSpeakerOn = false;
    /**
     * The three listeners are kept so that onStop can detach exactly the instances onStart
     * attached.
     */
    private ValueEventListener callingListener;
    private ValueEventListener incomingFlagListener;
    private ValueEventListener peerEntryListener;
    /**
     * Set once the call is established; both the displayed time and the delay to the next tick are
     * measured from it.
     */
    private long callStartTime;
    /**
     * Bound to the main looper so the runnable can update the time view directly.
     */
    private final Handler durationHandler = new Handler(Looper.getMainLooper());
    private final Runnable durationUpdater = new Runnable() {
        @Override
        public void run() {
            // updateCallDuration reads the clock itself, so a late tick still shows the right
            // time. With 2350 ms elapsed the delay below is 1000 - 350 = 650 ms, so the next tick
            // lands at 3000 ms and shows 00:03.
            updateCallDuration();
            // The next update comes on the next whole second since the call was established.
            durationHandler.postDelayed(this, 1000 - (System.currentTimeMillis() - callStartTime) % 1000);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling);
        // The peer's ID is used as the second key of every database path and as the Sinch callee.
        user_id_visited=getIntent().getStringExtra("userIDvisited");
        // widgets must run first: it creates classFirebase, which connectToSinch needs for the
        // user ID, and it finds the views that onclickEvent wires.
        widgets();
        onclickEvent();
        connectToSinch();
        // This first player does not loop; getcallingfromFirebase replaces it with a looping one
        // whenever an incoming call starts to ring.
        mp1 = MediaPlayer.create(this, R.raw.phone_ringing);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending tick stops the timer from posting updates after the activity is
        // gone.
        durationHandler.removeCallbacks(durationUpdater);
        sinchClient.terminate();
        stopPlaying();
        mp1.release();
    }

    private void connectToSinch() {
        // The Sinch user ID is the same ID the database uses as the first key under calling, so
        // callUser with the peer's database ID reaches the right client.
        sinchClient = Sinch.getSinchClientBuilder()
                .context(this)
                .userId(classFirebase.getUserID())
                .applicationKey("YOUR_SINCH_APPLICATION_KEY")
                .applicationSecret("YOUR_SINCH_APPLICATION_SECRET")
                .environmentHost("clientapi.sinch.com")
                .build();
        // Calling support has to be enabled before start; listening on the active connection lets
        // incoming calls arrive while the client is connected.
        sinchClient.setSupportManagedPush(true);
        sinchClient.setSupportCalling(true);
        sinchClient.startListeningOnActiveConnection();
        sinchClient.start();
        // This listener is what answers incoming calls, through onIncomingCall.
        sinchClient.getCallClient().addCallClientListener(new SinchCallClientListener());
    }

    private void widgets(){
        classFirebase=new dbClassFirebase();
        imgvMute=findViewById(R.id.imgvMute);
        imgvSpeaker=findViewById(R.id.imgvSpeaker);
        btnMySendCall=findViewById(R.id.btnMySendCall);
        btnMyHangUp=findViewById(R.id.btnMyHangUp);
        imgvPhotoUserVoiceCall=findViewById(R.id.imgvPhotoUserVoiceCall);
        imgvHandTap=findViewById(R.id.imgvHandTap);
        lymyCalling=findViewById(R.id.lymyCalling);
        lyCallViber=findViewById(R.id.lyCallViber);
        imgvCallViberation=findViewById(R.id.imgvCallViberation);
        tvcallState=findViewById(R.id.tvcallState);
        tvCallingTime=findViewById(R.id.tvCallingTime);
        tvusernameVoiceCall=findViewById(R.id.tvusernameVoiceCall);
        // A one-time read of the peer's user record fills in the name; a missing "username" is
        // shown as the text "null", because String.valueOf turns null into that.
        classFirebase.getDbRefUSers().child(user_id_visited).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

        tvusernameVoiceCall.setText(String.valueOf(snapshot.child("username").getValue()));


            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }
    private void getPhotofromFirebase() {
        classFirebase.getDbRefUSers().child(user_id_visited).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // A missing "photoProfile" becomes the string "null", which Picasso is then asked
                // to load.
                String getphoto=String.valueOf(snapshot.child("photoProfile").getValue());
                // With NetworkPolicy.OFFLINE Picasso serves the image from its disk cache only, so
                // a photo that is not cached leaves the default_user placeholder in place.
                Picasso.with(CallingActivity.this).load(getphoto).networkPolicy(NetworkPolicy.OFFLINE).
                        placeholder(R.drawable.default_user).into(imgvPhotoUserVoiceCall, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {

                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }




    private void onclickEvent(){
        // Starting state: the send button is shown, hang-up is hidden, and the hand-tap hint
        // blinks until the first tap.
        btnMySendCall.setVisibility(View.VISIBLE);
        btnMyHangUp.setVisibility(View.GONE);
        imgvHandTap.setVisibility(View.VISIBLE);

        blinkAnimation("a");
        btnMySendCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                lyCallViber.setVisibility(View.VISIBLE);
                imgvHandTap.clearAnimation();
                imgvHandTap.setVisibility(View.GONE);
                blinkAnimation("phonecalling");

                // The branch is chosen by calltext, which getcallingfromFirebase keeps in step
                // with this user's "call" flag, so one button can call, hang up or accept.
                if("Call".equals(calltext)){
                    if(call == null){
                        // Under calling/me/peer the call flag becomes "true", which puts this
                        // screen in Hang up mode. Under calling/peer/me it becomes "false" with
                        // incommingcall "false", which makes the peer's screen ring and offer
                        // Accept.
                        classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).child("call").setValue("true");
                        classFirebase.getdbrefCalling().child(user_id_visited).child(classFirebase.getUserID()).child("call").setValue("false");
                        classFirebase.getdbrefCalling().child(user_id_visited).child(classFirebase.getUserID()).child("incommingcall").setValue("false");

                        btnMySendCall.setVisibility(View.GONE);
                        btnMyHangUp.setVisibility(View.VISIBLE);
                        // The listener attached to the new call drives the progressing,
                        // established and ended screens.
                        call = sinchClient.getCallClient().callUser(user_id_visited);
                        call.addCallListener(new SinchCallListener());
                        calltext="Hang up";
                    }else{
                        btnMySendCall.setVisibility(View.VISIBLE);
                        btnMyHangUp.setVisibility(View.GONE);
                        call.hangup();
                        stopPlaying();
                        mp1.stop();


                    }
                }else  if("Hang up".equals(calltext) ){
                    if(call != null){
                        call.hangup();
                    }
                    call=null;
                    calltext="Call";
                    classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).child("call").removeValue();
                    classFirebase.getdbrefCalling().child(user_id_visited).child(classFirebase.getUserID()).child("call").removeValue();
                    classFirebase.getdbrefCalling().child(user_id_visited).child(classFirebase.getUserID()).child("incommingcall").removeValue();
                    stopPlaying();
                    mp1.stop();

                    finish();

                } else if("Accept".equals(calltext)) {
                    // Setting this user's own incommingcall to "true" is the signal onIncomingCall
                    // waits for before it answers. It also keeps getcallingfromFirebase from
                    // ringing again.
                    classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).child("incommingcall").setValue("true");

                    btnMySendCall.setVisibility(View.GONE);
                    btnMyHangUp.setVisibility(View.VISIBLE);
                    stopPlaying();
                    mp1.stop();
                }
            }
        });

        // Unlike the other hang-up paths, this also removes this user's own incommingcall flag.
        // The peer's "call" then reads as missing, which getcallingfromFirebase maps to Call mode
        // with the ring stopped.
        btnMyHangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(call != null){
                    call.hangup();
                }
                call=null;
                classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).child("call").removeValue();
                classFirebase.getdbrefCalling().child(user_id_visited).child(classFirebase.getUserID()).child("call").removeValue();
                classFirebase.getdbrefCalling().child(user_id_visited).child(classFirebase.getUserID()).child("incommingcall").removeValue();
                classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).child("incommingcall").removeValue();
                calltext="Call";
                btnMyHangUp.setVisibility(View.GONE);
                btnMySendCall.setVisibility(View.VISIBLE);
                imgvHandTap.setVisibility(View.VISIBLE);
                imgvMute.setVisibility(View.GONE);
                imgvSpeaker.setVisibility(View.GONE);
                blinkAnimation("a");
                stopPlaying();
                mp1.stop();
                finish();

            }
        });
        imgvSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupSpeaker();
            }
        });
        imgvMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupMute();
            }
        });
    }


    //speaker
    private void setupSpeaker(){
        // Each tap flips isSpeakerOn and its icon; the audio mode is then set to MODE_IN_CALL
        // before speakerphone takes the new value.
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if(!isSpeakerOn){
            isSpeakerOn = true;
            imgvSpeaker.setImageResource(R.drawable.voice_on);
        }else{
            isSpeakerOn = false;
            imgvSpeaker.setImageResource(R.drawable.voice_off);
        }
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(isSpeakerOn);
    }

    //This method is use for format Call time
    private String formatTimespan(long timespan) {
        // Integer division drops milliseconds, and minutes are not capped at 60: 125300 ms gives
        // 125 s, shown as 02:05, and 3725000 ms gives 62:05.
        long totalSeconds = timespan / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private void updateCallDuration() {
        tvCallingTime.setText(formatTimespan(System.currentTimeMillis() - callStartTime));

    }



    // Mute button
    private void setupMute() {
        // The toggle reads the current mute state from AudioManager rather than keeping its own
        // field, so it follows the system value.
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        if(audioManager.isMicrophoneMute()){
            audioManager.setMicrophoneMute(false);
            imgvMute.setImageResource(R.drawable.speaker_on);
        }else{
            audioManager.setMicrophoneMute(true);
            imgvMute.setImageResource(R.drawable.speaker_off);

        }

    }


    private void blinkAnimation(String target){
        // Only "phonecalling" blinks the call indicator; every other string, including the "a"
        // used elsewhere, blinks the hand-tap hint.
        if (target.equals("phonecalling")){

            imgvCallViberation.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink));


        }else{

            imgvHandTap.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink));
        }


    }



    private void playSound(String sound) {
        // Only "ringing" plays anything. Each call creates a new looping player in mp, which
        // stopPlaying later stops and releases.
        if(sound.equals("ringing")){
            mp = MediaPlayer.create(CallingActivity.this, R.raw.ringing_phone);
            mp.setLooping(true);
            mp.start();

        }
    }

    private void stopPlaying() {
        // With the null check, every hang-up and state change can call this even when nothing is
        // playing. Nulling mp keeps a released player from being touched again.
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listeners attached here are detached in onStop, so they only run while the activity
        // is visible.
        getcallingfromFirebase();
        getPhotofromFirebase();

        incomingFlagListener = classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Once this user's incommingcall is "true" the call has been accepted, so the
                // ringback stops and another client listener is registered.
                if(String.valueOf(snapshot.child("incommingcall").getValue()).equals("true")){
                    sinchClient.getCallClient().addCallClientListener(new SinchCallClientListener());

                    stopPlaying();
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });


        // Watches the peer's whole entry. When it no longer holds this user's ID, the peer's side
        // has been cleared by a hang-up, so the ringback stops.
        peerEntryListener = classFirebase.getdbrefCalling().child(user_id_visited).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(!snapshot.hasChild(classFirebase.getUserID())){
                    stopPlaying();
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });


    }

    // The listeners added in onStart are removed here, and onStart adds them again.
    @Override
    protected void onStop() {
        super.onStop();
        // Each listener is removed from the same path it was added to; a listener on a different
        // reference would stay attached.
        classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).removeEventListener(callingListener);
        classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).removeEventListener(incomingFlagListener);
        classFirebase.getdbrefCalling().child(user_id_visited).removeEventListener(peerEntryListener);
    }

    private void getcallingfromFirebase() {
        // Drives the screen from this user's own entry for the peer. For example, call "true"
        // means this user placed the call, and call "false" means the peer is calling.
        callingListener = classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
              // A missing "call" child becomes the string "null" here and falls to the last
              // branch, which resets to Call mode.
              String callFlow=String.valueOf(snapshot.child("call").getValue());
              if(callFlow.equals("true")){
                  calltext="Hang up";
                  btnMySendCall.setVisibility(View.GONE);
                  btnMyHangUp.setVisibility(View.VISIBLE);
              }else if(callFlow.equals("false")){
                  // Once this user has accepted, "incommingcall" is "true" and the screen keeps the
                  // hang-up state that Accept set, with the ring stopped.
                  if(!String.valueOf(snapshot.child("incommingcall").getValue()).equals("true")){
                      calltext="Accept";
                      btnMyHangUp.setVisibility(View.VISIBLE);
                      btnMySendCall.setVisibility(View.VISIBLE);
                      // mp1 is the ring for an incoming call. The ringback on the caller's side is
                      // kept in mp, which is why both are stopped when a call changes state. A stopped
                      // player can't start again, so each ring takes a new one.
                      mp1.release();
                      mp1 = MediaPlayer.create(CallingActivity.this, R.raw.phone_ringing);
                      mp1.setLooping(true);
                      mp1.start();
                  }

              }else{
                  calltext="Call";
                  btnMySendCall.setVisibility(View.VISIBLE);
                  btnMyHangUp.setVisibility(View.GONE);
                  // A call that is cancelled before it is accepted stops ringing here.
                  mp1.stop();

              }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }



    /**
     * Attached to each outgoing call and each answered call, so both sides run the same
     * progressing, established and ended steps.
     */
    private class SinchCallListener implements CallListener {

        @Override
        public void onCallEnded(Call endedCall) {
            // When a call ends, the timer stops, the call reference and database flags are
            // cleared, and the screen returns to Call mode with the audio controls hidden.
            imgvCallViberation .setImageResource(R.drawable.call_out);
            durationHandler.removeCallbacks(durationUpdater);
            call = null;
            SinchError error = endedCall.getDetails().getError();
            Log.d(TAG, "onCallEnded: " + error);
            calltext="Call";
            tvcallState.setText(R.string.call_ended);
            // Volume keys go back to the default stream after the call.
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).child("call").removeValue();
            classFirebase.getdbrefCalling().child(user_id_visited).child(classFirebase.getUserID()).child("call").removeValue();
            classFirebase.getdbrefCalling().child(user_id_visited).child(classFirebase.getUserID()).child("incommingcall").removeValue();
            btnMyHangUp.setVisibility(View.GONE);
            btnMySendCall.setVisibility(View.VISIBLE);

            imgvMute.setVisibility(View.GONE);
            imgvSpeaker.setVisibility(View.GONE);
            stopPlaying();
            mp1.stop();


        }

        @Override
        public void onCallEstablished(Call establishedCall) {
            imgvCallViberation.setImageResource(R.drawable.wifi_signal);
            blinkAnimation("phonecalling");
            tvcallState.setText(R.string.connected);
            // Posting at once shows 00:00 immediately; later ticks are aligned to whole seconds
            // from this time.
            callStartTime = System.currentTimeMillis();
            durationHandler.post(durationUpdater);
            // During the call the volume keys control the voice-call stream.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            btnMyHangUp.setVisibility(View.VISIBLE);
            btnMySendCall.setVisibility(View.GONE);
            imgvMute.setVisibility(View.VISIBLE);
            imgvSpeaker.setVisibility(View.VISIBLE);
            // Both the caller's ringback and the callee's ring end once audio is connected.
            stopPlaying();
            mp1.stop();
        }

        @Override
        public void onCallProgressing(Call progressingCall) {

            // Progressing is when the caller hears ringback, played through mp.
            imgvCallViberation.setImageResource(R.drawable.call);

            blinkAnimation("phonecalling");
            tvcallState.setText(R.string.ringing);
            playSound("ringing");

        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {
        }

    }

    /**
     * Registered in connectToSinch and again whenever the incoming flag turns "true".
     */
    private class SinchCallClientListener implements CallClientListener {

        @Override
        public void onIncomingCall(CallClient callClient, Call incomingCall) {
            // Answer only once the local user has accepted the call in the database
            classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if(String.valueOf(snapshot.child("incommingcall").getValue()).equals("true")){
                        // This call is answered once; later changes to the flag belong to other calls.
                        classFirebase.getdbrefCalling().child(classFirebase.getUserID()).child(user_id_visited).removeEventListener(this);
                        // Kept in the field so the hang-up button and onCallEnded act on this
                        // call.
                        call = incomingCall;

                        call.answer();
                        // The call listener is attached after answering, so onCallEstablished
                        // starts the timer on the callee's side too.
                        call.addCallListener(new SinchCallListener());
                        calltext="Hang up";
                        stopPlaying();
                        mp1.stop();
                        btnMyHangUp.setVisibility(View.VISIBLE);
                        btnMySendCall.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });



        }
    }
}
