/*
 * Checks the link between the app and a connected RadioModule: UI actions must arrive as JSON
 * objects in module.commands, the module's status object must fill the repository status flow, its
 * events must update that flow, and received packets must become notifications from EfirService.
 * Each test begins from AppRule, and every wait calls module.settle before testing its condition,
 * since the app answers asynchronously.
 */
package ru.garnedex.app

import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.garnedex.app.proto.EfirPacket
import ru.garnedex.app.stubs.RadioModule

@RunWith(AndroidJUnit4::class)
class ModuleTest {
    @get:Rule val app = AppRule()
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * A type-1 packet whose payload is the body's raw bytes; the notification test passes a
     * different msgId on each call.
     */
    private fun text(src: Int, channel: Int, body: String, msgId: Int = 7) =
        EfirPacket(type = 1, channel = channel, src = src, msgId = msgId, payload = body.toByteArray())

    /** The module found on the scan screen is connected, its status shown, the service started. */
    @Test fun connectShowsModuleStatus(): Unit = with(app.compose) {
        val module = app.connect()
        onNodeWithText("GARNEDEX-1A2B").assertExists()
        onNodeWithText("батарея 87% · соседей 3").assertExists()
        // Connecting must have started EfirService and saved the module's address as the last
        // device, which reconnectLast needs.
        assertEquals(EfirService::class.java.name, shadowOf(ctx).nextStartedService.component?.className)
        assertEquals(module.address, app.repo.store.lastDeviceAddress)
    }

    /** Module control from Settings reaches the module as JSON commands. */
    @Test fun settingsCommandsReachModule(): Unit = with(app.compose) {
        // disp and codeSet are set false here; left out entirely they read as true, as
        // statusDefaultsAndRxEvent shows.
        val module = RadioModule().apply { status.put("disp", false).put("codeSet", false) }
        app.connect(module)
        onNodeWithContentDescription("Настройки").performClick()
        onNodeWithText("модель: T8S3").assertExists()
        fun cmds(name: String) = module.commands.filter { it.getString("cmd") == name }
        fun settle(until: () -> Boolean) = waitUntil(5_000) { module.settle(1); until() }

        // Nickname: the module applies it and reports it back.
        onNodeWithText("Как вас видят другие").performScrollTo().performClick()
        onNode(hasSetTextAction()).performTextReplacement("Берёза")
        onNodeWithText("Сохранить").performScrollTo().performClick()
        // The wait reads the module's own status, so it passes only after the module applied the
        // name, not merely when the command was sent.
        settle { module.status.getString("name") == "Берёза" }

        // Pair code: only six digits are sent.
        onNodeWithText("Новый код (шесть цифр)").performScrollTo().performClick()
        onNode(hasSetTextAction()).performTextReplacement("12345")
        onNodeWithText("Сохранить").performScrollTo().performClick()
        onNodeWithText("Новый код (шесть цифр)").performScrollTo().performClick()
        onNode(hasSetTextAction()).performTextReplacement("012345")
        onNodeWithText("Сохранить").performScrollTo().performClick()
        settle { cmds("paircode").isNotEmpty() }
        // 12345 has five digits and sends nothing; 012345 is accepted and sent as the number
        // 12345, so exactly one paircode command exists.
        assertEquals(listOf(12345), cmds("paircode").map { it.getInt("code") })

        onNodeWithText("5 мин").performSemanticsAction(SemanticsActions.OnClick)
        // The 5 min choice becomes a beacon command with sec 300, five times 60.
        settle { cmds("beacon").any { it.getInt("sec") == 300 } }

        // TX power: the slider ends at the band limit until test mode is confirmed.
        val slider = hasProgressBarRangeInfo(ProgressBarRangeInfo(14f, 2f..14f, 11))
        onNode(slider).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        settle { cmds("pwr").any { it.getInt("dbm") == 10 } }
        // The test-mode switch must be the only toggleable node; after Я понимаю the slider keeps
        // 10 but spans 2..22 with 19 steps.
        onNode(isToggleable()).performScrollTo().performClick()
        onNodeWithText("Я понимаю").performClick()
        onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(10f, 2f..22f, 19)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        settle { cmds("pwr").any { it.getInt("dbm") == 20 } }

        // Reboot only after its confirmation.
        onNodeWithText("Перезагрузить модуль").performScrollTo().performClick()
        // The first click only opens the confirmation; no reboot command may exist before
        // Перезагрузить is pressed.
        assertTrue(cmds("reboot").isEmpty())
        onNodeWithText("Перезагрузить").performClick()
        settle { cmds("reboot").isNotEmpty() }

        onNodeWithText("Отключить").performScrollTo().performClick()
        settle { !module.connected && onAllNodes(hasText("Переподключить")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Переподключить").performScrollTo().performClick()
        // Reconnecting must restore both the module's link and the repository's connected flag.
        settle { module.connected && app.repo.status.value.connected }
    }

    @Test fun reconnectWithoutSavedModuleIsRefused() {
        // No device address has been saved in this fresh app, so the call has nothing to reconnect
        // to and returns false.
        assertFalse(app.repo.reconnectLast())
    }

    /** Status fields the firmware leaves out take their defaults; an rx event updates the signal. */
    @Test fun statusDefaultsAndRxEvent() {
        val module = RadioModule().apply { listOf("disp", "codeSet", "ch", "mode", "nodes").forEach { status.remove(it) } }
        app.connect(module.apply { status.put("nodes", 3) })
        val s = app.repo.status.value
        // Missing disp and codeSet default to true, and a missing ch to channel 2.
        assertTrue(s.hasDisplay && s.pairCodeSet)
        assertEquals(2, s.channel)
        module.event(JSONObject().put("ev", "rx").put("rssi", -97).put("snr", 6.5))
        app.compose.waitUntil(5_000) { module.settle(); app.repo.status.value.lastRssi == -97 }
        // The rx event's snr 6.5 lands in lastSnr as a Float, and rssi -97 in lastRssi.
        assertEquals(6.5f, app.repo.status.value.lastSnr)
    }

    /** An incoming message notifies unless its chat is open on screen or muted. */
    @Test fun serviceNotifiesIncomingMessages() {
        val module = app.connect()
        // Building and starting the service by hand gives an instance whose foreground
        // notification can be inspected.
        val service = Robolectric.buildService(EfirService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // Text extras of all notifications on the messages channel, in posting order.
        fun posted() = nm.allNotifications.filter { it.channelId == "messages" }
            .map { it.extras.getCharSequence("android.text").toString() }
        app.compose.activity.runOnUiThread { app.repo.store.setMuted(4, 0, true) }
        module.hear(text(0x0BEE, 2, "в открытом чате", 1))
        module.hear(text(0x0BEE, 4, "в заглушённом", 2))
        // Channel 2 is the chat open on screen and channel 4 was muted, so only channel 3's
        // message may notify.
        module.hear(text(0x0BEE, 3, "привет", 3))
        app.compose.waitUntil(5_000) { module.settle(); posted().isNotEmpty() }
        // A further settle after the first notification lets any late ones post, so the exact
        // one-item check below means something.
        module.settle()
        assertEquals(listOf("привет"), posted())
        // Hidden, the open chat notifies too.
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        module.hear(text(0x0BEE, 2, "пока свёрнуто", 4))
        app.compose.waitUntil(5_000) { module.settle(); posted().size == 2 }
        assertEquals("пока свёрнуто", posted().last())
    }
}
