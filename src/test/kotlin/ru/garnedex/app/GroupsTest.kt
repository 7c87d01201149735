package ru.garnedex.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.garnedex.app.data.CryptoNetwork
import ru.garnedex.app.data.EfirGroup
import ru.garnedex.app.proto.EfirCrypto
import ru.garnedex.app.stubs.RadioModule
import ru.garnedex.app.ui.EfirViewModel

@RunWith(AndroidJUnit4::class)
class GroupsTest {
    @get:Rule val app = AppRule()
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * settle() runs only when a module is given; tests without one poll the screen or store alone.
     */
    private fun until(module: RadioModule? = null, check: () -> Boolean) =
        app.compose.waitUntil(5_000) { module?.settle(); check() }

    /** A new group is pushed to the module, invited to by QR, chatted in with its key, deleted. */
    @Test fun groups(): Unit = with(app.compose) {
        val module = app.connect()
        onNodeWithText("Группы").performClick()
        onNodeWithText("Новая группа").performClick()
        // Create stays disabled until a name is entered.
        onNodeWithText("Создать").assertIsNotEnabled()
        onNode(hasSetTextAction() and hasText("Имя группы")).performTextInput("Штаб")
        // Replacement overwrites whatever the phrase field already holds.
        onNode(hasSetTextAction() and hasText("Парольная фраза")).performTextReplacement("гроза маяк")
        onNodeWithText("Создать").performClick()
        until(module) { module.commands.any { it.getString("cmd") == "group" } }
        val cmd = module.commands.single { it.getString("cmd") == "group" }
        // ether is true for a group created in the app.
        assertEquals(listOf("Штаб", "гроза маяк", true), listOf(cmd.get("name"), cmd.get("pass"), cmd.get("ether")))
        val g = app.repo.store.groups().single()
        // The screen shows the group id as # followed by eight uppercase hex digits.
        onNodeWithText("#%08X".format(g.id), substring = true).assertExists()

        onNodeWithContentDescription("Пригласить").performClick()
        onNodeWithText("Пригласить в «Штаб»").assertExists()
        onNodeWithContentDescription("QR-код приглашения").assertExists()
        onNodeWithText("Готово").performClick()

        onNodeWithContentDescription("Назад").performClick()
        onNodeWithText("ГРУППЫ И ЧАТЫ").assertExists()
        onNodeWithText("Штаб").performClick()
        onNode(hasSetTextAction()).performTextInput("сбор в 9")
        onNode(hasSetTextAction()).performImeAction()
        until(module) { module.packets.any { it.channel == 26 } }
        // Group messages go on channel 26 with the group id as destination, encrypted with the
        // group key.
        val p = module.packets.single { it.channel == 26 }
        assertEquals(g.id, p.dst)
        assertEquals("сбор в 9", String(EfirCrypto.ctr(g.key, p, p.payload)))

        onNodeWithContentDescription("Назад").performClick()
        onNodeWithText("Группы").performClick()
        onNodeWithContentDescription("Удалить").performClick()
        onNodeWithText("Групп пока нет.").assertExists()
    }

    /** A crypto network is created, activated on the module, shared, switched off and deleted. */
    @Test fun networks(): Unit = with(app.compose) {
        val module = app.connect()
        onNodeWithText("Сети").performClick()
        // The floating «СОЗДАТЬ СЕТЬ» covers the lower rows: rows are tapped through semantics.
        onAllNodesWithText("СОЗДАТЬ СЕТЬ")[0].performClick()
        // With the phrase cleared, Create stays disabled even after a name is typed.
        onNode(hasSetTextAction() and hasText("Парольная фраза сети")).performTextReplacement("")
        onNode(hasSetTextAction() and hasText("Название сети")).performTextInput("Тайга")
        onNodeWithText("СОЗДАТЬ").assertIsNotEnabled()
        onNode(hasSetTextAction() and hasText("Парольная фраза сети")).performTextInput("ветер камень сопка тайга тундра юг")
        // This six-word phrase earns the «надёжная» rating.
        onNodeWithText("надёжная", substring = true).assertExists()
        onNodeWithText("869.125").performScrollTo().performClick()
        onNodeWithText("СОЗДАТЬ").performClick()
        // Tapping the new network's row activates it. The module gets a «net» command with the
        // name, the chosen 869.125 frequency and power 14.
        onNodeWithText("869.125 МГц · RU-869").performSemanticsAction(SemanticsActions.OnClick)
        until(module) { module.commands.any { it.getString("cmd") == "net" } }
        val on = module.commands.single { it.getString("cmd") == "net" }
        assertEquals("Тайга", on.getString("name"))
        assertEquals(869.125, on.getDouble("freq"), 1e-9)
        assertEquals(14, on.getInt("pwr"))
        onNodeWithText("СЕТЬ АКТИВНА").assertExists()

        // The «Тайга» row's first clickable child opens the invite; the second, used below,
        // deletes the network.
        onAllNodes(hasClickAction() and hasParent(hasText("Тайга")))[0].performSemanticsAction(SemanticsActions.OnClick)
        onNodeWithText("Пригласить в «Тайга»").assertExists()
        onNodeWithText("Готово").performClick()

        onNodeWithText("ВЫКЛЮЧИТЬ СЕТЬ").performScrollTo().performClick()
        // Switching off sends a command with off set; tapping the row then activates the network
        // again.
        until(module) { module.commands.any { it.optBoolean("off") } }
        onNodeWithText("869.125 МГц · RU-869").performSemanticsAction(SemanticsActions.OnClick)
        until(module) { app.shown("СЕТЬ АКТИВНА") }
        app.back()
        // Back on the main screen, the active network shows as «КРИПТОСЕТЬ».
        until { app.shown("КРИПТОСЕТЬ") }
        onNodeWithText("Сети").performClick()
        onAllNodes(hasClickAction() and hasParent(hasText("Тайга")))[1].performSemanticsAction(SemanticsActions.OnClick)
        until { app.shown("Сетей пока нет.") }
        // Deleting the active network also clears activeNetwork.
        assertNull(app.repo.store.activeNetwork)
    }

    /** A scanned invite joins; a scanned text that is no invite says so. */
    @Test fun scanInvite(): Unit = with(app.compose) {
        onNodeWithText("Группы").performClick()
        // Taps the scan button and takes the scanner activity it started for a result. It then
        // answers that activity on the UI thread with OK and the text as the scan result.
        fun scan(text: String) {
            onNodeWithContentDescription("Вступить по приглашению").performClick()
            val shadow = shadowOf(activity)
            val started = shadow.nextStartedActivityForResult
            activity.runOnUiThread {
                shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
            }
        }
        // A group invite made by the app joins, and the group is listed with a lock mark.
        scan(EfirGroup(0, "Дача 7", "роса луна", false).inviteUri())
        until { app.shown("Группа «Дача 7» добавлена") && app.shown("🔐 Дача 7") }
        scan("hello")
        until { app.shown("Это не приглашение ЭФИРНЕТ") }
    }

    /** handleInvite: what a link must hold, and the defaults it falls back to. */
    @Test fun inviteRules() {
        val vm = ViewModelProvider(app.compose.activity)[EfirViewModel::class.java]
        fun handle(s: String) = app.compose.runOnUiThread<String?> { vm.handleInvite(Uri.parse(s)) }
        // Returns null for a foreign scheme and for a link lacking n or k.
        assertNull(handle("https://join?n=a&k=b"))
        assertNull(handle("garnedex://join?k=b"))
        assertNull(handle("garnedex://join?n=a"))
        // t=n makes a network. Band RU-869 and a last field of 1 are the defaults when b and f are
        // absent.
        assertEquals("Криптосеть «Север» добавлена", handle("garnedex://join?t=n&n=Север&k=фраза"))
        assertEquals(CryptoNetwork("Север", "фраза", "RU-869", 1), app.repo.store.networks().single())
        // For groups, e=0 clears etherOnly and a missing e leaves it set. A link without t makes a
        // group.
        assertEquals("Группа «Дом» добавлена", handle("garnedex://join?t=g&n=Дом&k=ключ&e=0"))
        assertFalse(app.repo.store.groups().single { it.name == "Дом" }.etherOnly)
        handle("garnedex://join?n=Лес&k=ключ")
        assertTrue(app.repo.store.groups().single { it.name == "Лес" }.etherOnly)
        // Links made by the app carry spaces and Cyrillic through.
        val net = CryptoNetwork("Радио Кота", "буря ветер", "RU-869", 2)
        handle(net.inviteUri())
        assertTrue(net in app.repo.store.networks())
        // The id is built with groupId from the name and key, so the parsed group can equal this
        // one.
        val g = EfirGroup(EfirCrypto.groupId("Два слова", "а б"), "Два слова", "а б", false)
        handle(g.inviteUri())
        assertTrue(g in app.repo.store.groups())
    }
}

/** The app started from a garnedex://join link adds what it invites to. */
@RunWith(AndroidJUnit4::class)
class InviteLinkTest {
    /**
     * The + in the query decodes to a space, so the phrase arrives as «ветер камень». f=2 fills
     * the last field.
     */
    @get:Rule val app = AppRule(Intent(Intent.ACTION_VIEW, Uri.parse("garnedex://join?t=n&n=Тайга&k=ветер+камень&b=RU-869&f=2"))
        .setClassName("ru.garnedex.app", MainActivity::class.java.name))

    @Test fun launchLinkAddsNetwork() {
        // The link is handled at launch, so the test only waits for its notice.
        app.compose.waitUntil(5_000) {
            app.compose.onAllNodesWithText("Криптосеть «Тайга» добавлена").fetchSemanticsNodes().isNotEmpty()
        }
        val net = app.repo.store.networks().single()
        assertEquals(CryptoNetwork("Тайга", "ветер камень", "RU-869", 2), net)
    }
}
