/*
 * Exercises the script-facing CloudPush object in a Rhino scope from AppHost.newScope, with pushes
 * simulated as ACTION_MSG_ARRIVAL broadcasts instead of coming from a broker. Each test enters a
 * Rhino context in setUp and exits it in tearDown, since a context belongs to the thread that
 * entered it, and run() evaluates into one scope so variables persist between calls within a test.
 * Results are read back from the Robolectric shadows of the application, the notification manager
 * and started activities.
 */
package ti.cloudpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.appcelerator.titanium.AppHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.solroro.cloud.push.PushService;

@RunWith(RobolectricTestRunner.class)
public class CloudpushModuleTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	private Context cx;
	private Scriptable scope;

	@Before
	public void setUp() throws Exception
	{
		host.setUpDevice();
		cx = Context.enter();
		scope = AppHost.newScope(cx);
		run("var CloudPush = require('ti.cloudpush');");
	}

	@After
	public void tearDown()
	{
		Context.exit();
	}

	private Object run(String script)
	{
		return cx.evaluateString(scope, script, "test", 1, null);
	}

	private void assertScriptError(String script)
	{
		try {
			// RhinoException covers both errors thrown by the script and errors raised by the
			// engine, so any kind passes.
			run(script);
			fail("no script error: " + script);
		} catch (RhinoException expected) {
		}
	}

	@Test
	public void retrieveDeviceTokenGivesOneStoredToken()
	{
		run("var tokens = []; function keep(e) { tokens.push(e.deviceToken); }"
			+ "CloudPush.retrieveDeviceToken({ success: keep }); CloudPush.retrieveDeviceToken({ success: keep });");
		// The success callback runs synchronously, so tokens is filled by the time run returns; 36
		// is the length of a UUID string with hyphens.
		String token = Context.toString(run("tokens[0]"));
		assertEquals(token, Context.toString(run("tokens[1]")));
		assertEquals(36, token.length());
		android.content.SharedPreferences prefs = app.getSharedPreferences(PushService.LOG_TAG, 0);
		assertEquals(token, prefs.getString(PushService.PREF_DEVICE_ID, null));
		assertEquals(app.getPackageName(), prefs.getString(PushService.PREF_APP_ID, null));
	}

	@Test
	public void methodsRejectMissingAndNonBooleanArguments()
	{
		assertScriptError("CloudPush.retrieveDeviceToken()");
		assertScriptError("CloudPush.retrieveDeviceToken('token')");
		assertScriptError("CloudPush.setEnabled()");
		assertScriptError("CloudPush.setEnabled('true')");
		assertScriptError("CloudPush.setFocusAppOnPush(1)");
		// No service was started, so the rejected setEnabled calls never reached PushService.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void flagsReadBackWhatWasSet()
	{
		// Defaults: tray on, not when focused, no focusing, and a tap opens the app.
		assertEquals("true,false,false,true", Context.toString(run("[CloudPush.showTrayNotification, CloudPush.showTrayNotificationsWhenFocused,"
			+ " CloudPush.focusAppOnPush, CloudPush.showAppOnTrayClick].join()")));
		// Mixes property assignment and setter calls; both reach the same field.
		run("CloudPush.showTrayNotification = false; CloudPush.setShowTrayNotificationsWhenFocused(true);"
			+ " CloudPush.setFocusAppOnPush(true); CloudPush.showAppOnTrayClick = false;");
		assertEquals("false,true,true,false", Context.toString(run("[CloudPush.getShowTrayNotification(), CloudPush.showTrayNotificationsWhenFocused,"
			+ " CloudPush.getFocusAppOnPush(), CloudPush.getShowAppOnTrayClick()].join()")));
	}

	@Test
	public void bindingResolvesNamesAndMakesBoundModules()
	{
		assertEquals("function", run("typeof CloudPush.setShowAppOnTrayClick"));
		// Names resolve exactly; a known name with a suffix is undefined.
		assertEquals("undefined", run("typeof CloudPush.getEnabledX"));
		assertEquals("undefined", run("typeof CloudPush.enabledX"));

		// a new bound module has its own flags; an object that inherits from one reads and writes through it
		run("var other = CloudPush.constructor(); other.focusAppOnPush = true; var child = Object.create(CloudPush);"
			+ " child.showTrayNotification = false;");
		// other got its own flag; child has no flag of its own, so assigning to it wrote through
		// to CloudPush, whose showTrayNotification is now false.
		assertEquals(true, run("other.focusAppOnPush"));
		assertEquals(false, run("CloudPush.focusAppOnPush"));
		assertEquals(false, run("CloudPush.showTrayNotification"));
		assertNotSame(((CloudpushModulePrototype) run("other")).getProxy(), ((CloudpushModulePrototype) run("CloudPush")).getProxy());

		CloudpushModulePrototype shared = CloudpushModulePrototype.getProxyPrototype();
		assertNotNull(shared);
		// Every prototype created shares one proxy prototype; after dispose, the next one created
		// becomes the shared prototype, and existing modules such as other are re-pointed to it.
		assertSame(shared, new CloudpushModulePrototype().getPrototype());
		CloudpushModulePrototype.dispose();
		CloudpushModulePrototype next = new CloudpushModulePrototype();
		assertSame(next, CloudpushModulePrototype.getProxyPrototype());
		assertSame(next, ((Scriptable) run("other")).getPrototype());
	}

	private List<Notification> tray()
	{
		return shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private void push(String payload, boolean background) throws Exception
	{
		// setPackage limits the broadcast to this app; step idles the main looper so the receiver
		// runs.
		app.sendBroadcast(new Intent(PushService.ACTION_MSG_ARRIVAL).setPackage(app.getPackageName())
			.putExtra("payload", payload).putExtra("background", background));
		host.step();
	}

	@Test
	public void pushReachesTheScriptAndTheTrayAsTheFlagsSay() throws Exception
	{
		run("var payloads = []; CloudPush.addEventListener('push', function (e) { payloads.push(e.payload); });");

		// Default flags: a foreground push only fires the event, with no tray notification and no
		// activity.
		push("{\"android\":{\"alert\":\"focused\"}}", false);
		assertEquals("{\"android\":{\"alert\":\"focused\"}}", Context.toString(run("payloads[0]")));
		assertTrue(tray().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());

		push("{\"android\":{\"alert\":\"in background\"}}", true);
		Notification notification = tray().get(0);
		assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()), notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("in background", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// showAppOnTrayClick is on by default, so the notification gets a tap intent.
		assertTrue(shadowOf(notification.contentIntent).isActivityIntent());

		run("CloudPush.showTrayNotificationsWhenFocused = true; CloudPush.showAppOnTrayClick = false; CloudPush.focusAppOnPush = true;");
		push("{\"android\":{\"alert\":\"focused again\"}}", false);
		assertEquals(2, tray().size());
		// With showTrayNotificationsWhenFocused the foreground push is posted too, but without a
		// tap intent; focusAppOnPush starts the launch activity, whose action is ACTION_MAIN.
		assertNull(tray().get(1).contentIntent);
		assertEquals(Intent.ACTION_MAIN, shadowOf(app).getNextStartedActivity().getAction());

		run("CloudPush.showTrayNotification = false");
		push("{\"android\":{\"alert\":\"no tray\"}}", true);
		assertEquals(2, tray().size());
		// The tray stays at 2, yet all four pushes reached the script.
		assertEquals(4, ((Number) run("payloads.length")).intValue());
	}
}
