/*
 * Hands the exchange library this app's configuration before it starts. The three server endpoints
 * share one scheme, host and port from resources and differ only by a path resource. The overrides
 * supply the login screen as the portal class, the notification icon, the analytics, TJ, edition
 * and ad strings, and a GCM switch that is always on.
 */
package com.ixmeno.friends;

import com.ixmeno.friends.ui.LoginActivity;
import com.ixmeno.lib.exchange.ProtoApplication;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.Servers;

/**
 * Приложение: адреса серверов и ключи для библиотеки обмена
 */
public class FriendsApplication extends ProtoApplication {

	@Override
	public void onCreate() {
		// адреса серверов задаются до запуска библиотеки
		SettingsExchange.SERVER_MAIN = getServer(R.string.server_path_main);
		SettingsExchange.SERVER_PIC = getServer(R.string.server_path_pic);
		SettingsExchange.SERVER_NEZABUDKA = getServer(R.string.server_path_ping);
		super.onCreate();
	}

	/**
	 * Builds one endpoint from the shared scheme, host and port resources plus the given path
	 * resource, so changing the host resource moves all three servers together.
	 */
	private Servers getServer(int nPathRes) {
		return new Servers(getString(R.string.server_scheme), getString(R.string.server_host),
				getResources().getInteger(R.integer.server_port), getString(nPathRes));
	}

	@Override
	protected Class<?> getPortalClass() {
		// LoginActivity is the portal class the library is given.
		return LoginActivity.class;
	}

	@Override
	public int getNotificationIcon() {
		return R.drawable.logo_transp;
	}

	@Override
	protected String getGA_ID() {
		return getString(R.string.ga_id);
	}

	@Override
	protected String getTJ_ID() {
		return getString(R.string.tj_id);
	}

	@Override
	protected String getTJ_KEY() {
		return getString(R.string.tj_key);
	}

	@Override
	protected String getEDIT() {
		return getString(R.string.edition);
	}

	@Override
	protected String getAD_PACK() {
		return getString(R.string.ad_key);
	}

	@Override
	protected boolean getIfGCMEnabled() {
		return true;
	}
}
