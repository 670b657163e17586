/*
 * Turns incoming Google Cloud Messaging data messages into a status-bar notification that opens
 * MainActivity. The "push_enabled" preference can switch this off, and it counts as on when unset.
 * The text comes from a fixed extras key, and without it nothing is shown.
 */
package com.zenvilin.yougov.pushmessaging;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.zenvilin.yougov.MainActivity;
import com.zenvilin.yougov.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class PushReceiver extends BroadcastReceiver
{
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent)
	{
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(intent);
		// Only ordinary messages are handled, so other message types are ignored.
		if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE) && context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("push_enabled", true))
		{
			String message = null;
			
			// Missing extras throw and are swallowed, leaving message null so the broadcast ends
			// quietly.
			try { message = intent.getExtras().getString("com.urbanairship.push.ALERT"); } catch (Exception e) { }
			
			if (message != null)
			{
				@SuppressWarnings("deprecation")
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setContentTitle(context.getString(R.string.app_name)).setContentText(message).setTicker(message);
				// SINGLE_TOP reuses an activity already on top instead of stacking a second copy.
				Intent notificationIntent = new Intent(context, MainActivity.class); notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		        // Request code 0 with no flags means every notification shares one PendingIntent.
		        PendingIntent pintent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		        Notification notification = builder.setContentIntent(pintent).setWhen(System.currentTimeMillis()).build();
		        // Auto-cancel removes the notification once it is tapped.
		        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		        // The fixed id 0 makes each new message replace the previous notification rather
		        // than add another.
		        notificationManager.notify(0, notification);
		        setResultCode(Activity.RESULT_OK);
			}
		}
	}
}
