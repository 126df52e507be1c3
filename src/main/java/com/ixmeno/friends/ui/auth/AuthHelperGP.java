/*
 * Connects a Google sign-in button to Firebase sign-in for the hosting LoginActivity. init
 * requests an ID token for the app's web client id, plus email and profile. It builds a
 * GoogleApiClient auto-managed by the activity and makes the button launch the sign-in intent
 * under RC_SIGN_IN. The activity passes results to onActivityResult, which turns a successful
 * account's ID token into a Firebase credential. A failed Google sign-in or client connection
 * reports to onUserLoginFailed and calls initAuthHelpers(true), while a failed Firebase sign-in
 * only reports.
 */
package com.ixmeno.friends.ui.auth;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.ixmeno.friends.R;
import com.ixmeno.friends.ui.LoginActivity;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.Log;

public class AuthHelperGP implements GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Identifies this helper's sign-in result; onActivityResult ignores every other code, so this
	 * value must not collide with codes other flows use.
	 */
	private static final int RC_SIGN_IN = 6754;
	private final LoginActivity oParent;
	private GoogleApiClient mGoogleApiClient;

	public AuthHelperGP(LoginActivity oActivity)
	{
	    oParent = oActivity;
	    
	    init();
	}
	
	private void init()
	{
		// The ID token is required because firebaseAuthWithGoogle builds the Firebase credential
		// from acct.getIdToken().
		GoogleSignInOptions oSign = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
	    .requestIdToken(oParent.getString(R.string.default_web_client_id))
	    .requestEmail()
	    .requestProfile()
	    .build();
		
	    
	    // Auto-management ties the client's connect and disconnect to the activity lifecycle and
	    // sends unresolved connection errors to onConnectionFailed below.
	    mGoogleApiClient = new GoogleApiClient.Builder(oParent)
	            .enableAutoManage(oParent /* FragmentActivity */, this /* OnConnectionFailedListener */)
	    		.addApi(Auth.GOOGLE_SIGN_IN_API, oSign)
	            .build();
		
		View oLoginButton = oParent.findViewById(R.id.btn_login_gplus);
	    oLoginButton.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View view)
			{
		        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		        // The result comes back to the activity tagged with RC_SIGN_IN and must be
		        // forwarded to onActivityResult.
		        oParent.startActivityForResult(signInIntent, RC_SIGN_IN);
			}
		});
	}

	private void firebaseAuthWithGoogle(GoogleSignInAccount acct)
	{
	    if (SettingsExchange.toLog) Log.d("firebaseAuthWithGoogle:" + acct.getId());

	    // Only the ID token is passed; the access-token argument is null.
	    AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
	    oParent.mAuth.signInWithCredential(credential).addOnCompleteListener(oParent, new OnCompleteListener<AuthResult>() {
	        @Override
	        public void onComplete(@NonNull Task<AuthResult> task) {
	            if (SettingsExchange.toLog) Log.d("signInWithCredential:onComplete:" + task.isSuccessful());

	            if (!task.isSuccessful())
	            {
	                Log.w("signInWithCredential", task.getException());
	                // Unlike the Google failure path, this only reports and does not call
	                // initAuthHelpers.
	                oParent.onUserLoginFailed("Authentication failed.");
	            }
	        }
	    });
	}
	
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent oData)
	{
		// Stays false for any other request code, telling the caller the result was not handled
		// here.
		boolean bOk = false;
		if (requestCode == RC_SIGN_IN)
		{
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(oData);
			if (result.isSuccess())
			{
		        GoogleSignInAccount acct = result.getSignInAccount();
		        firebaseAuthWithGoogle(acct);
			}
			else
			{
				// initAuthHelpers(true) runs before the failure is reported, which is the reverse
				// of the order in onConnectionFailed.
				oParent.initAuthHelpers(true);
			    // Google Sign In failed, update UI appropriately
				if(SettingsExchange.toLog) Log.d("Authentication failed: "+result);
				oParent.onUserLoginFailed("Authentication failed: "+result.toString());
			}
			
			// Set to true even when sign-in failed, because the result belonged to this helper and
			// was handled.
			bOk = true;
		}
		return bOk;
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult oError)
	{
		// Reports the error first and then calls initAuthHelpers(true).
		oParent.onUserLoginFailed("Connection failed: " + oError.toString());
	    oParent.initAuthHelpers(true);
	}

}
