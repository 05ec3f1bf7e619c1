/*
 * Drives PushService end to end under Robolectric, against an MQTT broker on the local machine at
 * port 1883 and a coordinator HTTP server made for each test, whose address is published in the
 * solroro.push.coordinator system property. Nothing runs by itself: every wait steps the host
 * until a condition holds. A scheduled CF.KEEP_ALIVE alarm is taken as connected and its absence
 * as disconnected, while retry state is read from PREF_RETRY plus a CF.RECONNECT alarm. tearDown
 * stops the service and steps once so the stop is handled before the coordinator goes away.
 */
package com.solroro.cloud.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.appcelerator.titanium.AppHost;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import pushcloud.PushCoordinator;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

// Against the push-cloud stand-ins: mosquitto on port 1883 (stubs/push-cloud) and a coordinator started here
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	private final SharedPreferences prefs = app.getSharedPreferences(PushService.LOG_TAG, 0);
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
	private HttpServer coordinator;

	@Before
	public void setUp()
	{
		host.setUpDevice();
		startCoordinator("localhost");
	}

	@After
	public void tearDown() throws Exception
	{
		PushService.actionStop(app);
		host.step();
		coordinator.stop(0);
	}

	private void startCoordinator(String brokerHost)
	{
		try {
			// Port 0 lets the system choose a free port, read back from getAddress below.
			coordinator = PushCoordinator.start(0, brokerHost);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		// Set on every start, so a coordinator restarted on another port replaces the old address.
		System.setProperty("solroro.push.coordinator", "http://localhost:" + coordinator.getAddress().getPort() + "/v1/push_notification/host.json?token=");
	}

	private boolean stepUntil(Callable<Boolean> condition) throws Exception
	{
		// Up to 200 rounds with 50 ms pauses, about ten seconds plus stepping time; the condition
		// is checked after each step, and false on timeout makes assertTrue fail.
		for (int i = 0; i < 200; i++) {
			host.step();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	private ShadowAlarmManager.ScheduledAlarm alarm(String action)
	{
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	private final Callable<Boolean> connected = new Callable<Boolean>()
	{
		@Override
		public Boolean call()
		{
			return alarm("CF.KEEP_ALIVE") != null;
		}
	};

	private final Callable<Boolean> disconnected = new Callable<Boolean>()
	{
		@Override
		public Boolean call()
		{
			return alarm("CF.KEEP_ALIVE") == null;
		}
	};

	private void retryIs(final long interval) throws Exception
	{
		assertTrue("retry interval " + interval, stepUntil(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// Both are required so the wait covers the reconnect alarm and not only the stored
				// interval.
				return prefs.getLong(PushService.PREF_RETRY, 0) == interval && alarm("CF.RECONNECT") != null;
			}
		}));
	}

	private String enable()
	{
		String token = UUID.randomUUID().toString();
		// The same two keys retrieveDeviceToken writes, stored before the start request.
		prefs.edit().putString(PushService.PREF_DEVICE_ID, token).putString(PushService.PREF_APP_ID, app.getPackageName()).commit();
		PushService.actionStart(app);
		return token;
	}

	private static void publish(String topic, String text) throws Exception
	{
		// A separate synchronous client with a random id publishes once at QoS 1, not retained,
		// then disconnects.
		MqttClient client = new MqttClient("tcp://localhost:1883", MqttClient.generateClientId(), new MemoryPersistence());
		client.connect();
		client.publish(topic, text.getBytes("UTF-8"), 1, false);
		client.disconnect();
		client.close();
	}

	@Test
	public void exampleGetsPushesUntilDisabled() throws Exception
	{
		final Context cx = Context.enter();
		try {
			final Scriptable scope = AppHost.newScope(cx);
			// No enable() precedes the wait below, so the script itself must turn push on.
			cx.evaluateReader(scope, new FileReader("example/app.js"), "example/app.js", 1, null);
			cx.evaluateString(scope, "var payloads = []; CloudPush.addEventListener('push', function (e) { payloads.push(e.payload); });", "test", 1, null);
			assertTrue(stepUntil(connected));
			assertEquals(true, cx.evaluateString(scope, "CloudPush.enabled", "test", 1, null));
			// The keep-alive alarm can appear before the asynchronous subscribe completes; the
			// pause lets it finish so the first publish has a subscriber.
			Thread.sleep(500);

			String topic = "CF/" + prefs.getString(PushService.PREF_DEVICE_ID, null) + "/" + app.getPackageName();
			publish(topic, "plain text");
			publish(topic, "{\"android\":{\"alert\":\"json\"},\"badge\":1}");
			Callable<Boolean> payloads = new Callable<Boolean>()
			{
				@Override
				public Boolean call()
				{
					return Context.toString(cx.evaluateString(scope, "payloads.join('|')", "test", 1, null)).contains("json");
				}
			};
			assertTrue(stepUntil(payloads));
			// Plain text comes back wrapped as an android alert, JSON passes unchanged, and both
			// arrive in publish order.
			assertEquals("{\"android\":{\"alert\":\"plain text\"}}|{\"android\":{\"alert\":\"json\"},\"badge\":1}",
				cx.evaluateString(scope, "payloads.join('|')", "test", 1, null));
			assertEquals(2, shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).size());

			// disabled: the topic leaves the session, so what is sent meanwhile is not kept for the device
			cx.evaluateString(scope, "payloads = []; CloudPush.enabled = false", "test", 1, null);
			assertTrue(stepUntil(disconnected));
			assertEquals(false, cx.evaluateString(scope, "CloudPush.enabled", "test", 1, null));
			// A deliberate disable schedules no reconnect.
			assertNull(alarm("CF.RECONNECT"));
			publish(topic, "missed");
			cx.evaluateString(scope, "CloudPush.enabled = true", "test", 1, null);
			assertTrue(stepUntil(connected));
			Thread.sleep(500);
			publish(topic, "json");
			assertTrue(stepUntil(payloads));
			// Only the payload published after re-enabling arrives; missed was not kept.
			assertEquals("{\"android\":{\"alert\":\"json\"}}", cx.evaluateString(scope, "payloads.join('|')", "test", 1, null));
		} finally {
			Context.exit();
		}
	}

	@Test
	public void keepAliveAlarmPingsTheBroker() throws Exception
	{
		enable();
		assertTrue(stepUntil(connected));
		ShadowAlarmManager.ScheduledAlarm keepAlive = alarm("CF.KEEP_ALIVE");
		assertEquals(15 * 60 * 1000, keepAlive.interval);

		Field agent = PushService.class.getDeclaredField("mqttAgent");
		agent.setAccessible(true);
		// mqttAgent is static, so the wrapper set here replaces the agent the running service
		// uses; it counts sendKeepAlive calls and passes every call on to the real agent.
		final IMQTTAgent broker = (IMQTTAgent) agent.get(null);
		final int[] pings = { 0 };
		agent.set(null, new IMQTTAgent()
		{
			@Override
			public MQTTConnectionStatus getStatus()
			{
				return broker.getStatus();
			}

			@Override
			public void clearSession(String topic)
			{
				broker.clearSession(topic);
			}

			@Override
			public void disconnect()
			{
				broker.disconnect();
			}

			@Override
			public void sendKeepAlive()
			{
				pings[0]++;
				broker.sendKeepAlive();
			}
		});
		alarms.fireAlarm(keepAlive);
		host.step();
		PushService.actionPing(app);
		host.step();
		// One ping from the fired alarm, one from actionPing; the status still being Connected
		// shows neither ping failed.
		assertEquals(2, pings[0]);
		assertEquals(MQTTConnectionStatus.Connected, broker.getStatus());
	}

	@Test
	public void failuresDoubleTheRetryIntervalUntilAConnectionResetsIt() throws Exception
	{
		coordinator.stop(0);
		enable();
		// With no coordinator the first attempt fails, and the retry interval becomes 2000 ms.
		retryIs(2000);
		ShadowAlarmManager.ScheduledAlarm retry = alarm("CF.RECONNECT");
		assertTrue(retry.triggerAtTime <= System.currentTimeMillis() + 2000);

		// A coordinator started with the other broker host still leaves the attempt failing, as
		// retryIs(4000) requires.
		startCoordinator("127.0.0.2");
		alarms.fireAlarm(retry);
		retryIs(4000);
		// Ten minutes would double to twenty, but 15 minutes is expected next, so the doubling is
		// capped there.
		prefs.edit().putLong(PushService.PREF_RETRY, 10 * 60 * 1000).commit();
		alarms.fireAlarm(alarm("CF.RECONNECT"));
		retryIs(15 * 60 * 1000);

		coordinator.stop(0);
		startCoordinator("localhost");
		alarms.fireAlarm(alarm("CF.RECONNECT"));
		assertTrue(stepUntil(connected));
		// A successful connection resets the interval to 1000 ms.
		assertEquals(1000, prefs.getLong(PushService.PREF_RETRY, 0));
	}

	@Test
	public void networkLossDisconnectsAndItsReturnReconnects() throws Exception
	{
		enable();
		assertTrue(stepUntil(connected));
		host.setNetwork(false);
		assertTrue(stepUntil(disconnected));
		// Losing the network disconnects without scheduling a reconnect.
		assertNull(alarm("CF.RECONNECT"));
		host.setNetwork(true);
		assertTrue(stepUntil(connected));
	}

	@Test
	public void recreatedServicePicksUpWhileEnabled() throws Exception
	{
		enable();
		prefs.edit().putBoolean(PushService.PREF_ENABLED, true).commit();
		// Made directly, bypassing host.step(); with PREF_ENABLED true, the connectivity broadcast
		// from setNetwork is what must bring up the connection.
		Robolectric.buildService(PushService.class).create();
		host.setNetwork(true);
		assertTrue(stepUntil(connected));
	}

	@Test
	public void serviceWritesItsDebugLinesToExternalStorage() throws Exception
	{
		PushService.actionStop(app);
		host.step();
		File log = new File(Environment.getExternalStorageDirectory(), "PushClient.log");
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("onStart, ACTION=CF.STOP"));
	}
}
