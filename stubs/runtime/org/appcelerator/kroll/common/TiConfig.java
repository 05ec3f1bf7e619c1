// Stand-in for the module runtime's configuration (the runtime is the host app's, not this module's).
package org.appcelerator.kroll.common;

public class TiConfig
{
	// The runtime's debug flag: debug logging is on only when it is set.
	public static boolean LOGD = false;
}
