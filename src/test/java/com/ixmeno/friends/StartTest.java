package com.ixmeno.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixmeno.friends.ui.LoginActivity;
import com.ixmeno.lib.exchange.SettingsExchange;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void appStartsAndShowsLogin() throws Exception {
		assertEquals("friends", SettingsExchange.IDENT_APP);
		LoginActivity oActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNotNull(oActivity.findViewById(R.id.btn_login_guest));
		waitFor("ping", () -> oServer.getPingCount() > 0);
	}
}
