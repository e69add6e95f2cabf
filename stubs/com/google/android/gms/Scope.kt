// Stand-in for Google Play services' Scope: a requested OAuth scope, as the Identity stand-in takes it.
package com.google.android.gms.common.api

class Scope(val uri: String)
