/*
 * Room access to the nodes table. insertIfAbsent leaves an existing row untouched, so calling it
 * before updateFromBeacon adds a missing node without dropping a stored pubKey, because that
 * update never writes the key. upsert replaces the whole row, pubKey included.
 */
package ru.garnedex.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NodeDao {
    @Query("SELECT * FROM nodes ORDER BY lastSeen DESC")
    fun all(): Flow<List<NodeEntity>>

    /**
     * Returns null when no node has this id.
     */
    @Query("SELECT * FROM nodes WHERE id = :id")
    suspend fun byId(id: Int): NodeEntity?

    @Query("UPDATE nodes SET pubKey = :key WHERE id = :id")
    suspend fun setPubKey(id: Int, key: ByteArray?)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(n: NodeEntity)

    @Query("UPDATE nodes SET name = :name, battery = :battery, rssi = :rssi, snr = :snr, fw = :fw, lat = :lat, lon = :lon, lastSeen = :lastSeen WHERE id = :id")
    suspend fun updateFromBeacon(id: Int, name: String, battery: Int, rssi: Int, snr: Float, fw: String, lat: Double?, lon: Double?, lastSeen: Long)

    @Query("DELETE FROM nodes WHERE id = :id")
    suspend fun forget(id: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(n: NodeEntity)
}
