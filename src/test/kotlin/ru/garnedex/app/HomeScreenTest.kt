/*
 * Starts the app through AppRule without connecting a module and finds every element only by its
 * visible Russian text, so any change of wording fails the test even when the layout is intact.
 */
package ru.garnedex.app

import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    @get:Rule val app = AppRule()

    /** The launcher start shows the channel list with the module card and the bottom bar. */
    @Test fun startShowsHomeScreen(): Unit = with(app.compose) {
        onNodeWithText("ЭФИРНЕТ").assertExists()
        onNodeWithText("Модуль не подключён").assertExists()
        onNodeWithText("ЧС и тревога").assertExists()
        onNodeWithText("подписан всегда · отключить нельзя").assertExists()
        onNodeWithText("Общий").assertExists()
        // Only presence is checked; the order of the tabs in the bar is not.
        for (tab in listOf("Чаты", "Сообщения", "Карта", "Группы", "Сети")) onNodeWithText(tab).assertExists()
    }
}
