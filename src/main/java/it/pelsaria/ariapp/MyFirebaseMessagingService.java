/*
 * Turns each received Firebase Cloud Messaging message into a system notification whose tap opens
 * Home. The intent carries either an event id or a notification id with a web link as extras. Home
 * reads these extras at startup to store the event id or to open the link in a browser.
 */
package it.pelsaria.ariapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
	 * Ricevuto un messaggio, mostra una notifica che apre l'activity di home mediante intent.
	 * @param remoteMessage messaggio ricevuto
	 */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String,String> data = remoteMessage.getData();
        // un messaggio di soli dati non ha la parte di notifica
        RemoteMessage.Notification notifica = remoteMessage.getNotification();
        // In a data-only message both title and body stay null and are passed as null to the
        // builder.
        String title = (notifica!=null?notifica.getTitle():null);
        String body = (notifica!=null?notifica.getBody():null);
        
        Intent intent = new Intent(this, Home.class);
        String idEvento = (data.get("idEvento")!=null?data.get("idEvento"):""); 
        String idNotifica = (data.get("idNotifica")!=null?data.get("idNotifica"):""); 
        // The event id wins: the link extras are added only when idEvento is missing or empty.
        // Home opens the browser only if both idNotifica and weblink are non-empty.
        if (!idEvento.equals(""))
        	intent.putExtra("idEvento",idEvento);
        else
        {
        	String weblink = data.get("weblink"); 
	    	intent.putExtra("idNotifica",idNotifica);
	    	intent.putExtra("weblink",weblink);
        }
        // The current time as request code usually gives each pending intent its own slot, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier notification.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    NotificationCompat.Builder ncb = new NotificationCompat.Builder(this);
		ncb.setSmallIcon(R.drawable.icona_notifica);
		ncb.setContentTitle(title);
		ncb.setContentText(body);
	   	ncb.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		ncb.setContentIntent(pIntent);
		ncb.setAutoCancel(true);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A time-based id adds a new notification instead of replacing an earlier one.
		nm.notify((int)System.currentTimeMillis(),ncb.build());
    }
}
