// Stand-in for Google Sign-In of Play services (not served here): the outcome of a sign-in;
// successful when it has an account.
package com.google.android.gms.auth.api.signin;

/**
 * There is no getStatus here, unlike Play services; success means only having an account.
 */
public class GoogleSignInResult
{
	private final GoogleSignInAccount oAccount;

	GoogleSignInResult(GoogleSignInAccount oAccount)
	{
		this.oAccount = oAccount;
	}

	public boolean isSuccess()
	{
		return oAccount != null;
	}

	public GoogleSignInAccount getSignInAccount()
	{
		return oAccount;
	}

	@Override
	public String toString()
	{
		return "GoogleSignInResult{" + (isSuccess() ? "success, id=" + oAccount.getId() : "failed: no account (sign-in canceled)") + "}";
	}
}
