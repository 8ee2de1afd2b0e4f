/*
 * Checks STTUtils against Robolectric's ShadowSpeechRecognizer. Each test starts listening as the
 * game would, then fires recognizer callbacks or calls stopListening or destroy, and checks what
 * reached the game and whether the music stream is muted. Messages to the game are read back from
 * log lines under the tag "Unity", where UnityPlayer.UnitySendMessage writes them, so assertions
 * compare exact object.method(message) strings. setUp gives every test a fresh activity and the
 * "SpeechReceiver" receiver before any other call. Some steps call STTUtils from another thread
 * and then run the main looper, to cover calls made before the UI thread has acted.
 */
package com.cybevik.defenseword;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class STTUtilsTest {

    private Activity activity;
    private AudioManager audio;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it serves as a live
        // context and as the host Unity would provide.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Must come before initialize; the intent test expects the calling package to be this
        // activity's.
        UnityPlayer.currentActivity = activity;
        STTUtils.initialize("SpeechReceiver");
    }

    /** Starts listening as the game does and hands back the recognition service's side. */
    private static ShadowSpeechRecognizer listen() {
        STTUtils.startListening();
        // The latest recognizer is the one this startListening created, so each call hands back
        // that round's recognizer.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** What the game received through UnityPlayer.UnitySendMessage. */
    private static List<String> received() {
        // Keeps only "Unity" lines, in the order they were logged; Robolectric clears the log
        // between tests.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg)
                .collect(Collectors.toList());
    }

    /** Calls STTUtils from a thread of its own, as the game's thread does. */
    private static void fromGameThread(Runnable call) throws Exception {
        ExecutorService game = Executors.newSingleThreadExecutor();
        try {
            // get() waits for the call and rethrows any failure wrapped in ExecutionException, so
            // a throw on the other thread fails the test.
            game.submit(call).get();
        } finally {
            game.shutdown();
        }
    }

    private boolean musicMuted() {
        return audio.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void initializePreparesEnglishIntentAndRemembersReceiver() {
        // Initializing again replaces the receiver from setUp; the error at the end is expected
        // under "OtherReceiver".
        STTUtils.initialize("OtherReceiver");
        ShadowSpeechRecognizer recognizer = listen();

        Intent intent = recognizer.getLastRecognizerIntent();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.getAction());
        assertEquals("en-US", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(activity.getPackageName(),
                intent.getStringExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE));

        // No-match is expected to give the same "_error" result as a network error below.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(Arrays.asList("OtherReceiver.STTresult(_error)"), received());
    }

    @Test
    public void startListeningMutesMusicAndSendsAllCandidatesInOrder() {
        ShadowSpeechRecognizer recognizer = listen();
        // Muting is expected as soon as startListening returns, before any callback.
        assertTrue(musicMuted());

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList("fire", "fly", "five")));
        recognizer.triggerOnResults(results);

        // All three candidates arrive in one message as a quoted, comma-separated array, in the
        // bundle's order.
        assertEquals(Arrays.asList("SpeechReceiver.STTresult([\"fire\",\"fly\",\"five\"])"),
                received());

        // The next round releases this round's recognizer.
        listen();
        assertTrue(recognizer.isDestroyed());
    }

    @Test
    public void volumeIsSentOnlyWhileSpeechIsUnderWay() {
        ShadowSpeechRecognizer recognizer = listen();
        // Reaches the listener registered with the shadow by reflection, so onBeginningOfSpeech
        // can be called on it directly.
        RecognitionListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.callInstanceMethod(recognizer, "getState"), "recognitionListener");

        recognizer.triggerOnRmsChanged(1.0f);
        listener.onBeginningOfSpeech();
        recognizer.triggerOnRmsChanged(2.5f);
        recognizer.triggerOnEndOfSpeech();
        recognizer.triggerOnRmsChanged(3.0f);

        // Of 1.0, 2.5 and 3.0, only 2.5 falls between the beginning and the end of speech, so it
        // is the only volume sent.
        assertEquals(Arrays.asList("SpeechReceiver.STTvolume(2.5)"), received());
    }

    @Test
    public void recognizerErrorSendsErrorResult() {
        listen().triggerOnError(SpeechRecognizer.ERROR_NETWORK);

        assertEquals(Arrays.asList("SpeechReceiver.STTresult(_error)"), received());
    }

    @Test
    public void stopListeningStopsRecognizerAndUnmutesMusic() throws Exception {
        listen();
        // The shadow keeps the recognizer unconnected, so its requests wait in SpeechRecognizerImpl.
        Queue<Message> requests = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ShadowSpeechRecognizer.getLatestSpeechRecognizer(), "mDelegate"), "mPendingTasks");

        STTUtils.stopListening();

        // 2 is SpeechRecognizerImpl's MSG_STOP.
        assertTrue(requests.stream().anyMatch(request -> request.what == 2));
        assertFalse(musicMuted());

        // From the game's thread, before the UI thread has set the recognizer up: the stop runs
        // after the setup, so the music ends unmuted.
        fromGameThread(() -> {
            STTUtils.startListening();
            STTUtils.stopListening();
        });
        // Runs the setup and the stop that the other thread posted, in the order they were posted.
        shadowOf(getMainLooper()).idle();
        assertFalse(musicMuted());
    }

    @Test
    public void destroyUnmutesMusicOnly300MillisecondsLater() throws Exception {
        ShadowSpeechRecognizer recognizer = listen();

        STTUtils.destroy();
        assertTrue(recognizer.isDestroyed());
        // At 299 ms the delayed unmute has not run yet; the next millisecond reaches 300 and runs
        // it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(299));
        assertTrue(musicMuted());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(musicMuted());

        // No recognizer left: destroy still unmutes.
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        STTUtils.destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(musicMuted());

        // From the game's thread, which has no Looper, before the UI thread has set the
        // recognizer up.
        fromGameThread(() -> {
            STTUtils.startListening();
            STTUtils.destroy();
        });
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // The recognizer created by the posted setup is expected to be destroyed as well.
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        assertFalse(musicMuted());
    }
}
