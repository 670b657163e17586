/*
 * Routes Google Cloud Messaging broadcasts to PushIntentService by returning that class's name.
 */
package com.zenvilin.yougov.pushmessaging;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class RegistrationReceiver extends GCMBroadcastReceiver
{
	@Override
	public String getGCMIntentServiceClassName(Context context)
	{
		return PushIntentService.class.getName();
	}
}
