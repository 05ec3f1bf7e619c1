// Stand-in for the module runtime's Rhino binding (the runtime is the host app's, not this module's): a script
// object bound to a Java proxy, whose methods are prototype ids and whose properties are instance ids.
package org.appcelerator.kroll.runtime.rhino;

import org.appcelerator.kroll.KrollProxySupport;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public abstract class Proxy extends IdScriptableObject
{
	protected boolean isModule;
	private KrollProxySupport proxy;

	public Proxy()
	{
		activatePrototypeMap(getMaxPrototypeId());
	}

	public KrollProxySupport getProxy()
	{
		return proxy;
	}

	public void setProxy(KrollProxySupport proxy)
	{
		this.proxy = proxy;
	}

	public Scriptable getRhinoObject()
	{
		return this;
	}

	protected int getMaxPrototypeId()
	{
		return 0;
	}

	// The prototype class that this one chains up to.
	protected Class<? extends Proxy> getParent()
	{
		return null;
	}

	// Makes the Java proxy for this object and binds it.
	protected abstract KrollProxySupport createProxy(String creationUrl, Object[] creationArguments);

	// A new instance of this class in the scope, bound to a new Java proxy made from the arguments.
	public Scriptable jsConstructor(Scriptable scope, Object[] args)
	{
		try {
			Proxy instance = getClass().newInstance();
			instance.setParentScope(ScriptableObject.getTopLevelScope(scope));
			instance.createProxy(null, args);
			return instance;
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	// Instance properties are read and written with the object that the script went through.
	@Override
	public Object get(String name, Scriptable start)
	{
		int info = findInstanceIdInfo(name);
		if (info != 0) {
			return getInstanceIdValue(info & 0xFFFF, start);
		}
		return super.get(name, start);
	}

	@Override
	public void put(String name, Scriptable start, Object value)
	{
		int info = findInstanceIdInfo(name);
		if (info != 0) {
			setInstanceIdValue(info & 0xFFFF, start, value);
			return;
		}
		super.put(name, start, value);
	}

	@Override
	protected Object getInstanceIdValue(int id)
	{
		return getInstanceIdValue(id, this);
	}

	@Override
	protected void setInstanceIdValue(int id, Object value)
	{
		setInstanceIdValue(id, this, value);
	}

	protected Object getInstanceIdValue(int id, Scriptable target)
	{
		return super.getInstanceIdValue(id);
	}

	protected void setInstanceIdValue(int id, Scriptable target, Object value)
	{
		super.setInstanceIdValue(id, value);
	}
}
