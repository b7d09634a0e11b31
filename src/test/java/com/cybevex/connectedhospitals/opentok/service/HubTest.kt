/*
 * Base for the service and screen tests. Each test instance starts its own HubServer, setUp
 * creates a SignalRService against it, and stopServer shuts the server down after the test. join,
 * ring, notification and received wrap the steps most tests repeat, and until polls the main
 * looper for a condition.
 */
package com.cybevex.connectedhospitals.opentok.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.HubServer
import stubs.createService
import stubs.joinIntent
import java.util.concurrent.TimeUnit

/** A service created by the host against a fresh server stand-in. */
abstract class HubTest {
    val server = HubServer().start()
    val context: Context = RuntimeEnvironment.getApplication()
    lateinit var controller: ServiceController<SignalRService>
    val service: SignalRService get() = controller.get()

    @Before
    fun setUp() {
        controller = createService(server)
    }

    @After
    fun stopServer() = server.shutdown()

    fun join(token: String = "tok1") {
        controller.withIntent(joinIntent(token, "Sam", "Dr. Lee", "Appointment at 10:00")).startCommand(0, 1)
        assertEquals("registerMe $token 2", received())
    }

    fun ring(): Notification {
        server.send("initCall", "tok1")
        until { service.mediaPlayer?.isPlaying == true }
        return notification()
    }

    fun notification(): Notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(101)

    /**
     * Waits up to 5 s and gives null on timeout, so an assert fails instead of hanging.
     */
    fun received(): String? = server.invocations.poll(5, TimeUnit.SECONDS)

    fun until(condition: () -> Boolean) {
        // 250 rounds with a 20 ms sleep give the 5 s named in the failure, and each round first
        // runs posted main-thread work.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        fail("not reached in 5 s")
    }
}
