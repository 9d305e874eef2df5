// Stand-in for the authentication service app (package com.chinamobile.g3wlan), a sign-in
// service that is not rebuilt here: it keeps profiles and one status in memory so that the
// library's calls do real work in tests and the example.
package com.chinamobile.g3wlan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.chinamobile.g3wlan.export.G3WlanStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class G3WlanSrv extends Service {
	private final Map<String, String[]> profiles = new HashMap<String, String[]>();
	private final List<String> reasons = new ArrayList<String>();
	private int status = G3WlanStatus.READY;

	private final IG3WlanSrv.Stub binder = new IG3WlanSrv.Stub() {
		@Override
		public int login(String IMSI, String user, String password) {
			synchronized (profiles) {
				String[] stored = profiles.get(IMSI);
				if (TextUtils.isEmpty(user)) {
					if (stored == null) {
						return status = G3WlanStatus.AUTH_DATA_REQUIRED;
					}
					user = stored[0];
					password = stored[1];
				}
				if (stored != null && !TextUtils.equals(stored[1], password)) {
					reasons.add("wrong password for user " + user);
					return status = G3WlanStatus.LOGIN_FAIL;
				}
				profiles.put(IMSI, new String[] { user, password });
				return status = G3WlanStatus.LOGGED_IN;
			}
		}

		@Override
		public int cancelLogin() {
			synchronized (profiles) {
				if (status != G3WlanStatus.LOGGED_IN) {
					status = G3WlanStatus.READY;
				}
				return status;
			}
		}

		@Override
		public int eWalkLogout() {
			synchronized (profiles) {
				if (status == G3WlanStatus.LOGGED_IN) {
					status = G3WlanStatus.READY;
				}
				return status;
			}
		}

		@Override
		public int getStatus() {
			synchronized (profiles) {
				return status;
			}
		}

		@Override
		public int modify(String IMSI, String user, String password) {
			synchronized (profiles) {
				if (TextUtils.isEmpty(user)) {
					return 0;
				}
				profiles.put(IMSI, new String[] { user, password });
				return 1;
			}
		}

		@Override
		public List getProfile(String IMSI) {
			synchronized (profiles) {
				String[] stored = profiles.get(IMSI);
				List<String> ret = new ArrayList<String>();
				if (stored != null) {
					ret.add(stored[0]);
					ret.add(stored[1]);
				}
				return ret;
			}
		}

		@Override
		public List getReason() {
			synchronized (profiles) {
				return new ArrayList<String>(reasons);
			}
		}

		@Override
		public boolean isOnline() {
			synchronized (profiles) {
				return status == G3WlanStatus.LOGGED_IN;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
