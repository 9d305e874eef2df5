/*
 * Lists the internal lifecycle codes that ServiceCore keeps as its state and maps them to the
 * client-facing G3WlanStatus codes; the two sets share names but not all numbers.
 */
package com.chinamobile.g3wlan.export;

public class CoreState {
	
	private static int st = -1;
	
	public static final int INIT = 0;
	public static final int READY = 1;
	public static final int WAIT_INSTALL = 2;
	public static final int CONNECTING_SERVICE = 3;
	public static final int LOGGING_IN = 4;
	public static final int LOGGED_IN = 5;
	public static final int LOGGING_OUT = 6;
	public static final int SERVICE_UPGRADING = 7;
	public static final int AUTH_DATA_REQUIRED = 8;
	public static final int MISC_LOGIN_FAIL = 9;
	
	/**
	 * INIT maps to LOGIN_FAIL, and CONNECTING_SERVICE (3) becomes G3WlanStatus.LOGGING_IN (4); a
	 * state not listed here leaves ret at 0, which reads as G3WlanStatus.INIT.
	 */
	public static int toClientStatus(int state) {
		int ret = 0;
		switch (state) {
		case INIT:
		case SERVICE_UPGRADING:
		case MISC_LOGIN_FAIL:
			ret = G3WlanStatus.LOGIN_FAIL;
			break;
		case WAIT_INSTALL:
		case CONNECTING_SERVICE:
		case LOGGING_IN:
			ret = G3WlanStatus.LOGGING_IN;
			break;
		case LOGGED_IN:
			ret = G3WlanStatus.LOGGED_IN;
			break;
		case READY:
			ret = G3WlanStatus.READY;
			break;
		case LOGGING_OUT:
			ret = G3WlanStatus.LOGGING_OUT;
			break;
		case AUTH_DATA_REQUIRED:
			ret = G3WlanStatus.AUTH_DATA_REQUIRED;
			break;
		}
		return ret;
	}
}
