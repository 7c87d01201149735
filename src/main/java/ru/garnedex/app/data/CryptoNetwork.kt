package ru.garnedex.app.data

import ru.garnedex.app.proto.BandPreset
import ru.garnedex.app.proto.Bands
import ru.garnedex.app.proto.Passphrase

/** A local "crypto network" preset: a passphrase bound to a band and frequency. */
data class CryptoNetwork(
    val name: String,
    val passphrase: String,
    val bandId: String,
    val freqIndex: Int
) {
    val band: BandPreset get() = Bands.byId(bandId)
    val frequency: Double
        get() {
            val f = band.freqs
            // An out-of-range freqIndex, e.g. 5 with three freqs, falls back to the first
            // frequency.
            return if (freqIndex in f.indices) f[freqIndex] else band.freqs.first()
        }

    /** Invite URI for joining this network. */
    fun inviteUri(): String {
        // Only name and passphrase go through enc; bandId and freqIndex are inserted raw.
        return "garnedex://join?t=n" +
            "&n=${enc(name)}&k=${enc(passphrase)}&b=$bandId&f=$freqIndex"
    }

    companion object {
        /** Сеть из диалога создания: фраза приводится к каноническому виду. */
        fun create(name: String, passphrase: String, band: BandPreset, freqIndex: Int) =
            CryptoNetwork(name.trim(), Passphrase.normalize(passphrase), band.id, freqIndex)
    }
}
