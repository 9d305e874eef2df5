/*
 * Gives the library a main-looper Handler that appends each message's obj, one per line, to a
 * TextView filling the activity; tests read the text back through getMessageView.
 */
package com.chinamobile.g3wlan.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.chinamobile.g3wlan.export.MsgDisplayer;

/** The app's side: shows each message that the library reports, one a line. */
public class ExampleActivity extends Activity implements MsgDisplayer {
	private TextView text;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// text is set only in onCreate, so messages must be handled after it; a null obj
			// appends the word null.
			text.append(msg.obj + "\n");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		text = new TextView(this);
		setContentView(text);
	}

	public TextView getMessageView() {
		return text;
	}

	@Override
	public Handler getMsgHandler() {
		return handler;
	}
}
