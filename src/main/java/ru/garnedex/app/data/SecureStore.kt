package ru.garnedex.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyPair
import org.json.JSONArray
import org.json.JSONObject
import ru.garnedex.app.proto.DmCrypto
import ru.garnedex.app.proto.EfirCrypto
import ru.garnedex.app.proto.Passphrase

/**
 * Encrypted key-value store backed by EncryptedSharedPreferences
 * (AES-256-SIV keys, AES-256-GCM values, master key via MasterKey).
 * Holds: nickname, groups, networks, last paired device, beacon
 * interval, counter, per-chat seen-times and mute flags, hidden channels,
 * the identity keypair and the node block list.
 */
class SecureStore(context: Context) {

    /**
     * Changing the file name or either scheme makes the stored entries unreadable. Keys are
     * encrypted with SIV, which is deterministic, so each name always maps to the same stored key
     * and lookups still work.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "garnedex_secure",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    var nickname: String
        get() = prefs.getString("nick", "") ?: ""
        set(v) { prefs.edit().putString("nick", v).apply() }

    /**
     * Setting null removes the stored address.
     */
    var lastDeviceAddress: String?
        get() = prefs.getString("dev", null)
        set(v) { prefs.edit().putString("dev", v).apply() }

    /** Radio output power the node is set to. */
    var txPower: Int
        get() = prefs.getInt("txpwr", 14)
        set(v) { prefs.edit().putInt("txpwr", v).apply() }

    // ---- Per-chat seen-time. ----

    /** Wall-clock ms-epoch when a chat was last marked seen. 0 = never. */
    fun seenAt(channel: Int, groupId: Int): Long =
        prefs.getLong("seen_${channel}_$groupId", 0L)

    fun markSeen(channel: Int, groupId: Int, ts: Long = System.currentTimeMillis()) {
        prefs.edit().putLong("seen_${channel}_$groupId", ts).apply()
    }

    /** Earliest seen-time across all chats; 0 if none is stored. */
    fun earliestSeen(): Long {
        // Long.MAX_VALUE marks that no entry was found, so an empty store returns 0 rather than
        // the sentinel.
        var m = Long.MAX_VALUE
        // This reads every entry in the store, so its cost grows with everything kept here, not
        // only the seen_ keys.
        for ((k, v) in prefs.all) {
            if (k.startsWith("seen_") && v is Long && v < m) m = v
        }
        return if (m == Long.MAX_VALUE) 0L else m
    }

    // ---- Per-channel/group mute. Channel 1 can never be muted. ----

    fun isMuted(channel: Int, groupId: Int = 0): Boolean {
        // Channel 1 always reads as unmuted, and setMuted ignores it.
        if (channel == 1) return false
        return prefs.getBoolean("mute_${channel}_$groupId", false)
    }

    fun setMuted(channel: Int, groupId: Int, muted: Boolean) {
        if (channel == 1) return
        prefs.edit().putBoolean("mute_${channel}_$groupId", muted).apply()
    }

    // ---- Channel visibility: the set of channel numbers the user has hidden. ----

    fun hiddenChannels(): Set<Int> =
        (prefs.getStringSet("hidden_ch", emptySet()) ?: emptySet()).mapNotNull { it.toIntOrNull() }.toSet()

    fun setChannelHidden(n: Int, hidden: Boolean) {
        // A fresh set is built and written back rather than editing the one the store returned.
        if (n == 1) return      // channel 1 cannot be hidden
        val s = hiddenChannels().toMutableSet()
        if (hidden) s += n else s -= n
        prefs.edit().putStringSet("hidden_ch", s.map { it.toString() }.toSet()).apply()
    }

    fun showAllChannels() {
        prefs.edit().remove("hidden_ch").apply()
    }

    /** User-chosen beacon interval in seconds. */
    var beaconSec: Int
        get() = prefs.getInt("bcn", 60)
        set(v) { prefs.edit().putInt("bcn", v).apply() }

    /** Monotonically increasing counter. */
    fun nextCounter(): Int {
        // Read, add one, write: the first call on an empty store returns 1.
        val c = prefs.getInt("ctr", 0) + 1
        prefs.edit().putInt("ctr", c).apply()
        return c
    }

    /**
     * This phone's identity keypair. Generated once and kept in this store;
     * reused on later calls if both halves decode.
     */
    fun identityKeyPair(): KeyPair {
        val privB64 = prefs.getString("idpriv", null)
        val pubB64 = prefs.getString("idpub", null)
        if (privB64 != null && pubB64 != null) {
            // The private key is stored as kp.private.encoded and the public key through
            // encodePublic, so these decoders must accept those exact forms.
            val priv = DmCrypto.decodePrivate(android.util.Base64.decode(privB64, android.util.Base64.NO_WRAP))
            val pub = DmCrypto.decodePublic(android.util.Base64.decode(pubB64, android.util.Base64.NO_WRAP))
            if (priv != null && pub != null) return KeyPair(pub, priv)
        }
        // Reached when either half is missing or fails to decode. Both halves are then
        // overwritten, so the earlier identity is replaced.
        val kp = DmCrypto.generateKeyPair()
        prefs.edit()
            .putString("idpriv", android.util.Base64.encodeToString(kp.private.encoded, android.util.Base64.NO_WRAP))
            .putString("idpub", android.util.Base64.encodeToString(DmCrypto.encodePublic(kp.public), android.util.Base64.NO_WRAP))
            .apply()
        return kp
    }

    /** Encoded public key of the identity keypair. */
    fun myPublicKeyBytes(): ByteArray = DmCrypto.encodePublic(identityKeyPair().public)

    // ---- Block list ----

    fun blocked(): Set<Int> =
        (prefs.getStringSet("blocked", emptySet()) ?: emptySet())
            .mapNotNull { it.toIntOrNull() }.toSet()

    fun block(nodeId: Int) {
        // Entries that are not numbers are dropped when the set is rewritten.
        prefs.edit().putStringSet("blocked", (blocked() + nodeId).map { it.toString() }.toSet()).apply()
    }

    fun unblock(nodeId: Int) {
        prefs.edit().putStringSet("blocked", (blocked() - nodeId).map { it.toString() }.toSet()).apply()
    }

    fun isBlocked(nodeId: Int): Boolean = nodeId in blocked()

    /** Per-channel passphrase; "" if none is set. */
    fun channelPass(ch: Int): String = prefs.getString("chp$ch", "") ?: ""

    fun setChannelPass(ch: Int, pass: String) {
        prefs.edit().putString("chp$ch", pass).apply()
    }

    // ---- Groups: {name, passphrase, etherOnly}, id derived from name and passphrase ----

    fun groups(): List<EfirGroup> {
        val raw = prefs.getString("groups", "[]") ?: "[]"
        // Unparseable JSON yields an empty list, and entries with no name are skipped.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val name = o.optString("n").ifEmpty { return@mapNotNull null }
            val pass = o.optString("p")
            // The id is not stored. It is recomputed from name and passphrase on every read, and
            // etherOnly defaults to true.
            EfirGroup(EfirCrypto.groupId(name, pass), name, pass, o.optBoolean("e", true))
        }
    }

    fun addGroup(name: String, passphrase: String, etherOnly: Boolean): EfirGroup {
        val g = EfirGroup(EfirCrypto.groupId(name, passphrase), name, passphrase, etherOnly)
        // Any group with the same id is replaced, and the new one moves to the end of the list.
        val next = groups().filter { it.id != g.id } + g
        saveGroups(next)
        return g
    }

    fun removeGroup(id: Int) {
        saveGroups(groups().filter { it.id != id })
    }

    private fun saveGroups(list: List<EfirGroup>) {
        val arr = JSONArray()
        list.forEach { g -> arr.put(JSONObject().put("n", g.name).put("p", g.passphrase).put("e", g.etherOnly)) }
        prefs.edit().putString("groups", arr.toString()).apply()
    }

    fun networks(): List<CryptoNetwork> {
        val raw = prefs.getString("nets", "[]") ?: "[]"
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val name = o.optString("n").ifEmpty { return@mapNotNull null }
            CryptoNetwork(name, o.optString("p"), o.optString("b", "RU-869"), o.optInt("f", 1))
        }
    }

    fun addNetwork(net: CryptoNetwork) {
        // A network with the same name is replaced, and the new one is appended last.
        val list = networks().filter { it.name != net.name } + net
        val arr = JSONArray()
        list.forEach { n -> arr.put(JSONObject().put("n", n.name).put("p", n.passphrase).put("b", n.bandId).put("f", n.freqIndex)) }
        prefs.edit().putString("nets", arr.toString()).apply()
    }

    fun removeNetwork(name: String) {
        val list = networks().filter { it.name != name }
        val arr = JSONArray()
        list.forEach { n -> arr.put(JSONObject().put("n", n.name).put("p", n.passphrase).put("b", n.bandId).put("f", n.freqIndex)) }
        prefs.edit().putString("nets", arr.toString()).apply()
        // This keeps the active selection from pointing at a removed network.
        if (activeNetwork == name) activeNetwork = null
    }

    /** Name of the selected network; null if none is selected. */
    var activeNetwork: String?
        get() = prefs.getString("activeNet", null)
        set(v) { prefs.edit().putString("activeNet", v).apply() }

    fun activeNetworkObj(): CryptoNetwork? = activeNetwork?.let { name -> networks().find { it.name == name } }

    /** Memoized crypto key per network name and passphrase. */
    private val netKeyCache = HashMap<Pair<String, String>, ByteArray>()

    /**
     * The cache lasts as long as this instance. A changed passphrase under the same name derives
     * its own key.
     */
    fun networkKey(net: CryptoNetwork): ByteArray =
        netKeyCache.getOrPut(net.name to net.passphrase) { ru.garnedex.app.proto.EfirCrypto.networkKey(net.name, net.passphrase) }

    companion object {
        fun suggestPassphrase(): String = Passphrase.generate(6)

        /**
         * Оценка стойкости фразы: слово из словаря [Passphrase] даёт ≈6.17 бита.
         * first — короткая метка для поля ввода, second — оценка в битах.
         */
        fun passStrength(pass: String): Pair<String, Int> {
            val words = Passphrase.normalize(pass).split(" ").count { it.isNotEmpty() }
            val bits = (words * 6.17).toInt()
            val level = when {
                bits >= 37 -> "надёжная"
                bits >= 24 -> "средняя"
                else -> "слабая"
            }
            return "$level · $bits бит" to bits
        }
    }
}
