// Stand-in for the Netscape browser VM's netscape.security.PrivilegeManager.
// A plain JVM has no applet sandbox, so every privilege is granted by doing nothing.
package netscape.security;

public class PrivilegeManager
{
	/**
	 * Netscape's version can throw when the user refuses the privilege; this stub never does.
	 */
	public static void enablePrivilege(String privilege) {
	}
}
