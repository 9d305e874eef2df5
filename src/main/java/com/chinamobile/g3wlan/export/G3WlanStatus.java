/*
 * Client-facing status codes: ServiceCore.getStatus returns them through CoreState.toClientStatus,
 * and ServiceCaller returns SERVICE_UPGRADING after a failed remote call.
 */
package com.chinamobile.g3wlan.export;

public class G3WlanStatus {
	public static final int INIT = 0;
	public static final int READY = 1;
	public static final int SERVICE_UNAVAILABLE = 2;
	public static final int SERVICE_UPGRADING = 3;
	public static final int LOGGING_IN = 4;
	public static final int LOGGED_IN = 5;
	public static final int LOGIN_FAIL = 6;
	public static final int LOGGING_OUT = 7;
	public static final int AUTH_DATA_REQUIRED = 8;
	public static final int LOGGOUT_FAIL = 9;
}
