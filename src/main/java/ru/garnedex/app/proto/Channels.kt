/*
 * Lists the fixed channels 1 to 25 with icon, title and flags, and resolves display names and
 * icons by number, with fallbacks for numbers outside the list.
 */
package ru.garnedex.app.proto

/**
 * Справочник каналов диапазона ЕФИРНЕТ (номера 1..25).
 */
object Channels {

    val ALL: List<ChannelDef> = listOf(
        // ── открытые ──
        ChannelDef(1, "🆘", "ЧС и тревога", locked = true),
        ChannelDef(2, "💬", "Общий"),
        ChannelDef(3, "📍", "Рядом", noRelay = true),
        ChannelDef(4, "🥾", "Туризм и походы"),
        ChannelDef(5, "🎣", "Охота и рыбалка"),
        ChannelDef(6, "🌦", "Погода"),
        ChannelDef(7, "🔦", "Поиск и спасение"),
        ChannelDef(8, "⛑", "Медицина"),
        ChannelDef(9, "🚗", "Дороги и транспорт"),
        ChannelDef(10, "📻", "Радиолюбители"),
        ChannelDef(11, "🛒", "Барахолка"),
        // ── для своих (шифрованные) ──
        ChannelDef(12, "👨‍👩‍👧", "Семья", encrypted = true),
        ChannelDef(13, "🏡", "Дача и СНТ", encrypted = true),
        ChannelDef(14, "🏗", "Объект и вахта", encrypted = true),
        // ── профессии и среды ──
        ChannelDef(15, "🚜", "Ферма"),
        ChannelDef(16, "⛰", "Горы"),
        ChannelDef(17, "🌊", "Море и реки"),
        ChannelDef(18, "🏕", "Экспедиции", encrypted = true),
        ChannelDef(19, "🛻", "Оффроуд"),
        ChannelDef(20, "🚁", "Дроны и RC"),
        ChannelDef(21, "🎯", "Игры и страйкбол"),
        ChannelDef(22, "🏫", "Школа и дети", encrypted = true),
        ChannelDef(23, "🐾", "Поиск животных"),
        ChannelDef(24, "🛠", "Поддержка"),
        ChannelDef(25, "🧪", "Тест и отладка", hidden = true),
    )

    /**
     * Returns null for any number not in the list, which title and icon use to pick a fallback.
     */
    fun byNumber(n: Int): ChannelDef? = ALL.firstOrNull { it.n == n }

    /**
     * Unlisted numbers matching Proto.CH_GROUP or Proto.CH_DM get fixed names; any other unlisted
     * number n is shown as "Канал n".
     */
    fun title(n: Int): String = byNumber(n)?.title ?: when (n) {
        Proto.CH_GROUP -> "Группа"
        Proto.CH_DM -> "Личное сообщение"
        else -> "Канал $n"
    }

    /**
     * An unlisted number gets the envelope icon only for Proto.CH_DM; every other unlisted number
     * gets the lock icon.
     */
    fun icon(n: Int): String = byNumber(n)?.icon ?: if (n == Proto.CH_DM) "✉️" else "🔐"
}
