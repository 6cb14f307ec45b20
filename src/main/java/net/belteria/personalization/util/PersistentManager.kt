/*
 * Stores LoginParameters as backendJson text under one key in a private preferences file, and
 * reads, replaces and removes it there.
 */
package net.belteria.personalization.util

import android.content.Context
import net.belteria.personalization.data.LoginParameters

/** Keeps the login in the caller's context's SharedPreferences, so it outlives restarts of the app. */
class PersistentManager(context: Context) {
    private val preferences = context.getSharedPreferences("net.belteria.personalization", Context.MODE_PRIVATE)

    fun getLoginParameters(): LoginParameters? = preferences.getString(LOGIN, null)?.let {
        // Stored text that no longer decodes yields null, the same as nothing stored.
        runCatching { backendJson.decodeFromString<LoginParameters>(it) }.getOrNull()
    }

    fun save(loginParameters: LoginParameters) {
        // commit writes synchronously, so the login is stored by the time save returns.
        preferences.edit().putString(LOGIN, backendJson.encodeToString(loginParameters)).commit()
    }

    fun clear() {
        preferences.edit().remove(LOGIN).commit()
    }

    private companion object {
        const val LOGIN = "loginParameters"
    }
}
