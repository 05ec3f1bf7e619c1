// Stand-in for the app host, the app that loads this module on a device: it runs a script with the module runtime
// stand-in under Robolectric (the Android host), then does the device's part for a number of seconds.
// Start: mvn -q test -Dtest=AppHost -Dapp=example/app.js -Dseconds=300
package org.appcelerator.titanium;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.appcelerator.kroll.KrollModulePrototype;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import ti.cloudpush.CloudpushModulePrototype;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class AppHost
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId = 0;
	private int notificationsShown = 0;

	@Test
	public void run() throws Exception
	{
		String script = System.getProperty("app");
		long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60);
		setUpDevice();
		System.out.println("[HOST] app id: " + app.getPackageName());
		Context cx = Context.enter();
		try {
			cx.evaluateReader(newScope(cx), new FileReader(script), script, 1, null);
		} finally {
			Context.exit();
		}
		while (System.currentTimeMillis() < end) {
			step();
			Thread.sleep(100);
		}
	}

	// A global scope with Ti.API.info(text) and require('ti.cloudpush')
	public static Scriptable newScope(Context cx)
	{
		final ScriptableObject scope = cx.initStandardObjects();
		KrollModulePrototype kroll = new KrollModulePrototype();
		kroll.setParentScope(scope);
		kroll.setPrototype(ScriptableObject.getObjectPrototype(scope));

		Scriptable api = cx.newObject(scope);
		ScriptableObject.putProperty(api, "info", new BaseFunction()
		{
			@Override
			public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
			{
				// Prints to standard output with an [INFO] prefix in this stub, unlike Titanium,
				// where Ti.API.info writes to the device log.
				System.out.println("[INFO] " + Context.toString(args[0]));
				return Undefined.instance;
			}
		});
		Scriptable ti = cx.newObject(scope);
		ScriptableObject.putProperty(ti, "API", api);
		ScriptableObject.putProperty(scope, "Ti", ti);

		ScriptableObject.putProperty(scope, "require", new BaseFunction()
		{
			private Scriptable module;

			@Override
			public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
			{
				// Only ti.cloudpush resolves in this stub, and any other name throws Module not
				// found, unlike Titanium, whose require also loads other modules and CommonJS
				// files.
				if (!"ti.cloudpush".equals(Context.toString(args[0]))) {
					throw ScriptRuntime.throwError(cx, scope, "Module not found: " + Context.toString(args[0]));
				}
				if (module == null) {
					CloudpushModulePrototype prototype = new CloudpushModulePrototype();
					prototype.setParentScope(scope);
					module = prototype.jsConstructor(scope, new Object[0]);
				}
				return module;
			}
		});
		return scope;
	}

	// An app that can be opened, on a connected network
	public void setUpDevice()
	{
		ComponentName launcher = new ComponentName(app, Activity.class);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		setNetwork(true);
	}

	public void setNetwork(boolean connected)
	{
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
	}

	// Runs the services that the app started, fires the alarms that fell due, delivers broadcasts, prints the tray
	@SuppressWarnings("unchecked")
	public void step() throws Exception
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			boolean created = service == null;
			if (created) {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				services.remove(name);
			} else if (created) {
				setNetwork(true);
			}
		}

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.triggerAtTime <= System.currentTimeMillis()) {
				alarms.fireAlarm(alarm);
			}
		}

		shadowOf(Looper.getMainLooper()).idle();

		List<Notification> tray = shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (; notificationsShown < tray.size(); notificationsShown++) {
			Notification n = tray.get(notificationsShown);
			System.out.println("[TRAY] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
				+ (n.contentIntent != null ? " (a tap opens the app)" : ""));
		}
	}
}
