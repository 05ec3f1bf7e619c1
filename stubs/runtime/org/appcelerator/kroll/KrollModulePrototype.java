// Stand-in for the module runtime (the host app's, not this module's): the prototype that every module's
// prototype chains up to, with the module events' addEventListener(name, function).
package org.appcelerator.kroll;

import org.appcelerator.kroll.runtime.rhino.Proxy;
import org.appcelerator.kroll.runtime.rhino.TypeConverter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.IdFunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class KrollModulePrototype extends Proxy
{
	private static final String CLASS_TAG = "KrollModule";
	private static final int Id_addEventListener = 1, MAX_PROTOTYPE_ID = 1;
	private static KrollModulePrototype krollModulePrototype;

	public static KrollModulePrototype getProxyPrototype()
	{
		return krollModulePrototype;
	}

	public KrollModulePrototype()
	{
		// The first instance of exactly this class is the shared prototype.
		if (krollModulePrototype == null && getClass().equals(KrollModulePrototype.class)) {
			krollModulePrototype = this;
		}
	}

	@Override
	protected KrollProxySupport createProxy(String creationUrl, Object[] creationArguments)
	{
		return KrollProxy.createProxy(KrollModule.class, getRhinoObject(), creationArguments, creationUrl);
	}

	@Override
	protected int getMaxPrototypeId()
	{
		return MAX_PROTOTYPE_ID;
	}

	@Override
	protected int findPrototypeId(String s)
	{
		return "addEventListener".equals(s) ? Id_addEventListener : 0;
	}

	@Override
	protected void initPrototypeId(int id)
	{
		initPrototypeMethod(CLASS_TAG, id, "addEventListener", 2);
	}

	@Override
	public Object execIdCall(IdFunctionObject f, Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		if (!f.hasTag(CLASS_TAG)) {
			return super.execIdCall(f, cx, scope, thisObj, args);
		}
		while (thisObj != null && !(thisObj instanceof Proxy)) {
			thisObj = thisObj.getPrototype();
		}
		KrollProxy proxy = (KrollProxy) ((Proxy) thisObj).getProxy();
		proxy.addEventListener(Context.toString(args[0]), (KrollFunction) TypeConverter.jsObjectToJavaObject(args[1], scope));
		return Undefined.instance;
	}

	@Override
	public String getClassName()
	{
		return CLASS_TAG;
	}
}
