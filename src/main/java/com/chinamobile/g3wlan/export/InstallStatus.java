/*
 * Installer outcomes polled by ServiceCore.initialize; any value but INSTALL_SUCCESS stops it
 * before binding.
 */
package com.chinamobile.g3wlan.export;

public class InstallStatus {
	public static final int NOT_INSTALLED = 0;
	public static final int INSTALL_SUCCESS = 1;
	public static final int INSTALL_FAIL = 2;
	public static final int INSTALL_ABANDON = 3;
	public static final int INSTALL_CONFLICT = 4;
}
