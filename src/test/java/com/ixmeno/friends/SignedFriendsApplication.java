/*
 * Test Application that puts a fixed signature on the package info held by Robolectric's package
 * manager, then runs FriendsApplication's startup unchanged.
 */
package com.ixmeno.friends;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/**
 * Test host only: Robolectric installs the package unsigned, a phone never does. Presents a
 * signature, as on a phone, then starts the app as it is.
 */
public class SignedFriendsApplication extends FriendsApplication {

	@Override
	public void onCreate() {
		shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
				new Signature[] {new Signature("308201dd30820146020101300d06092a864886f70d010105050030373116")};
		// Called after the signature is set, so startup code that reads the package signatures
		// finds one.
		super.onCreate();
	}
}
