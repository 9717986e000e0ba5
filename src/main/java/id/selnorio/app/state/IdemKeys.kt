package id.selnorio.app.state

import java.util.UUID

/**
 * Idempotency keys — 1 submit = 1 uuid, di-reuse sampai di-clear.
 */
class IdemKeys {
    private val map = HashMap<String, String>()
    /**
     * The first get for a tag makes a uuid. Later gets return it until clear.
     */
    fun get(tag: String): String = map.getOrPut(tag) { UUID.randomUUID().toString() }
    fun clear(tag: String) {
        map.remove(tag)
    }
}
