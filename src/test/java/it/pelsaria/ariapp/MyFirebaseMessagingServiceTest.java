/*
 * Robolectric tests that hand push messages to MyFirebaseMessagingService and check the single
 * notification it posts. The notification keeps the message's title and text and uses the app's
 * notification icon. Tapping it opens Home with the message's data entries as extras. The helper
 * notifica clears earlier notifications first, so each delivery is checked alone.
 */
package it.pelsaria.ariapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /** Consegna un messaggio al servizio e rende l'intent che la notifica apre al tocco. */
    private static Intent notifica(Map<String, String> dati, String titolo, String testo) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without clearing, the size check would also count the previous call's notification.
        nm.cancelAll();
        // ogni messaggio arriva in un altro momento: l'ora fa da id alla notifica
        SystemClock.sleep(1000);
        // setupService runs onCreate before the message is delivered.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(dati, titolo, testo));
        List<Notification> notifiche = shadowOf(nm).getAllNotifications();
        assertEquals(1, notifiche.size());
        Notification n = notifiche.get(0);
        assertEquals(titolo, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(testo, n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icona_notifica, n.getSmallIcon().getResId());
        // The shadow of the content PendingIntent returns the Intent it wraps, which is what a tap
        // would launch.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Home.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void messaggioPush() {
        Map<String, String> dati = new HashMap<>();
        dati.put("idEvento", "42");
        Intent intent = notifica(dati, "Sagra", "Sabato in piazza");
        assertEquals("42", intent.getStringExtra("idEvento"));
        // A key missing from the data map must also be missing from the intent.
        assertFalse(intent.hasExtra("weblink"));

        dati.clear();
        dati.put("idNotifica", "7");
        dati.put("weblink", "https://esempio.test/notizia");
        intent = notifica(dati, "Sagra", "Sabato in piazza");
        // Data entries from an earlier message must not carry over into the next notification's
        // intent.
        assertFalse(intent.hasExtra("idEvento"));
        assertEquals("7", intent.getStringExtra("idNotifica"));
        assertEquals("https://esempio.test/notizia", intent.getStringExtra("weblink"));

        // messaggio di soli dati, senza la parte di notifica
        dati.clear();
        dati.put("idEvento", "43");
        // A data-only message, with null title and body, still posts a notification, whose title
        // and text are then null.
        assertEquals("43", notifica(dati, null, null).getStringExtra("idEvento"));
    }
}
