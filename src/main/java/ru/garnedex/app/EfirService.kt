package ru.garnedex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.garnedex.app.data.EfirRepository
import ru.garnedex.app.data.MessageEntity
import ru.garnedex.app.proto.Channels

/**
 * Держит связь с модулем, пока приложение свёрнуто, и превращает входящие сообщения в
 * уведомления — кроме сообщений открытого на экране чата и заглушённых чатов.
 */
class EfirService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var started = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)!!
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(NotificationChannel(CH_LINK, "Связь с модулем", NotificationManager.IMPORTANCE_LOW))
            nm.createNotificationChannel(NotificationChannel(CH_MSG, "Сообщения", NotificationManager.IMPORTANCE_HIGH))
        }
        ServiceCompat.startForeground(
            this, ID_LINK,
            NotificationCompat.Builder(this, CH_LINK)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("ЭФИРНЕТ")
                .setContentText("Связь с модулем активна")
                .setContentIntent(openApp())
                .setOngoing(true)
                .build(),
            if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0,
        )
        // Повторный старт сервиса (после переподключения) не плодит подписок.
        if (!started) {
            started = true
            val repo = EfirRepository.get(this)
            scope.launch { repo.incoming.collect { m -> if (shouldNotify(repo, m)) notify(m) } }
        }
        return START_STICKY
    }

    private fun notify(m: MessageEntity) {
        val title = Channels.title(m.channel)
        val text = when {
            !m.readable -> "🔒 зашифровано"
            m.text.isNotBlank() -> m.text
            else -> "📍 точка на карте"
        }
        val n: Notification = NotificationCompat.Builder(this, CH_MSG)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openApp())
            .setAutoCancel(true)
            .build()
        // Одно уведомление на чат: новое сообщение заменяет предыдущее.
        runCatching { NotificationManagerCompat.from(this).notify("${m.channel}:${m.groupId}", ID_MSG, n) }
    }

    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE,
    )

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CH_LINK = "link"
        private const val CH_MSG = "messages"
        private const val ID_LINK = 1
        private const val ID_MSG = 2

        /** Уведомлять, если чат сообщения не открыт на экране и не заглушён. */
        fun shouldNotify(repo: EfirRepository, m: MessageEntity): Boolean {
            if (repo.appVisible && repo.openThread == (m.channel to m.groupId)) return false
            return !repo.store.isMuted(m.channel, m.groupId)
        }
    }
}
