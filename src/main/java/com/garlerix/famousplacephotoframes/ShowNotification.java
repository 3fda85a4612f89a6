package com.garlerix.famousplacephotoframes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Random;

/**
 * Posts one notification each time the service is created, then stops. Binding is not supported.
 */
public class ShowNotification extends Service {
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Intent app_intent;
		NotificationManager nm;
		int iconResId;

		nm = (NotificationManager) this.getSystemService(
				NOTIFICATION_SERVICE);
		iconResId = R.drawable.ic_launcher;
	
		// opens the main screen when the notification is clicked
		app_intent = new Intent(this, MainActivity.class);
			
		String msgStr = "";
		
		Configuration config = getResources().getConfiguration();
		// Only the country "TH" selects the Thai messages. Any other or empty country uses
		// English.
		String countryCode = config.locale.getCountry();
		
		if (countryCode.equals("TH")){
			String messages[]= getResources().getStringArray(R.array.noti_TH);
			
			int rand = ((new Random()).nextInt());
			// floorMod keeps the index in 0..length-1 for a negative rand, so each message is
			// about equally likely. An empty array would throw on the modulo.
			int index =Math.floorMod(rand, messages.length);
			msgStr= messages[index];
				
		}
		else{
			String messages[]= getResources().getStringArray(R.array.noti_EN);
			
			int rand = ((new Random()).nextInt());
			int index =Math.floorMod(rand, messages.length);
			msgStr= messages[index];
			
		}
		
		Notification n=null;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, 
				app_intent, PendingIntent.FLAG_UPDATE_CURRENT);		
		
		builder.setAutoCancel(true);
		builder.setContentIntent(contentIntent); 
		builder.setContentText(msgStr);
		builder.setContentTitle(msgStr);
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setSmallIcon(iconResId);
		builder.setTicker("ticker message");
		builder.setWhen(System.currentTimeMillis());
		// The id is fixed, so each new notification replaces the previous one.
		int id = 100;
		n=builder.build();
		nm.notify(id, n);		
		Log.i("ShowNotification","Notification created");
		stopSelf();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
