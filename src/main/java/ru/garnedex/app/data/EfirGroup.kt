/*
 * Room row for a named group whose key is derived from its name and passphrase. An invite URI
 * carries the name, the passphrase and the ether-only flag.
 */
package ru.garnedex.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import ru.garnedex.app.proto.EfirCrypto

/** Групповая диспетчерская. Ключ выводится из (имя, пароль). */
@Entity(tableName = "groups", indices = [Index("name", unique = true)])
data class EfirGroup(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val name: String,
    val passphrase: String,
    val etherOnly: Boolean = true, // только эфир
) {
    /**
     * Recomputed on every read, so a changed name or passphrase gives a different key.
     */
    val key: ByteArray
        get() = EfirCrypto.groupKey(name, passphrase)

    /** Инвайт-ссылка группы: garnedex://join?t=g&n=..&k=..&e=.. */
    fun inviteUri(): String = "garnedex://join?t=g&n=${enc(name)}&k=${enc(passphrase)}&e=${if (etherOnly) 1 else 0}"
}
