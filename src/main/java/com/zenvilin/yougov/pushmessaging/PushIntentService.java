/*
 * Handles Google Cloud Messaging registration callbacks. Only onRegistered acts: a non-empty
 * registration id is stored in app-private preferences under "push_token" and passed to
 * MainActivity to send to the server. Error, message and unregister callbacks do nothing.
 */
package com.zenvilin.yougov.pushmessaging;

import android.content.Context;
import android.content.Intent;

import com.zenvilin.yougov.MainActivity;
import com.zenvilin.yougov.R;
import com.google.android.gcm.GCMBaseIntentService;

public class PushIntentService extends GCMBaseIntentService
{
	protected String[] getSenderIds(Context context)
	{
		return new String[] { getString(R.string.gcm_id) };
	}
	
	protected void onError(Context context, String errorId)
	{
		
	}
	
	protected void onMessage(Context context, Intent intent)
	{
		
	}
	
	protected void onRegistered(Context context, String regid_new)
	{
		if (regid_new != null && regid_new.length() > 0)
		{
			// commit writes synchronously, so the token is saved before the upload starts.
			context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString("push_token", regid_new).commit();
			MainActivity.sendPushTokenToServer(context, regid_new);
		}
	}
	
	protected void onUnregistered(Context context, String registrationId)
	{
		
	}
}
