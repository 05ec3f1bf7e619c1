// Stand-in for the module runtime (the host app's, not this module's): the Java object behind a script object,
// with its events.
package org.appcelerator.kroll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.runtime.rhino.Proxy;
import org.mozilla.javascript.Scriptable;

public class KrollProxy implements KrollProxySupport
{
	private final HashMap<String, List<KrollFunction>> listeners = new HashMap<String, List<KrollFunction>>();

	// Makes the Java proxy of the given class and binds it to the script object.
	public static KrollProxy createProxy(Class<? extends KrollProxy> proxyClass, Scriptable rhinoObject, Object[] creationArguments, String creationUrl)
	{
		try {
			KrollProxy proxy = proxyClass.newInstance();
			((Proxy) rhinoObject).setProxy(proxy);
			return proxy;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized void addEventListener(String event, KrollFunction listener)
	{
		List<KrollFunction> list = listeners.get(event);
		if (list == null) {
			list = new ArrayList<KrollFunction>();
			listeners.put(event, list);
		}
		list.add(listener);
	}

	// Calls each listener of the event with the data
	public void fireEvent(String event, HashMap data)
	{
		// Listeners run at once on the calling thread and nothing is returned; the runtime's
		// fireEvent returns a boolean.
		List<KrollFunction> list;
		synchronized (this) {
			list = listeners.containsKey(event) ? new ArrayList<KrollFunction>(listeners.get(event)) : new ArrayList<KrollFunction>();
		}
		for (KrollFunction listener : list) {
			listener.call(data);
		}
	}
}
