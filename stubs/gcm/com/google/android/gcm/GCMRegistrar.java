// Stand-in for Google's GCM client library (not served): it plays the device's push service.
// register answers at once with the registration broadcast carrying a new random id.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	private GCMRegistrar() {
	}

	public static void register(Context context, String... sender_ids) {
		context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
				.putExtra(EXTRA_REGISTRATION_ID, newRegistrationId()));
	}

	static String newRegistrationId() {
		return "APA91-" + UUID.randomUUID();
	}
}
