// Stand-in for Google Sign-In of Play services (not served here): what the sign-in asks for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions
{
	/**
	 * Asks for no profile, while the Play services default requests the user id and basic profile.
	 */
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false, false);

	private final String sServerClientId;
	private final boolean bEmail;
	private final boolean bProfile;

	private GoogleSignInOptions(String sServerClientId, boolean bEmail, boolean bProfile)
	{
		this.sServerClientId = sServerClientId;
		this.bEmail = bEmail;
		this.bProfile = bProfile;
	}

	public static final class Builder
	{
		private String sServerClientId;
		private boolean bEmail;
		private boolean bProfile;

		public Builder(GoogleSignInOptions oOptions)
		{
			sServerClientId = oOptions.sServerClientId;
			bEmail = oOptions.bEmail;
			bProfile = oOptions.bProfile;
		}

		public Builder requestIdToken(String sServerClientId)
		{
			this.sServerClientId = sServerClientId;
			return this;
		}

		public Builder requestEmail()
		{
			bEmail = true;
			return this;
		}

		public Builder requestProfile()
		{
			bProfile = true;
			return this;
		}

		public GoogleSignInOptions build()
		{
			return new GoogleSignInOptions(sServerClientId, bEmail, bProfile);
		}
	}
}
