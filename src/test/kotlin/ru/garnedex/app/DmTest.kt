/*
 * Tests direct messages on channel 27. Public keys are announced and requested with type-3
 * packets. Both sides derive one DM key from their own private key, the other's public key and the
 * two node ids. Each DM is sealed with GCM under a per-sender counter. Every test must assign
 * module through app.connect() first, since me and until both read it. The test plays the peer
 * with peerKeys and DmCrypto, and checks the app through captured packets, the repository and the
 * screen.
 */
package ru.garnedex.app

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.garnedex.app.proto.DmCrypto
import ru.garnedex.app.proto.EfirCrypto
import ru.garnedex.app.proto.EfirPacket
import ru.garnedex.app.stubs.RadioModule
import ru.garnedex.app.ui.EfirViewModel

@RunWith(AndroidJUnit4::class)
class DmTest {
    @get:Rule val app = AppRule()
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private val peer = 0x0BEE
    /**
     * A new key pair for each test, since JUnit builds a fresh instance for each one.
     */
    private val peerKeys = DmCrypto.generateKeyPair()
    private lateinit var module: RadioModule
    /**
     * Own node id, as reported in the stub module's status.
     */
    private val me get() = module.status.getInt("id")

    private fun until(check: () -> Boolean) = app.compose.waitUntil(5_000) { module.settle(); check() }
    /**
     * msgId takes the sender's low 16 bits. An empty payload asks for a key instead of giving one.
     */
    private fun announce(src: Int, key: ByteArray) = module.hear(EfirPacket(type = 3, channel = 0, src = src, msgId = src and 0xFFFF, payload = key))
    /**
     * Derives the key from the peer's side: the peer's private key with the app's public key, peer
     * id first. keyRules shows this matches the app's own result.
     */
    private fun dmKey() = DmCrypto.dmKey(peerKeys.private, DmCrypto.decodePublic(app.repo.store.myPublicKeyBytes())!!, peer, me)
    private fun send(text: String) = with(app.compose) {
        onNode(hasSetTextAction()).performTextInput(text)
        onNode(hasSetTextAction()).performImeAction()
    }

    /** Keys are exchanged over the air, a DM is sealed to the peer and the peer's DM is read. */
    @Test fun directMessages(): Unit = with(app.compose) {
        module = app.connect()
        // Own key announced on connect (a slow run may see it go out twice).
        until { module.packets.count { it.type == 3 } >= 1 }
        val announced = module.packets.count { it.type == 3 }
        announce(peer, DmCrypto.encodePublic(peerKeys.public))
        until { runBlocking { app.repo.nodes.byId(peer)?.pubKey } != null }
        announce(peer, ByteArray(0)) // key request
        // A request is answered with exactly one more announce of the own key.
        until { module.packets.count { it.type == 3 } == announced + 1 }
        // Each poll moves the Compose clock a minute forward, so the periodic announce comes after
        // a few polls.
        until { mainClock.advanceTimeBy(60_000); module.packets.count { it.type == 3 } == announced + 2 } // every 5 minutes
        assertTrue(module.packets.filter { it.type == 3 }.all { it.payload.contentEquals(app.repo.store.myPublicKeyBytes()) })

        // Two senders on channel 3, only one of which sent a key; both then appear in the
        // «Сообщения» list.
        module.hear(EfirPacket(type = 1, channel = 3, src = peer, msgId = 40, payload = "кто рядом?".toByteArray()))
        module.hear(EfirPacket(type = 1, channel = 3, src = 0x0C00, msgId = 41, payload = "и я".toByteArray()))
        onNodeWithText("Сообщения").performClick()
        until { app.shown("00000C00") && app.shown("00000BEE") }
        onNodeWithText("00000BEE").performClick()
        onNodeWithText("Личное сообщение").assertExists()
        // A DM is always sealed with GCM, so its text has the GCM limit.
        assertEquals(EfirCrypto.maxTextBytes(true), ViewModelProvider(activity)[EfirViewModel::class.java].maxTextBytes())
        send("лично")
        until { module.packets.any { it.channel == 27 } }
        val dm = module.packets.single { it.channel == 27 }
        assertEquals(peer, dm.dst)
        assertTrue(dm.isEncrypted)
        // The app seals with itself as sender and the peer as destination, so the peer opens it
        // with the same key. The pair's second value is the plaintext.
        assertEquals("лично", String(EfirCrypto.openGcm(dmKey(), me, 27, peer, dm.payload)!!.second))
        // The peer's reply uses counter 1 and the own id as destination.
        module.hear(EfirPacket(type = 1, channel = 27, flags = 1, src = peer, dst = me, msgId = 42,
            payload = EfirCrypto.sealGcm(dmKey(), peer, 1, 27, me, "ответ".toByteArray())))
        until { app.shown("ответ") }

        // A peer whose key never came cannot be written to.
        onNodeWithContentDescription("Назад").performClick()
        // 0x0C00 never announced a key, so sending to it is refused with a notice.
        onNodeWithText("00000C00").performClick()
        send("эй")
        until { app.shown("Ключ собеседника ещё не получен") }
    }

    /** The author's menu shows the shared fingerprint, checks the key, opens the DM and blocks. */
    @Test fun peerActions(): Unit = with(app.compose) {
        module = app.connect()
        announce(peer, DmCrypto.encodePublic(peerKeys.public))
        module.hear(EfirPacket(type = 1, channel = 2, src = peer, msgId = 50, payload = "на связи".toByteArray()))
        onNodeWithText("Общий").performClick()
        until { app.shown("00000BEE (Direct)") }
        onNodeWithText("00000BEE (Direct)").performClick()
        val fp = DmCrypto.fingerprint(DmCrypto.encodePublic(peerKeys.public), app.repo.store.myPublicKeyBytes())
        // Six groups of five digits, separated by single spaces.
        assertTrue(Regex("""\d{5}( \d{5}){5}""").matches(fp))
        until { app.shown(fp) }
        onNodeWithText("Проверить ключ").performClick()
        until { app.shown("Запрос отправлен") }
        onNodeWithText("Написать лично").performClick()
        until { app.shown("Личное сообщение") }
        onNodeWithContentDescription("Назад").performClick()

        onNodeWithText("Общий").performClick()
        until { app.shown("00000BEE (Direct)") } // the chat's rows come from Room a moment later
        onNodeWithText("00000BEE (Direct)").performClick()
        onNodeWithText("Заблокировать").performClick()
        // Blocking also removes the peer's earlier message from the open chat.
        until { app.shown("Заблокирован. Сигналы бедствия продолжат приходить.") && !app.shown("на связи") }
        assertTrue(app.repo.store.isBlocked(peer))

        val vm = ViewModelProvider(activity)[EfirViewModel::class.java]
        // After unblocking, the next text from the peer is shown again.
        runOnUiThread { vm.unblock(peer) }
        module.hear(EfirPacket(type = 1, channel = 2, src = peer, msgId = 51, payload = "снова тут".toByteArray()))
        until { app.shown("снова тут") }
    }

    /** Both sides derive one DM key and one fingerprint; the first key of a node is kept. */
    @Test fun keyRules() {
        module = app.connect()
        val mine = DmCrypto.generateKeyPair()
        val a = DmCrypto.dmKey(mine.private, peerKeys.public, 1, peer)
        // Swapping both the key pairs and the id order yields the same key.
        assertTrue(a.contentEquals(DmCrypto.dmKey(peerKeys.private, mine.public, peer, 1)))
        val pa = DmCrypto.encodePublic(mine.public); val pb = DmCrypto.encodePublic(peerKeys.public)
        assertEquals(DmCrypto.fingerprint(pa, pb), DmCrypto.fingerprint(pb, pa))
        // One altered byte in the encoding must make decodePublic return null.
        assertNull(DmCrypto.decodePublic(pa.copyOf().also { it[64] = (it[64] + 1).toByte() })) // off the curve

        announce(peer, pb)
        until { runBlocking { app.repo.nodes.byId(peer)?.pubKey } != null }
        // A second, different key for the same node must not replace pb.
        announce(peer, pa)
        module.hear(EfirPacket(type = 1, channel = 2, src = peer, msgId = 60, payload = "метка".toByteArray()))
        // Packets are handled in order: once the text is stored, the second key was seen.
        until { runBlocking { app.repo.messages.byChannel(2, 0).first() }.isNotEmpty() }
        assertTrue(runBlocking { app.repo.nodes.byId(peer)!!.pubKey }!!.contentEquals(pb))

        // A replayed DM counter is dropped.
        val key = dmKey()
        fun dm(ctr: Int, id: Int, text: String) = EfirPacket(type = 1, channel = 27, flags = 1, src = peer, dst = me, msgId = id,
            payload = EfirCrypto.sealGcm(key, peer, ctr, 27, me, text.toByteArray()))
        // Rows of the DM thread with the peer, read from the flow's first emission.
        fun rows() = runBlocking { app.repo.messages.byChannel(27, peer).first() }.map { it.text }
        module.hear(dm(3, 61, "раз"))
        until { rows() == listOf("раз") }
        // Counter 3 was accepted once. «повтор» reuses it under a new msgId and is dropped, while
        // counter 4 goes through.
        module.hear(dm(3, 62, "повтор"))
        module.hear(dm(4, 63, "два"))
        until { rows().size == 2 }
        assertEquals(listOf("раз", "два"), rows())
    }
}
