/*
 * Wraps the Android speech recognizer for a Unity game, with all state held in static fields.
 * initialize captures the current Unity activity, its AudioManager and an en-US recognition
 * intent; startListening mutes the music stream and builds a fresh recognizer on the UI thread,
 * whose listener forwards loudness and results to the named Unity object through UnitySendMessage.
 * stopListening and destroy end recognition and unmute the music stream. initialize must run
 * before the other methods, since each of them reads the activity it stores.
 */
package com.cybevik.defenseword;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;

public class STTUtils {

    /**
     * Replaced on every startListening call; destroy releases it and sets it back to null.
     */
    private static SpeechRecognizer mRecognizer;
    private static Intent speechIntent;
    private static String gameObjectName;
    private static Activity activity;

    /**
     * True from onBeginningOfSpeech until onEndOfSpeech; it gates the STTvolume messages so
     * loudness is only forwarded while speech is in progress.
     */
    static boolean isListening;

    /**
     * Set in initialize and used only to mute and unmute STREAM_MUSIC.
     */
    private static AudioManager am;

    /**
     * Must run before startListening; gameObjectName names the Unity game object that receives
     * every callback.
     */
    public static void initialize(String gameObjectName) {
        activity = UnityPlayer.currentActivity;

        am = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);

        // Built once here and reused by every later startListening call.
        speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        STTUtils.gameObjectName = gameObjectName;
    }

    public static void stopListening() {

        // Posted to the UI thread like startListening's setup, so it runs after it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mRecognizer.stopListening();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Reverses the mute applied in startListening.
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                } else {
                    am.setStreamMute(AudioManager.STREAM_MUSIC, false);
                }

            }
        });

    }

    public static void startListening() {

        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // ADJUST_MUTE is available from API 23; older versions fall back to
                        // setStreamMute. The music stream stays muted until stopListening or
                        // destroy unmutes it.
                        am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_MUTE, 0);
                    } else {
                        am.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    }

                    // Releases the recognizer from any earlier call before replacing it, so the
                    // old instance is not left attached to its listener.
                    if (mRecognizer != null) {
                        mRecognizer.destroy();
                    }

                    // The platform requires SpeechRecognizer to be created and driven on the main
                    // thread, which is why this whole setup is posted through runOnUiThread.
                    mRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);
                    mRecognizer.setRecognitionListener(new RecognitionListener() {
                        @Override
                        public void onReadyForSpeech(Bundle params) {

                        }

                        @Override
                        public void onBeginningOfSpeech() {
                            isListening = true;
                        }

                        @Override
                        public void onRmsChanged(float rmsdB) {
                            // UnitySendMessage carries only strings, so the level is sent as text,
                            // for example "4.5".
                            if(isListening)
                                UnityPlayer.UnitySendMessage(gameObjectName, "STTvolume",
                                        Float.toString(rmsdB));
                        }

                        @Override
                        public void onBufferReceived(byte[] buffer) {

                        }

                        @Override
                        public void onEndOfSpeech() { isListening = false; }

                        @Override
                        public void onError(int error) {
                            // The error code is dropped, and the fixed text "_error" goes to the
                            // same STTresult method as real results, so the Unity side must check
                            // for it before parsing JSON.
                            UnityPlayer.UnitySendMessage(gameObjectName, "STTresult", "_error");
                        }

                        @Override
                        public void onResults(Bundle results) {
                            ArrayList<String> candidates = results
                                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                            // The candidate phrases reach Unity as one JSON array string, for
                            // example ["hello","yellow"].
                            UnityPlayer.UnitySendMessage(gameObjectName, "STTresult",
                                    new JSONArray(candidates).toString());
                        }

                        @Override
                        public void onPartialResults(Bundle partialResults) {

                        }

                        @Override
                        public void onEvent(int eventType, Bundle params) {

                        }
                    });
                    mRecognizer.startListening(speechIntent);

                }
            });
        } catch (Exception e) {
            // This only catches failures while posting the task, such as a null activity;
            // exceptions inside run() happen later on the UI thread and are not caught here.
            Log.e("STTUtils.startListening", e.getMessage());
        }
    }

    public static void destroy() {

        try {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The null check lets destroy run safely before any startListening call, or
                    // twice in a row.
                    if (mRecognizer != null) {
                        mRecognizer.destroy();
                        mRecognizer = null;
                    }
                }
            });

            // The unmute runs 300 ms later on the main thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_UNMUTE, 0);
                    } else {
                        am.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    }
                }
            }, 300);

        } catch (Exception e) {
            Log.e("STTUtils.destroy", e.getMessage());
        }
    }
}
