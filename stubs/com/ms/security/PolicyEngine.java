// Stand-in for the Microsoft browser VM's com.ms.security.PolicyEngine.
// A plain JVM has no applet sandbox, so every permission is granted by doing nothing.
package com.ms.security;

public class PolicyEngine
{
	/**
	 * The Microsoft VM can throw here when the permission is denied; this stub never does.
	 */
	public static void assertPermission(int permission) {
	}
}
