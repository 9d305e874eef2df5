/*
 * Drives install, bind, login and logout for a client through one background looper thread shared
 * by the whole process. Asynchronous requests become messages on EventHub, whose handler runs on
 * that thread and calls the installer or ServiceCaller, which record progress in state; getStatus
 * reports state through CoreState.toClientStatus. Messages sent before the thread handles its
 * INITIALIZE message are buffered and replayed in order. initialize instead blocks its caller,
 * polling install status and then service readiness for up to a minute each.
 */
package com.chinamobile.g3wlan.export;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ServiceCore implements ServiceInterface {
	boolean serviceReady = false;
	Boolean serviceInstalled = null;
	private static final String TAG = "ServiceCore";
	private Context mContext = null;
	private ServiceInstaller mInstaller = null;
	private ServiceCaller caller = null;
	
	/**
	 * Set only in the instance that created the thread; later instances leave it null, so their
	 * uninitialize skips quitting the looper.
	 */
	ServiceCoreThread serviceCoreThread = null;
	
	/**
	 * Written from the core thread and from direct ServiceCaller calls, and read by getStatus on
	 * any thread.
	 */
	private int state = CoreState.INIT;
	
	public void setState(int state) {
		this.state = state;
	}
	
	/**
	 * Static, so the first ServiceCore starts the thread and later instances reuse its handler.
	 */
	private static Handler mServiceHandler = null;
	private EventHub mEventHub;
	
	public ServiceCore(Context ctx) {
		mContext = ctx;
		mInstaller = new ServiceInstaller(this);
		caller = new ServiceCaller(this);
		
		// The new thread publishes mServiceHandler and calls notify under this same class lock,
		// which wait releases, so the handler exists when waiting returns and obtainMessage below
		// can use it.
		synchronized (ServiceCore.class) {
			if (mServiceHandler == null) {
				serviceCoreThread = new ServiceCoreThread();
				Thread t = new Thread(serviceCoreThread);
				t.setName("CoreThread");
				t.start();
				
				try {
					ServiceCore.class.wait();
				} catch (InterruptedException e) {
					Log.e(TAG,
							"Caught exception while waiting for thread creation.");
				}
			}
		}
		
		mEventHub = new EventHub();
		
		// Handled on the core thread, which calls _initialize to build EventHub's handler there;
		// until then EventHub buffers every message.
		Message initMsg = mServiceHandler.obtainMessage(
				ServiceCoreThread.INITIALIZE, this);
		mServiceHandler.sendMessage(initMsg);
	}
	
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * Must run on the core thread: the Handler created in transferMessages attaches to the looper
	 * of the thread that builds it.
	 */
	final void _initialize() {
		mEventHub.transferMessages();
	}
	
	static class ServiceCoreThread implements Runnable {
		Looper looper = null;
		static final int INITIALIZE = 0;
		
		private ServiceCoreThread() {
		}
		
		public void quit() {
			Log.d(TAG, "to quit looper " + looper);
			if (looper != null) {
				looper.quit();
			}
		}
		
		@Override
		public void run() {
			// Assign a class variable for referencing in other contexts
			looper = Looper.myLooper();
			
			Looper.prepare();
			
			// The looper is setup here
			synchronized (ServiceCore.class) {
				mServiceHandler = new ServiceCoreHandler(this);
				ServiceCore.class.notify();
			}
			
			Looper.loop();
		}
	}
	
	public class EventHub {
		public static final int REQUEST_LOGIN = 0;
		public static final int PREPARE_LOGIN = 100;
		public static final int DO_LOGIN = 200;
		public static final int REQUEST_LOGIN_SIMPLE = 300;
		public static final int REQUEST_LOGOUT = 400;
		public static final int CHECK_INSTALL = 500;
		public static final int REQUEST_EWALK_LOGOUT = 600;
		
		private Handler mHandler;
		// Only valid until initialize() is called
		private ArrayList<Message> mMessages = new ArrayList<Message>();
		
		private boolean mBlockMessages;
		
		private EventHub() {
		}
		
		private void transferMessages() {
			// new Handler() takes the current thread's looper, here the core thread, so every
			// command below runs there one at a time.
			mHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					int command = msg.what;
					
					switch (command) {
					// REQUEST_LOGIN and CHECK_INSTALL act the same, marking WAIT_INSTALL and
					// starting the installer; binding and login come only from PREPARE_LOGIN and
					// DO_LOGIN.
					case REQUEST_LOGIN:
					case CHECK_INSTALL:
						ServiceCore.this.setState(CoreState.WAIT_INSTALL);
						doInstall();
						break;
					case PREPARE_LOGIN:
						ServiceCore.this
								.setState(CoreState.CONNECTING_SERVICE);
						prepareLogin();
						break;
					case DO_LOGIN:
						ServiceCore.this.setState(CoreState.LOGGING_IN);
						Log.d(TAG, "msg " + msg);
						// DO_LOGIN expects a Profile as msg.obj, as login() sends it.
						Profile profile = (Profile) msg.obj;
						Log.d(TAG, "profile " + profile);
						doLogin(profile);
						break;
					case REQUEST_LOGOUT:
						ServiceCore.this.setState(CoreState.LOGGING_OUT);
						doLogout();
						break;
					case REQUEST_EWALK_LOGOUT:
						ServiceCore.this.setState(CoreState.LOGGING_OUT);
						doEWalkLogout();
					}
				}
			};
			
			// Replays buffered messages in their original order, then nulls the list so later
			// sends go straight to mHandler; the lock keeps a concurrent sendMessage from adding
			// to the list after it has been drained.
			synchronized (this) {
				int size = mMessages.size();
				for (int i = 0; i < size; i++) {
					mHandler.sendMessage(mMessages.get(i));
				}
				mMessages = null;
			}
		}
		
		private synchronized void sendMessage(Message msg) {
			Log.d(TAG, "sendMessage " + msg);
			// After blockMessages, sends are silently dropped.
			if (mBlockMessages) {
				return;
			}
			if (mMessages != null) {
				mMessages.add(msg);
			} else {
				mHandler.sendMessage(msg);
			}
		}
		
		private synchronized void removeMessages(int what) {
			if (mBlockMessages) {
				return;
			}
			if (mMessages != null) {
				// Buffered messages can't be removed selectively before the handler exists; the
				// call only logs.
				Log.w(TAG, "Not supported in this case.");
			} else {
				mHandler.removeMessages(what);
			}
		}
		
		private synchronized boolean hasMessages(int what) {
			if (mBlockMessages) {
				return false;
			}
			if (mMessages != null) {
				Log.w(TAG, "hasMessages() is not supported in this case.");
				return false;
			} else {
				return mHandler.hasMessages(what);
			}
		}
		
		private synchronized void sendMessageDelayed(Message msg, long delay) {
			if (mBlockMessages) {
				return;
			}
			// Before the handler exists the delay is lost: the message is buffered and replayed
			// without it.
			if (mMessages != null) {
				mMessages.add(msg);
			} else {
				mHandler.sendMessageDelayed(msg, delay);
			}
		}
		
		private synchronized void sendMessageAtFrontOfQueue(Message msg) {
			if (mBlockMessages) {
				return;
			}
			if (mMessages != null) {
				// Index 0 makes it the first message replayed.
				mMessages.add(0, msg);
			} else {
				mHandler.sendMessageAtFrontOfQueue(msg);
			}
		}
		
		/**
		 * Clears everything, buffered or queued; unlike the other methods it still works after
		 * blocking.
		 */
		private synchronized void removeMessages() {
			if (mMessages != null) {
				mMessages.clear();
			} else {
				mHandler.removeCallbacksAndMessages(null);
			}
		}
		
		private synchronized void blockMessages() {
			mBlockMessages = true;
		}
	}
	
	public void sendMessage(Message msg) {
		mEventHub.sendMessage(msg);
	}
	
	public void sendMessage(int what) {
		mEventHub.sendMessage(Message.obtain(null, what));
	}
	
	public void sendMessage(int what, Object obj) {
		Log.d(TAG, "sendMessage " + obj);
		mEventHub.sendMessage(Message.obtain(null, what, obj));
	}
	
	public void sendMessage(int what, int arg1) {
		mEventHub.sendMessage(Message.obtain(null, what, arg1, 0));
	}
	
	public void sendMessage(int what, int arg1, int arg2) {
		mEventHub.sendMessage(Message.obtain(null, what, arg1, arg2));
	}
	
	public void sendMessage(int what, int arg1, Object obj) {
		mEventHub.sendMessage(Message.obtain(null, what, arg1, 0, obj));
	}
	
	public void sendMessage(int what, int arg1, int arg2, Object obj) {
		mEventHub.sendMessage(Message.obtain(null, what, arg1, arg2, obj));
	}
	
	public void sendMessageDelayed(int what, Object obj, long delay) {
		mEventHub.sendMessageDelayed(Message.obtain(null, what, obj), delay);
	}
	
	public void removeMessages(int what) {
		mEventHub.removeMessages(what);
	}
	
	public void removeMessages() {
		mEventHub.removeMessages();
	}
	
	@Override
	public void uninitialize() {
		// Clearing and then blocking under the hub's own lock, the same one its methods take,
		// means no send slips in between.
		synchronized (mEventHub) {
			mEventHub.removeMessages();
			mEventHub.blockMessages();
		}
		
		Log.d(TAG, "serviceCoreThread " + serviceCoreThread);
		
		// Force exit the thread
		if (serviceCoreThread != null) {
			serviceCoreThread.quit();
		}
		caller.cleanup();
	}
	
	private void doInstall() {
		mInstaller.doInstall(this.mContext);
	}
	
	void doLogin(Profile profile) {
		caller.login(profile, mContext);
	}
	
	void doLogout() {
		caller.logout(mContext);
	}
	
	void prepareLogin() {
		caller.bindService(mContext);
	}
	
	@Override
	public int login(String IMSI, String user, String password, int osdep) {
		Log.d(TAG, "login/3");
		Profile profile = new Profile(IMSI, user, password);
		Log.d(TAG, "profile " + profile);
		
		sendMessage(EventHub.DO_LOGIN, profile);
		
		// Returns LOGGING_IN (4) at once; the outcome shows later through getStatus, after
		// DO_LOGIN has run on the core thread.
		return CoreState.LOGGING_IN;
	}
	
	public void checkInstall() {
		sendMessage(EventHub.CHECK_INSTALL);
	}
	
	public void changeAuth(String user, String password, String oldPassword) {
		throw new RuntimeException("TODO");
	}
	
	@Override
	public int cancelLogin() {
		// Runs on the calling thread rather than through the queue, as do modifyProfile, getReason
		// and getProfile.
		return caller.cancelLogin();
	}
	
	@Override
	public int logout() {
		Log.d(TAG, "logout");
		sendMessage(EventHub.REQUEST_LOGOUT);
		// Returns READY before the queued unbind has run.
		return CoreState.READY;
	}
	
	@Override
	public int getStatus() {
		int ret = CoreState.toClientStatus(state);
		Log.d(TAG, "getStatus " + ret);
		return ret;
	}
	
	@Override
	public int modifyProfile(String IMSI, String username, String password) {
		
		return caller.modify(IMSI, username, password);
	}
	
	@Override
	public List getReason() {
		
		return caller.getReason();
	}
	
	public ServiceInstaller getInstaller() {
		return mInstaller;
	}
	
	public ServiceCaller getCaller() {
		return caller;
	}
	
	@Override
	public int initialize() {
		Log.d(TAG, "checkInstall");
		checkInstall();
		Log.d(TAG, "waitInstallStatus");
		// Polls every 500 ms for up to 60000 ms; a timeout with nothing installed returns
		// NOT_INSTALLED (0) and ends in the first case.
		int installStatus = waitInstallStatus(this, 60000);
		// Every outcome but INSTALL_SUCCESS prints an EXIT line and returns CONNECTING_SERVICE
		// without binding; a status not listed here falls through to binding.
		switch (installStatus) {
		case InstallStatus.NOT_INSTALLED:
			exit("not installed");
			return CoreState.CONNECTING_SERVICE;
		case InstallStatus.INSTALL_SUCCESS:
			print("install successful");
			break;
		case InstallStatus.INSTALL_FAIL:
			exit("install failed");
			return CoreState.CONNECTING_SERVICE;
		case InstallStatus.INSTALL_ABANDON:
			exit("install cancelled");
			return CoreState.CONNECTING_SERVICE;
		case InstallStatus.INSTALL_CONFLICT:
			exit("install conflict");
			return CoreState.CONNECTING_SERVICE;
		}
		
		// Binds directly on this thread rather than through PREPARE_LOGIN; readiness comes from
		// onServiceConnected setting serviceReady.
		caller.bindService(mContext);
		int ready = waitServiceReady(this, 60000);
		if (CoreState.READY == ready) {
			return CoreState.READY;
		} else {
			return CoreState.CONNECTING_SERVICE;
		}
	}
	
	public boolean isServiceReady() {
		return serviceReady;
	}
	
	public void setServiceReady(boolean serviceReady) {
		this.serviceReady = serviceReady;
	}
	
	public Boolean getServiceInstalled() {
		return serviceInstalled;
	}
	
	public void setServiceInstalled(Boolean serviceInstalled) {
		this.serviceInstalled = serviceInstalled;
	}
	
	@Override
	public int eWalkLogout() {
		Log.d(TAG, "eWalkLogout");
		sendMessage(EventHub.REQUEST_EWALK_LOGOUT);
		return CoreState.READY;
	}
	
	void doEWalkLogout() {
		caller.eWalkLogout(mContext);
	}
	
	public int getInstallStatus() {
		return this.mInstaller.getInstallStatus();
	}
	
	/**
	 * Returns the first status other than NOT_INSTALLED, or the last one read when time runs out;
	 * an interrupt is logged and polling goes on.
	 */
	int waitInstallStatus(ServiceCore core, long timeout) {
		long now = System.currentTimeMillis();
		long end = now + timeout;
		int status = -1;
		while (now < end) {
			status = core.getInstallStatus();
			Log.d(TAG, "getInstallStatus " + status);
			if (status != InstallStatus.NOT_INSTALLED) {
				break;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			now = System.currentTimeMillis();
		}
		return status;
	}
	
	/**
	 * Returns true as soon as serviceReady is set, otherwise the last value read, false, or null
	 * if timeout is not positive.
	 */
	Boolean isServiceReadyWithin(ServiceInterface serviceCore, long timeout) {
		long now = System.currentTimeMillis();
		long end = now + timeout;
		Boolean ready = null;
		while (now < end) {
			ready = this.isServiceReady();
			if (null != ready && ready) {
				return true;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			now = System.currentTimeMillis();
		}
		return ready;
	}
	
	void exit(String txt) {
		// Only prints and stops nothing, so initialize returns on its own after calling it.
		this.print("EXIT: " + txt);
	}
	
	void print(String txt) {
		// The Context must implement MsgDisplayer, or this cast throws ClassCastException; the
		// text goes as obj of a message with what 0.
		MsgDisplayer disp = (MsgDisplayer) mContext;
		Handler handler = disp.getMsgHandler();
		Message message = handler.obtainMessage(0, txt);
		handler.sendMessage(message);
	}
	
	@Override
	public List getProfile(String IMSI) {
		return caller.getProfile(IMSI);
	}
	
	/**
	 * Returns CoreState.READY as soon as serviceReady is set, checking every 500 ms, or 0 on
	 * timeout, which initialize treats as not ready.
	 */
	int waitServiceReady(ServiceInterface serviceCore, long timeout) {
		long now = System.currentTimeMillis();
		long end = now + timeout;
		int ret = 0;
		while (now < end) {
			boolean ready = this.isServiceReady();
			Log.d(TAG, "isServiceReady " + ready);
			if (ready) {
				return CoreState.READY;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			now = System.currentTimeMillis();
		}
		return ret;
	}
}
