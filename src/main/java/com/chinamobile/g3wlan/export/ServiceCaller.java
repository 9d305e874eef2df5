/*
 * Wraps the remote IG3WlanSrv service for ServiceCore. bindService binds through
 * serviceConnection, whose onServiceConnected stores the proxy in the static g3srv and flags the
 * core ready; every other call goes through g3srv. Each call returns 0, false or an empty list
 * while g3srv is null, and on any exception hands off to markServiceUpgrading, which drops g3srv
 * and moves the core to SERVICE_UPGRADING until the next connection. login, eWalkLogout and logout
 * write their outcome into ServiceCore's state.
 */
package com.chinamobile.g3wlan.export;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.chinamobile.g3wlan.IG3WlanSrv;

import java.util.ArrayList;
import java.util.List;

public class ServiceCaller {
	public List getReason() {
		List ret = new ArrayList();
		
		// The static TAG object is the lock, so calls from every instance are serialized, matching
		// the static g3srv they all share.
		synchronized (TAG) {
			try {
				if (g3srv != null) {
					ret = g3srv.getReason();
				}
			} catch (Exception e) {
				e.printStackTrace();
				markServiceUpgrading();
			}
		}
		
		return ret;
	}
	
	ServiceCore mServiceCore = null;
	
	public ServiceCaller(ServiceCore core) {
		mServiceCore = core;
	}
	
	static enum ST {
		IDLE, LOGGING_IN, LOGGED_IN, LOGGING_OUT,
	};
	
	static ST st = ST.IDLE;
	
	public int login(Profile profile, Context ctx) {
		Log.d(TAG, "profile " + profile);
		
		int ret = 0;
		
		synchronized (TAG) {
			try {
				String IMSI = profile.getIMSI();
				Log.d(TAG, "login use IMSI " + IMSI);
				String user = profile.getUser();
				String password = profile.getPassword();
				
				if (g3srv != null) {
					ret = g3srv.login(IMSI, user, password);
				}
				
				Log.d(TAG, "login ret " + ret);
			} catch (Exception e) {
				e.printStackTrace();
				ret = markServiceUpgrading();
			}
		}
		
		// Results are compared with CoreState codes: 5 gives LOGGED_IN, 8 gives
		// AUTH_DATA_REQUIRED, and anything else, including 0 with no service or 3 after a failure,
		// gives MISC_LOGIN_FAIL, replacing the SERVICE_UPGRADING that markServiceUpgrading had
		// set.
		if (CoreState.LOGGED_IN == ret) {
			mServiceCore.setState(CoreState.LOGGED_IN);
		} else if(CoreState.AUTH_DATA_REQUIRED == ret) {
			mServiceCore.setState(CoreState.AUTH_DATA_REQUIRED);
		} else {
			mServiceCore.setState(CoreState.MISC_LOGIN_FAIL);
		}
		return ret;
	}
	
	/**
	 * Forgets the proxy so later calls return defaults instead of calling it, until
	 * onServiceConnected stores a new one.
	 */
	int markServiceUpgrading() {
		g3srv = null;
		mServiceCore.setState(CoreState.SERVICE_UPGRADING);
		return G3WlanStatus.SERVICE_UPGRADING;
	}
	
	private static final String TAG = ServiceCaller.class.getSimpleName();
	static IG3WlanSrv g3srv = null;
	// serviceConnection stays bound after onServiceDisconnected or a failing call clears g3srv
	boolean bound = false;
	
	ServiceConnection serviceConnection = new ServiceConnection() {
		String TAG = ServiceConnection.class.getName();
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "onServiceConnected service:" + service);
			g3srv = IG3WlanSrv.Stub.asInterface(service);
			Log.d(TAG, "g3srv:" + g3srv);
			// Polled by ServiceCore.waitServiceReady, which lets initialize return READY once this
			// is set.
			mServiceCore.setServiceReady(true);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "onServiceDisconnected");
			g3srv = null;
		}
	};
	
	public int cancelLogin() {
		int ret = 0;
		synchronized (TAG) {
			if (g3srv != null) {
				try {
					ret = g3srv.cancelLogin();
				} catch (Exception e) {
					e.printStackTrace();
					ret = markServiceUpgrading();
				}
			}
		}
		return ret;
	}
	
	public int eWalkLogout(Context ctx) {
		int ret = 0;
		synchronized (TAG) {
			try {
				if (g3srv != null) {
					ret = g3srv.eWalkLogout();
				}
			} catch (Exception e) {
				Log.e(TAG, "eWalkLogout failed", e);
				ret = markServiceUpgrading();
			}
			
			// A READY (1) reply moves the core to READY; otherwise a proxy that is still present
			// restores LOGGED_IN, while a failed call leaves the SERVICE_UPGRADING state in place.
			if (CoreState.READY == ret) {
				mServiceCore.setState(CoreState.READY);
			} else if (g3srv != null) {
				mServiceCore.setState(CoreState.LOGGED_IN);
			}
		}
		return ret;
	}
	
	public int getStatus(Context ctx) {
		int ret = 0;
		synchronized (TAG) {
			try {
				ret = g3srv.getStatus();
				if (G3WlanStatus.LOGGED_IN == ret) {
					st = ST.LOGGED_IN;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = markServiceUpgrading();
			}
		}
		return ret;
	}
	
	void bindService(Context context) {
		boolean br = context.bindService(new Intent(
				"com.chinamobile.g3wlan.G3WlanSrv").setPackage("com.chinamobile.g3wlan"), serviceConnection,
				Context.BIND_AUTO_CREATE);
		Log.d(TAG, "bindService result " + br);
		// Stays true once any bind succeeded, so a failed later bind does not hide a connection
		// that still needs unbinding.
		bound = bound || br;
	}
	
	public void init(Message msg) {
		List data = (List) msg.obj;
		Log.w(TAG, "TODO");
	}
	
	public int modify(String IMSI, String user, String password) {
		int ret = 0;
		
		synchronized (TAG) {
			try {
				if (g3srv != null) {
					ret = g3srv.modify(IMSI, user, password);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = markServiceUpgrading();
			}
		}
		
		return ret;
	}
	
	public void logout(Context ctx) {
		Log.d(TAG, "try unbind service");
		// unbindService is called only if a bind succeeded; the state becomes READY either way.
		if (bound) {
			ctx.unbindService(serviceConnection);
			bound = false;
			g3srv = null;
			Log.d(TAG, "service unbound");
		}
		mServiceCore.setState(CoreState.READY);
	}
	
	public void cleanup() {
		if (null != serviceConnection) {
			if (bound) {
				mServiceCore.getContext().unbindService(serviceConnection);
				bound = false;
			}
			// Nulling the connection makes a second cleanup do nothing.
			serviceConnection = null;
		}
	}
	
	public List getProfile(String IMSI) {
		List ret = new ArrayList();
		try {
			if (g3srv != null) {
				ret = g3srv.getProfile(IMSI);
			}
			// Only index 1 is dropped: a three-entry list keeps entries 0 and 2.
			if (ret.size() > 1) {
				ret.remove(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			markServiceUpgrading();
		}
		return ret;
	}
	
	public boolean isOnline() {
		boolean ret = false;
		try {
			if (g3srv != null) {
				ret = g3srv.isOnline();
			}
		} catch (Exception e) {
			e.printStackTrace();
			markServiceUpgrading();
		}
		return ret;
	}
}
