/*
 * Connects script code running under the Rhino runtime to a CloudpushModule proxy. It exposes five
 * boolean settings both as get/set methods and as properties, plus retrieveDeviceToken, which
 * takes one object argument. findPrototypeId turns a method name into one of the Id_ constants,
 * and initPrototypeId registers that id as a function tagged CLASS_TAG with its arity. execIdCall
 * then routes each call to the matching wrapper method, which checks its arguments and calls the
 * module. Property names go through findInstanceIdInfo and then getInstanceIdValue or
 * setInstanceIdValue to the getter_ and setter_ methods. One static instance, set by the first
 * exact-class constructor and cleared by dispose, serves as the prototype that later instances
 * link to.
 */
package ti.cloudpush;

import java.util.HashMap;

import org.appcelerator.kroll.KrollModulePrototype;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.KrollProxySupport;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.kroll.runtime.rhino.Proxy;
import org.appcelerator.kroll.runtime.rhino.TypeConverter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.IdFunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class CloudpushModulePrototype extends KrollModulePrototype
{
	/**
	 * Gates the debug trace at the top of every wrapper and accessor; error logs are written
	 * whether or not it is set.
	 */
	private static final boolean DBG = TiConfig.LOGD;
	private static final String TAG = "CloudpushModulePrototype";
	/**
	 * Tags every function registered in initPrototypeId and is returned by getClassName, so
	 * execIdCall can tell this class's functions from inherited ones.
	 */
	private static final String CLASS_TAG = "CloudpushModule";
	/**
	 * Shared prototype instance, read by getPrototype and getProxyPrototype. It stays null until
	 * the first exact-class construction, and again after dispose.
	 */
	private static CloudpushModulePrototype cloudpushModulePrototype;

	public static CloudpushModulePrototype getProxyPrototype() {
		return cloudpushModulePrototype;
	}

	/**
	 * After this, the next exact-class construction becomes the shared prototype, and
	 * getProxyPrototype returns null until that happens.
	 */
	public static void dispose () {
		cloudpushModulePrototype = null;
	}

	public CloudpushModulePrototype()
	{
		// Instances of subclasses never take the slot, and neither does any later instance while
		// it is filled, so exactly one registered instance exists at a time.
		if (cloudpushModulePrototype == null && this.getClass().equals(CloudpushModulePrototype.class)) {
			cloudpushModulePrototype = this;
		}

		isModule = true;
	}

	@Override
	public Scriptable getPrototype()
	{
		// The shared instance chains to the parent module prototype, and every other instance
		// chains to the shared one. Method lookups on an instance therefore reach this class's
		// functions first and the inherited ones after.
		if (this == cloudpushModulePrototype) {
			return KrollModulePrototype.getProxyPrototype();
		} else {
			return cloudpushModulePrototype;
		}
	}

	@Override
	protected Class<? extends Proxy> getParent() {
		return KrollModulePrototype.class;
	}

	/**
	 * Builds the native CloudpushModule proxy that the wrappers later reach through getProxy(),
	 * passing this object's Rhino object along with the creation arguments and URL.
	 */
	@Override
	protected KrollProxySupport createProxy(String creationUrl, Object[] creationArguments) {
		return KrollProxy.createProxy(CloudpushModule.class, getRhinoObject(), creationArguments, creationUrl);
	}
	/**
	 * Script-callable form of the focusAppOnPush setter. It needs at least one argument, and the
	 * first must already be a Java Boolean; extra arguments are ignored.
	 */
	public void setFocusAppOnPush(Context cx, Scriptable thisObj, Object[] args)
	{
	if (DBG) {
		Log.d(TAG, "setFocusAppOnPush()");
	}
	// Every failure inside, including argument errors and a failed cast of thisObj, is caught
	// below and rethrown as a script runtime error, so script code sees one kind of exception.
	try {
		// thisObj has already been moved along its prototype chain by execIdCall; if no
		// CloudpushModulePrototype was found it is null, and this cast fails inside the try.
		CloudpushModule module = (CloudpushModule) ((Proxy) thisObj).getProxy();
		if (args.length < 1) {
			throw new IllegalArgumentException("setFocusAppOnPush: Invalid number of arguments. Expected 1 but got " + args.length );
		}

        // The length check runs before this test, so an empty call reports the count, for example
        // "Expected 1 but got 0", rather than a type error.
        if (!(args[0] instanceof Boolean)) {
            String error = "Invalid value, expected type Boolean, got: " + args[0];
            Log.e(TAG, error);
            throw new IllegalArgumentException(error);
        }
		module.setFocusAppOnPush(TypeConverter.jsObjectToJavaBoolean(args[0], thisObj));
	} catch (Throwable t) {
		// Context.throwAsScriptRuntimeEx always throws, so the method never completes normally
		// once an error is caught.
		Context.throwAsScriptRuntimeEx(t);
		}
	}
	public void setShowTrayNotificationsWhenFocused(Context cx, Scriptable thisObj, Object[] args)
	{
	if (DBG) {
		Log.d(TAG, "setShowTrayNotificationsWhenFocused()");
	}
	try {
		CloudpushModule module = (CloudpushModule) ((Proxy) thisObj).getProxy();
		if (args.length < 1) {
			throw new IllegalArgumentException("setShowTrayNotificationsWhenFocused: Invalid number of arguments. Expected 1 but got " + args.length );
		}

        if (!(args[0] instanceof Boolean)) {
            String error = "Invalid value, expected type Boolean, got: " + args[0];
            Log.e(TAG, error);
            throw new IllegalArgumentException(error);
        }
		module.setShowTrayNotificationsWhenFocused(TypeConverter.jsObjectToJavaBoolean(args[0], thisObj));
	} catch (Throwable t) {
		Context.throwAsScriptRuntimeEx(t);
		}
	}
	/**
	 * Returns the module's value unchanged, and execIdCall hands it straight back to the script.
	 * The null start value is never returned after an error, because the catch always throws.
	 */
	public Object getEnabled(Context cx, Scriptable thisObj, Object[] args)
	{
	if (DBG) {
		Log.d(TAG, "getEnabled()");
	}

    Object result = null;

	try {
		CloudpushModule module = (CloudpushModule) ((Proxy) thisObj).getProxy();
		result = module.getEnabled();
	} catch (Throwable t) {
		Context.throwAsScriptRuntimeEx(t);
	}

	return result;
	}
	/**
	 * The first argument is converted to a Java object and cast to HashMap without a type check,
	 * so a value that does not convert to a map fails with a ClassCastException. That exception is
	 * then rethrown as a script error.
	 */
	public void retrieveDeviceToken(Context cx, Scriptable thisObj, Object[] args)
	{
	if (DBG) {
		Log.d(TAG, "retrieveDeviceToken()");
	}
	try {
		CloudpushModule module = (CloudpushModule) ((Proxy) thisObj).getProxy();
		if (args.length < 1) {
			throw new IllegalArgumentException("retrieveDeviceToken: Invalid number of arguments. Expected 1 but got " + args.length );
		}

		module.retrieveDeviceToken((HashMap) TypeConverter.jsObjectToJavaObject(args[0], thisObj));
	} catch (Throwable t) {
		Context.throwAsScriptRuntimeEx(t);
		}
	}
	/**
	 * Follows the same pattern as getEnabled: no arguments are read, and the module value is
	 * returned as is.
	 */
	public Object getShowTrayNotification(Context cx, Scriptable thisObj, Object[] args)
	{
	if (DBG) {
		Log.d(TAG, "getShowTrayNotification()");
	}

    Object result = null;

	try {
		CloudpushModule module = (CloudpushModule) ((Proxy) thisObj).getProxy();
		result = module.getShowTrayNotification();
	} catch (Throwable t) {
		Context.throwAsScriptRuntimeEx(t);
	}

	return result;
	}
	public void setShowTrayNotification(Context cx, Scriptable thisObj, Object[] args)
	{
	if (DBG) {
		Log.d(TAG, "setShowTrayNotification()");
	}
	try {
		CloudpushModule module = (CloudpushModule) ((Proxy) thisObj).getProxy();
		if (args.length < 1) {
			throw new IllegalArgumentException("setShowTrayNotification: Invalid number of arguments. Expected 1 but got " + args.length );
		}

        if (!(args[0] instanceof Boolean)) {
            String error = "Invalid value, expected type Boolean, got: " + args[0];
            Log.e(TAG, error);
            throw new IllegalArgumentException(error);
        }
		module.setShowTrayNotification(TypeConverter.jsObjectToJavaBoolean(args[0], thisObj));
	} catch (Throwable t) {
		Context.throwAsScriptRuntimeEx(t);
		}
	}
	public Object getShowAppOnTrayClick(Context cx, Scriptable thisObj, Object[] args)
	{
	if (DBG) {
		Log.d(TAG, "getShowAppOnTrayClick()");
	}

    Object result = null;

	try {
		CloudpushModule module = (CloudpushModule) ((Proxy) thisObj).getProxy();
		result = module.getShowAppOnTrayClick();
	} catch (Throwable t) {
		Context.throwAsScriptRuntimeEx(t);
	}

	return result;
	}
	public Object getFocusAppOnPush(Context cx, Scriptable thisObj, Object[] args)
	{
	if (DBG) {
		Log.d(TAG, "getFocusAppOnPush()");
	}

    Object result = null;

	try {
		CloudpushModule module = (CloudpushModule) ((Proxy) thisObj).getProxy();
		result = module.getFocusAppOnPush();
	} catch (Throwable t) {
		Context.throwAsScriptRuntimeEx(t);
	}

	return result;
	}
	/**
	 * Like the other boolean setters, this rejects an empty call or a non-Boolean first argument
	 * before anything reaches the module.
	 */
	public void setEnabled(Context cx, Scriptable thisObj, Object[] args)
	{
	if (DBG) {
		Log.d(TAG, "setEnabled()");
	}
	try {
		CloudpushModule module = (CloudpushModule) ((Proxy) thisObj).getProxy();
		if (args.length < 1) {
			throw new IllegalArgumentException("setEnabled: Invalid number of arguments. Expected 1 but got " + args.length );
		}

        if (!(args[0] instanceof Boolean)) {
            String error = "Invalid value, expected type Boolean, got: " + args[0];
            Log.e(TAG, error);
            throw new IllegalArgumentException(error);
        }
		module.setEnabled(TypeConverter.jsObjectToJavaBoolean(args[0], thisObj));
	} catch (Throwable t) {
		Context.throwAsScriptRuntimeEx(t);
		}
	}
	public Object getShowTrayNotificationsWhenFocused(Context cx, Scriptable thisObj, Object[] args)
	{
	if (DBG) {
		Log.d(TAG, "getShowTrayNotificationsWhenFocused()");
	}

    Object result = null;

	try {
		CloudpushModule module = (CloudpushModule) ((Proxy) thisObj).getProxy();
		result = module.getShowTrayNotificationsWhenFocused();
	} catch (Throwable t) {
		Context.throwAsScriptRuntimeEx(t);
	}

	return result;
	}
	public void setShowAppOnTrayClick(Context cx, Scriptable thisObj, Object[] args)
	{
	if (DBG) {
		Log.d(TAG, "setShowAppOnTrayClick()");
	}
	try {
		CloudpushModule module = (CloudpushModule) ((Proxy) thisObj).getProxy();
		if (args.length < 1) {
			throw new IllegalArgumentException("setShowAppOnTrayClick: Invalid number of arguments. Expected 1 but got " + args.length );
		}

        if (!(args[0] instanceof Boolean)) {
            String error = "Invalid value, expected type Boolean, got: " + args[0];
            Log.e(TAG, error);
            throw new IllegalArgumentException(error);
        }
		module.setShowAppOnTrayClick(TypeConverter.jsObjectToJavaBoolean(args[0], thisObj));
	} catch (Throwable t) {
		Context.throwAsScriptRuntimeEx(t);
		}
	}
	/**
	 * Property read path for "enabled", reached from getInstanceIdValue on the object found by its
	 * prototype walk.
	 */
	public Boolean getter_enabled() {
		if (DBG) {
			Log.d(TAG, "get enabled");
		}

		// Unlike the script-callable wrappers, this uses the proxy bound to this object itself
		// rather than one taken from a thisObj argument.
		CloudpushModule module = (CloudpushModule) getProxy();
		return module.getEnabled();
	}

	/**
	 * Property write path for "enabled", reached from setInstanceIdValue. A non-Boolean value is
	 * logged, and the code then still goes on to the conversion and the module call.
	 */
	public void setter_enabled(Object value) {
		if (DBG) {
			Log.d(TAG, "set enabled");
		}

		CloudpushModule module = (CloudpushModule) getProxy();

        if (!(value instanceof Boolean)) {
            String error = "Invalid value, expected type Boolean, got: " + value;
            Log.e(TAG, error);
        }
		module.setEnabled(TypeConverter.jsObjectToJavaBoolean(value, this));
	}

	/**
	 * The four remaining getter_/setter_ pairs follow the same shape as the enabled pair, each
	 * bound to its own module accessor.
	 */
	public Boolean getter_showTrayNotificationsWhenFocused() {
		if (DBG) {
			Log.d(TAG, "get showTrayNotificationsWhenFocused");
		}

		CloudpushModule module = (CloudpushModule) getProxy();
		return module.getShowTrayNotificationsWhenFocused();
	}

	public void setter_showTrayNotificationsWhenFocused(Object value) {
		if (DBG) {
			Log.d(TAG, "set showTrayNotificationsWhenFocused");
		}

		CloudpushModule module = (CloudpushModule) getProxy();

        if (!(value instanceof Boolean)) {
            String error = "Invalid value, expected type Boolean, got: " + value;
            Log.e(TAG, error);
        }
		module.setShowTrayNotificationsWhenFocused(TypeConverter.jsObjectToJavaBoolean(value, this));
	}

	public Boolean getter_focusAppOnPush() {
		if (DBG) {
			Log.d(TAG, "get focusAppOnPush");
		}

		CloudpushModule module = (CloudpushModule) getProxy();
		return module.getFocusAppOnPush();
	}

	public void setter_focusAppOnPush(Object value) {
		if (DBG) {
			Log.d(TAG, "set focusAppOnPush");
		}

		CloudpushModule module = (CloudpushModule) getProxy();

        if (!(value instanceof Boolean)) {
            String error = "Invalid value, expected type Boolean, got: " + value;
            Log.e(TAG, error);
        }
		module.setFocusAppOnPush(TypeConverter.jsObjectToJavaBoolean(value, this));
	}

	public Boolean getter_showTrayNotification() {
		if (DBG) {
			Log.d(TAG, "get showTrayNotification");
		}

		CloudpushModule module = (CloudpushModule) getProxy();
		return module.getShowTrayNotification();
	}

	public void setter_showTrayNotification(Object value) {
		if (DBG) {
			Log.d(TAG, "set showTrayNotification");
		}

		CloudpushModule module = (CloudpushModule) getProxy();

        if (!(value instanceof Boolean)) {
            String error = "Invalid value, expected type Boolean, got: " + value;
            Log.e(TAG, error);
        }
		module.setShowTrayNotification(TypeConverter.jsObjectToJavaBoolean(value, this));
	}

	public Boolean getter_showAppOnTrayClick() {
		if (DBG) {
			Log.d(TAG, "get showAppOnTrayClick");
		}

		CloudpushModule module = (CloudpushModule) getProxy();
		return module.getShowAppOnTrayClick();
	}

	public void setter_showAppOnTrayClick(Object value) {
		if (DBG) {
			Log.d(TAG, "set showAppOnTrayClick");
		}

		CloudpushModule module = (CloudpushModule) getProxy();

        if (!(value instanceof Boolean)) {
            String error = "Invalid value, expected type Boolean, got: " + value;
            Log.e(TAG, error);
        }
		module.setShowAppOnTrayClick(TypeConverter.jsObjectToJavaBoolean(value, this));
	}
			
	/**
	 * Prototype ids must run without gaps from 1 to MAX_PROTOTYPE_ID. A new method needs a new id,
	 * a larger maximum, and matching cases in findPrototypeId, initPrototypeId and execIdCall.
	 */
	private static final int Id_constructor = 1,
			Id_setFocusAppOnPush = 2,
			Id_setShowTrayNotificationsWhenFocused = 3,
			Id_getEnabled = 4,
			Id_retrieveDeviceToken = 5,
			Id_getShowTrayNotification = 6,
			Id_setShowTrayNotification = 7,
			Id_getShowAppOnTrayClick = 8,
			Id_getFocusAppOnPush = 9,
			Id_setEnabled = 10,
			Id_getShowTrayNotificationsWhenFocused = 11,
			Id_setShowAppOnTrayClick = 12,
			MAX_PROTOTYPE_ID = 12;
	
	/**
	 * Tells the id-based lookup how many prototype ids this class owns; here that is 12.
	 */
	@Override
	protected int getMaxPrototypeId()
	{
		return MAX_PROTOTYPE_ID;
	}
	/**
	 * Returns 0 when the name is not one of this class's methods. It chooses a candidate by
	 * length, and by first letter where a get/set pair shares a length, then confirms with a full
	 * comparison.
	 */
	@Override
	protected int findPrototypeId(String s)
	{
		int id = 0;
		String candidate = null;
		// Example: "setEnabled" has length 10 and starts with 's', so the candidate is
		// "setEnabled" with id 10. "xetEnabled" gets no candidate and stays 0.
		switch (s.length()) {
			case 10: {
			int c = s.charAt(0);
			if (c == 'g') {
			candidate = "getEnabled";
			id = Id_getEnabled;
			}
			else if (c == 's') {
			candidate = "setEnabled";
			id = Id_setEnabled;
			} }
			break;
			// Only "constructor" among the names has length 11, so no first-letter test is needed
			// here, and any other 11-letter name is rejected by the check below.
			case 11: {
			candidate = "constructor";
			id = Id_constructor;
			}
			break;
			case 17: {
			int c = s.charAt(0);
			if (c == 'g') {
			candidate = "getFocusAppOnPush";
			id = Id_getFocusAppOnPush;
			}
			else if (c == 's') {
			candidate = "setFocusAppOnPush";
			id = Id_setFocusAppOnPush;
			} }
			break;
			case 19: {
			candidate = "retrieveDeviceToken";
			id = Id_retrieveDeviceToken;
			}
			break;
			case 21: {
			int c = s.charAt(0);
			if (c == 'g') {
			candidate = "getShowAppOnTrayClick";
			id = Id_getShowAppOnTrayClick;
			}
			else if (c == 's') {
			candidate = "setShowAppOnTrayClick";
			id = Id_setShowAppOnTrayClick;
			} }
			break;
			case 23: {
			int c = s.charAt(0);
			if (c == 'g') {
			candidate = "getShowTrayNotification";
			id = Id_getShowTrayNotification;
			}
			else if (c == 's') {
			candidate = "setShowTrayNotification";
			id = Id_setShowTrayNotification;
			} }
			break;
			case 35: {
			int c = s.charAt(0);
			if (c == 'g') {
			candidate = "getShowTrayNotificationsWhenFocused";
			id = Id_getShowTrayNotificationsWhenFocused;
			}
			else if (c == 's') {
			candidate = "setShowTrayNotificationsWhenFocused";
			id = Id_setShowTrayNotificationsWhenFocused;
			} }
			break;
		}
		// A same-length name that differs, such as "retrieveDeviceTokeX" (19 letters), resets the
		// id to 0. The identity test skips the equals call when the same String object is passed
		// in.
		if (candidate != s && candidate != null && !candidate.equals(s)) id = 0;
		return id;	
	}
	/**
	 * Arity is 0 for getters and the constructor and 1 for setters and retrieveDeviceToken. It
	 * sets the function's declared length only; the wrappers themselves check the argument count.
	 */
	@Override
	protected void initPrototypeId(int id)
	{
		String s;
		int arity;
		switch (id) {
			case Id_constructor:
			arity = 0;
			s = "constructor";
			break;
			case Id_setFocusAppOnPush:
			arity = 1;
			s = "setFocusAppOnPush";
			break;
			case Id_setShowTrayNotificationsWhenFocused:
			arity = 1;
			s = "setShowTrayNotificationsWhenFocused";
			break;
			case Id_getEnabled:
			arity = 0;
			s = "getEnabled";
			break;
			case Id_retrieveDeviceToken:
			arity = 1;
			s = "retrieveDeviceToken";
			break;
			case Id_getShowTrayNotification:
			arity = 0;
			s = "getShowTrayNotification";
			break;
			case Id_setShowTrayNotification:
			arity = 1;
			s = "setShowTrayNotification";
			break;
			case Id_getShowAppOnTrayClick:
			arity = 0;
			s = "getShowAppOnTrayClick";
			break;
			case Id_getFocusAppOnPush:
			arity = 0;
			s = "getFocusAppOnPush";
			break;
			case Id_setEnabled:
			arity = 1;
			s = "setEnabled";
			break;
			case Id_getShowTrayNotificationsWhenFocused:
			arity = 0;
			s = "getShowTrayNotificationsWhenFocused";
			break;
			case Id_setShowAppOnTrayClick:
			arity = 1;
			s = "setShowAppOnTrayClick";
			break;
			// Ids outside 1 to 12 are left to the parent class to register.
			default:
			super.initPrototypeId(id);
			return;
		}
		// Registering with CLASS_TAG is what lets execIdCall accept these functions and send every
		// other function to super.
		initPrototypeMethod(CLASS_TAG, id, s, arity);
	}
	@Override
		public Object execIdCall(IdFunctionObject f, Context cx, Scriptable scope,
		Scriptable thisObj, Object[] args) {
		// Functions tagged by a parent class, such as inherited module methods, are handled by the
		// parent.
		if (!f.hasTag(CLASS_TAG)) {
			return super.execIdCall(f, cx, scope, thisObj, args);
		}
		// Calls may arrive with a receiver further down the prototype chain. This walk finds the
		// nearest CloudpushModulePrototype so the wrappers can reach its proxy.
		while (thisObj != null && !(thisObj instanceof CloudpushModulePrototype)) {
			thisObj = thisObj.getPrototype();
		}

		int id = f.methodId();
		switch (id) {

		case Id_constructor: {
			return jsConstructor(scope, args);
		}
		// Setter wrappers return nothing, so the script sees undefined; getter wrappers return the
		// module value directly.
		case Id_setFocusAppOnPush: {
			setFocusAppOnPush(cx, thisObj, args);
			return Undefined.instance;
		}
		case Id_setShowTrayNotificationsWhenFocused: {
			setShowTrayNotificationsWhenFocused(cx, thisObj, args);
			return Undefined.instance;
		}
		case Id_getEnabled: {
			return getEnabled(cx, thisObj, args);
		}
		case Id_retrieveDeviceToken: {
			retrieveDeviceToken(cx, thisObj, args);
			return Undefined.instance;
		}
		case Id_getShowTrayNotification: {
			return getShowTrayNotification(cx, thisObj, args);
		}
		case Id_setShowTrayNotification: {
			setShowTrayNotification(cx, thisObj, args);
			return Undefined.instance;
		}
		case Id_getShowAppOnTrayClick: {
			return getShowAppOnTrayClick(cx, thisObj, args);
		}
		case Id_getFocusAppOnPush: {
			return getFocusAppOnPush(cx, thisObj, args);
		}
		case Id_setEnabled: {
			setEnabled(cx, thisObj, args);
			return Undefined.instance;
		}
		case Id_getShowTrayNotificationsWhenFocused: {
			return getShowTrayNotificationsWhenFocused(cx, thisObj, args);
		}
		case Id_setShowAppOnTrayClick: {
			setShowAppOnTrayClick(cx, thisObj, args);
			return Undefined.instance;
		}
		}
		// Reached only for an id that carries CLASS_TAG but has no case above.
		throw new IllegalArgumentException(String.valueOf(id));
	}
	
	/**
	 * Offset added to instance ids in findInstanceIdInfo and removed in the switches below. At 0,
	 * the stored ids equal the Id_ constants.
	 */
	private static final int ISTART = 0;
	private static final int Id_enabled = ISTART + 1,
			Id_showTrayNotificationsWhenFocused = ISTART + 2,
			Id_focusAppOnPush = ISTART + 3,
			Id_showTrayNotification = ISTART + 4,
			Id_showAppOnTrayClick = ISTART + 5,
			MAX_INSTANCE_ID = ISTART + 5;
			
	@Override
	protected int getMaxInstanceId()
	{
		return MAX_INSTANCE_ID;
	}
	/**
	 * Chooses a candidate by length alone, since every property name here has a different length,
	 * then confirms the exact name before packing the id with the PERMANENT attribute.
	 */
	@Override
	protected int findInstanceIdInfo(String s)
	{
		int id = 0;
		String candidate = null;
		// Example: "focusAppOnPush" has length 14, matches, and yields id 3. "focusAppOnPusX" has
		// the same length, fails the check below and returns 0.
		switch (s.length()) {
			case 7: {
			candidate = "enabled";
			id = Id_enabled;
			}
			break;
			case 14: {
			candidate = "focusAppOnPush";
			id = Id_focusAppOnPush;
			}
			break;
			case 18: {
			candidate = "showAppOnTrayClick";
			id = Id_showAppOnTrayClick;
			}
			break;
			case 20: {
			candidate = "showTrayNotification";
			id = Id_showTrayNotification;
			}
			break;
			case 32: {
			candidate = "showTrayNotificationsWhenFocused";
			id = Id_showTrayNotificationsWhenFocused;
			}
			break;
		}
		// As in findPrototypeId, a mismatched name of a known length, or a length with no case,
		// ends with id 0.
		if (candidate != s && candidate != null && !candidate.equals(s)) id = 0;
		if (id == 0) return id;
		// PERMANENT keeps scripts from deleting these properties. The
		// ISTART offset is added here and subtracted again in getInstanceIdName and the value
		// accessors. For example, "enabled" gives 1 + 0 = 1.
		return instanceIdInfo(ScriptableObject.PERMANENT, ISTART + id);
	}
	@Override
	protected String getInstanceIdName(int id)
	{
		// Receives the offset id created in findInstanceIdInfo, so ISTART is removed before
		// matching.
		switch (id - ISTART) {
			case Id_enabled: {
			return "enabled";
			}
			case Id_showTrayNotificationsWhenFocused: {
			return "showTrayNotificationsWhenFocused";
			}
			case Id_focusAppOnPush: {
			return "focusAppOnPush";
			}
			case Id_showTrayNotification: {
			return "showTrayNotification";
			}
			case Id_showAppOnTrayClick: {
			return "showAppOnTrayClick";
			}
		}
		throw new IllegalArgumentException(String.valueOf(id));
	}
	/**
	 * Reads a property for the nearest CloudpushModulePrototype on target's prototype chain, or
	 * for this object when target is null or has none on its chain.
	 */
	@Override
	protected Object getInstanceIdValue(int id, Scriptable target)
	{
		CloudpushModulePrototype proxy = this;
		while (target != null && !(target instanceof CloudpushModulePrototype)) {
			target = target.getPrototype();
		}
		if (target instanceof CloudpushModulePrototype) {
			proxy = (CloudpushModulePrototype) target;
		}

		switch (id - ISTART) {
			case Id_enabled: {
			return proxy.getter_enabled();
			}
			case Id_showTrayNotificationsWhenFocused: {
			return proxy.getter_showTrayNotificationsWhenFocused();
			}
			case Id_focusAppOnPush: {
			return proxy.getter_focusAppOnPush();
			}
			case Id_showTrayNotification: {
			return proxy.getter_showTrayNotification();
			}
			case Id_showAppOnTrayClick: {
			return proxy.getter_showAppOnTrayClick();
			}
		}
		throw new IllegalArgumentException(String.valueOf(id));
	}
	/**
	 * Mirrors getInstanceIdValue. The write goes to the nearest CloudpushModulePrototype on
	 * target's chain, so assigning through an object that inherits from an instance updates that
	 * instance's module.
	 */
	@Override
	protected void setInstanceIdValue(int id, Scriptable target, Object value)
	{
		CloudpushModulePrototype proxy = this;
		while (target != null && !(target instanceof CloudpushModulePrototype)) {
			target = target.getPrototype();
		}
		if (target instanceof CloudpushModulePrototype) {
			proxy = (CloudpushModulePrototype) target;
		}

		switch (id - ISTART) {
			case Id_enabled: {
			proxy.setter_enabled(value);
			return;
			}
			case Id_showTrayNotificationsWhenFocused: {
			proxy.setter_showTrayNotificationsWhenFocused(value);
			return;
			}
			case Id_focusAppOnPush: {
			proxy.setter_focusAppOnPush(value);
			return;
			}
			case Id_showTrayNotification: {
			proxy.setter_showTrayNotification(value);
			return;
			}
			case Id_showAppOnTrayClick: {
			proxy.setter_showAppOnTrayClick(value);
			return;
			}
		}
		throw new IllegalArgumentException(String.valueOf(id));
	}
	
	/**
	 * Returns the same tag used to mark this class's functions.
	 */
	@Override
	public String getClassName() {
		return CLASS_TAG;
	}
}
