/*
 * Routes traffic between the BLE module manager, the local database and the secure store, in both
 * directions. Packets collected from the manager go through onPacket. It picks a key (the pairwise
 * ECDH key for DM, otherwise a network, channel or group key), drops replays using a per-sender
 * counter, passes service types to the beacon and node-info handlers, and stores the rest before
 * emitting them on incoming. Outgoing calls build an EfirPacket, encrypt it with the same key
 * choice, record a "mine" row and hand the packet to the manager. Module settings go out as JSON
 * commands, and the phone's location is both exposed on position and forwarded as cmd=pos.
 */
package ru.garnedex.app.data

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONException
import org.json.JSONObject
import ru.garnedex.app.ble.EfirBleManager
import ru.garnedex.app.ble.ModuleStatus
import ru.garnedex.app.proto.Channels
import ru.garnedex.app.proto.DmCrypto
import ru.garnedex.app.proto.EfirCrypto
import ru.garnedex.app.proto.EfirGeo
import ru.garnedex.app.proto.EfirPacket
import ru.garnedex.app.proto.Proto

/**
 * Центральный репозиторий приложения (singleton через [get]).
 *
 * Поток данных:
 *  - BLE → [onPacket] → расшифровка (network или public) → в БД → в [incoming] (UI).
 *  - UI → [sendText]/[sendGeo]/[sendSos] → шифрование → BLE.
 *  - Геолокация телефона → BLE (cmd=pos).
 *
 * Типы пакетов: 0 — beacon, 1 — текст, 2 — ack, 3 — node info, 9 — точка, 10 — SOS.
 * Каналы: 26 — группа, 27 — DM.
 */
class EfirRepository(private val context: Context) {

    /**
     * Holds networks, groups, channel passwords, the identity key pair, the counter and the last
     * device address; key selection reads it on every packet, so changes apply to the next packet.
     */
    val store = SecureStore(context)
    private val db = AppDb.get(context)
    /**
     * SupervisorJob keeps one failing collector or launched send from cancelling the others; all
     * work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val ble = EfirBleManager(context)

    // --- публичные потоки для UI ---
    private val _position = MutableStateFlow<EfirGeo?>(null)
    /**
     * Last phone fix written by publish; null until the first location arrives, and sendGeo does
     * nothing while it is null.
     */
    val position: StateFlow<EfirGeo?> = _position.asStateFlow()

    /**
     * These getters ask the database for the DAO on each access instead of caching it.
     */
    val messages: MessageDao get() = db.messages()
    val nodes: NodeDao get() = db.nodes()

    /**
     * Mirror of the manager's status, copied in by a collector in init; nodeId becomes our src,
     * and connected chooses SENT_AIR or PENDING for our rows.
     */
    val status = MutableStateFlow(ModuleStatus())
    /**
     * tryEmit in onPacket never suspends: with no subscriber the item is dropped, and with
     * subscribers up to 32 extra items buffer before emissions fail; the row is in the database
     * either way.
     */
    private val _incoming = MutableSharedFlow<MessageEntity>(extraBufferCapacity = 32)
    val incoming: SharedFlow<MessageEntity> = _incoming.asSharedFlow()

    /** Текущий открытый диалог. */
    @Volatile var openThread: Pair<Int, Int> = 2 to 0

    /** Приложение на экране (resumed). */
    @Volatile var appVisible: Boolean = false

    /** Replay-защита: последний принятый counter на отправителя (src). */
    private val lastCounters = HashMap<Int, Int>()

    /**
     * Starts the long-lived collectors on scope; the removal of node 0 is wrapped in runCatching
     * so a database error cannot end the coroutine with an exception.
     */
    init {
        // Забыть запись узла 0
        scope.launch { runCatching { nodes.forget(0) } }
        scope.launch {
            // A single collector calls onPacket, so packets are handled one at a time in arrival
            // order.
            ble.packets.collect { p -> onPacket(p) }
        }
        scope.launch {
            ble.status.collect { status.value = it }
        }
        scope.launch {
            ble.events.collect { ev ->
                // события модуля здесь пока не обрабатываются
                if (ev.optString("ev") == "rx") {
                    // уже из пакета
                }
            }
        }
    }

    // ===================== ВХОДЯЩИЕ ПАКЕТЫ =====================

    private suspend fun onPacket(p: EfirPacket) {
        // Read once per packet; whether a network is active decides GCM or deterministic CTR
        // further down.
        val myNetwork = store.activeNetworkObj()

        // 1) Расшифровка
        var text = ""
        var dec = false
        var body: ByteArray = p.payload
        // DM is checked first because its key comes from the peer's stored public key and ignores
        // the active network.
        if (p.isEncrypted && p.channel == Proto.CH_DM) {
            // DM (канал 27): AES-GCM ключ пары из ECDH, не зависит от активной сети
            val key = dmKeyFor(p.src)
            val plain = key?.let { EfirCrypto.openGcm(it, p.src, p.channel, p.dst, p.payload) }
            if (plain != null) {
                val (ctr, inner) = plain
                // An unseen sender counts as 0, so the first accepted counter must be at least 1;
                // with last=5, ctr 5 is dropped and ctr 6 is accepted and stored.
                val last = lastCounters[p.src] ?: 0
                if (ctr <= last) return  // replay
                lastCounters[p.src] = ctr
                body = inner
                dec = true
            }
            // Ключа собеседника ещё нет → сохраним как зашифрованное (dec=false)
        } else if (p.isEncrypted) {
            val k = keyFor(p, myNetwork)
            if (k != null) {
                // With a network the payload is GCM-sealed, so openGcm returns null on a wrong key
                // or bad tag and the row is stored unreadable.
                if (myNetwork != null) {
                    val w = EfirCrypto.openGcm(k, p.src, p.channel, p.dst, p.payload)
                    if (w != null) {
                        val (ctr, plain) = w
                        val last = lastCounters[p.src] ?: 0
                        if (ctr <= last) return  // replay
                        lastCounters[p.src] = ctr
                        body = plain
                        dec = true
                    }
                } else {
                    // Без сети — детерминированный CTR ключом канала/группы
                    body = EfirCrypto.ctr(k, p, p.payload)
                    dec = true
                }
            }
            // не смогли расшифровать (нет ключа группы/сети) — сохраним как зашифрованное
        } else {
            // Unencrypted packets are readable as they are.
            dec = true
        }

        // Служебные типы обрабатываем отдельно и не пишем в историю
        var geo: EfirGeo? = null
        // Type dispatch runs only for readable bodies; an unreadable packet of any type falls
        // through and is stored with empty text.
        if (dec) {
            when (p.type) {
                Proto.T_BEACON -> { onBeacon(p, body); return }
                Proto.T_TEXT -> text = String(body, Charsets.UTF_8)
                Proto.T_ACK -> {
                    if (body.size >= 2) {
                        // The message id is 16-bit little-endian: bytes 0x34, 0x12 give 0x1234.
                        // The ack marks our own message with that id, matched by our current
                        // nodeId.
                        val ackMsgId = (body[0].toInt() and 0xFF) or ((body[1].toInt() and 0xFF) shl 8)
                        messages.setDelivery(status.value.nodeId, ackMsgId, Delivery.ACKED)
                    }
                    return
                }
                Proto.T_NODEINFO -> { onNodeInfo(p, body); return }
                Proto.T_GEO, Proto.T_SOS -> {
                    // Geo bodies start with a 12-byte point and any bytes after it are the
                    // comment; a body of exactly 12 bytes gives empty text.
                    geo = EfirGeo.fromBytes(body)
                    if (body.size > 12) {
                        text = String(body.copyOfRange(12, body.size), Charsets.UTF_8)
                    }
                }
                else -> return
            }
        }

        // Чёрный список: SOS от заблокированного всё равно сохраняем.
        if (p.type != Proto.T_SOS && store.isBlocked(p.src)) return
        // Received rows are never mine and start as SENT_AIR; readable records whether decryption
        // succeeded, so unreadable packets still keep their channel, ids and radio metrics.
        val msg = MessageEntity(
            channel = p.channel,
            // диалог с группой = её numeric id, DM = с отправителем
            groupId = when (p.channel) {
                Proto.CH_GROUP -> p.dst
                Proto.CH_DM -> p.src
                else -> 0
            },
            src = p.src,
            dst = p.dst,
            type = rowKind(p.type),
            msgId = p.msgId,
            hops = p.hops,
            text = text,
            encrypted = p.isEncrypted,
            readable = dec,
            lat = geo?.lat,
            lon = geo?.lon,
            accM = geo?.accM,
            rssi = p.rssi,
            snr = p.snr,
            mine = false,
            delivery = Delivery.SENT_AIR
        )
        // Insert comes before the emit so a collector reacting to incoming can already find the
        // row in the database.
        messages.insert(msg)
        _incoming.tryEmit(msg)
    }

    /** Вид строки в истории, который читает [MessageDao]: 1 — текст, 3 — точка, 4 — SOS. */
    private fun rowKind(type: Int): Int = when (type) {
        // Only point and SOS are remapped; every other type value passes through unchanged.
        Proto.T_GEO -> 3
        Proto.T_SOS -> 4
        else -> type
    }

    /**
     * Beacon layout is a status byte, two capability bytes, a flags byte, a 12-byte point when
     * flag bit 0 is set, then a length-prefixed UTF-8 info string; bodies under 4 bytes are
     * ignored.
     */
    private suspend fun onBeacon(p: EfirPacket, body: ByteArray) {
        if (body.size < 4) return
        val status = body[0].toInt() and 0xFF
        // Capability bytes 2 and 5 become the string "2.5".
        val cap = "${body[1].toInt() and 0xFF}.${body[2].toInt() and 0xFF}"
        val flags = body[3].toInt()
        var off = 4
        var lat: Double? = null
        var lon: Double? = null
        if ((flags and 0x01) != 0) {
            val g = EfirGeo.fromBytes(body, 4)
            if (g != null) { lat = g.lat; lon = g.lon }
            // When the point is present, the info length byte moves from offset 4 to 16; an
            // unparsable point still advances the offset.
            off = 4 + 12
        }
        var info = ""
        if (body.size > off) {
            val infoLen = body[off].toInt() and 0xFF
            // Info is read only when the whole declared length is present: at off=16 with
            // infoLen=5 the body needs at least 22 bytes, otherwise info stays empty.
            if (body.size >= off + 1 + infoLen)
                info = String(body, off + 1, infoLen, Charsets.UTF_8)
        }
        // insertIfAbsent runs first so updateFromBeacon always has a row to update, even for a new
        // sender.
        nodes.insertIfAbsent(NodeEntity(id = p.src))
        nodes.updateFromBeacon(
            p.src, info, status, p.rssi, p.snr, cap, lat, lon, System.currentTimeMillis()
        )
    }

    /**
     * Тип 3 (node info): чужой public-ключ (65 Б ECDH). Сохраняем его при первом получении;
     * уже сохранённый ключ узла не заменяется другим (сменить его можно, забыв узел).
     */
    private suspend fun onNodeInfo(p: EfirPacket, body: ByteArray) {
        // Пустой payload = запрос ключа. Отвечаем своим public-ключом.
        if (body.isEmpty()) {
            // An empty body is a key request and is answered before the src check.
            announceIdentity()
            return
        }
        // Node 0 is never recorded; init and requestIdentity also remove such a row.
        if (p.src == 0) return
        if (body.size >= DmCrypto.PUBLIC_KEY_BYTES) {
            val pub = body.copyOfRange(0, DmCrypto.PUBLIC_KEY_BYTES)
            val known = nodes.byId(p.src)?.pubKey
            // First key wins: a different key for a node that already has one is ignored, not
            // stored.
            if (known != null && !known.contentEquals(pub)) return
            // Only keys that decodePublic accepts are stored; bytes beyond PUBLIC_KEY_BYTES are
            // cut off by copyOfRange.
            if (DmCrypto.decodePublic(pub) != null) {
                nodes.insertIfAbsent(NodeEntity(id = p.src))
                nodes.setPubKey(p.src, pub)
                // DM-ключ вычисляется по требованию (dmKeyFor).
            }
        }
    }

    /** Разослать свой public-ключ в эфир. */
    fun announceIdentity(): Job = scope.launch {
        // Nothing is sent while status reports nodeId 0.
        if (status.value.nodeId == 0) return@launch
        val pub = store.myPublicKeyBytes()
        // Goes through send, which writes no history row for node info and encrypts it only if
        // keyFor returns a key for CH_SYSTEM.
        send(Proto.T_NODEINFO, Proto.CH_SYSTEM, 0, pub, "")
    }

    /**
     * Запросить публичные ключи у всех в эфире (пустой node info) и сразу разослать свой.
     */
    fun requestIdentity(peerId: Int): Job = scope.launch {
        // Both packets go out through send in this order, request first and our own key second.
        if (status.value.nodeId == 0) return@launch
        // пустой payload — запрос «назовите ваш ключ»
        send(Proto.T_NODEINFO, Proto.CH_SYSTEM, 0, ByteArray(0), "")
        // сразу разослать и свой ключ
        send(Proto.T_NODEINFO, Proto.CH_SYSTEM, 0, store.myPublicKeyBytes(), "")
        // забыть запись узла 0, если она есть
        runCatching { nodes.byId(0)?.let { nodes.forget(0) } }
    }

    /** AES-GCM ключ DM-диалога с peerId — из ECDH по сохранённому public-ключу. */
    private suspend fun dmKeyFor(peerId: Int): ByteArray? {
        // Derived again on every call from our identity private key, the peer's stored key and
        // both node ids; null when no key is stored, decoding fails or derivation throws.
        val pub = nodes.byId(peerId)?.pubKey ?: return null
        val peer = DmCrypto.decodePublic(pub) ?: return null
        return runCatching {
            DmCrypto.dmKey(store.identityKeyPair().private, peer, status.value.nodeId, peerId)
        }.getOrNull()
    }

    /** Отпечаток диалога с узлом (SAS) — чтобы убедиться, что ключ честный. */
    suspend fun dmFingerprint(peerId: Int): String? {
        // Built from our public key and the peer's stored one; null until the peer's key has been
        // received.
        val pub = nodes.byId(peerId)?.pubKey ?: return null
        return DmCrypto.fingerprint(store.myPublicKeyBytes(), pub)
    }

    /** Есть ли у нас public-ключ собеседника (можно ли писать DM). */
    suspend fun hasDmKey(peerId: Int): Boolean = nodes.byId(peerId)?.pubKey != null

    /** Ключ шифрования пакета: от активной сети или от канала/группы. */
    private fun keyFor(p: EfirPacket, net: CryptoNetwork?): ByteArray? {
        // With a network, every key derives from the network key: group packets add the group's
        // name and passphrase, and other channels add the channel number and its extra password.
        if (net != null) {
            val nk = store.networkKey(net)
            if (p.channel == Proto.CH_GROUP) {
                // Groups are looked up by dst, which is the numeric group id for group packets; an
                // unknown group yields no key.
                val g = store.groups().find { it.id == p.dst } ?: return null
                return EfirCrypto.networkGroupKey(nk, g.name, g.passphrase)
            }
            return EfirCrypto.networkChannelKey(nk, p.channel, store.channelPass(p.channel))
        }
        // без сети: ключи канала/группы
        if (p.channel == Proto.CH_GROUP) {
            val g = store.groups().find { it.id == p.dst } ?: return null
            return g.key
        }
        val extra = store.channelPass(p.channel)
        val def = Channels.byNumber(p.channel)
        // Without a network, a channel is encrypted only if its definition marks it encrypted and
        // an extra password is set; otherwise the result is null.
        if (def != null && def.encrypted && extra.isNotEmpty()) {
            return EfirCrypto.channelKey(p.channel, extra)
        }
        return null
    }

    // ===================== ИСХОДЯЩИЕ ПАКЕТЫ =====================

    /**
     * Отправить в выбранный диалог.
     * @param channel номер канала (или 26 для группы)
     * @param groupId numeric id группы, если channel==26
     * @return неудача, если модуль не подключён
     */
    suspend fun sendText(channel: Int, groupId: Int, text: String): Result<Unit> {
        // Fails without touching the database when disconnected; the other send functions lack
        // this check and store their rows as PENDING.
        if (!status.value.connected) return Result.failure(Exception("Модуль не подключён"))
        send(Proto.T_TEXT, channel, groupId, text.toByteArray(Charsets.UTF_8), text)
        return Result.success(Unit)
    }

    suspend fun sendGeo(channel: Int, groupId: Int, comment: String) {
        // Silently returns before the first fix.
        val pos = _position.value ?: return
        val body = pos.toBytes() + comment.toByteArray(Charsets.UTF_8)
        send(Proto.T_GEO, channel, groupId, body, comment, geo = pos)
    }

    suspend fun sendPoint(channel: Int, groupId: Int, lat: Double, lon: Double, comment: String = "") {
        // A manually chosen point, carrying no altitude or accuracy.
        val g = EfirGeo(lat, lon, null, null, 0xFF)
        send(Proto.T_GEO, channel, groupId, g.toBytes() + comment.toByteArray(Charsets.UTF_8), comment, g)
    }

    suspend fun sendSos(text: String) {
        val pos = _position.value
        // SOS goes out even without a fix, using a zero-coordinate point, so the body always
        // starts with the 12-byte point that onPacket reads.
        val geo = pos ?: EfirGeo(0.0, 0.0, null, null, 0xFF)
        val body = geo.toBytes() + text.toByteArray(Charsets.UTF_8)
        send(Proto.T_SOS, Proto.CH_SOS, 0, body, text, geo = geo)
    }

    /**
     * Личное сообщение по сквозному ключу пары (канал 27). Тело зашифровано GCM-ключом
     * из ECDH public-ключей. Требует, чтобы public-ключ собеседника уже был сохранён.
     */
    suspend fun sendDm(peerId: Int, text: String): Result<Unit> {
        // Needs the peer's public key, which arrives in a node info packet.
        val key = dmKeyFor(peerId)
            ?: return Result.failure(Exception(
                "Ключ собеседника ещё не получен. Он придёт, когда модуль услышит его в эфире."))
        val packet = EfirPacket(
            type = Proto.T_TEXT,
            channel = Proto.CH_DM,
            ttl = Proto.TTL_DEFAULT,
            src = status.value.nodeId, dst = peerId,
            msgId = Random.nextInt(1, 0xFFFF)
        )
        // DM всегда шифруем (ключ уже есть, иначе не дошли сюда) → флаг шифрования
        val ctr = store.nextCounter()
        // The store's counter is sealed with the payload; receivers drop any counter that is not
        // above the last one they saw from us.
        packet.payload = EfirCrypto.sealGcm(
            key, packet.src, ctr, packet.channel, peerId, text.toByteArray(Charsets.UTF_8)
        )
        packet.flags = packet.flags or Proto.FLAG_ENC

        // The row is keyed by peerId, like received DMs, so both directions share one dialog.
        val msg = MessageEntity(
            channel = Proto.CH_DM, groupId = peerId, src = packet.src, dst = peerId,
            type = 1, msgId = packet.msgId,
            text = text, encrypted = true, readable = true, mine = true,
            delivery = if (status.value.connected) Delivery.SENT_AIR else Delivery.PENDING
        )
        messages.insert(msg)
        // Sent straight to the manager instead of through send, because the key is the pairwise
        // one and not one from keyFor.
        ble.sendPacket(packet)
        return Result.success(Unit)
    }

    private suspend fun send(
        type: Int, channel: Int, groupId: Int,
        body: ByteArray, shownText: String, geo: EfirGeo? = null
    ) {
        val net = store.activeNetworkObj()
        val src = status.value.nodeId
        // группа и DM адресуются по groupId, остальное — всем (-1)
        val dst = if (channel == Proto.CH_GROUP || channel == Proto.CH_DM) groupId else Proto.BROADCAST
        val packet = EfirPacket(
            type = type, channel = channel,
            ttl = if (type == Proto.T_SOS) Proto.TTL_SOS else Proto.TTL_DEFAULT,
            src = src, dst = dst, msgId = Random.nextInt(1, 0xFFFF)
        )
        // SOS и канал 1 уходят открытым текстом
        val encChannel = type != Proto.T_SOS && channel != Proto.CH_SOS
        val payload = if (encChannel) {
            val k = keyFor(packet, net)
            if (k != null) {
                // Same choice as onPacket: GCM with a fresh counter when a network is active,
                // deterministic CTR otherwise; with no key the body goes out unencrypted and
                // FLAG_ENC stays clear.
                val sealed = if (net != null) EfirCrypto.sealGcm(k, packet.src, store.nextCounter(), packet.channel, packet.dst, body)
                else EfirCrypto.ctr(k, packet, body)
                packet.flags = packet.flags or Proto.FLAG_ENC
                sealed
            } else body
        } else body
        // Ether-only groups get FLAG_NOGW added alongside any encryption flag.
        if (channel == Proto.CH_GROUP) {
            val g = store.groups().find { it.id == groupId }
            // группа «только эфир» — флаг 0x10
            if (g != null && g.etherOnly) packet.flags = packet.flags or Proto.FLAG_NOGW
        }
        packet.payload = payload

        // Node info and beacons are service traffic and leave no history row.
        if (type != Proto.T_NODEINFO && type != Proto.T_BEACON) {
            val msg = MessageEntity(
                channel = channel,
                groupId = groupId,
                src = src, dst = packet.dst, type = rowKind(type), msgId = packet.msgId,
                text = shownText, encrypted = packet.isEncrypted,
                readable = true, lat = geo?.lat, lon = geo?.lon, mine = true,
                delivery = if (status.value.connected) Delivery.SENT_AIR else Delivery.PENDING
            )
            messages.insert(msg)
        }
        ble.sendPacket(packet)
    }

    // ===================== УПРАВЛЕНИЕ МОДУЛЕМ =====================

    fun applyNetworkToModule(net: CryptoNetwork?) {
        // A null network sends off=true; otherwise the command carries name, passphrase, frequency
        // and the band's power in dBm.
        val o = JSONObject().put("cmd", "net")
        if (net == null) o.put("off", true)
        else o.put("name", net.name).put("pass", net.passphrase)
            .put("freq", net.frequency).put("pwr", net.band.powerDbm)
        ble.sendCommand(o)
    }

    fun setTxPower(dbm: Int) { ble.sendCommand(JSONObject().put("cmd", "pwr").put("dbm", dbm)) }
    fun subscribe(channel: Int, on: Boolean) {
        ble.sendCommand(JSONObject().put("cmd", "sub").put("ch", channel).put("on", on))
    }
    fun setBeacon(sec: Int) { ble.sendCommand(JSONObject().put("cmd", "beacon").put("sec", sec)) }
    fun rebootModule() { ble.sendCommand(JSONObject().put("cmd", "reboot")) }

    @Throws(JSONException::class)
    fun requestNodeList() { ble.sendCommand(JSONObject().put("cmd", "nodes")) }

    /** cmd=scan — режим сканирования модуля. */
    fun setScan(mode: String) { ble.sendCommand(JSONObject().put("cmd", "scan").put("mode", mode)) }

    /** cmd=paircode — установить код сопряжения модуля. */
    fun setPairCode(code: Int) { ble.sendCommand(JSONObject().put("cmd", "paircode").put("code", code)) }

    /** cmd=cfg — выбор канала/группы. */
    fun setChannel(ch: Int, groupId: Int = 0) {
        ble.sendCommand(JSONObject().put("cmd", "cfg").put("ch", ch).put("group", groupId))
    }

    /** cmd=group — передать группу (имя, пароль, «только эфир») в модуль. */
    fun pushGroupToModule(g: EfirGroup) {
        ble.sendCommand(JSONObject().put("cmd", "group")
            .put("name", g.name).put("pass", g.passphrase).put("ether", g.etherOnly))
    }

    fun setNickname(name: String) {
        // Written to the store first, then sent as a cfg command.
        store.nickname = name
        ble.sendCommand(JSONObject().put("cmd", "cfg").put("name", name))
    }

    // ===================== ГЕОЛОКАЦИЯ → В МОДУЛЬ =====================

    fun startLocation() {
        // Returns quietly if the service is missing; a SecurityException from missing location
        // permission is swallowed by runCatching.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val l = LocationListener { loc -> publish(loc) }
        runCatching {
            // последняя известная — сразу на экран
            lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let(::publish)
            // GPS reports at most every 15 s or 20 m and the network provider every 30 s or 50 m;
            // both feed one listener, so the latest fix from either source wins.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15_000L, 20f, l)
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30_000L, 50f, l)
        }
    }

    private fun publish(loc: Location) {
        // Altitude and accuracy are truncated to whole metres and are null when the fix lacks
        // them.
        val g = EfirGeo(loc.latitude, loc.longitude,
            if (loc.hasAltitude()) loc.altitude.toInt() else null,
            if (loc.hasAccuracy()) loc.accuracy.toInt() else null, 0)
        _position.value = g
        // A missing altitude is sent as -32768 and a missing accuracy as 255.
        ble.sendCommand(JSONObject().put("cmd", "pos")
            .put("lat", g.lat).put("lon", g.lon)
            .put("alt", g.altM ?: -32768).put("acc", g.accM ?: 255))
    }

    /** Переподключиться к последнему модулю по сохранённому MAC. */
    fun reconnectLast(): Boolean {
        // Returns false when no address is saved, Bluetooth is unavailable or getRemoteDevice
        // rejects the address; true only means a connection attempt started.
        val mac = store.lastDeviceAddress ?: return false
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE)
            as? BluetoothManager ?: return false
        val device = runCatching { manager.adapter?.getRemoteDevice(mac) }.getOrNull() ?: return false
        ble.connectTo(device)
        return true
    }

    fun connect(device: BluetoothDevice) {
        // The address is saved before connecting, so reconnectLast targets this device even if
        // this attempt fails.
        store.lastDeviceAddress = device.address
        // переподключение к новому модулю: сначала отключиться от текущего
        if (ble.isConnected) {
            // Auto-connect is switched off first and the new connect is chained in done, so the
            // old link closes before the new one opens.
            ble.setAutoConnect(false)
            ble.disconnect().done { ble.connectTo(device) }.enqueue()
        } else {
            ble.connectTo(device)
        }
    }
    /**
     * Auto-connect is switched off before disconnecting.
     */
    fun disconnect() { ble.setAutoConnect(false); ble.disconnect().enqueue() }

    fun hasSavedDevice(): Boolean = store.lastDeviceAddress != null

    companion object {
        @Volatile private var inst: EfirRepository? = null
        /**
         * Double-checked locking on the volatile inst; using applicationContext keeps the
         * singleton from holding an Activity.
         */
        fun get(ctx: Context): EfirRepository = inst ?: synchronized(this) {
            inst ?: EfirRepository(ctx.applicationContext).also { inst = it }
        }
    }
}
