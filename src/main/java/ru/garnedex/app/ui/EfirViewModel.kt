/*
 * Exposes repository and settings state to the UI as StateFlows and forwards user actions to the
 * repository and its store. Persistent settings are read from the store once at construction. Most
 * mutators write the store first and then reload the matching flow from it, so the UI shows what
 * was saved. The open dialog is held as the pair _openChannel/_openGroup. messages, send,
 * sendPoint, sendGeo, sendBlockReason and maxTextBytes all read that pair, so openChat has to run
 * before acting on another thread. The init block turns BLE scan events into the scanner flows.
 */
package ru.garnedex.app.ui

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garnedex.app.ble.ModuleStatus
import ru.garnedex.app.data.CryptoNetwork
import ru.garnedex.app.data.EfirGroup
import ru.garnedex.app.data.EfirRepository
import ru.garnedex.app.data.MessageEntity
import ru.garnedex.app.data.NodeEntity
import ru.garnedex.app.proto.Channels
import ru.garnedex.app.proto.EfirCrypto
import ru.garnedex.app.proto.EfirGeo
import ru.garnedex.app.proto.Proto

class EfirViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = EfirRepository.get(app)

    val status: MutableStateFlow<ModuleStatus> = repo.status
    val position: StateFlow<EfirGeo?> = repo.position
    /**
     * Eagerly keeps the node list collected from construction, so nodeNames and other readers have
     * data without waiting for a subscriber.
     */
    val nodes: StateFlow<List<NodeEntity>> =
        repo.nodes.all().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val alarms: StateFlow<List<MessageEntity>> =
        repo.messages.alarms().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // группы и крипто-сети — пользовательские, переживают перезапуск
    private val _groups = MutableStateFlow(repo.store.groups())
    val groups: StateFlow<List<EfirGroup>> = _groups.asStateFlow()
    private val _networks = MutableStateFlow(repo.store.networks())
    val networks: StateFlow<List<CryptoNetwork>> = _networks.asStateFlow()
    private val _activeNetwork = MutableStateFlow(repo.store.activeNetworkObj())
    val activeNetwork: StateFlow<CryptoNetwork?> = _activeNetwork.asStateFlow()

    // текущий открытый диалог: канал + id группы (0 если канал не групповой)
    private val _openChannel = MutableStateFlow(2)
    /**
     * The dialog starts as channel 2, group 0 until openChat is called.
     */
    private val _openGroup = MutableStateFlow(0)
    val openChannel: StateFlow<Int> = _openChannel.asStateFlow()
    /**
     * messages switches to repo.messages.byChannel through flatMapLatest each time either value
     * changes. WhileSubscribed(3000) keeps the query alive for 3 s after the last collector
     * leaves.
     */
    val openGroup: StateFlow<Int> = _openGroup.asStateFlow()

    // сообщения открытого диалога
    val messages: StateFlow<List<MessageEntity>> =
        combine(_openChannel, _openGroup) { c, g -> c to g }
            .flatMapLatest { (ch, gr) -> repo.messages.byChannel(ch, gr) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(3000), emptyList())

    // карта имён соседей
    val nodeNames: StateFlow<Map<Int, String>> =
        nodes.map { list -> list.associate { it.id to it.name.ifEmpty { "%08X".format(it.id) } } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Only openChat increments this, and its value is ignored. Each change makes the combine in
     * unread run again, so seenAt is read anew after markSeen.
     */
    private val _seenBump = MutableStateFlow(0) // триггер пересчёта непрочитанного

    // отпечаток DM-собеседника (null = ещё нет ключа)
    private val _fingerprint = MutableStateFlow<String?>(null)
    /**
     * Holds one value, not one per peer: whatever the last loadFingerprint call found.
     */
    val fingerprint: StateFlow<String?> = _fingerprint.asStateFlow()

    // заблокированные узлы
    private val _blocked = MutableStateFlow(repo.store.blocked())
    val blocked: StateFlow<Set<Int>> = _blocked.asStateFlow()

    // ошибка отправки (текст или null)
    private val _sendError = MutableStateFlow<String?>(null)
    val sendError: StateFlow<String?> = _sendError.asStateFlow()

    // мощность TX модуля
    private val _txPower = MutableStateFlow(repo.store.txPower)
    /**
     * setTxPower keeps this flow and the store in step, always with the clamped value.
     */
    val txPower: StateFlow<Int> = _txPower.asStateFlow()

    // последнее сообщение/тип в каждом чате для списка диалогов
    val lastTexts: StateFlow<Map<String, String>> =
        repo.messages.lastPerThread().map { list ->
            list.associate { m ->
                val txt = when {
                    // Undecryptable messages get the lock label even if text is present. The map
                    // key is "channel:groupId", and own messages get a "вы: " prefix. For example,
                    // own text "hi" on channel 2, group 0 gives "2:0" to "вы: hi".
                    !m.readable -> "🔒 зашифровано"
                    // A readable message with blank text is treated as a shared point.
                    m.text.isNotBlank() -> m.text
                    else -> "точка на карте"
                }
                "${m.channel}:${m.groupId}" to (if (m.mine) "вы: $txt" else txt)
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(3000), emptyMap())

    // непрочитанное: входящие после последнего просмотра треда, ключ "канал:гр"
    val unread: StateFlow<Map<String, Int>> =
        combine(repo.messages.incomingSince(repo.store.earliestSeen()), _seenBump) { list, _ ->
            list.groupBy { "${it.channel}:${it.groupId}" }
                .mapValues { (key, ms) ->
                    val (ch, gr) = key.split(":").map { it.toInt() }
                    // The incomingSince query uses earliestSeen read once, when this property is
                    // built. The per-thread cut uses seenAt at each recompute. For example, thread
                    // "26:5" with messages at ts 100 and 200 and seenAt 150 counts 1; a thread
                    // that counts 0 is dropped by filterValues.
                    ms.count { it.ts > repo.store.seenAt(ch, gr) }
                }.filterValues { it > 0 }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(3000), emptyMap())

    // список личных диалогов — отдельно от всех сообщений
    val dmThreads: StateFlow<List<MessageEntity>> =
        repo.messages.dmThreads()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(3000), emptyList())

    // --- действия ---

    fun openChat(channel: Int, groupId: Int) {
        // The dialog is switched first, then marked seen, then _seenBump is bumped so unread is
        // recalculated against the new seen time. After that the repository is told which thread
        // is open.
        _openChannel.value = channel
        _openGroup.value = groupId
        repo.store.markSeen(channel, groupId)
        _seenBump.value++
        repo.openThread = channel to groupId
        repo.setChannel(channel, groupId)
    }

    /**
     * Only stored on the repository; nothing here reads it back.
     */
    fun setAppVisible(visible: Boolean) { repo.appVisible = visible }

    // открыть личный диалог с peerId (канал 27)
    fun openDm(peerId: Int) = openChat(Proto.CH_DM, peerId)

    // загрузить отпечаток DM-собеседника и, если ключа ещё нет, запросить identity в фоне
    fun loadFingerprint(peerId: Int) = viewModelScope.launch {
        val fp = repo.dmFingerprint(peerId)
        _fingerprint.value = fp
        // With no key the identity request is sent, but _fingerprint stays null until
        // loadFingerprint is called again.
        if (fp == null) repo.requestIdentity(peerId)
    }

    // разослать свою identity
    fun announceIdentity() = repo.announceIdentity()

    /**
     * Checks the in-memory set, which block and unblock refresh from the store.
     */
    fun isBlocked(nodeId: Int) = _blocked.value.contains(nodeId)

    fun block(nodeId: Int) = viewModelScope.launch {
        // The block is saved and the flow refreshed before the purge, so the UI hides the node
        // even while purgeFrom is still running.
        repo.store.block(nodeId)
        _blocked.value = repo.store.blocked()
        // чистим сообщения этого узла в БД
        repo.messages.purgeFrom(nodeId)
    }
    fun unblock(nodeId: Int) {
        // Only the store and the flow change here; no messages are touched.
        repo.store.unblock(nodeId)
        _blocked.value = repo.store.blocked()
    }

    // короткая метка пути для баннера: криптосеть / эфир / нет связи
    fun transportLabel(): String = when {
        // A lost connection wins over an active network, so a disconnected module always shows
        // "нет связи".
        !status.value.connected -> "нет связи"
        activeNetwork.value != null -> "криптосеть"
        else -> "эфир"
    }

    fun connect(device: BluetoothDevice) = repo.connect(device)
    fun disconnect() = repo.disconnect()
    fun reconnect(): Boolean = repo.reconnectLast()
    fun hasSavedDevice(): Boolean = repo.hasSavedDevice()
    fun startLocation() = repo.startLocation()

    fun send(text: String) = viewModelScope.launch {
        // For DMs the peer id is in _openGroup, because openDm passes it as the group.
        val r = if (_openChannel.value == Proto.CH_DM)
            repo.sendDm(_openGroup.value, text)
        else
            repo.sendText(_openChannel.value, _openGroup.value, text)
        // A failed Result shows its message, or a fixed fallback when there is none. A success
        // writes null, which clears any earlier error.
        _sendError.value = r.exceptionOrNull()?.let { it.message ?: "Не удалось отправить" }
    }
    fun clearSendError() { _sendError.value = null }

    fun sendPoint(lat: Double, lon: Double) = viewModelScope.launch {
        // Unlike send, this never updates sendError.
        repo.sendPoint(_openChannel.value, _openGroup.value, lat, lon)
    }

    fun sendGeo() = viewModelScope.launch {
        repo.sendGeo(_openChannel.value, _openGroup.value, "")
    }

    /**
     * No channel is passed, so it does not depend on the open dialog.
     */
    fun sos() = viewModelScope.launch { repo.sendSos("SOS") }

    // почему текущий диалог сейчас нельзя отправить (null = можно).
    fun sendBlockReason(): String? {
        // Checks run in order: DM, group, then the named-channel preset. The first reason found is
        // returned.
        val ch = _openChannel.value
        val net = status.value.connected

        // DM живёт на канале 27
        if (ch == Proto.CH_DM) {
            if (!net) return "Личные сообщения идут по радио — подключите модуль"
            return null // BLE подключен → DM работает
        }

        // Групповые чаты (26): группа не выбрана → нет канала куда слать
        if (ch == Proto.CH_GROUP) {
            // A missing group is reported before connection state.
            if (_openGroup.value == 0) return "Группа не выбрана"
            if (!net) return "Приватные группы работают только через модуль"
            return null
        }

        // Именованные каналы: смотрим пресет из Channels
        val def = Channels.byNumber(ch) ?: return "Неизвестный канал"
        // Channel numbers missing from Channels give a reason instead of null, so they can never
        // send.
        if (def.encrypted) {
            // шифрованный канал: пароль задаётся в настройках
            val pass = repo.store.channelPass(ch)
            // An empty key is reported even while disconnected, because it is checked before the
            // connection.
            if (pass.isEmpty()) return "Задайте ключ канала в настройках"
            if (!net) return "Шифрованный канал работает только через модуль"
            return null
        }
        // открытый канал тоже требует подключённого модуля
        if (!net) return "Подключите модуль — сеть работает только в эфире"
        return null
    }

    // --- группы (приватные чаты с паролем) ---
    fun createGroup(name: String, pass: String, etherOnly: Boolean) {
        // The group is created in the store first, and the object it returns is pushed to the
        // module. Only then is the list reloaded.
        val g = repo.store.addGroup(name, pass, etherOnly)
        repo.pushGroupToModule(g)                        // передать группу в модуль
        _groups.value = repo.store.groups()
    }
    fun deleteGroup(id: Int) {
        // Only the store and the list change; nothing is sent to the module.
        repo.store.removeGroup(id); _groups.value = repo.store.groups()
    }

    // --- крипто-сети ---
    fun createNetwork(net: CryptoNetwork) {
        repo.store.addNetwork(net); _networks.value = repo.store.networks()
    }
    fun deleteNetwork(name: String) {
        repo.store.removeNetwork(name)
        _networks.value = repo.store.networks()
        // Reloaded because deleting the active network can change what the store reports as
        // active.
        _activeNetwork.value = repo.store.activeNetworkObj()
    }
    /// Активация/деактивация криптосети: сохраняем в стор и тут же применяем к модулю.
    /// null = деактивация.
    fun activateNetwork(net: CryptoNetwork?) = viewModelScope.launch {
        // Only the name is stored. The flow gets the passed object directly and is not reloaded,
        // and null clears both.
        repo.store.activeNetwork = net?.name
        // The result is discarded; the call is made so the key is derived before the module needs
        // it.
        net?.let { repo.store.networkKey(it) }   // вывод ключа заранее
        _activeNetwork.value = net
        repo.applyNetworkToModule(net)
    }

    /// Задать пароль для канала `ch`.
    fun setChannelPass(ch: Int, pass: String) {
        repo.store.setChannelPass(ch, pass)
    }

    /// Пароль для канала `ch` (ключ шифрованного канала).
    fun channelPass(ch: Int) = repo.store.channelPass(ch)

    /**
     * Reads come straight from the store, while writes go through the repository.
     */
    var nickname: String
        get() = repo.store.nickname
        set(v) { repo.setNickname(v) }

    // импорт ссылки-приглашения (garnedex://?n=&k=&t=n — криптосеть, иначе группа)
    fun handleInvite(uri: Uri): String? {
        // Returns null when the scheme is wrong or n or k is missing. With t=n a network is added
        // with band b (default "RU-869") and frequency index f (default 1). Otherwise a group is
        // added.
        if (uri.scheme != "garnedex") return null
        val name = uri.getQueryParameter("n") ?: return null
        val key = uri.getQueryParameter("k") ?: return null
        return if (uri.getQueryParameter("t") == "n") {
            val band = uri.getQueryParameter("b") ?: "RU-869"
            val freqIndex = uri.getQueryParameter("f")?.toIntOrNull() ?: 1
            createNetwork(CryptoNetwork(name, key, band, freqIndex))
            "Криптосеть «$name» добавлена"
        } else {
            val ether = uri.getQueryParameter("e") != "0"
            createGroup(name, key, ether)
            "Группа «$name» добавлена"
        }
    }

    // лимит байт для сообщения: криптосеть и ЛС (канал 27) шифруются GCM
    fun maxTextBytes(): Int = EfirCrypto.maxTextBytes(_activeNetwork.value != null || _openChannel.value == Proto.CH_DM)

    // лимит мощности диапазона активной криптосети, без неё — 14 dBm
    val legalMaxPower: Int get() = _activeNetwork.value?.band?.powerDbm ?: 14

    fun setPairCode(code: Int) = repo.setPairCode(code)

    // --- фичи модуля: сброс, сканер, маяк ---
    private val _muted = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Starts empty and changes only through toggleMute, while isMuted reads the store. This set
     * therefore holds only keys toggled on this instance.
     */
    val muted: StateFlow<Set<String>> = _muted.asStateFlow()
    private fun muteKey(ch: Int, grp: Int) = "$ch:$grp"
    fun isMuted(ch: Int, grp: Int) = repo.store.isMuted(ch, grp)
    fun toggleMute(ch: Int, grp: Int) {
        val m = repo.store.isMuted(ch, grp)
        repo.store.setMuted(ch, grp, !m)
        // m is the state before the toggle: when it was unmuted the key is added, otherwise it is
        // removed.
        _muted.value = if (!m) _muted.value + muteKey(ch, grp) else _muted.value - muteKey(ch, grp)
    }

    // видимость каналов: какие номера скрыты.
    // скрытие = отписка модуля от канала.
    private val _hiddenChannels = MutableStateFlow(repo.store.hiddenChannels())
    val hiddenChannels: StateFlow<Set<Int>> = _hiddenChannels.asStateFlow()
    /**
     * Hiding is saved, the flow is reloaded, and the module is unsubscribed from that channel.
     */
    fun hideChannel(n: Int) {
        repo.store.setChannelHidden(n, true)
        _hiddenChannels.value = repo.store.hiddenChannels()
        repo.subscribe(n, false)
    }
    fun showAllChannels() {
        // The hidden set is read before the store is cleared, since it is the only record of which
        // channels to resubscribe.
        val hidden = repo.store.hiddenChannels()
        repo.store.showAllChannels()
        _hiddenChannels.value = emptySet()
        hidden.forEach { repo.subscribe(it, true) }
    }

    // RSSI-сканер и найденные сети
    private val _scanRssi = MutableStateFlow<Map<Double, Int>>(emptyMap()) // частота → RSSI (свип)
    /**
     * Keys are computed as from + i * step in the init block, so they are Double sums, not parsed
     * frequencies.
     */
    val scanRssi: StateFlow<Map<Double, Int>> = _scanRssi.asStateFlow()
    private val _scanNets = MutableStateFlow<List<ScanNet>>(emptyList())
    val scanNets: StateFlow<List<ScanNet>> = _scanNets.asStateFlow()
    private val _scanMode = MutableStateFlow("off") // rssi | nets | off
    /**
     * Holds one of "rssi", "nets" or "off".
     */
    val scanMode: StateFlow<String> = _scanMode.asStateFlow()

    /**
     * The mode is set locally before the module replies; a later "start" or "stop" scan event from
     * the module overwrites it.
     */
    fun startScan(mode: String) { _scanMode.value = mode; repo.setScan(mode) }
    fun stopScan() { _scanMode.value = "off"; repo.setScan("off") }
    /**
     * Writes the store, the flow and the module in one call.
     */
    fun setBeacon(sec: Int) { repo.store.beaconSec = sec; _beaconSec.value = sec; repo.setBeacon(sec) }
    fun rebootModule() = repo.rebootModule()

    private val _beaconSec = MutableStateFlow(repo.store.beaconSec)
    val beaconSec: StateFlow<Int> = _beaconSec.asStateFlow()

    // --- мощность TX: от 2 dBm до максимума чипа ---
    fun setTxPower(dbm: Int) {
        // The range is 2 to chipMaxPower (22): a request of 30 becomes 22, and 0 becomes 2.
        val clamped = dbm.coerceIn(2, chipMaxPower)
        repo.store.txPower = clamped; _txPower.value = clamped
        repo.setTxPower(clamped)
    }
    // аппаратный max чипа
    val chipMaxPower: Int get() = 22

    /**
     * This block is declared after every scan flow, so they are all initialised by the time it
     * runs.
     */
    init {
        // пополняем карту RSSI-свипа и кандидатов сканера из BLE-событий
        viewModelScope.launch {
            // Only events whose "ev" is "scan" are handled; every other event returns early.
            repo.ble.events.collect { ev ->
                if (ev.optString("ev") != "scan") return@collect
                // Events with a state field only start or stop a session and carry no data.
                if (ev.has("state")) {
                    // старт/стоп сессии сканирования
                    when (ev.optString("state")) {
                        "stop" -> _scanMode.value = "off"
                        "start" -> { _scanMode.value = ev.optString("mode")
                            // A new session clears the results of the last one.
                            _scanRssi.value = emptyMap(); _scanNets.value = emptyList() }
                    }
                } else if (ev.optString("mode") == "rssi") {
                    val arr = ev.optJSONArray("r") ?: return@collect
                    // These defaults apply when the event leaves the fields out.
                    val from = ev.optDouble("from", 868.7); val step = ev.optDouble("step", 0.025)
                    val map = LinkedHashMap<Double, Int>(arr.length())
                    // With from 868.7, step 0.025 and three readings, the keys are about 868.7,
                    // 868.725 and 868.75. A missing reading becomes -128.
                    for (i in 0 until arr.length()) map[from + i * step] = arr.optInt(i, -128)
                    _scanRssi.value = map
                } else if (ev.optString("mode") == "nets") {
                    // name falls back to id when the event has no name.
                    val id = ev.optString("id"); val name = ev.optString("name", id)
                    val freq = ev.optDouble("freq", 0.0); val hits = ev.optInt("hits")
                    val rssi = ev.optInt("rssi", -128)
                    val bw = ev.optInt("bw", 125); val sf = ev.optInt("sf")
                    // Any entry with the same id is replaced rather than duplicated, and the list
                    // is kept sorted by hits, highest first.
                    val cur = (_scanNets.value.filter { it.id != id } + ScanNet(id, name, freq, hits, rssi, bw, sf))
                        .sortedByDescending { it.hits }
                    _scanNets.value = cur
                }
            }
        }
    }
}
