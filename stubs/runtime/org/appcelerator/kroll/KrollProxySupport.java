// Stand-in for the module runtime (the host app's, not this module's): a Java object that a script object is bound to.
package org.appcelerator.kroll;

public interface KrollProxySupport
{
}
