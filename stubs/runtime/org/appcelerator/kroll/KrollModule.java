// Stand-in for the module runtime (the host app's, not this module's): the Java side of a module.
package org.appcelerator.kroll;

public class KrollModule extends KrollProxy
{
}
