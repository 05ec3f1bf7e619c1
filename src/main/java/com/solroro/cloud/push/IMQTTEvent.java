/*
 * Receives an agent's reports, each failure with its Throwable: connect and disconnect results,
 * subscriptions with granted QoS, publishes by message id, and messages as text.
 */
package com.solroro.cloud.push;

public interface IMQTTEvent
{
    void generalFail(Throwable exception);

    void connected();

    void disconnected();

    void failConnect(Throwable exception);

    void failDisconnect(Throwable exception);

    void messageArrived(String topic, String payload);

    void messagePublished(String msgid);

    void failPublish(String msgid, Throwable exception);

    void topicSubscribed(String topicName, int qos);

    void failSubscribe(String topicName, Throwable exception);
}
