/*
 * Stand-in for Google Identity authorization (a sign-in service, run by Google Play services,
 * which is not here): only the members qLog calls. authorize grants an access token for the
 * account the request names or, when it sets a prompt, for the first "com.google" account in
 * AccountManager; with no account there is no token. A token stays the same for its account until
 * clearToken drops it. A token goes stale after qlog.token.lifetime.ms milliseconds (a system
 * property; no limit by default), and the Drive stand-in refuses stale and unknown tokens.
 */
package com.google.android.gms.auth.api.identity

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import java.util.UUID

class AuthorizationRequest(val scopes: List<Scope>, val prompt: Int?, val account: Account?) {
    class Builder {
        private var scopes = listOf<Scope>()
        private var prompt: Int? = null
        private var account: Account? = null
        fun setRequestedScopes(scopes: List<Scope>) = apply { this.scopes = scopes }
        fun setPrompt(prompt: Int) = apply { this.prompt = prompt }
        fun setAccount(account: Account) = apply { this.account = account }
        fun build() = AuthorizationRequest(scopes, prompt, account)
    }
    companion object { fun builder() = Builder() }
}

class AuthorizationResult(val accessToken: String?, private val email: String?) {
    fun hasResolution() = false
    fun toGoogleSignInAccount(): GoogleSignInAccount? = email?.let(::GoogleSignInAccount)
}

class ClearTokenRequest(val token: String) {
    class Builder {
        private var token = ""
        fun setToken(token: String) = apply { this.token = token }
        fun build() = ClearTokenRequest(token)
    }
    companion object { fun builder() = Builder() }
}

class AuthorizationClient(private val context: Context) {
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        val email = if (request.prompt != null) {
            AccountManager.get(context).getAccountsByType("com.google").firstOrNull()?.name
        } else {
            request.account?.name
        }
        return Task(AuthorizationResult(email?.let(GrantedTokens::tokenFor), email))
    }

    fun clearToken(request: ClearTokenRequest): Task<Void?> {
        GrantedTokens.drop(request.token)
        return Task(null)
    }
}

object Identity {
    fun getAuthorizationClient(context: Context) = AuthorizationClient(context)
}

/** The tokens this stand-in has granted: account to token, and token to the time it was granted. */
object GrantedTokens {
    private val byAccount = mutableMapOf<String, String>()
    private val grantedAt = mutableMapOf<String, Long>()

    @Synchronized
    fun tokenFor(email: String): String = byAccount.getOrPut(email) {
        UUID.randomUUID().toString().also { grantedAt[it] = System.currentTimeMillis() }
    }

    @Synchronized
    fun drop(token: String) {
        grantedAt.remove(token)
        byAccount.values.remove(token)
    }

    @Synchronized
    fun isValid(token: String): Boolean {
        val at = grantedAt[token] ?: return false
        val lifetime = System.getProperty("qlog.token.lifetime.ms")?.toLongOrNull() ?: return true
        return System.currentTimeMillis() - at < lifetime
    }
}
