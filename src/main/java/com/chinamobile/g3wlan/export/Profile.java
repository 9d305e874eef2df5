/*
 * Carries one IMSI, user and password, set as the object of a DO_LOGIN message and read back by
 * ServiceCaller.login; toString leaves the password out, so the profile logging in ServiceCore and
 * ServiceCaller shows only IMSI and user.
 */
package com.chinamobile.g3wlan.export;

public class Profile {
	
	public Profile() {
	}
	
	public Profile(String iMSI, String user, String password) {
		IMSI = iMSI;
		this.user = user;
		this.password = password;
	}
	
	public String getIMSI() {
		return IMSI;
	}
	public void setIMSI(String iMSI) {
		IMSI = iMSI;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String toString() {
		return "Profile [IMSI=" + IMSI + ", user=" + user + "]";
	}

	String IMSI = null;
	String user = null;
	String password = null;
}
