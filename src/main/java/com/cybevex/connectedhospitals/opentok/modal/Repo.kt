package com.cybevex.connectedhospitals.opentok.modal

import android.os.Handler
import android.os.Looper

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Web calls to the app's server. The JVM system property "app.server" points them and the hub
 * connection at another server, such as a stand-in on this machine.
 */
object Repo {
    val SERVER: String get() = System.getProperty("app.server", "https://internal.vendor.example")

    /**
     * Asks the server for the appointment of [signalRToken]: success() on a 2xx answer, error()
     * on any other answer or a failure.
     */
    fun getAppointmentDetails(listener: ModalWebListener, signalRToken: String?) {
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            try {
                val connection = URL("$SERVER/api/appointmentDetails?signalRToken=" +
                        URLEncoder.encode(signalRToken.orEmpty(), "UTF-8")).openConnection() as HttpURLConnection
                val code = connection.responseCode
                connection.disconnect()
                mainHandler.post { if (code in 200..299) listener.success() else listener.error("HTTP $code") }
            } catch (e: Exception) {
                mainHandler.post { listener.error(e.message) }
            }
        }.start()
    }
}
