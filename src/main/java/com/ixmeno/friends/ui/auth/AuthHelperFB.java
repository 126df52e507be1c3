/*
 * Connects a Facebook login button to Firebase sign-in for the hosting LoginActivity. Construction
 * sets up the Facebook SDK and creates a callback manager. It registers a login callback on the
 * shared LoginManager and binds the button to a login request. The activity must pass its
 * onActivityResult calls to this helper so the callback manager can deliver the login outcome. On
 * success the Facebook access token becomes a Firebase credential and is signed in through the
 * activity's mAuth. Cancellation, SDK errors and a failed Firebase sign-in all go to
 * onUserLoginFailed, while a successful Firebase sign-in produces no call from this class.
 */
package com.ixmeno.friends.ui.auth;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.ixmeno.friends.R;
import com.ixmeno.friends.ui.LoginActivity;
import com.ixmeno.lib.exchange.SettingsExchange;
import com.ixmeno.lib.exchange.common.Log;

import java.util.Arrays;

public class AuthHelperFB
{
	/**
	 * Hosts the button, owns the Firebase auth instance used for sign-in and receives every
	 * failure report.
	 */
	private final LoginActivity oParent;
	/**
	 * Assigned during construction; onActivityResult relies on it to route Facebook results back
	 * into the registered callback.
	 */
	private CallbackManager mCallbackManager;

	public AuthHelperFB(LoginActivity oActivity)
	{
	    oParent = oActivity;
	    
	    init();
	}
	
	private void init()
	{
		// Runs before the other Facebook SDK calls in this class, which depend on the SDK having a
		// context.
		FacebookSdk.sdkInitialize(oParent.getApplicationContext());
        
        mCallbackManager = CallbackManager.Factory.create();
        // The callback fires only for results passed through this same callback manager, so
        // onActivityResult must forward to it.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (SettingsExchange.toLog) Log.d("facebook:onSuccess:" + loginResult);
                // Only the success path continues to Firebase, and any later failure is reported
                // from the completion listener below.
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.d("facebook:onCancel");
                oParent.onUserLoginFailed("Отмена входа.");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("facebook:onError", error);
                oParent.onUserLoginFailed("Ошибка входа: "+error.toString());
            }
        });
        
		// The activity layout must contain this button; if it is missing, findViewById returns
		// null and the next line throws NullPointerException.
		View oLoginButton = oParent.findViewById(R.id.btn_login_fb);
	    oLoginButton.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View view)
			{
				// Requests email and public_profile, and the outcome comes back through
				// onActivityResult into the callback registered above.
				LoginManager.getInstance().logInWithReadPermissions(oParent, Arrays.asList("email", "public_profile"));
			}
		});
	}

	private void handleFacebookAccessToken(AccessToken token)
	{
	    if (SettingsExchange.toLog) Log.d("handleFacebookAccessToken:" + token);


	    AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
	    // Binding the listener to the activity means it is removed when the activity stops, so a
	    // late result is not delivered to a stopped screen.
	    oParent.mAuth.signInWithCredential(credential)
	            .addOnCompleteListener(oParent, new OnCompleteListener<AuthResult>() {
	                @Override
	                public void onComplete(@NonNull Task<AuthResult> task) {
	                    if (SettingsExchange.toLog) Log.d("signInWithCredential:onComplete:" + task.isSuccessful());

	                    // Success is not handled here, so anything that follows a completed
	                    // sign-in has to be driven outside this class.
	                    if (!task.isSuccessful())
	                    {
	                        Log.w("signInWithCredential", task.getException());
	                        oParent.onUserLoginFailed("Ошибка входа: "+task.getException().toString());
	                    }
	                }
	            });
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns true when the callback manager recognised and consumed the result, letting the
		// caller skip other handlers.
		return mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

}
