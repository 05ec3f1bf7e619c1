/*
 * Lets a caller query, ping and close one broker connection, and drop a topic from it.
 */
package com.solroro.cloud.push;

public interface IMQTTAgent
{
    MQTTConnectionStatus getStatus();

    // Unsubscribe the topic from the session that the broker keeps
    void clearSession(String topic);

    void disconnect();

    void sendKeepAlive();
}
