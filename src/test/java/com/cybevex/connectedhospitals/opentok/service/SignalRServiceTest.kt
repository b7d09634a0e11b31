package com.cybevex.connectedhospitals.opentok.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import com.cybevex.connectedhospitals.R
import com.microsoft.signalr.HubConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.HubServer
import stubs.createService
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SignalRServiceTest : HubTest() {

    @Test
    fun startGoesToTheForegroundAndConnects() {
        assertEquals(101, shadowOf(service).lastForegroundNotificationId)
        val channels = context.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        assertEquals(listOf("appointment", "ring"), channels.sorted())
        until { service.hubConnection!!.connectionState == HubConnectionState.CONNECTED }
        // The system restarts a killed sticky service with a null intent.
        assertEquals(Service.START_STICKY, (service as Service).onStartCommand(null, 0, 2))
    }

    @Test
    fun aHubThatDoesNotAnswerHoldsNoStartAndAFailedStartStopsTheService() {
        // A backlog of 1 lets the client connect, but nothing ever answers, so negotiate hangs and
        // the connection stays CONNECTING; closing the socket then fails the start.
        val silent = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        System.setProperty("app.server", "http://${silent.inetAddress.hostAddress}:${silent.localPort}")
        // Built directly rather than through createService, which would point app.server back at
        // the HubServer.
        controller = Robolectric.buildService(SignalRService::class.java).create()
        assertEquals(HubConnectionState.CONNECTING, service.hubConnection!!.connectionState)
        silent.close()
        until { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun joinShowsTheAppointmentAndRegisters() {
        join()
        assertEquals("Dr. Lee", notification().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Appointment at 10:00", notification().extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun initCallRingsAndVibratesWhenSilent() {
        context.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_SILENT
        join()
        val ring = ring()
        assertEquals("Incoming Call", ring.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("ACCEPT", "REJECT"), ring.actions.map { it.title })
        assertNotNull(ring.fullScreenIntent)
        assertTrue(shadowOf(context.getSystemService(Vibrator::class.java)).isVibrating)
        // savedIntents holds the intent the ACCEPT pending intent was made from, so its extras are
        // what the call screen will receive.
        val accept = shadowOf(ring.actions[0].actionIntent).savedIntents.last()
        assertEquals("Sam", accept.getStringExtra("user"))
        assertEquals("service", accept.getStringExtra("from"))
    }

    @Test
    fun initCallWhileRingingOrForAnUnknownAppointmentDoesNotRing() {
        join()
        val ringing = ring()
        initCallAnsweredBy(server)
        // A second initCall while ringing leaves the very same Notification object in place, so
        // nothing was posted again.
        assertSame(ringing, notification())

        server.send("endCall", "tok1")
        until { service.mediaPlayer == null }
        val stranger = HubServer().start()
        // The service's next request goes to this fresh server, which knows no registered token
        // and answers the appointment details call with 404, so this initCall must not ring.
        System.setProperty("app.server", stranger.url)
        initCallAnsweredBy(stranger)
        assertNull(service.mediaPlayer)
        stranger.shutdown()
    }

    private fun initCallAnsweredBy(stub: HubServer) {
        // Waits for the service's request to reach the given server, then allows 300 ms and a
        // looper idle for the answer to act, so a ring it caused would already show.
        val requests = stub.requestCount()
        server.send("initCall", "tok1")
        until { stub.requestCount() > requests }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun rejectStopsTheToneTellsTheHubAndStopsTheService() {
        join()
        // actions[1] is REJECT, as the ringing test checks.
        ring().actions[1].actionIntent.send()
        until { shadowOf(service).isStoppedBySelf }
        assertNull(service.mediaPlayer)
        assertEquals("acceptCall tok1 false", received())

        controller.destroy()
        // Destroying the service leaves no broadcast receiver registered with the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.isEmpty())
        until { service.hubConnection!!.connectionState == HubConnectionState.DISCONNECTED }
    }

    @Test
    fun hubEventsReachTheListener() {
        val events = mutableListOf<String>()
        service.registerListeners(object : SignalRService.OnSignalRUpdate {
            override fun onEndCall(doctorToken: String?) { events.add("end $doctorToken") }
            override fun onInitCall(doctorToken: String?) { events.add("init $doctorToken") }
            override fun onConnect(code: Int) { events.add("connect $code") }
            override fun onDoctorConnected(doctorToken: String?) { events.add("doctor $doctorToken") }
            override fun onDoctorDisconnected(doctorToken: String?) { events.add("doctor gone $doctorToken") }
        })
        join()
        ring()
        server.send("msg", 3)
        server.send("doctorConnected", "d1")
        server.send("patientConnected", "p1")
        server.send("doctorDisConnected", "d1")
        // msg 3 gives "connect 3" and doctorConnected gives "doctor d1". patientConnected adds
        // nothing. doctorDisConnected gives "end d1", since it is the only later event carrying
        // d1, and it stops the tone. onDoctorDisconnected and onInitCall are never called.
        until { events.size == 3 }
        assertNull(service.mediaPlayer)
        ring()
        server.send("endCall", "d1")
        until { events.size == 4 }
        assertEquals(listOf("connect 3", "doctor d1", "end d1", "end d1"), events)
        assertNull(service.mediaPlayer)
        // None of these events stops the service, unlike those in the next test.
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun disconnectEventsStopTheService() {
        join()
        // patientDisConnected, and then disconnectCall on a second fresh service, each make the
        // service stop itself.
        server.send("patientDisConnected", "p1")
        until { shadowOf(service).isStoppedBySelf }
        controller.destroy()

        controller = createService(server)
        join()
        server.send("disconnectCall", "d1")
        until { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun aClosedHubConnectionStopsTheService() {
        join()
        server.closeConnections()
        until { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun playMessageSoundPlaysTheMessageTone() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // The create listener captures every MediaPlayer made, so single() also proves that just
        // one was created.
        ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
        (service.onBind(Intent()) as SignalRService.SignalRBinder).getService().playMessageSound()
        assertEquals(R.raw.message_tone, players.single().sourceResId)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
    }
}
