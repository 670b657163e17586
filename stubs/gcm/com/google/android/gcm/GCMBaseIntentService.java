// Stand-in for Google's GCM client library (not served): a service that hands a registration
// broadcast to onRegistered, onError or onUnregistered, and a push message to onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService() {
		super("GCMBaseIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.getStringExtra("error") != null) {
				onError(context, intent.getStringExtra("error"));
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(context, intent.getStringExtra("unregistered"));
			} else {
				onRegistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
			}
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			// In this stub every receive broadcast reaches onMessage, unlike the real library,
			// which sends the deleted_messages type to onDeletedMessages.
			onMessage(context, intent);
		}
	}

	protected abstract void onError(Context context, String error_id);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onRegistered(Context context, String registration_id);

	protected abstract void onUnregistered(Context context, String registration_id);
}
