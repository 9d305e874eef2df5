/*
 * The Context given to ServiceCore must implement this; ServiceCore.print posts text to its
 * handler.
 */
package com.chinamobile.g3wlan.export;

import android.os.Handler;

public interface MsgDisplayer {
	Handler getMsgHandler();
}
