/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (stubs/): the real service needs Google Play
 * services and Google's servers. It keeps the device's set of topics and logs each call with
 * android.util.Log (tag "FirebaseMessaging"), so that a run shows which topics the device follows.
 */
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging ISTANZA = new FirebaseMessaging();

    private final Set<String> topics = new TreeSet<>();

    public static FirebaseMessaging getInstance() {
        return ISTANZA;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
        Log.i(TAG, "subscribeToTopic " + topic + " -> " + topics);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        Log.i(TAG, "unsubscribeFromTopic " + topic + " -> " + topics);
    }
}
