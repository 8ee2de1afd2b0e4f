// Stand-in for the Unity engine's player class, which the game brings and no registry serves.
// It lets STTUtils compile and run outside Unity; the plug-in jar leaves it out.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    /** Set by Unity's player activity; here by whoever plays Unity's part. */
    public static Activity currentActivity;

    /**
     * In Unity, calls methodName on the scripts of gameObject; here it logs what that object
     * would receive, under the tag "Unity".
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Nothing is delivered to any script; the log line reads like
        // SpeechReceiver.STTresult(_error).
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
