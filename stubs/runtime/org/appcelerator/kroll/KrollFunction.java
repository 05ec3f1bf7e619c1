// Stand-in for the module runtime (the host app's, not this module's): a script function that Java can call
// with a dictionary.
package org.appcelerator.kroll;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class KrollFunction
{
	private final Function function;
	private final Scriptable scope;

	public KrollFunction(Function function, Scriptable scope)
	{
		this.function = function;
		this.scope = ScriptableObject.getTopLevelScope(scope);
	}

	/**
	 * The runtime's KrollFunction is an interface whose call also takes a KrollObject; here, only
	 * data.
	 */
	public Object call(HashMap data)
	{
		Context cx = Context.enter();
		try {
			Scriptable arg = cx.newObject(scope);
			for (Object entry : data.entrySet()) {
				Map.Entry e = (Map.Entry) entry;
				ScriptableObject.putProperty(arg, e.getKey().toString(), Context.javaToJS(e.getValue(), scope));
			}
			return function.call(cx, scope, scope, new Object[] { arg });
		} finally {
			Context.exit();
		}
	}
}
