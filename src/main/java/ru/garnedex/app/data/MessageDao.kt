/*
 * Room queries on the messages table: Flow reads for chats, threads, alarms and unread counts,
 * plus suspend writes for inserts, delivery marks and deletes. Types 1 and 3 are read as chat rows
 * and type 4 as alarms.
 */
package ru.garnedex.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /** Сообщения чата по каналу и группе. */
    @Query("SELECT * FROM messages WHERE type IN (1,3) AND ch = :ch AND groupId = :grp ORDER BY ts")
    fun byChannel(ch: Int, grp: Int = 0): Flow<List<MessageEntity>>

    /**
     * Union of two picks: the newest chat row per channel among 0, 1 and 3 in group 0, and the
     * newest received row per sender on those channels, with no group filter.
     */
    @Query(
        "SELECT * FROM messages WHERE id IN (" +
            "SELECT MAX(id) FROM messages WHERE type IN (1,3) AND ch IN (0,1,3) AND groupId = 0 GROUP BY ch" +
            ") OR id IN (" +
            "SELECT MAX(id) FROM messages WHERE type IN (1,3) AND ch IN (0,1,3) AND mine = 0 GROUP BY src" +
            ")"
    )
    fun dmThreads(): Flow<List<MessageEntity>>

    /** Повтор пакета (тот же msgId и src) отбрасывается уникальным индексом. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(m: MessageEntity): Long

    @Query("SELECT * FROM messages WHERE type = 4 ORDER BY ts DESC")
    fun alarms(): Flow<List<MessageEntity>>

    /**
     * Updates only the newest own row with this src and msgId; if no row matches, nothing changes.
     */
    @Query("UPDATE messages SET delivery = :d WHERE id = (SELECT MAX(id) FROM messages WHERE src = :src AND msgId = :msgId AND mine = 1)")
    suspend fun setDelivery(src: Int, msgId: Int, d: Delivery)

    /**
     * Own rows are grouped by dst, while all received rows share one bucket keyed 0; incomingTs
     * stays 0 for a bucket with no received rows.
     */
    @Query("SELECT MAX(ts) AS lastTs, MAX(CASE WHEN mine = 0 THEN ts ELSE 0 END) AS incomingTs, dst AS chat, src AS peer FROM messages WHERE type IN (1,3) AND groupId = 0 GROUP BY CASE WHEN mine = 1 THEN dst ELSE 0 END")
    fun lastPerChat(): Flow<List<ChatStamp>>

    /** Newest row of each (channel, group), for the chat list. */
    @Query("SELECT ch AS channel, groupId, ts, text, mine, readable FROM messages WHERE id IN (SELECT MAX(id) FROM messages WHERE type IN (1,3) GROUP BY ch, groupId)")
    fun lastPerThread(): Flow<List<ChatBrief>>

    @Query("SELECT ch AS channel, groupId, ts FROM messages WHERE type IN (1,3) AND mine = 0 AND ts > :cutoff ORDER BY ts ASC")
    fun incomingSince(cutoff: Long): Flow<List<IncomingStamp>>
    @Query("SELECT * FROM messages WHERE ch = :ch AND groupId = :grp AND readable = 1 ORDER BY ts DESC LIMIT 1")
    fun lastOf(ch: Int, grp: Int = 0): Flow<MessageEntity?>

    /**
     * Counts received rows of any type newer than since.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE ch = :ch AND groupId = :grp AND mine = 0 AND ts > :since")
    fun unreadCount(ch: Int, grp: Int, since: Long): Flow<Int>

    @Query("DELETE FROM messages WHERE ch = :ch AND groupId = :grp")
    suspend fun clear(ch: Int, grp: Int)

    /** Стереть все сообщения от одного src. */
    @Query("DELETE FROM messages WHERE src = :nodeId")
    suspend fun purgeFrom(nodeId: Int)
}
