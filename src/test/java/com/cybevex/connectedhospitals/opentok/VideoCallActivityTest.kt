/*
 * Drives the call screen through the service's ring notification. Each test joins and rings, fires
 * one of the notification's pending intents and builds the screen it started with openCallScreen.
 * It then checks what the hub received and the screen's state.
 */
package com.cybevex.connectedhospitals.opentok

import android.app.Notification
import android.widget.Button
import android.widget.TextView
import com.cybevex.connectedhospitals.R
import com.cybevex.connectedhospitals.opentok.service.HubTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.openCallScreen

@RunWith(RobolectricTestRunner::class)
class VideoCallActivityTest : HubTest() {

    @Test
    fun acceptOnTheRingNotificationAcceptsTheCall() {
        join()
        ring().actions[0].actionIntent.send()
        openCallScreen(service)!!
        assertEquals("acceptCall tok1 true", received())
        assertNull(service.mediaPlayer)
        assertEquals("OnGoing Call", notification().extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun rejectOnTheFullScreenCallScreenRejectsTheCall() {
        join()
        ring().fullScreenIntent.send()
        val screen = openCallScreen(service)!!.get()
        screen.findViewById<Button>(R.id.reject)!!.performClick()
        // A rejection reaches the hub as acceptCall with false, not as a separate call.
        assertEquals("acceptCall tok1 false", received())
        assertNull(service.mediaPlayer)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theCallScreenShowsTheDoctorAndClosesWhenTheCallEnds() {
        join()
        ring().actions[0].actionIntent.send()
        val screen = openCallScreen(service)!!.get()
        server.send("doctorConnected", "d1")
        // until polls because the event arrives on a hub thread and reaches the screen only
        // through runOnUiThread.
        until { screen.findViewById<TextView>(R.id.status)!!.text == "Doctor connected" }
        server.send("endCall", "d1")
        until { screen.isFinishing }
    }
}
