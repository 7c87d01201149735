/*
 * Plain JVM checks, with no Android runner, of how EfirCrypto and EfirGroup derive ids and keys,
 * which band edges Bands allows, how CryptoNetwork falls back on its frequency index, and how
 * SecureStore grades passphrases.
 */
package ru.garnedex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.garnedex.app.data.CryptoNetwork
import ru.garnedex.app.data.EfirGroup
import ru.garnedex.app.data.SecureStore
import ru.garnedex.app.proto.Bands
import ru.garnedex.app.proto.EfirCrypto
import ru.garnedex.app.proto.Passphrase

class KeyRulesTest {
    @Test fun groupIdHasTopBitAndKeyFollowsNameAndPhrase() {
        val g = EfirGroup(EfirCrypto.groupId("Штаб", "гроза"), "Штаб", "гроза")
        // Negative but not -1 means the top bit is set while the value is not all ones.
        assertTrue(g.id < 0 && g.id != -1)
        assertEquals(16, g.key.size)
        // This group passes id 0, so the different key can only come from the changed phrase.
        assertFalse(g.key.contentEquals(EfirGroup(0, "Штаб", "гроза2").key))
    }

    @Test fun networksAreIsolatedByName() {
        val a = EfirCrypto.networkKey("Весёлая тусовка", "одна фраза")
        val b = EfirCrypto.networkKey("Радио", "одна фраза")
        assertFalse(a.contentEquals(b))
        // Both use channel 2 and an empty string, yet the keys differ because each starts from its
        // own network key.
        assertFalse(EfirCrypto.networkChannelKey(a, 2, "").contentEquals(EfirCrypto.networkChannelKey(b, 2, "")))
    }

    @Test fun bandEdgesCountTheChannelWidth() {
        assertTrue(Bands.allowed(868.95))
        assertTrue(Bands.allowed(869.125))
        assertFalse(Bands.allowed(868.7))
        assertFalse(Bands.allowed(869.2, 62.5))
    }

    @Test fun frequencyFallsBackToTheFirst() {
        assertEquals(869.125, CryptoNetwork("a", "b", "RU-869", 2).frequency, 0.0)
        // Index 2 selects 869.125; the out-of-range 5 and the unknown region with -1 both fall
        // back to 868.775.
        assertEquals(868.775, CryptoNetwork("a", "b", "RU-869", 5).frequency, 0.0)
        assertEquals(868.775, CryptoNetwork("a", "b", "EU-433", -1).frequency, 0.0)
    }

    @Test fun passphraseStrengthGrowsWithWords() {
        val weak = SecureStore.passStrength("буря")
        val mid = SecureStore.passStrength("буря ветер гора море")
        val strong = SecureStore.passStrength(Passphrase.generate(6))
        assertTrue(weak.second < mid.second && mid.second < strong.second)
        assertEquals(listOf("слабая", "средняя", "надёжная"), listOf(weak, mid, strong).map { it.first.substringBefore(" ") })
        // Normalizing trims, lowercases and collapses runs of spaces and tabs into one space.
        assertEquals("буря ветер", Passphrase.normalize("  Буря \t  Ветер "))
    }
}
