/*
 * Keeps the session in private SharedPreferences: the bearer token, a copy of the user's fields
 * and an offset between the server and device clocks. saveSession stores a new login. saveUser
 * refreshes the user and, when it is given a parseable server time, updates the offset. The expiry
 * checks compare the stored harian and premium times against the device clock shifted by that
 * offset.
 */
package id.selnorio.app.net

import android.content.Context
import id.selnorio.app.util.parseToEpochMs

class SessionStore(context: Context) {

    private val prefs = context.getSharedPreferences("selnorio_prefs", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) {
            // Null or blank removes the key, so the getter then returns null rather than a blank
            // string.
            if (value.isNullOrBlank()) prefs.edit().remove(KEY_TOKEN).apply()
            else prefs.edit().putString(KEY_TOKEN, value).apply()
        }

    fun saveSession(newToken: String, user: Api.User) {
        this.token = newToken
        saveUserFields(user)
    }

    fun saveUser(user: Api.User, serverNowRaw: String?) {
        saveUserFields(user)
        val serverNowMs = parseToEpochMs(serverNowRaw)
        if (serverNowMs != null) {
            // For example, a server time of 1,000,010,000 and a device time of 1,000,000,000 store
            // an offset of 10,000, which effectiveNowMs adds back.
            val offset = serverNowMs - System.currentTimeMillis()
            prefs.edit().putLong(KEY_SERVER_OFFSET, offset).apply()
        }
    }

    private fun saveUserFields(user: Api.User) {
        prefs.edit()
            .putLong(KEY_USER_ID, user.id)
            .putString(KEY_EMAIL, user.email)
            .putString(KEY_USERNAME, user.username)
            .putString(KEY_HARIAN_UNTIL, user.harianUntil)
            .putString(KEY_PREMIUM_UNTIL, user.premiumUntil)
            .putBoolean(KEY_CAN_STREAM, user.canStream)
            .putBoolean(KEY_CAN_DOWNLOAD, user.canDownload)
            .putBoolean(KEY_IS_GUEST, user.isGuest)
            .apply()
    }

    fun cachedUser(): Api.User? {
        val id = prefs.getLong(KEY_USER_ID, 0L)
        // Returns null only when the id is 0 and no username was ever written.
        if (id == 0L && !prefs.contains(KEY_USERNAME)) return null
        return Api.User(
            id = id,
            email = prefs.getString(KEY_EMAIL, "") ?: "",
            username = prefs.getString(KEY_USERNAME, "") ?: "",
            harianUntil = prefs.getString(KEY_HARIAN_UNTIL, "") ?: "",
            premiumUntil = prefs.getString(KEY_PREMIUM_UNTIL, "") ?: "",
            canStream = prefs.getBoolean(KEY_CAN_STREAM, false),
            canDownload = prefs.getBoolean(KEY_CAN_DOWNLOAD, false),
            isGuest = prefs.getBoolean(KEY_IS_GUEST, false),
        )
    }

    fun clear() {
        // Removes every entry in selnorio_prefs, including the token and the clock offset.
        prefs.edit().clear().apply()
    }

    /** Offset (ms) to add to System.currentTimeMillis() so it matches the server clock. */
    val serverOffsetMs: Long
        get() = prefs.getLong(KEY_SERVER_OFFSET, 0L)

    fun effectiveNowMs(): Long = System.currentTimeMillis() + serverOffsetMs

    fun premiumExpiryMs(): Long? = parseToEpochMs(prefs.getString(KEY_PREMIUM_UNTIL, ""))

    fun harianExpiryMs(): Long? = parseToEpochMs(prefs.getString(KEY_HARIAN_UNTIL, ""))

    /**
     * A null expiry counts as inactive, and an expiry equal to effective now is already inactive.
     */
    fun isPremiumActive(): Boolean = premiumExpiryMs()?.let { it > effectiveNowMs() } ?: false

    fun isHarianActive(): Boolean = harianExpiryMs()?.let { it > effectiveNowMs() } ?: false

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USER_ID = "user_id"
        const val KEY_EMAIL = "email"
        const val KEY_USERNAME = "username"
        const val KEY_HARIAN_UNTIL = "harian_until"
        const val KEY_PREMIUM_UNTIL = "premium_until"
        const val KEY_CAN_STREAM = "can_stream"
        const val KEY_CAN_DOWNLOAD = "can_download"
        const val KEY_IS_GUEST = "is_guest"
        const val KEY_SERVER_OFFSET = "server_offset_ms"
    }
}
