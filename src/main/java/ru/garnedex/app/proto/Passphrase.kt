/*
 * Makes passphrases by joining randomly chosen words from a fixed list, and normalizes typed
 * phrases so spacing and case do not matter when comparing them.
 */
package ru.garnedex.app.proto

import java.security.SecureRandom

/** Генератор фраз-доступа. */
object Passphrase {
    private val WORDS = listOf(
        "азимут","антенна","берег","болото","буря","вершина","ветер","вода","восход","гора",
        "гроза","долина","дорога","дым","запад","заря","звезда","земля","искра","камень",
        "карта","кедр","ключ","компас","костёр","круг","лавина","лёд","лес","луна",
        "маяк","метель","море","мороз","мост","небо","низина","овраг","озеро","октябрь",
        "остров","перевал","песок","пик","поле","порог","поток","прилив","пурга","радуга",
        "река","роса","рубеж","рудник","русло","сигнал","скала","снег","солнце","сопка",
        "степь","стужа","тайга","туман","тундра","ущелье","холм","хребет","шторм","юг",
        "якорь","ясень")

    fun generate(words: Int = 6): String {
        // Each word is drawn independently with SecureRandom, so repeats are possible. A words
        // value of zero or less gives an empty string.
        val r = SecureRandom()
        return (1..words).joinToString(" ") { WORDS[r.nextInt(WORDS.size)] }
    }

    /**
     * For example, "  Гора\tЛЕС " becomes "гора лес".
     */
    fun normalize(s: String): String = s.trim().lowercase().replace(Regex("\\s+"), " ")
}
