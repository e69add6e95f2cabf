// Stand-in for Google Sign-In's account: the Identity stand-in gives it the authorized email.
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount(val email: String?)
