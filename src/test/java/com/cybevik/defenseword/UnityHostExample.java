/*
 * Runs one full listening round with no assertions. Every message the game would get is printed
 * instead. The steps follow the order a game uses: set the activity, initialize, start, speak, get
 * results, then stop and destroy.
 */
package com.cybevik.defenseword;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Unity game's part: calls STTUtils as a C# script would, while Robolectric's
 * ShadowSpeechRecognizer plays the recognition service. Every message the game would receive is
 * printed. Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        // Echoes every log line, including the "Unity" ones, to standard output as it is written.
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        STTUtils.initialize("SpeechReceiver");
        STTUtils.startListening();

        ShadowSpeechRecognizer service = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        RecognitionListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.callInstanceMethod(service, "getState"), "recognitionListener");
        // Speech is begun first so that the two volume readings after it are forwarded.
        listener.onBeginningOfSpeech();
        service.triggerOnRmsChanged(3.5f);
        service.triggerOnRmsChanged(7.25f);
        service.triggerOnEndOfSpeech();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList("fire", "fly", "five")));
        // Sends the three candidates as one result, which the game receives as a single array
        // message.
        service.triggerOnResults(results);

        STTUtils.stopListening();
        STTUtils.destroy();
        // Waits the 300 ms that destroy delays its unmute, so that step runs before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
