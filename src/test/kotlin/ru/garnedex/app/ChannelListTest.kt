/*
 * Drives the main screen's channel list through Compose against the stub radio module from
 * AppRule. Per-channel mute, hide and key settings are checked both on screen and in the
 * repository store. Hiding and showing again reach the module as «sub» commands, which the tests
 * read back in send order. Encrypted-channel traffic is checked by decrypting with
 * EfirCrypto.channelKey over the typed phrase. The about card is checked through the intents
 * Robolectric records, and the power labels through dbmToMw alone.
 */
package ru.garnedex.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.garnedex.app.proto.EfirCrypto
import ru.garnedex.app.proto.EfirPacket
import ru.garnedex.app.ui.settings.dbmToMw

@RunWith(AndroidJUnit4::class)
class ChannelListTest {
    @get:Rule val app = AppRule()
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()

    /** Mute and hide from the row's menu; channel 1 has none; Settings shows all again. */
    @Test fun rowMenu(): Unit = with(app.compose) {
        val module = app.connect()
        // Each «sub» command becomes a (channel, on) pair in send order, so a hide followed by
        // show-all reads as [(2, false), (2, true)].
        fun subs() = module.commands.filter { it.getString("cmd") == "sub" }.map { it.getInt("ch") to it.getBoolean("on") }
        // Channel 1's row menu must offer no mute entry.
        onNodeWithText("ЧС и тревога").performTouchInput { longClick() }
        assertFalse(app.shown("Не беспокоить"))
        onNodeWithText("Общий").performTouchInput { longClick() }
        onNodeWithText("Не беспокоить 🔕").performClick()
        onNode(hasText("Общий") and hasText("🔕")).assertExists()
        assertTrue(app.repo.store.isMuted(2, 0))
        onNodeWithText("Общий").performTouchInput { longClick() }
        onNodeWithText("Включить звук").performClick()
        assertFalse(app.shown("🔕"))

        onNodeWithText("Общий").performTouchInput { longClick() }
        onNodeWithText("Скрыть").performClick()
        // settle() lets the stub module take in pending commands before each check. Hiding «Общий»
        // (channel 2) must unsubscribe it exactly once.
        waitUntil(5_000) { module.settle(); subs() == listOf(2 to false) }
        assertFalse(app.shown("Общий"))
        // The hidden-count footer lies below the visible rows, so the list is scrolled to it
        // first.
        onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Убрано каналов", substring = true))
        onNodeWithText("Убрано каналов: 1 · вернуть в настройках").assertExists()

        onNodeWithContentDescription("Настройки").performClick()
        onNodeWithText("Вернуть все (1)").performScrollTo().performClick()
        waitUntil(5_000) { module.settle(); subs() == listOf(2 to false, 2 to true) }
        assertTrue(app.repo.store.hiddenChannels().isEmpty())
    }

    /** A key saved in Settings lets the encrypted channel send and read. */
    @Test fun channelKey(): Unit = with(app.compose) {
        val module = app.connect()
        onNodeWithContentDescription("Настройки").performClick()
        onNodeWithText("👨‍👩‍👧 Семья").performScrollTo().performClick()
        // The phrase has 11 characters, matching the 11 dots shown once it is saved.
        onNode(hasSetTextAction()).performTextInput("сосна озеро")
        onNodeWithText("Сохранить").performScrollTo().performClick()
        onNodeWithText("✓ сохранено").assertExists()
        onNodeWithText("•••••••••••").assertExists()
        app.back()

        onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Семья"))
        onNodeWithText("Семья").performClick()
        onNode(hasSetTextAction()).performTextInput("ужин в семь")
        onNode(hasSetTextAction()).performImeAction()
        waitUntil(5_000) { module.settle(); module.packets.any { it.type == 1 } }
        val p = module.packets.single { it.type == 1 }
        // «Семья» is channel 12; the key is derived from the channel number and the phrase saved
        // above.
        val key = EfirCrypto.channelKey(12, "сосна озеро")
        assertTrue(p.isEncrypted)
        assertEquals("ужин в семь", String(EfirCrypto.ctr(key, p, p.payload)))
        // flags = 1 marks the reply encrypted. The packet is built before its payload because ctr
        // takes the packet along with the key.
        val reply = EfirPacket(type = 1, channel = 12, flags = 1, src = 0x0BEE, msgId = 3)
        reply.payload = EfirCrypto.ctr(key, reply, "иду".toByteArray())
        module.hear(reply)
        waitUntil(5_000) { module.settle(); app.shown("иду") }
    }

    /** The developer card starts mail and dial, and names the app's version. */
    @Test fun aboutCard(): Unit = with(app.compose) {
        onNodeWithContentDescription("Настройки").performClick()
        onNodeWithText("приложение ЭФИРНЕТ 1.0 (1)").performScrollTo()
        onNodeWithText("developer@mail.example").performScrollTo().performClick()
        onNodeWithText("+7 900 000-00-00").performScrollTo().performClick()
        // Robolectric hands back the most recent start first, so reversing gives click order:
        // mail, then dial.
        val started = shadowOf(ctx).run { listOf(nextStartedActivity, nextStartedActivity) }.reversed()
        assertEquals(listOf(Intent.ACTION_SENDTO, Intent.ACTION_DIAL), started.map { it.action })
        // The dial URI keeps only the plus sign and the digits of the shown number.
        assertEquals(listOf("mailto:developer@mail.example", "tel:+79000000000"), started.map { it.data.toString() })
    }

    /** Channel 1 can be neither muted nor hidden; show-all resubscribes exactly the hidden ones. */
    @Test fun channelRules() {
        val module = app.connect()
        // Mute and hide requests for channel 1 must leave the store unchanged.
        app.repo.store.setMuted(1, 0, true)
        app.repo.store.setChannelHidden(1, true)
        assertFalse(app.repo.store.isMuted(1))
        assertTrue(app.repo.store.hiddenChannels().isEmpty())
        val vm = androidx.lifecycle.ViewModelProvider(app.compose.activity)[ru.garnedex.app.ui.EfirViewModel::class.java]
        // View model calls run on the UI thread. Show-all must resubscribe exactly the two
        // channels hidden here.
        app.compose.runOnUiThread { vm.hideChannel(5); vm.hideChannel(9); vm.showAllChannels() }
        // optBoolean gives false when «on» is missing or false, so only resubscribe commands are
        // counted.
        app.compose.waitUntil(5_000) { module.settle(); module.commands.count { it.optBoolean("on") } == 2 }
        assertEquals(setOf(5, 9), module.commands.filter { it.optBoolean("on") }.map { it.getInt("ch") }.toSet())
    }

    @Test fun powerLabelsInMilliwatts() {
        // The labels follow 10^(dBm/10): 0 gives 1.0; 5 gives 3.16, shown as 3.2; 14 gives 25.12,
        // shown as 25; 22 gives 158.49, shown as 158. Values under 10 keep one decimal, and the
        // comma swap covers locales that write a decimal comma.
        assertEquals("1.0", dbmToMw(0).replace(',', '.'))
        assertEquals("3.2", dbmToMw(5).replace(',', '.'))
        assertEquals("25", dbmToMw(14))
        assertEquals("158", dbmToMw(22))
    }
}
