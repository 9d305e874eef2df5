/*
 * Handler on the shared core thread that receives ServiceCore's INITIALIZE message and calls
 * _initialize there, so EventHub's handler is built on that thread; other codes are ignored.
 */
package com.chinamobile.g3wlan.export;

import android.os.Handler;
import android.os.Message;

class ServiceCoreHandler extends Handler {
	final ServiceCore.ServiceCoreThread owner;
	
	ServiceCoreHandler(ServiceCore.ServiceCoreThread thread) {
		owner = thread;
	}
	
	@Override
	public void handleMessage(Message msg) {
		int callbackType = msg.what;
		
		switch (callbackType) {
		case ServiceCore.ServiceCoreThread.INITIALIZE: // posted by the ServiceCore constructor
			ServiceCore core = (ServiceCore) msg.obj;
			core._initialize();
			
			break;
		}
	}
}
