/*
 * Runs a background Android service that keeps one MQTT connection open for push messages and
 * rebroadcasts each arriving message inside the app's own package. Start and stop requests,
 * keep-alive pings and reconnect alarms all arrive as intents through onStart, while a
 * connectivity receiver registered in start() drives the actual connecting through
 * reconnectIfNecessary. Connecting has two stages: a worker thread asks a coordinator over HTTP
 * for the broker hostname, then connect(String) builds a new agent for a per-device, per-app
 * topic. The enabled flag and retry delay live in private shared preferences so a restarted
 * process can resume, and the agent and lookup thread are static so every service instance shares
 * them.
 */
package com.solroro.cloud.push;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only started, never bound; every public entry point sends an explicit intent to this class, so
 * all work reaches the service through onStart.
 */
public class PushService extends Service
{

    public static final String LOG_TAG = PushService.class.getName();

    private static final String LOG_NAME = "PushClient";

    /**
     * Private action strings; the alarms below match a pending intent by this class plus the
     * action, so the same string both schedules and cancels an alarm.
     */
    private static final String                ACTION_START                  = "CF.START";
    private static final String                ACTION_STOP                   = "CF.STOP";
    private static final String                ACTION_KEEPALIVE              = "CF.KEEP_ALIVE";
    /**
     * Sent only by the alarm that scheduleReconnect sets; there is no public helper for it.
     */
    private static final String                ACTION_RECONNECT              = "CF.RECONNECT";

    /**
     * Action of the in-package broadcast sent for each message; the extras are "payload" (JSON
     * text) and "background" (boolean).
     */
    public static final String ACTION_MSG_ARRIVAL = PushService.class.getName() + ".MSG_ARRIVAL";

    /**
     * In-memory copy of PREF_ENABLED; setEnabled updates both together, and a new instance holds
     * false until start() runs.
     */
    private boolean                            mEnabled;

    /*
     * A set of variables for cloud configuration
     */
    private static final long                  KEEP_ALIVE_INTERVAL           = 1000 * 60 * 15;
    /**
     * Starting value of the stored retry delay; scheduleReconnect doubles before use, so the first
     * wait is 2000 ms.
     */
    private static final long                  INITIAL_RETRY_INTERVAL        = 1000;
    /**
     * Cap for the doubled delay, 900000 ms, the same as the keep-alive period.
     */
    private static final long                  MAXIMUM_RETRY_INTERVAL        = 1000 * 60 * 15;

    /**
     * Private preferences file named LOG_TAG, opened in onCreate; getServiceHost opens the same
     * file through the context it is given.
     */
    private SharedPreferences                  mPrefs;

    public static final String                 PREF_ENABLED                  = "isEnabled";
    public static final String                 PREF_DEVICE_ID                = "deviceID";
    public static final String                 PREF_APP_ID                   = "appID";
    public static final String                 PREF_PUSH_HOST                = "pushHost";
    /**
     * Holds the delay used by the last scheduled reconnect, or 1000 after a successful connect.
     */
    public static final String                 PREF_RETRY                    = "retryInterval";

    /**
     * Static, so one agent is shared by every instance in the process; connect(String) replaces it
     * under the LOG_TAG lock and stop() disconnects and clears it.
     */
    private static IMQTTAgent                  mqttAgent;

    /**
     * Worker running the current host lookup; getServiceHostAsync checks isAlive on it so only one
     * lookup runs at a time.
     */
    private static Thread                      hostLookup;

    /**
     * Set at creation and again after each successful connect, then passed to scheduleReconnect.
     */
    private long mStartTime;

    /*
     * a set of method for actions
     */
    public static void actionStart(Context ctx)
    {
        // startService creates the service if needed and delivers this intent to onStart.
        Intent i = new Intent(ctx, PushService.class);
        i.setAction(ACTION_START);
        ctx.startService(i);
    }

    public static void actionStop(Context ctx)
    {
        Intent i = new Intent(ctx, PushService.class);
        i.setAction(ACTION_STOP);
        ctx.startService(i);
    }

    /**
     * Triggers one immediate keepAlive, the same path the repeating alarm uses.
     */
    public static void actionPing(Context ctx)
    {
        Intent i = new Intent(ctx, PushService.class);
        i.setAction(ACTION_KEEPALIVE);
        ctx.startService(i);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.i(LOG_TAG, "Creating service");
        mStartTime = System.currentTimeMillis();

        // Get instance of Preferences
        mPrefs = getSharedPreferences(LOG_TAG, MODE_PRIVATE);

        // Define the last status of mEnable,
        // mEnable may be changed if service was crashed
        // restore mEnable with the last status
        if (wasEnabled())
        {
            // A fresh instance has mEnabled false, so start() passes its guard, registers the
            // receiver and sets the flag again; old keep-alive alarms are cancelled first so no
            // ping is sent before a new connect succeeds.
            Log.i(LOG_TAG, "Handling crashed service...");
            // Try to stop keep alive, in case mqttAgent still exists.
            stopKeepAlives();
            // Re-connect agent...
            start();
        }
    }

    @Override
    public void onDestroy()
    {
        // stop() stores the flag as false, so a normal destroy is not taken as a crash by the next
        // onCreate; a process killed without onDestroy leaves it true.
        Log.i(LOG_TAG, "Service destroyed (started=" + mEnabled + ")");
        LogToSDCard.getInstance().debug(LOG_NAME, "Service destroyed (started=" + mEnabled + ")");
        // Stop if service is enabled
        if (mEnabled)
        {
            stop();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Service's default onStartCommand forwards to onStart, so all intent handling happens
        // there; START_STICKY asks the system to recreate the service after a kill, delivering a
        // null intent.
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        String intentAction = null;

        LogToSDCard.getInstance().debug(LOG_NAME, "CCPushService:"+CCPushService.getInstance().toString());

        if (intent == null)
        {
            // Process is killed by OS (Only when in background) and restarted, in this case: return directly
            Log.i(LOG_TAG, "Received null intent! The OS restarted us.");
            return;
        } else
        {
            intentAction = intent.getAction();
        }

        LogToSDCard.getInstance().debug(LOG_NAME, "onStart, ACTION="+intentAction);

        // Deprecated
        super.onStart(intent, startId);

        Log.i(LOG_TAG, "Service started with intent = " + intent);

        // Do an appropriate action based on the intent.
        if (intentAction.equals(ACTION_STOP))
        {
            // stop() disconnects and stores the disabled flag first, then stopSelf ends the
            // service, whose onDestroy finds mEnabled false and does nothing more.
            stop();
            stopSelf();
        } else if (intentAction.equals(ACTION_START))
        {
            start();
        } else if (intentAction.equals(ACTION_KEEPALIVE))
        {
            keepAlive();
        } else if (intentAction.equals(ACTION_RECONNECT))
        {
            // A reconnect alarm that fires while offline is dropped; the connectivity receiver
            // tries again when the network returns.
            if (isNetworkAvailable())
            {
                reconnectIfNecessary();
            }
        }

        LogToSDCard.getInstance().debug(LOG_NAME, "onStart ended");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind; the service is driven only by started intents.
        return null;
    }

    /*
     * private functions
     */
    // Check if we were last started/enable
    private boolean wasEnabled()
    {
        // Defaults to false, so a first install is not treated as a restart.
        return mPrefs.getBoolean(PREF_ENABLED, false);
    }

    // Store information whether the process is enable or not in _shared Preferences
    private void setEnabled(boolean enabled)
    {
        // commit writes before returning, so a kill right after still leaves the new value for
        // onCreate to read.
        mPrefs.edit().putBoolean(PREF_ENABLED, enabled).commit();
        mEnabled = enabled;
    }

    /**
     * Does not connect by itself: it registers mConnectivityChanged and marks the service enabled,
     * and connecting follows when that receiver or a reconnect alarm reaches reconnectIfNecessary,
     * which requires mEnabled.
     */
    private synchronized void start()
    {

        Log.i(LOG_TAG, "Starting service...");
        LogToSDCard.getInstance().debug(LOG_NAME, "Starting service...");

        // prevent multiple start/stop
        if (mEnabled && mqttAgent != null && mqttAgent.getStatus().equals(MQTTConnectionStatus.Connected))
        {
            // The early return needs all three conditions: enabled, an agent present, and
            // Connected status.
            Log.w(LOG_TAG, "Attempt to start connection that is already active");
            return;
        }

        // Monitor the changes of connectivity
        registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Enable/start the process
        setEnabled(true);

    }

    /**
     * Tears down in an order that stops retries: the flag goes false first so failConnect and
     * reconnectIfNecessary stop acting, then the receiver and pending reconnect alarm are removed,
     * then the agent's session is cleared and it is disconnected.
     */
    private synchronized void stop()
    {
        // Do nothing, if the service is already stopped
        if (!mEnabled)
        {
            Log.w(LOG_TAG, "Attempt to stop connection not active.");
            return;
        }

        // disable/stop the process
        setEnabled(false);

        // Only start() sets mEnabled to true, and it registers the receiver first, so the receiver
        // is registered whenever this line is reached.
        unregisterReceiver(mConnectivityChanged);
        cancelReconnect();
        if (mqttAgent != null)
        {
            //clear all effective sessions
            String deviceID = mPrefs.getString(PREF_DEVICE_ID, null);
            String appID = mPrefs.getString(PREF_APP_ID, null);
            if (deviceID == null){
                Log.w(LOG_TAG, "Device ID not found.");
            } else if (appID == null){
                Log.w(LOG_TAG, "App ID not found.");
            } else {

                //TODO: we should get the broker domain name from somewhere for platform configuration
                String initTopic = "CF/" + deviceID + "/" + appID;
                // Topic built the same way as in connect(String), e.g. device d1 and app a1 give
                // CF/d1/a1, so the cleared session matches the topic the agent was created with.
                mqttAgent.clearSession(initTopic);
            }
            
            mqttAgent.disconnect();
            // Cleared so reconnectIfNecessary later sees no agent and connects from scratch.
            mqttAgent = null;
        }
    }

    /**
     * First stage of connecting: looks up the broker host off the main thread; the callback runs
     * on the lookup thread and either continues to connect(String) or schedules a backed-off
     * retry.
     */
    private void connect()
    {

        String deviceID = mPrefs.getString(PREF_DEVICE_ID, null);
        if (deviceID == null){
            // Only logged here; connect(String) checks both ids again and creates no agent without
            // them.
            Log.w(LOG_TAG, "Device ID not found.");
            LogToSDCard.getInstance().debug(LOG_NAME, "Device ID not found.");
        }

        getServiceHostAsync(getBaseContext(), deviceID, new GetPushHostCallback(){

            @Override
            public void receivedPushHostname(String pushHostName) {
                // Whitespace-only names are rejected here as well, since the lookup itself only
                // filters null and empty strings.
                if (pushHostName != null && !"".equals(pushHostName.trim())) {
                    Log.d(LOG_TAG, "Push Host:"+pushHostName);
                    LogToSDCard.getInstance().debug(LOG_NAME, "Push Host:"+pushHostName);

                    connect(pushHostName);
                } else {
                    Log.e(LOG_TAG, "Cannot retrieve push hostname");
                    LogToSDCard.getInstance().debug(LOG_NAME, "Cannot retrieve push hostname");

                    // Retry later
                    scheduleReconnect(mStartTime);
                }
            }

            @Override
            public void failedReceivePushHostname(Throwable exception) {
                // Sometimes network is on but fail to connect at first time, try to reconnect
                Log.e(LOG_TAG, "Failed to find broker host. Will retry later. ");
                LogToSDCard.getInstance().debug(LOG_NAME, "Failed to find broker host. Will retry later.");

                // Retry later
                scheduleReconnect(mStartTime);
            }
        });
    }

    /**
     * Second stage: reads both ids, builds the topic and replaces any existing agent with a new
     * one on port 1883, the standard MQTT port, using the device id as sender name. The agent's
     * events then drive keep-alives, retries and message delivery.
     */
    private synchronized void connect(String pushHostname)
    {
        Log.i(LOG_TAG, "Connecting... MQTT Instance:"+(mqttAgent == null ? "NULL" : mqttAgent.toString()));
        LogToSDCard.getInstance().debug(LOG_NAME, "Connecting...");

        String deviceID = mPrefs.getString(PREF_DEVICE_ID, null);
        String appID = mPrefs.getString(PREF_APP_ID, null);

        if (deviceID == null)
        {
            Log.w(LOG_TAG, "Device ID not found.");
            LogToSDCard.getInstance().debug(LOG_NAME, "Device ID not found.");
        } else if (appID == null)
        {
            Log.w(LOG_TAG, "App ID not found.");
            LogToSDCard.getInstance().debug(LOG_NAME, "App ID not found.");
        } else
        {

            //TODO: we should get the broker domain name from somewhere for platform configuration
            String initTopic = "CF/" + deviceID + "/" + appID;
            String initSenderName = deviceID;

            Log.i(LOG_TAG, "initTopic: " + initTopic + "  Server:" + pushHostname);
            LogToSDCard.getInstance().debug(LOG_NAME, "initTopic: " + initTopic + "  Server:" + pushHostname);

            // make new MQTT connection
            synchronized (LOG_TAG)
            {
                // Release existed mqttAgent
                if (mqttAgent != null)
                {
                    // The old agent is disconnected before its reference is dropped, so its
                    // connection is closed rather than left open beside the new one.
                    mqttAgent.disconnect();
                    mqttAgent = null;
                }

                // New MQTT connection will raise event if:
                // 1. Connect fail
                // 2. Disconnect fail
                // 3. Message Arrive (From MessagePublished by other clients)
                // 4. connect/disconnect
                mqttAgent = new IA92Agent(pushHostname, 1883, initSenderName, initTopic, new IMQTTEvent()
                {

                    @Override
                    public void generalFail(Throwable exception)
                    {
                        // Only logged; no retry is scheduled and no state changes.
                        Log.e(LOG_TAG, "General Problem occured. Exception Type: " + exception.getClass().getName() + "; Exception Message: " + exception.getMessage(), exception);
                        LogToSDCard.getInstance().debug(LOG_NAME, "General Problem occured. Exception Type: " + exception.getClass().getName() + "; Exception Message: " + exception.getMessage());
                    }

                    @Override
                    public void connected()
                    {
                        // Resets PREF_RETRY to 1000 so the next failure waits 2000 ms again, and
                        // starts the repeating keep-alive alarm whose intents reach keepAlive
                        // through onStart.
                        Log.i(LOG_TAG, "MQTT connected.");
                        LogToSDCard.getInstance().debug(LOG_NAME, "MQTT Connected");
                        // Marked the delay to be reset because we have connected successfully
                        mPrefs.edit().putLong(PREF_RETRY, INITIAL_RETRY_INTERVAL).commit();

                        // record final start time
                        mStartTime = System.currentTimeMillis();

                        // Start a keep alive pending intent
                        startKeepAlives();
                    }

                    @Override
                    public void disconnected()
                    {
                        // Cancels the keep-alive alarm but schedules nothing; reconnecting is left
                        // to the connectivity receiver or a pending reconnect alarm.
                        Log.i(LOG_TAG, "MQTT disonnected.");
                        LogToSDCard.getInstance().debug(LOG_NAME, "MQTT Disonnected");
                        // Happens when the device is going offline, disconnect react
                        if (wasEnabled())
                        {
                            Log.w(LOG_TAG, "MQTT disonnected, but MQTT Service is on.");
                        }

                        // Try to stop keep alive
                        stopKeepAlives();
                    }

                    @Override
                    public void failConnect(Throwable exception)
                    {
                        // Retries only while enabled and online; when offline the connectivity
                        // receiver takes over once the network returns.
                        Log.e(LOG_TAG, "Failed to connect to MQTT Server. Exception Type: " + exception.getClass().getName() + "; Exception Message: " + exception.getMessage(), exception);
                        LogToSDCard.getInstance().debug(LOG_NAME, "MQTT Connect Failed");

                        //Sometimes network is on but fail to connect at first time, try to reconnect
                        if (mEnabled && isNetworkAvailable())
                        {
                            scheduleReconnect(mStartTime);
                        }
                    }

                    @Override
                    public void failDisconnect(Throwable exception)
                    {
                        Log.w(LOG_TAG, "Failed to disconnect to MQTT Server. Exception Type: " + exception.getClass().getName() + "; Exception Message: " + exception.getMessage(), exception);
                    }

                    @Override
                    public void messageArrived(String topic, String payload)
                    {
                        // Null or empty payloads are dropped. Anything that is not a JSON object,
                        // including a JSON array, is wrapped: the text hello becomes
                        // {"android":{"alert":"hello"}}, so receivers always get an object.
                        Log.i(LOG_TAG, "Got message: " + payload);
                        LogToSDCard.getInstance().debug(LOG_NAME, "Got a message:"+payload);

                        if (payload == null || payload.equals(""))
                        {
                            return;
                        }

                        LogToSDCard.getInstance().debug(LOG_NAME, "Preparing Json:"+payload);

                        JSONObject payloadJson = null;
                        try{
                            payloadJson = new JSONObject(payload);
                        } catch (JSONException ex) {
                            // Not JSON: wrap the plain text as an android alert
                            payloadJson = new JSONObject();
                            JSONObject androidJsonPart = new JSONObject();
                            try {
                                androidJsonPart.put("alert", payload);
                                payloadJson.put("android", androidJsonPart);
                            } catch (JSONException ex1) {
                                // No need to do anything when catching a JSONException here
                            }
                        }
                        LogToSDCard.getInstance().debug(LOG_NAME, "Ready to show notification");
                        showNotification(payloadJson);
                    }

                    @Override
                    public void messagePublished(String msgid){}

                    @Override
                    public void failPublish(String msgid, Throwable exception){}

                    @Override
                    public void topicSubscribed(String topicName, int qos)
                    {
                    }

                    @Override
                    public void failSubscribe(String topicName, Throwable exception)
                    {
                    }
                });
            }
        }
    }

    private synchronized void keepAlive()
    {
        // Target of the keep-alive alarm and actionPing; does nothing when the service is disabled
        // or no agent exists, so a leftover alarm sends nothing.
        LogToSDCard.getInstance().debug(LOG_NAME, "keepAlive");
        if (mEnabled && mqttAgent != null)
        {
            mqttAgent.sendKeepAlive();
        }
    }

    // Schedule keep-alive thread
    private void startKeepAlives()
    {
        LogToSDCard.getInstance().debug(LOG_NAME, "Start keepAlive");
        // Create a keep alive pending intent
        Intent intent = new Intent();
        intent.setClass(this, PushService.class);
        intent.setAction(ACTION_KEEPALIVE);
        // This class, ACTION_KEEPALIVE and request code 0 identify the alarm; stopKeepAlives
        // builds an equal intent, so its PendingIntent matches this one and can cancel it.
        PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);

        // Get the AlarmManager service for update system event
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Do keep alive per 15 minutes defined by KEEP_ALIVE_INTERVAL
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, pi);
    }

    // Cancel keep-alive thread
    private void stopKeepAlives()
    {
        LogToSDCard.getInstance().debug(LOG_NAME, "Stop keepAlive");
        // Get keep alive pending intent, not necessary create a new one
        // same action will point to same intent
        Intent intent = new Intent();
        intent.setClass(this, PushService.class);
        intent.setAction(ACTION_KEEPALIVE);
        PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);

        // Get alarm manager service and cancel the pending intent
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Removes the repeating alarm; when none is set this has no effect.
        alarmMgr.cancel(pi);
    }

    // Schedule a reconnect after a delay that doubles each time, up to MAXIMUM_RETRY_INTERVAL
    public void scheduleReconnect(long startTime)
    {
        // Get the current retry interval
        long interval = mPrefs.getLong(PREF_RETRY, INITIAL_RETRY_INTERVAL);

        // With no stored value 1000 doubles to 2000 ms; repeated failures give 4000, 8000 and so
        // on up to 512000, then 1024000 is capped to 900000 and stays there until connected()
        // resets it.
        interval = Math.min(interval * 2, MAXIMUM_RETRY_INTERVAL);

        Log.i(LOG_TAG, "Rescheduling connection in " + interval + "ms.");

        // Save next interval
        mPrefs.edit().putLong(PREF_RETRY, interval).commit();

        long now = System.currentTimeMillis();

        // Create a reconnect pending intent, not necessary create a new one
        // same action will point to same intent

        Intent i1 = new Intent();
        i1.setClass(this, PushService.class);
        i1.setAction(ACTION_RECONNECT);
        PendingIntent pi = PendingIntent.getService(this, 0, i1, 0);

        // Get the AlarmManager service and set reconnect
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        // One-shot alarm; scheduling again replaces a pending reconnect with the same
        // PendingIntent, so at most one is queued.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, now  + interval, pi);
    }

    // Cancel reconnection
    public void cancelReconnect()
    {
        Intent i = new Intent();
        i.setClass(this, PushService.class);
        i.setAction(ACTION_RECONNECT);
        // Built exactly like the intent in scheduleReconnect so the PendingIntent matches and the
        // cancel hits that alarm.
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }

    // Called when the reconnect alarm fires or the network comes back
    private synchronized void reconnectIfNecessary()
    {
        // In case service is not marked "enable" or network came after close()
        if (mEnabled)
        {
            Log.d(LOG_TAG, "MQTT Status:" + (mqttAgent == null ? "NULL" : mqttAgent.getStatus().name()));

            // Reconnects only when there is no agent or its status is Disconnect or Problematic;
            // any other status, such as Connected, is left alone, which also keeps repeated
            // broadcasts from opening duplicate connections.
            if (mqttAgent == null || mqttAgent.getStatus().equals(MQTTConnectionStatus.Disconnect) || mqttAgent.getStatus().equals(MQTTConnectionStatus.Problematic))
            {
                Log.i(LOG_TAG, "Reconnecting...");
                connect();
            }
        }
    }

    // This receiver listens for changes in the device chosen Internet connectivity, like 3G to WIFI, WIFI to link lost
    private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get network info
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            // The extra describes the network that changed, which may not be the active one, so it
            // is only logged; the decision below uses isNetworkAvailable, which checks the active
            // network.
            boolean hasConnectivity = info != null && info.isConnected();

            String typeName = ((info != null) ? info.getTypeName() : "notype");
            String reason = ((info != null) ? info.getReason() : "noreason");

            boolean networkAvailability = isNetworkAvailable();

            Log.i(LOG_TAG, "Connectivity changed: available tag:" + networkAvailability + "; connected:" + hasConnectivity + "; type:" + typeName + "; reason:" + reason);
            LogToSDCard.getInstance().debug(LOG_NAME, "Connectivity changed: available-tag:" + networkAvailability + "; connected:" + hasConnectivity + "; type:" + typeName + "; reason:" + reason);

            if (networkAvailability)
            {
                reconnectIfNecessary();
            } else if (mqttAgent != null)
            {
                // The agent object is kept, so reconnectIfNecessary decides from its status when
                // the network returns; a pending reconnect is cancelled because it would be
                // dropped while offline anyway.
                mqttAgent.disconnect();
                cancelReconnect();
            }
        }
    };

    //verify if the app in foreground(main UI thread)
    private boolean isAppInBackground(){
        Context context = getBaseContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        if (appProcesses == null){
            // An unavailable process list is answered as foreground.
            return false;//no know
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Foreground only when a process named exactly like the package, the app's default
            // process, has IMPORTANCE_FOREGROUND; any other match leaves the app counted as in
            // background.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return false;
            }
        }
        return true;
    }

    // Create notification
    private void showNotification(JSONObject payload)
    {
        Intent intent = new Intent(ACTION_MSG_ARRIVAL);
        // setPackage limits delivery to receivers in this app; no notification is built here, only
        // the broadcast.
        intent.setPackage(getBaseContext().getPackageName());
        intent.putExtra("payload", payload.toString());
        intent.putExtra("background", isAppInBackground());
        sendBroadcast(intent);
    }

    // Check if we are online
    private boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        // No active network means offline.
        if (info == null)
        {
            return false;
        }
        return info.isConnected();
    }

    // Get the push host from targeting server
    private String getServiceHost(Context androidContext, String deviceID)
    {
        String host = null;
        SharedPreferences pref = androidContext.getSharedPreferences(LOG_TAG, MODE_PRIVATE);

        pref.edit().remove(PREF_PUSH_HOST).commit();
        host = pref.getString(PREF_PUSH_HOST, null);
        if (host == null)
        {
            // get token
            String url = System.getProperty("solroro.push.coordinator", "https://push-coordinator.cloud.solroro.com/v1/push_notification/host.json?token=") + deviceID;
            // The base URL can be overridden by a JVM system property, and the device id is
            // appended as the token query value.
            Log.d(LOG_TAG, "token url:" + url);
            DefaultHttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(url);
            int count = 0;
            // Up to five attempts with the same client and request, stopping at the first non-null
            // host; a failure followed by a success makes two requests.
            while (++count <= 5 && host == null)
            {
                host = requestForHost(client, request);
            }
            // Connections are released after the loop whatever the outcome.
            client.getConnectionManager().shutdown();

            // save token
            if (host != null)
            {
                // Only a found host is stored under PREF_PUSH_HOST.
                SharedPreferences.Editor editor = androidContext.getSharedPreferences(LOG_TAG, MODE_PRIVATE).edit();
                editor.putString(PREF_PUSH_HOST, host);

                editor.commit();
            }
        }

        return host;
    }

    // Get the push host from targeting server asynchronously
    private void getServiceHostAsync(final Context androidContext, final String deviceID, final GetPushHostCallback callback)
    {

        if (androidContext == null)
        {
            // Both checks throw on the calling thread before any worker starts.
            throw new NullPointerException("Android Context could not be null!");
        }

        if (callback == null)
        {
            throw new NullPointerException("DeviceTokenCallback could not be null!");
        }

        // One lookup at a time: the one still running connects or schedules the retry
        if (hostLookup != null && hostLookup.isAlive())
        {
            return;
        }

        Runnable getPushHostThread = new Runnable(){
            @Override
            public void run() {
                // Runs on the worker thread, so both callbacks run there too; a null or empty host
                // is reported as failure with a null throwable.
                String pushHostName = getServiceHost(androidContext, deviceID);
                if (pushHostName != null && !"".equals(pushHostName)){
                    callback.receivedPushHostname(pushHostName);
                }
                else{
                    callback.failedReceivePushHostname(null);
                }
            }
        };

        // Stored in the static field so later calls, even from another instance, see this thread
        // while it is alive.
        hostLookup = new Thread(getPushHostThread);
        hostLookup.start();
    }

    // Request for host from host coordinator
    private String requestForHost(HttpClient httpClient, HttpGet request)
    {
        String host = null;

        try
        {
            // Any exception, whether from the network, a body that is not a JSON object, or a
            // missing "hostname" field, is caught below and turned into null so the retry loop
            // tries again.
            HttpResponse response = httpClient.execute(request);
            InputStream is = response.getEntity().getContent();
            String res = convertStreamToString(is);
            Log.d(LOG_TAG, "raw response:" + res);
            JSONObject json = new JSONObject(res);
            host = json.getString("hostname");
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Exception on requestForHost"+ex.getMessage()+"aaa"+ex.toString());
        }

        return host;
    }

    public static String convertStreamToString(InputStream is)
    {
        // Decodes with the platform's default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                // readLine strips line endings and each line gets a newline back, so "a\r\nb"
                // becomes "a\nb\n".
                sb.append(line + "\n");
            }
        }
        catch (IOException e)
        {
            // A read error keeps the text read so far, and the stream is still closed in finally.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Exactly one of these methods is called for each lookup, on the lookup thread.
     */
    private interface GetPushHostCallback
    {
        void receivedPushHostname(String pushHostName);

        void failedReceivePushHostname(Throwable exception);
    }
}
