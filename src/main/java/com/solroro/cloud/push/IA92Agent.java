/*
 * Wraps one asynchronous Paho client that connects as soon as it is built, subscribes its single
 * topic at QoS 1 once the connect succeeds, and reports every outcome to the IMQTTEvent it was
 * given. The status is the only state shared between the caller and Paho's callback threads, hence
 * volatile: Disconnect at first, Connected after a successful connect, Problematic after any
 * connect, ping or connection failure, and Disconnect again after a successful disconnect.
 * MqttExceptions thrown while a request is being made go to the event just like asynchronous
 * failures.
 */
package com.solroro.cloud.push;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

// An MQTT connection that subscribes one topic and reports through an IMQTTEvent
public class IA92Agent implements IMQTTAgent, MqttCallback
{
    private final IMQTTEvent                   mEvent;

    private MqttAsyncClient                    mClient;

    private volatile MQTTConnectionStatus      mStatus                       = MQTTConnectionStatus.Disconnect;

    public IA92Agent(String host, int port, String clientId, final String topic, IMQTTEvent event)
    {
        mEvent = event;

        // The broker keeps the session, so messages sent while offline arrive on reconnect
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        try
        {
            mClient = new MqttAsyncClient("tcp://" + host + ":" + port, clientId, new MemoryPersistence());
            // Set before connect, because a kept session may deliver queued messages as soon as
            // the connection opens.
            mClient.setCallback(this);
            mClient.connect(options, null, new IMqttActionListener()
            {
                @Override
                public void onSuccess(IMqttToken token)
                {
                    // Status is set before the event so a connected() handler sees Connected; a
                    // later failed subscribe leaves it Connected.
                    mStatus = MQTTConnectionStatus.Connected;
                    mEvent.connected();
                    subscribe(topic);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception)
                {
                    mStatus = MQTTConnectionStatus.Problematic;
                    mEvent.failConnect(exception);
                }
            });
        }
        catch (MqttException ex)
        {
            mStatus = MQTTConnectionStatus.Problematic;
            mEvent.failConnect(ex);
        }
    }

    private void subscribe(final String topic)
    {
        try
        {
            // QoS 1 is at-least-once, so one payload can arrive more than once.
            mClient.subscribe(topic, 1, null, new IMqttActionListener()
            {
                @Override
                public void onSuccess(IMqttToken token)
                {
                    // One topic was requested, so one granted QoS comes back; the broker may grant
                    // less than 1.
                    mEvent.topicSubscribed(topic, token.getGrantedQos()[0]);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception)
                {
                    mEvent.failSubscribe(topic, exception);
                }
            });
        }
        catch (MqttException ex)
        {
            mEvent.failSubscribe(topic, ex);
        }
    }

    @Override
    public MQTTConnectionStatus getStatus()
    {
        return mStatus;
    }

    @Override
    public void clearSession(String topic)
    {
        try
        {
            // Only a failure thrown while the request is made is reported; the unsubscribe's own
            // result is not awaited and the status stays as it was.
            mClient.unsubscribe(topic);
        }
        catch (MqttException ex)
        {
            mEvent.generalFail(ex);
        }
    }

    @Override
    public void disconnect()
    {
        try
        {
            mClient.disconnect(null, new IMqttActionListener()
            {
                @Override
                public void onSuccess(IMqttToken token)
                {
                    mStatus = MQTTConnectionStatus.Disconnect;
                    mEvent.disconnected();
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception)
                {
                    mEvent.failDisconnect(exception);
                }
            });
        }
        catch (MqttException ex)
        {
            mEvent.failDisconnect(ex);
        }
    }

    // Pings the broker when a ping is due; a ping that got no answer fails
    @Override
    public void sendKeepAlive()
    {
        try
        {
            mClient.checkPing(null, new IMqttActionListener()
            {
                @Override
                public void onSuccess(IMqttToken token)
                {
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception)
                {
                    mStatus = MQTTConnectionStatus.Problematic;
                    mEvent.generalFail(exception);
                }
            });
        }
        catch (MqttException ex)
        {
            mStatus = MQTTConnectionStatus.Problematic;
            mEvent.generalFail(ex);
        }
    }

    @Override
    public void connectionLost(Throwable cause)
    {
        // Automatic reconnect is never turned on in the options, so the client stays down after
        // this.
        mStatus = MQTTConnectionStatus.Problematic;
        mEvent.generalFail(cause);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws UnsupportedEncodingException
    {
        // Malformed UTF-8 bytes become replacement characters instead of an error.
        mEvent.messageArrived(topic, new String(message.getPayload(), "UTF-8"));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token)
    {
    }
}
