/*
 * Runs CallingActivity under Robolectric as two phones in one process. Users A and B each get a
 * screen, opened with the other's id in the "userIDvisited" extra, and both share one database
 * tree and call routing. Tests click buttons through helpers, then check view text and visibility,
 * the Calling entries in the database, and the state of every MediaPlayer the screens made.
 * Database and call events arrive as posts to the main Looper, so every helper idles it after
 * acting. Without that, assertions would see the state from before the listeners ran.
 */
package com.tallato.myapp.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tallato.myapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

// The app's classes are instrumented too, so that System.currentTimeMillis() there follows the
// emulated clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tallato.myapp")
public class CallingActivityTest {

    // The database lives as long as the process, so each test has users of its own.
    private final String userA = "A" + UUID.randomUUID();
    private final String userB = "B" + UUID.randomUUID();
    private final DatabaseReference root = FirebaseDatabase.getInstance().getReference();
    /**
     * JUnit makes a fresh instance for each test, so this starts empty and holds only the players
     * made during that test, in creation order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Every data source gets empty media info, so no player fails because Robolectric knows
        // nothing about the sound it loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Only usernames are seeded here; photoProfile is set only by the test that checks the
        // photo.
        root.child("Users").child(userA).child("username").setValue("Alice");
        root.child("Users").child(userB).child("username").setValue("Bob");
    }

    @Test
    public void opensWithVisitedUsersNameAndPhoto() throws Exception {
        // A 7 by 5 image, so a width of 7 tells the decoded photo apart from anything the view
        // shows before it loads.
        File photo = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", photo);
        root.child("Users").child(userB).child("photoProfile").setValue("file://" + photo.getPath());
        CallingActivity a = open(userA, userB);
        ImageView image = a.findViewById(R.id.imgvPhotoUserVoiceCall);
        // Loading may finish on another thread, so this polls. Each of up to 100 rounds sleeps 20
        // ms of real time and runs 100 ms of emulated time, about 2 s in all, and polling stops as
        // soon as the width is 7.
        for (int i = 0; i < 100 && bitmapWidth(image) != 7; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }

        assertEquals("Bob", text(a, R.id.tvusernameVoiceCall));
        assertEquals(7, bitmapWidth(image));
        // With no call yet, the send button shows and hang-up is hidden.
        assertTrue(shown(a, R.id.btnMySendCall));
        assertFalse(shown(a, R.id.btnMyHangUp));
    }

    @Test
    public void placingCallRingsCallerAndOffersAcceptToCallee() {
        CallingActivity a = open(userA, userB);
        CallingActivity b = open(userB, userA);
        click(a, R.id.btnMySendCall);

        // One click writes both users' Calling entries, and the values are the strings "true" and
        // "false", not booleans.
        assertEquals("true", valueAt("Calling/" + userA + "/" + userB + "/call"));
        assertEquals("false", valueAt("Calling/" + userB + "/" + userA + "/call"));
        assertEquals("false", valueAt("Calling/" + userB + "/" + userA + "/incommingcall"));
        assertEquals("Ringing", text(a, R.id.tvcallState));
        assertTrue(shown(a, R.id.btnMyHangUp));
        assertFalse(shown(a, R.id.btnMySendCall));
        // B is offered both buttons: send, to accept, and hang-up.
        assertTrue(shown(b, R.id.btnMySendCall));
        assertTrue(shown(b, R.id.btnMyHangUp));
    }

    @Test
    public void acceptingCallConnectsBothScreens() {
        for (CallingActivity screen : connect()) {
            assertEquals("Connected", text(screen, R.id.tvcallState));
            assertTrue(shown(screen, R.id.imgvMute));
            assertTrue(shown(screen, R.id.imgvSpeaker));
            assertTrue(shown(screen, R.id.btnMyHangUp));
            assertFalse(shown(screen, R.id.btnMySendCall));
        }
    }

    // B opens the screen after A has called, so no Sinch call has reached B yet.
    @Test
    public void acceptingKeepsHangUpStateUntilCallIsAnswered() {
        click(open(userA, userB), R.id.btnMySendCall);
        CallingActivity b = open(userB, userA);
        // B's send click sets its own incommingcall to "true". With no call to answer, B stays on
        // hang-up.
        click(b, R.id.btnMySendCall);

        assertEquals("true", valueAt("Calling/" + userB + "/" + userA + "/incommingcall"));
        assertFalse(shown(b, R.id.btnMySendCall));
        assertTrue(shown(b, R.id.btnMyHangUp));
    }

    @Test
    public void hangingUpEndsCallOnBothScreens() {
        CallingActivity[] screens = connect();
        CallingActivity a = screens[0];
        CallingActivity b = screens[1];
        click(a, R.id.btnMyHangUp);

        // Only the screen that hangs up closes; the other stays open in an ended state.
        assertTrue(a.isFinishing());
        assertFalse(b.isFinishing());
        // The users' whole Calling entries are removed, not just their flags.
        assertNull(valueAt("Calling/" + userA));
        assertNull(valueAt("Calling/" + userB));
        assertEquals("Call ended", text(b, R.id.tvcallState));
        assertTrue(shown(b, R.id.btnMySendCall));
        assertFalse(shown(b, R.id.btnMyHangUp));
        assertFalse(shown(b, R.id.imgvMute));
    }

    @Test
    public void calleeCanCallBackAfterCallerHangsUp() {
        CallingActivity[] screens = connect();
        click(screens[0], R.id.btnMyHangUp);
        CallingActivity b = screens[1];
        // B's send button places a new call from the same screen once the earlier call has ended.
        click(b, R.id.btnMySendCall);

        assertEquals("true", valueAt("Calling/" + userB + "/" + userA + "/call"));
        assertEquals("Ringing", text(b, R.id.tvcallState));
        assertTrue(shown(b, R.id.btnMyHangUp));
    }

    // The callee's ring and the caller's ringback.
    @Test
    public void ringStopsWhenCallerCancelsAndStartsForNextCall() {
        // B's screen opens first, so A's call can reach it.
        open(userB, userA);
        CallingActivity a = open(userA, userB);
        click(a, R.id.btnMySendCall);
        assertEquals(2, playing());
        click(a, R.id.btnMyHangUp);
        // A's hang-up ends the call on B's side too, so both players stop.
        assertEquals(0, playing());

        // As on a device, a player can't start again once stopped.
        players.forEach(player -> player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // A second screen for A places the next call, and the count covers every player made so
        // far, old ones included. With EMULATE, starting a stopped player sends it to an error
        // state instead of STARTED. So this passes only if the screens use players that are able
        // to start.
        click(open(userA, userB), R.id.btnMySendCall);
        assertEquals(2, playing());
    }

    @Test
    public void stoppedScreenFollowsCallOnlyOnceStartedAgain() {
        ActivityController<CallingActivity> b = start(userB, userA);
        // B is stopped before A calls, so its screen misses the change while stopped.
        b.pause().stop();
        click(open(userA, userB), R.id.btnMySendCall);
        assertFalse(shown(b.get(), R.id.btnMyHangUp));

        b.restart().resume();
        // Idling delivers what was posted on restart, so B then shows the call that was placed
        // while it was stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(b.get(), R.id.btnMyHangUp));
        assertTrue(shown(b.get(), R.id.btnMySendCall));
    }

    @Test
    public void closingScreenReleasesItsPlayers() {
        ActivityController<CallingActivity> a = start(userA, userB);
        click(a.get(), R.id.btnMySendCall);
        a.pause().stop().destroy();

        // END is the state a MediaPlayer enters after release(), so every player the screen made
        // was released even though no one hung up.
        assertEquals(2, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    @Test
    public void speakerAndMuteSwitchOnAndBack() {
        CallingActivity a = connect()[0];
        // Speaker state is read from the activity's AudioManager and mute from the application's.
        // The two come from different contexts and need not share state.
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        AudioManager appAudio = (AudioManager) a.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        ImageView speaker = a.findViewById(R.id.imgvSpeaker);
        ImageView mute = a.findViewById(R.id.imgvMute);

        // Each click flips the setting and swaps the icon; the icon is checked by the drawable
        // resource it was created from.
        click(a, R.id.imgvSpeaker);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.voice_on, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        click(a, R.id.imgvSpeaker);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.voice_off, shadowOf(speaker.getDrawable()).getCreatedFromResId());

        click(a, R.id.imgvMute);
        assertTrue(appAudio.isMicrophoneMute());
        assertEquals(R.drawable.speaker_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
        click(a, R.id.imgvMute);
        assertFalse(appAudio.isMicrophoneMute());
        assertEquals(R.drawable.speaker_on, shadowOf(mute.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void hangUpWithNoCallClearsEntriesAndFinishes() {
        // Both users have Calling entries before the screen opens, but no call is placed.
        root.child("Calling").child(userA).child(userB).child("incommingcall").setValue("true");
        root.child("Calling").child(userB).child(userA).child("call").setValue("false");
        CallingActivity a = open(userA, userB);
        click(a, R.id.btnMyHangUp);

        assertTrue(a.isFinishing());
        assertNull(valueAt("Calling/" + userA));
        assertNull(valueAt("Calling/" + userB));
    }

    @Test
    public void callDurationCountsWhileConnected() {
        CallingActivity[] screens = connect();
        CallingActivity b = screens[1];
        // The app's clock follows the emulated 65 s, which is 1 min 5 s and shows as 01:05.
        ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
        assertEquals("01:05", text(b, R.id.tvCallingTime));

        click(screens[0], R.id.btnMyHangUp);
        // Ten more seconds after A hangs up leave B's timer at 01:05, so counting stops when the
        // call ends.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("01:05", text(b, R.id.tvCallingTime));
    }

    private CallingActivity open(String user, String visited) {
        return start(user, visited).get();
    }

    /**
     * Sign-in is process-wide, so each screen must take its user during setup, before the next
     * start signs in someone else.
     */
    private ActivityController<CallingActivity> start(String user, String visited) {
        FirebaseAuth.getInstance().signIn(user);
        Intent intent = new Intent().putExtra("userIDvisited", visited);
        // setup() runs create, start, resume and visible. The idle after it delivers the first
        // database values the screen asked for.
        ActivityController<CallingActivity> controller = Robolectric.buildActivity(CallingActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    // A calls B and B accepts: both screens, A's first.
    private CallingActivity[] connect() {
        CallingActivity a = open(userA, userB);
        CallingActivity b = open(userB, userA);
        // B's screen was started before A calls, so the call reaches B and B's click accepts it.
        click(a, R.id.btnMySendCall);
        click(b, R.id.btnMySendCall);
        return new CallingActivity[] {a, b};
    }

    private void click(CallingActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted, such as database and call callbacks, and what those
        // callbacks post in turn, before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object valueAt(String path) {
        // An array, so the anonymous listener can store the result. It stays null when the path
        // holds nothing.
        Object[] value = new Object[1];
        root.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The single read is posted, so the value is there only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    private long playing() {
        // Counts every player made in this test that is STARTED now, from any screen.
        return players.stream().filter(player -> player.getState() == ShadowMediaPlayer.State.STARTED).count();
    }

    private static String text(CallingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(CallingActivity activity, int id) {
        // INVISIBLE and GONE both count as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int bitmapWidth(ImageView image) {
        // Expects a BitmapDrawable in the view.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }
}
