/*
 * Holds one eagerly created shared instance, reached through getInstance; it keeps no state.
 */
package com.solroro.cloud.push;

public class CCPushService
{
    private static final CCPushService instance = new CCPushService();

    public static CCPushService getInstance()
    {
        return instance;
    }
}
