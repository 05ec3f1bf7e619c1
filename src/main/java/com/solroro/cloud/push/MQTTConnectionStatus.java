/*
 * Agent connection states; IA92Agent sets Problematic after any connect, ping or link failure.
 */
package com.solroro.cloud.push;

public enum MQTTConnectionStatus
{
    Connected,
    Disconnect,
    Problematic
}
