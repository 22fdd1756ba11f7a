/*
 * Keeps the signed-in account in memory and mirrors it into Store under Constants.ACCOUNT.
 * getAccount loads it lazily from Store, and the token, uid, login and MQTT getters derive from
 * it, giving "", 0, false or null when there is no account.
 */
package com.quavomex.brid.windows;

import com.quavomex.brid.windows.model.Account;
import com.quavomex.brid.windows.model.MqttInfo;
import com.quavomex.brid.windows.util.Store;
import com.google.gson.reflect.TypeToken;

import timber.log.Timber;

public class AppStore {
	private Account account;
	private WRCApplication app;

	public AppStore(WRCApplication app) {
		this.app = app;
	}

	public void setAccount(Account account) {
		this.account = account;
		// A Store write failure is only logged; the in-memory account has already changed.
		try {
			Store.setObject(Constants.ACCOUNT, account);
		} catch (Exception e) {
			Timber.e(e, "error: setAccount");
		}
	}

	public String getUserToken() {
		return getAccount() == null ? "" : getAccount().getToken();
	}

	public long getUid() {
		return getAccount() == null ? 0 : getAccount().getUid();
	}

	public Account getAccount() {
		// While the field is null, every call tries Store again; read errors are logged and leave
		// null.
		if (account == null) {
			try {
				account = Store.getObject(Constants.ACCOUNT, new TypeToken<Account>() {
				}.getType());
			} catch (Exception e) {
				Timber.e(e, "error: getAccount");
			}
		}
		return account;
	}

	public boolean isLogin() {
		return getAccount() != null;
	}

	public MqttInfo getMqttInfo() {
		Account account = getAccount();
		if (account == null) {
			return null;
		}
		return account.getMqtt();
	}
}
