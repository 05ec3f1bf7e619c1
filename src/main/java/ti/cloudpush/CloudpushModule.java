/*
 * Bridges the push service to Titanium scripts: enabled starts or stops PushService,
 * retrieveDeviceToken stores a device token and the app id in the preferences PushService also
 * uses, and four flags decide what each push does. The receiver registered in the constructor
 * takes every ACTION_MSG_ARRIVAL broadcast, may post a tray notification and open the app as the
 * flags say, then fires the push event with the payload. The flags live only in this object, so a
 * new module starts with the defaults.
 */
package ti.cloudpush;

import java.util.HashMap;
import java.util.UUID;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.solroro.cloud.push.PushService;

public class CloudpushModule extends KrollModule
{
	private static final String TAG = "CloudpushModule";

	// The module event that carries each push to the script: { payload: <JSON text> }
	public static final String EVENT_PUSH = "push";

	/**
	 * Static, so all instances share one counter; pre-incremented, so ids start at 1 and each
	 * notification gets a new id instead of replacing the last.
	 */
	private static int notificationId = 0;

	private boolean showTrayNotification = true;
	private boolean showTrayNotificationsWhenFocused = false;
	private boolean focusAppOnPush = false;
	private boolean showAppOnTrayClick = true;

	public CloudpushModule()
	{
		super();
		getContext().registerReceiver(pushReceiver, new IntentFilter(PushService.ACTION_MSG_ARRIVAL));
	}

	private static Context getContext()
	{
		return TiApplication.getInstance();
	}

	private static SharedPreferences getPreferences()
	{
		return getContext().getSharedPreferences(PushService.LOG_TAG, Context.MODE_PRIVATE);
	}

	public boolean getEnabled()
	{
		// setEnabled never writes this key; the value is what PushService last stored, and false
		// until it has stored anything.
		return getPreferences().getBoolean(PushService.PREF_ENABLED, false);
	}

	public void setEnabled(boolean enabled)
	{
		if (enabled) {
			PushService.actionStart(getContext());
		} else {
			PushService.actionStop(getContext());
		}
	}

	// The token is made once on the device and kept where PushService reads it
	public void retrieveDeviceToken(HashMap args)
	{
		SharedPreferences prefs = getPreferences();
		String token = prefs.getString(PushService.PREF_DEVICE_ID, null);
		// A stored token is reused, so every call gives the same value; the first call makes a
		// random 36-character UUID, and if the commit fails that token is dropped and the next
		// call makes another.
		if (token == null) {
			token = UUID.randomUUID().toString();
		}
		boolean stored = prefs.edit().putString(PushService.PREF_DEVICE_ID, token)
			.putString(PushService.PREF_APP_ID, getContext().getPackageName()).commit();

		HashMap<String, Object> result = new HashMap<String, Object>();
		KrollFunction callback;
		if (stored) {
			result.put("deviceToken", token);
			callback = (KrollFunction) args.get("success");
		} else {
			Log.e(TAG, "Cannot store the device token");
			result.put("error", "Cannot store the device token");
			callback = (KrollFunction) args.get("error");
		}
		if (callback != null) {
			callback.call(result);
		}
	}

	public boolean getShowTrayNotification()
	{
		return showTrayNotification;
	}

	public void setShowTrayNotification(boolean value)
	{
		showTrayNotification = value;
	}

	public boolean getShowTrayNotificationsWhenFocused()
	{
		return showTrayNotificationsWhenFocused;
	}

	public void setShowTrayNotificationsWhenFocused(boolean value)
	{
		showTrayNotificationsWhenFocused = value;
	}

	public boolean getFocusAppOnPush()
	{
		return focusAppOnPush;
	}

	public void setFocusAppOnPush(boolean value)
	{
		focusAppOnPush = value;
	}

	public boolean getShowAppOnTrayClick()
	{
		return showAppOnTrayClick;
	}

	public void setShowAppOnTrayClick(boolean value)
	{
		showAppOnTrayClick = value;
	}

	private static Intent getLaunchIntent(Context context)
	{
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Required because the activity is started from a receiver or application context, not
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	private void showTrayNotification(Context context, String payload) throws JSONException
	{
		JSONObject android = new JSONObject(payload).optJSONObject("android");
		// Text comes from android.alert: {"badge":1} gives empty text, and a payload that is not a
		// JSON object throws before anything is posted.
		String alert = android == null ? "" : android.optString("alert");

		Notification.Builder builder = new Notification.Builder(context)
			.setSmallIcon(context.getApplicationInfo().icon)
			.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
			.setContentText(alert)
			.setAutoCancel(true);
		if (showAppOnTrayClick) {
			builder.setContentIntent(PendingIntent.getActivity(context, 0, getLaunchIntent(context), 0));
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(++notificationId, builder.build());
	}

	private final BroadcastReceiver pushReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String payload = intent.getStringExtra("payload");
			boolean background = intent.getBooleanExtra("background", false);

			// A broadcast without the background extra counts as foreground; with the defaults
			// (tray on, not when focused) a background push is posted and a foreground one is not.
			if (showTrayNotification && (background || showTrayNotificationsWhenFocused)) {
				try {
					showTrayNotification(context, payload);
				} catch (JSONException e) {
					Log.e(TAG, "Invalid payload: " + payload);
				}
			}
			if (focusAppOnPush) {
				context.startActivity(getLaunchIntent(context));
			}

			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("payload", payload);
			// Fired for every push, whatever the flags and even if the payload failed to parse.
			fireEvent(EVENT_PUSH, data);
		}
	};
}
