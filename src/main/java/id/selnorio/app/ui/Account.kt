/*
 * Renders the account screen, choosing between sign-in or registration forms and a signed-in
 * summary from app.isLoggedIn on each composition. Both forms check input locally, then pass
 * MutableState holders to suspend helpers launched in a composition-scoped coroutine, so their
 * results land in the same fields the UI reads. The signed-in view refreshes account data and
 * reads the size of finished downloads once on entry. It shows a claim form only for guest
 * accounts and builds entitlement lines from the session store's expiry timestamps against that
 * store's own clock. Navigation buttons hand off to AppState tab and screen routing.
 */
package id.selnorio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.selnorio.app.download.Downloads
import id.selnorio.app.state.AppState
import id.selnorio.app.state.Dest
import id.selnorio.app.util.fmtDateTimeId
import id.selnorio.app.util.fmtSize
import kotlinx.coroutines.launch

/**
 * Akun Saya. Logged-out: form login/register. Logged-in: info akun,
 * entitlement tiap tier, penyimpanan, riwayat, keluar. Untuk akun tamu juga
 * menampilkan form untuk mengamankan akun dengan email + password.
 */
@Composable
fun AccountScreen(app: AppState) {
    // verticalScroll comes before padding, so the 16 dp inset sits inside the scrolled content and
    // moves with it instead of staying fixed around the viewport.
    Column(
        Modifier
            .fillMaxSize()
            .background(SelnorioBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        SelnorioLogo()
        Spacer(Modifier.height(16.dp))
        // Whenever this recomposes with a different app.isLoggedIn, the other subtree takes its
        // place and the remembered state of the one that left is dropped.
        if (!app.isLoggedIn) AuthForms(app) else LoggedInAccount(app)
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun AuthForms(app: AppState) {
    // Coroutines launched from this scope are cancelled when AuthForms leaves the composition.
    val scope = rememberCoroutineScope()
    // Only the value "login" is compared, so any other value renders and submits as registration.
    // The form's states are handed to authFormsSubmit, which writes them back.
    val modeState = remember { mutableStateOf("login") } // login | register
    val loginIdState = remember { mutableStateOf("") }
    val emailState = remember { mutableStateOf("") }
    val usernameState = remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    val errState = remember { mutableStateOf("") }
    var mode by modeState
    var loginId by loginIdState
    var email by emailState
    var username by usernameState
    var password by passwordState
    var busy by busyState
    var err by errState
    // Unlike the states above, msg is held only as a delegated var because nothing outside this
    // function receives it.
    var msg by remember { mutableStateOf("") }

    Text(if (mode == "login") "Masuk" else "Daftar Akun", color = SelnorioText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    Text(
        "Menjelajah katalog dan membeli paket bisa tanpa akun. Masuk bila kamu sudah punya akun, atau daftar untuk mengamankan aksesmu.",
        color = SelnorioSecondary, fontSize = 13.sp,
    )
    Spacer(Modifier.height(16.dp))
    // Login mode collects a single identifier that may be either an email or a username.
    // Registration replaces it with separate email and username fields, while the password field
    // below is shared by both modes.
    if (mode == "login") {
        OutlinedTextField(loginId, { loginId = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Email atau username") }, singleLine = true)
    } else {
        OutlinedTextField(email, { email = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(username, { username = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
    }
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(password, { password = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
    ErrorText(err)
    if (msg.isNotBlank()) Text(msg, color = SelnorioGreen, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp))
    Spacer(Modifier.height(8.dp))
    // The label checks busy first, so while a submission runs it shows the processing text
    // whatever the mode. enabled = !busy blocks a second submit until busyState is reset.
    AccentButton(
        text = if (busy) "Memproses…" else if (mode == "login") "Masuk" else "Daftar",
        onClick = {
            err = ""; msg = ""
            if (mode == "login") {
                // Login mode only rejects blank fields, so a password of spaces such as "   "
                // fails here, and no length rules apply.
                if (loginId.isBlank() || password.isBlank()) { err = "Isi email/username dan password dulu."; return@AccentButton }
            } else {
                // The email check only needs both characters somewhere, in any order. "a@b" fails
                // for lacking a dot, while "a.b@c" passes. Unlike the guest claim form, the email
                // is not trimmed before this check.
                if (!email.contains("@") || !email.contains(".")) { err = "Format email tidak valid."; return@AccentButton }
                // Username length is measured after trimming, so "  ab  " counts as 2 and is
                // rejected. Password length below is not trimmed, so six spaces pass.
                if (username.trim().length < 3) { err = "Username minimal 3 karakter."; return@AccentButton }
                if (password.length < 6) { err = "Password minimal 6 karakter."; return@AccentButton }
            }
            busy = true
            // authFormsSubmit logs in or registers, adopts the session and re-enables the button.
            // After a failure every field keeps its value so the user can retry.
            scope.launch { authFormsSubmit(app, modeState, loginIdState, passwordState, emailState, usernameState, errState, busyState) }
        },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(6.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text(if (mode == "login") "Belum punya akun?" else "Sudah punya akun?", color = SelnorioSecondary, fontSize = 13.sp)
        // Switching mode clears the messages but keeps typed values, so an email typed in register
        // mode reappears after toggling back. The shared password carries across both modes.
        TextButton(onClick = { mode = if (mode == "login") "register" else "login"; err = ""; msg = "" }) {
            Text(if (mode == "login") "Daftar" else "Masuk", color = SelnorioAccent, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun LoggedInAccount(app: AppState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // me is read once per composition. Every use below handles null by showing empty text, hiding
    // the guest card and marking both chips inactive.
    val me = app.me
    // Starts at 0, so the storage line shows fmtSize(0) until the launched effect below finishes.
    var storageBytes by remember { mutableStateOf(0L) }
    var signingOut by remember { mutableStateOf(false) }
    var upgEmail by remember { mutableStateOf("") }
    // upgEmail stays a plain delegated var because only its trimmed copy is passed to the claim
    // helper. Password, error and busy are passed as state holders that the helper can update.
    val upgPasswordState = remember { mutableStateOf("") }
    val upgErrState = remember { mutableStateOf<String?>("") }
    val upgBusyState = remember { mutableStateOf(false) }
    var upgPassword by upgPasswordState
    var upgErr by upgErrState
    var upgBusy by upgBusyState

    // Keyed on Unit, this runs once each time LoggedInAccount enters the composition.
    // completedBytes is read only after refreshMe returns, so a slow refresh also delays the
    // storage figure.
    LaunchedEffect(Unit) {
        app.refreshMe()
        storageBytes = Downloads.completedBytes(context)
    }

    Text("Akun Saya", color = SelnorioText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(14.dp))

    // Hanya muncul untuk akun tamu: amankan sesi tamu dengan email + password.
    if (me != null && me.isGuest) {
        // Shown only when me is non-null and flagged as guest.
        SelnorioCard {
            Column {
                Text("Kamu masuk sebagai tamu", color = SelnorioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(
                    "Paket aktifmu tersimpan di sesi tamu ini. Amankan dengan email + password agar bisa masuk lagi kapan pun dan aksesmu tidak hilang.",
                    color = SelnorioSecondary, fontSize = 13.sp,
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(upgEmail, { upgEmail = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(upgPassword, { upgPassword = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                ErrorText(upgErr)
                Spacer(Modifier.height(8.dp))
                AccentButton(
                    text = if (upgBusy) "Menyimpan…" else "Simpan Akun",
                    onClick = {
                        upgErr = ""
                        val e = upgEmail.trim()
                        if (!e.contains("@") || !e.contains(".")) { upgErr = "Format email tidak valid."; return@AccentButton }
                        if (upgPassword.length < 6) { upgErr = "Password minimal 6 karakter."; return@AccentButton }
                        upgBusy = true
                        // On failure both fields stay filled for a retry.
                        scope.launch { loggedInAccountClaim(e, app, upgPasswordState, upgErrState, upgBusyState) }
                    },
                    enabled = !upgBusy,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        Spacer(Modifier.height(14.dp))
    }

    SelnorioCard {
        Column {
            Text(me?.username ?: "", color = SelnorioText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(
                if (me != null && me.isGuest) "Akun tamu — email belum diatur" else (me?.email ?: ""),
                color = SelnorioSecondary, fontSize = 13.sp,
            )
            Spacer(Modifier.height(12.dp))
            val store = app.sessionStore
            // Each line compares a nullable expiry from the session store with the store's
            // effectiveNowMs, not a clock read here. Both values are read again on every
            // recomposition.
            EntitlementLine("Harian", store.harianExpiryMs(), store.effectiveNowMs())
            EntitlementLine("Premium", store.premiumExpiryMs(), store.effectiveNowMs())
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Chip states come from me's canStream and canDownload flags, independent of the
                // expiry timestamps shown above.
                StatusChip(
                    if (me != null && me.canStream) "Streaming aktif" else "Streaming nonaktif",
                    if (me != null && me.canStream) SelnorioGreen else SelnorioSecondary,
                )
                StatusChip(
                    if (me != null && me.canDownload) "Download aktif" else "Download nonaktif",
                    if (me != null && me.canDownload) SelnorioGreen else SelnorioSecondary,
                )
            }
        }
    }

    Spacer(Modifier.height(14.dp))
    SelnorioCard {
        Column {
            Text("Penyimpanan Unduhan", color = SelnorioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("Video selesai diunduh memakai ${fmtSize(storageBytes)} di perangkat ini.", color = SelnorioSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
            // Managing downloads and viewing packages go through switchTab, while purchase history
            // goes through open, so these destinations use different AppState navigation calls.
            GhostButton("Kelola Unduhan", onClick = { app.switchTab(Dest.Unduhan) }, modifier = Modifier.fillMaxWidth())
        }
    }

    Spacer(Modifier.height(14.dp))
    GhostButton("Riwayat Pembelian", onClick = { app.open(Dest.History) }, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(10.dp))
    GhostButton("Lihat Paket", onClick = { app.switchTab(Dest.Paket) }, modifier = Modifier.fillMaxWidth())

    Spacer(Modifier.height(18.dp))
    // signingOut is set before launching so the button disables at once, and it is reset after
    // app.logout returns.
    AccentButton(
        text = if (signingOut) "Keluar…" else "Keluar",
        onClick = { signingOut = true; scope.launch { app.logout(); signingOut = false } },
        enabled = !signingOut,
        modifier = Modifier.fillMaxWidth(),
    )
    Text(
        "Keluar tidak menghapus unduhan di perangkat; video offline tetap hanya bisa diputar selama Premium aktif.",
        color = SelnorioSecondary, fontSize = 11.5.sp, modifier = Modifier.padding(top = 8.dp),
    )
    Spacer(Modifier.height(20.dp))
    Text("SELNORIO versi 1.0.5 (6)", color = SelnorioSecondary, fontSize = 12.sp)
}

@Composable
private fun EntitlementLine(tier: String, expiryMs: Long?, nowMs: Long) {
    // A null expiry means no package. An expiry equal to nowMs counts as ended because the
    // comparison is strict: expiry 1000 with now 1000 shows the berakhir text, while now 999 shows
    // aktif.
    val text = when {
        expiryMs == null -> "$tier: tidak ada paket aktif"
        expiryMs > nowMs -> "$tier: aktif s/d ${fmtDateTimeId(expiryMs)}"
        else -> "$tier: berakhir ${fmtDateTimeId(expiryMs)}"
    }
    // The colour repeats the same strict test, so only the active case uses the primary text
    // colour. Missing and expired expiries both use the secondary colour.
    val color = if (expiryMs != null && expiryMs > nowMs) SelnorioText else SelnorioSecondary
    Text(text, color = color, fontSize = 13.5.sp, modifier = Modifier.padding(vertical = 2.dp))
}
