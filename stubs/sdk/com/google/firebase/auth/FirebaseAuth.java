// Stand-in for Firebase Auth (not served here): signs in with credentials whose token was issued
// by the Facebook or Google sign-in stand-in (see ProviderTokens). Auth state listeners are told
// synchronously; the returned Task calls its listeners on the main looper.
// One instance per FirebaseApp, so the signed-in user does not outlive the Application.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * There is no signOut, unlike Firebase Auth, so a user stays signed in until a new FirebaseAuth is
 * made.
 */
public class FirebaseAuth
{
	public interface AuthStateListener
	{
		void onAuthStateChanged(FirebaseAuth firebaseAuth);
	}

	private static FirebaseAuth oInstance;

	private final FirebaseApp oApp;
	private final List<AuthStateListener> aListeners = new CopyOnWriteArrayList<AuthStateListener>();
	private volatile FirebaseUser oCurrentUser;

	private FirebaseAuth(FirebaseApp oApp)
	{
		this.oApp = oApp;
	}

	public static synchronized FirebaseAuth getInstance()
	{
		FirebaseApp oApp = null;
		try
		{
			oApp = FirebaseApp.getInstance();
		}
		catch (IllegalStateException e)
		{
			// not initialized yet: an instance of its own
		}
		if (oInstance == null || oInstance.oApp != oApp)
			oInstance = new FirebaseAuth(oApp);
		return oInstance;
	}

	public FirebaseUser getCurrentUser()
	{
		return oCurrentUser;
	}

	public Task<AuthResult> signInWithCredential(AuthCredential oCredential)
	{
		FirebaseUser oUser = ProviderTokens.find(oCredential);
		if (oUser == null)
			return Tasks.forException(new Exception("The supplied auth credential is malformed or has expired."));
		oCurrentUser = oUser;
		notifyListeners();
		return Tasks.forSuccess();
	}

	/** The new listener is told the current state right away. */
	public void addAuthStateListener(AuthStateListener oListener)
	{
		aListeners.add(oListener);
		// Called synchronously on the caller's thread, while Firebase posts this first callback to
		// the main thread.
		oListener.onAuthStateChanged(this);
	}

	public void removeAuthStateListener(AuthStateListener oListener)
	{
		aListeners.remove(oListener);
	}

	private void notifyListeners()
	{
		for (AuthStateListener oListener : aListeners)
			oListener.onAuthStateChanged(this);
	}
}
