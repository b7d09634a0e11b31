/*
 * Shows a call and ties it to an already running SignalRService. onCreate binds with flags 0,
 * which only reaches a service that already exists, and onServiceConnected then makes this screen
 * the service's listener. The "from" extra picks how the call starts: "service" accepts once the
 * binder arrives, and "" shows Accept and Reject buttons that act through the bound service. Hub
 * events update the status text or close the screen on the UI thread.
 */
package com.cybevex.connectedhospitals.opentok

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.cybevex.connectedhospitals.R
import com.cybevex.connectedhospitals.opentok.service.SignalRService

/**
 * Call screen. Opened by the ring notification's ACCEPT (from = "service", accepts at once), its
 * full-screen intent (from = "", offers Accept and Reject) or the ongoing notification.
 */
class VideoCallActivity : Activity(), SignalRService.OnSignalRUpdate {

    /**
     * Null until the bind completes and again after a disconnect, so the button handlers use ?.
     * and a tap before then reaches no service.
     */
    private var signalRService: SignalRService? = null
    private lateinit var status: TextView

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            signalRService = (binder as SignalRService.SignalRBinder).getService()
            signalRService!!.registerListeners(this@VideoCallActivity)
            if (intent.getStringExtra("from") == "service") {
                signalRService!!.acceptCall()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            signalRService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_call)
        status = findViewById<TextView>(R.id.status)!!

        // getStringExtra gives null when the extra is missing, which matches neither "" nor
        // "service", so such a start shows no buttons and accepts nothing.
        if (intent.getStringExtra("from") == "") {
            val accept = findViewById<Button>(R.id.accept)!!
            val reject = findViewById<Button>(R.id.reject)!!
            accept.visibility = View.VISIBLE
            reject.visibility = View.VISIBLE
            accept.setOnClickListener {
                signalRService?.acceptCall()
                accept.visibility = View.GONE
                reject.visibility = View.GONE
            }
            reject.setOnClickListener {
                signalRService?.rejectCall()
                finish()
            }
        }
        bindService(Intent(this, SignalRService::class.java), connection, 0)
    }

    override fun onDestroy() {
        // Cleared first so that events the service raises later no longer reach this finishing
        // screen.
        signalRService?.registerListeners(null)
        unbindService(connection)
        super.onDestroy()
    }

    // Hub events arrive on the hub's threads.
    override fun onEndCall(doctorToken: String?) = runOnUiThread { finish() }

    override fun onInitCall(doctorToken: String?) {}

    override fun onConnect(code: Int) = runOnUiThread { status.text = "Connected: $code" }

    override fun onDoctorConnected(doctorToken: String?) = runOnUiThread { status.text = "Doctor connected" }

    override fun onDoctorDisconnected(doctorToken: String?) {}
}
