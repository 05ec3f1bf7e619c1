// Stand-in for the module runtime's type conversion (the runtime is the host app's, not this module's).
package org.appcelerator.kroll.runtime.rhino;

import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class TypeConverter
{
	public static boolean jsObjectToJavaBoolean(Object value, Scriptable scope)
	{
		return Context.toBoolean(value);
	}

	// A script object becomes a HashMap, a function one that Java can call, a string a String.
	public static Object jsObjectToJavaObject(Object value, Scriptable scope)
	{
		if (value instanceof Function) {
			return new KrollFunction((Function) value, scope);
		}
		// Script arrays land here too and become maps keyed by index, unlike the runtime, which
		// makes an Object[].
		if (value instanceof ScriptableObject) {
			ScriptableObject object = (ScriptableObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Object id : object.getIds()) {
				map.put(id.toString(), jsObjectToJavaObject(ScriptableObject.getProperty(object, id.toString()), scope));
			}
			return map;
		}
		if (value instanceof CharSequence) {
			return value.toString();
		}
		return Undefined.isUndefined(value) ? null : value;
	}
}
