package id.selnorio.app.state

/**
 * Tujuan navigasi per-tab: 5 TAB ROOT (Katalog/Paket/Unduhan/History/Akun)
 * + sub-layar yang di-push DI ATAS tab aktif (Detail/Player/Payment).
 */
sealed interface Dest {
    /**
     * Data objects and data classes compare by value, so two Detail entries with the same videoId
     * are equal.
     */
    data object Katalog : Dest
    data object Paket : Dest
    data object Unduhan : Dest
    data object History : Dest
    data object Akun : Dest

    /** Sub-layar (push) — detail judul. */
    data class Detail(val videoId: Long) : Dest

    /** Sub-layar (push) — pemutar. */
    data class Player(val videoId: Long, val offline: Boolean) : Dest

    /** Sub-layar (push) — pembayaran order. */
    data class Payment(val orderId: Long) : Dest
}
