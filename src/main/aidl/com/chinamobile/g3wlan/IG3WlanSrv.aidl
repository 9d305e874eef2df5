package com.chinamobile.g3wlan;

interface IG3WlanSrv {
	int login(String IMSI, String user, String password);
	int cancelLogin();
	int eWalkLogout();
	int getStatus();
	int modify(String IMSI, String user, String password);
	List getProfile(String IMSI);
	List getReason();
	boolean isOnline();
}
