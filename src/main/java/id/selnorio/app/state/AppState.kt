package id.selnorio.app.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import id.selnorio.app.net.Api
import id.selnorio.app.net.SessionStore
import org.json.JSONException

/**
 * App-wide state + navigasi: tab root + tumpukan sub-layar yang di-push di atas tab.
 * Back di sub-layar = pop; tab TIDAK reset.
 */
class AppState(val sessionStore: SessionStore) {
    var me by mutableStateOf(sessionStore.cachedUser()); private set

    /** Reaktif terhadap token (boot/login/logout). */
    var token by mutableStateOf(sessionStore.token); private set
    var booting by mutableStateOf(true)

    /** Tab root aktif (Katalog/Paket/History/Unduhan/Akun). */
    var tab by mutableStateOf<Dest>(Dest.Katalog); private set

    /**
     * Tumpukan sub-layar DI ATAS [tab]. Kosong = user di root tab. Non-kosong = user di
     * sub-layar; back = pop, tab TIDAK reset.
     */
    var stack by mutableStateOf<List<Dest>>(emptyList()); private set

    /** Sub-layar yang sedang tampil (puncak [stack]) atau tab root kalau stack kosong. */
    val current: Dest get() = stack.lastOrNull() ?: tab

    var toast by mutableStateOf<String?>(null)

    /**
     * Logged in needs both a cached user and a non-blank token. A cached user without a token does
     * not count.
     */
    val isLoggedIn: Boolean get() = me != null && !token.isNullOrBlank()

    // ── navigasi: push/pop per-tab + reset stack ──────────────────
    /** Push sub-layar di atas tab. */
    fun open(dest: Dest) { stack = stack + dest }
    /** Back: pop satu sub-layar. true kalau tadi ada yg di-pop (konsumsi back). */
    fun back(): Boolean {
        // Returns false on an empty stack, so the caller can handle back at the root.
        return if (stack.isNotEmpty()) { stack = stack.dropLast(1); true } else false
    }
    /** Pindah ke tab root lain, stack ikut kosong. */
    fun switchTab(dest: Dest) { stack = emptyList(); tab = dest }
    /** Ganti layar puncak tanpa nambah stack. Kalau stack kosong = push ke atas root. */
    fun replaceTop(dest: Dest) {
        // On an empty stack the root tab stays and dest is pushed above it.
        stack = if (stack.isEmpty()) listOf(dest) else stack.dropLast(1) + dest
    }
    /** Reset ke tab root. */
    fun popToTab() { stack = emptyList() }

    /** Muat sesi tersimpan → refresh user bila ada token. */
    suspend fun boot() {
        val t = token
        // The stored token is given to Api before refreshMe, so the me request carries it.
        if (!t.isNullOrBlank()) { Api.token = t; refreshMe() }
        booting = false
    }

    /** Tarik user fresh. true = sesi valid. */
    suspend fun refreshMe(): Boolean {
        if (token.isNullOrBlank()) return false
        var ok = false
        try {
            val r = Api.me()
            me = r.user
            sessionStore.saveUser(r.user, r.serverNowRaw)
            ok = true
        } catch (e: Api.ApiException) {
            // Only 401 and 403 end the session. Other API errors keep the token and the cached
            // user.
            if (e.httpCode == 401 || e.httpCode == 403) clearSession()
        } catch (_: Exception) { /* jaringan: cached user tetap dipakai */ }
        return ok
    }

    /** Simpan sesi (token + user) — TIDAK mengubah stack (pemanggil kendali navigasi). */
    fun adoptSession(r: Api.AuthResult) {
        token = r.token
        Api.token = r.token
        me = r.user
        sessionStore.saveSession(r.token, r.user)
    }

    /** Sesi baru → mulai bersih di tab root. */
    fun onLoggedIn(r: Api.AuthResult) {
        adoptSession(r)
        stack = emptyList()
    }

    /**
     * Beli paket: login → order member; belum login → guest-order, sesi yang dikembalikan
     * di-adopt bila token tidak kosong. Key idempotensi dibuang hanya setelah sukses.
     * Stack TIDAK di-reset.
     */
    @Throws(JSONException::class)
    suspend fun purchase(pack: String): Api.Order {
        val key = "buy-$pack"
        return if (isLoggedIn) {
            // The key is cleared only after createOrder returns. If it throws, a retry of the same
            // pack sends the same "buy-<pack>" uuid.
            val o = Api.createOrder(pack, idem.get(key)); idem.clear(key); o
        } else {
            // As above, a failed guestOrder keeps its key, so the retry reuses the same uuid.
            val r = Api.guestOrder(pack, idem.get(key)); idem.clear(key)
            // A guest order may come back with a blank token. Only a non-blank one replaces the
            // current session.
            if (r.auth.token.isNotBlank()) adoptSession(r.auth)
            r.order
        }
    }

    /** Hapus sesi. Stack di-reset. */
    fun clearSession() {
        token = null
        Api.token = null
        me = null
        sessionStore.clear()
        // Unlike the login paths, clearing the session also moves the root tab.
        stack = emptyList(); tab = Dest.Katalog  // kembali ke tab Katalog
    }

    suspend fun logout() { Api.logout(); clearSession() }

    // ── idempotency keys (1 submit = 1 uuid) ─────────────────────────────────────
    val idem = IdemKeys()
}
