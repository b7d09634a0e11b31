/*
 * Unlike Android, nothing here opens a started activity by itself: a started call screen exists
 * only once openCallScreen builds it. Every media source also gets Robolectric's default media
 * info rather than the details of its raw audio file.
 */
package stubs

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.cybevex.connectedhospitals.R
import com.cybevex.connectedhospitals.opentok.VideoCallActivity
import com.cybevex.connectedhospitals.opentok.service.SignalRService
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The host's part, which Android itself does for the app, under Robolectric: creating the service,
 * the tones' media info, the VIBRATE grant, opening the call screen that a tap starts and handing
 * it the service's binder. Run as the start, it joins an appointment on the stand-in server and
 * reads hub events and taps from standard input.
 */
fun createService(server: HubServer): ServiceController<SignalRService> {
    System.setProperty("app.server", server.url)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.VIBRATE)
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
    return Robolectric.buildService(SignalRService::class.java).create()
}

fun joinIntent(token: String, user: String, title: String, body: String): Intent =
    Intent(SignalRService.INVOKE_SIGNAL_R).putExtra("signalRToken", token).putExtra("user", user)
        .putExtra("title", title).putExtra("body", body)

/** Opens the call screen that was last started, bound to [service]; null when none was started. */
fun openCallScreen(service: SignalRService): ActivityController<VideoCallActivity>? {
    val application = RuntimeEnvironment.getApplication()
    // nextStartedActivity removes and returns the oldest start not yet taken, so each call opens
    // at most one screen, whereas Android opens every started activity itself.
    val intent = shadowOf(application).nextStartedActivity ?: return null
    shadowOf(application).setComponentNameAndServiceForBindService(
        ComponentName(application, SignalRService::class.java), service.onBind(intent))
    return Robolectric.buildActivity(VideoCallActivity::class.java, intent).setup().also {
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class Host {
    private val events = setOf("initCall", "endCall", "msg", "doctorConnected", "doctorDisConnected",
        "patientConnected", "patientDisConnected", "disconnectCall", "broadcastMessage")

    @Test
    fun run() {
        val (token, user, title, body) = System.getProperty("host.args").split("\n")
        ShadowLog.stream = System.out
        val server = HubServer().start()
        val controller = createService(server)
        val service = controller.get()
        controller.withIntent(joinIntent(token, user, title, body)).startCommand(0, 1)
        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))
        var screen: ActivityController<VideoCallActivity>? = null
        var shown = listOf<String>()
        val input = System.`in`.bufferedReader()
        while (true) {
            repeat(25) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            openCallScreen(service)?.let { screen = it }
            val notification = notifications.getNotification(101)
            if (screen?.get()?.isFinishing == true) {
                screen!!.destroy()
                screen = null
                println("call screen closed")
            }
            val now = listOf("notification: ${notification.extras.get(Notification.EXTRA_TITLE)} | " +
                    notification.extras.get(Notification.EXTRA_TEXT) + notification.actions.orEmpty().joinToString("") { " [${it.title}]" },
                screen?.get()?.let { "call screen (from \"${it.intent.getStringExtra("from")}\") status: ${it.findViewById<TextView>(R.id.status)!!.text}" } ?: "")
            now.filterIndexed { i, line -> line != shown.getOrNull(i) && line != "" }.forEach(::println)
            shown = now
            if (shadowOf(service).isStoppedBySelf) break
            print("> ")
            val words = (input.readLine() ?: "quit").trim().split(Regex("\\s+"))
            when {
                words[0] == "quit" -> break
                words[0] == "accept" -> notification.actions?.get(0)?.actionIntent?.send()
                words[0] == "reject" -> notification.actions?.get(1)?.actionIntent?.send()
                words[0] == "close" -> server.closeConnections()
                words[0] in events && words.size == 2 && (words[0] != "msg" || words[1].toIntOrNull() != null) ->
                    server.send(words[0], if (words[0] == "msg") words[1].toInt() else words[1])
                else -> println("usage: EVENT ARGUMENT (${events.joinToString()}; msg takes a number), accept, reject, close, quit")
            }
        }
        if (shadowOf(service).isStoppedBySelf) println("service stopped")
        controller.destroy()
        server.shutdown()
    }

    companion object {
        /** Arguments: signalRToken user title body. */
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("host.args", args.joinToString("\n"))
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            JUnitCore.runClasses(Host::class.java).failures.forEach { println(it.trace) }
            System.exit(0)
        }
    }
}
