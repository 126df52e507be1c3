// Stand-in for Firebase Auth (not served here): the result type of a sign-in Task.
package com.google.firebase.auth;

/**
 * Empty here, while Firebase's AuthResult gives the signed-in user through getUser.
 */
public interface AuthResult {}
