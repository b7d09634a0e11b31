/*
 * Keeps a SignalR hub connection open in a foreground service and turns its call events into
 * ringing, vibration, notification changes and listener callbacks. onCreate posts the foreground
 * notification, then builds and starts the connection. An INVOKE_SIGNAL_R start stores the token,
 * title, body and user, then registers with the hub once the start has completed. An initCall
 * event fetches appointment details, and on success the service rings and turns notification 101
 * into an incoming-call card. A failed start, a closed connection, a patient disconnect, a
 * disconnectCall or a reject all end in stopSelf.
 */
package com.cybevex.connectedhospitals.opentok.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Vibrator
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.cybevex.connectedhospitals.R
import com.cybevex.connectedhospitals.opentok.VideoCallActivity
import com.cybevex.connectedhospitals.opentok.modal.ModalWebListener
import com.cybevex.connectedhospitals.opentok.modal.NotificationType
import com.cybevex.connectedhospitals.opentok.modal.Repo
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState

import io.reactivex.rxjava3.core.Completable

import java.util.Timer
import java.util.TimerTask

/**
 * Started with START_STICKY and also bindable; a bound client gets the instance through
 * SignalRBinder and sets one OnSignalRUpdate listener.
 */
class SignalRService : Service() {

    private val mBinder: IBinder = SignalRBinder()
    /**
     * Null until an INVOKE_SIGNAL_R start supplies it. It is then sent with registerMe and
     * acceptCall, passed to Repo.getAppointmentDetails and put into every VideoCallActivity
     * intent.
     */
    private var signalRToken: String? = null
    /**
     * Body of the APPOINTMENT notification; messageTitle below is the title of every notification
     * that updateNotification builds.
     */
    private var messageBody: String?= null
    private var messageTitle: String?= null

    /**
     * Non-null only while this service owns the looping call tone; stopRinging releases it and
     * sets it back to null.
     */
    var mediaPlayer: MediaPlayer? = null
    var vibrator: Vibrator? = null
    var hubConnection: HubConnection? = null
    /**
     * Kept so that onStartCommand can wait on the same start operation before it registers with
     * the hub.
     */
    private var hubStart: Completable? = null

    /**
     * Holds a single listener that registerListeners replaces. It is called with ?., so when no
     * client is bound the events are only logged.
     */
    private var onSignalRUpdate: OnSignalRUpdate? = null
    /**
     * Lets one incoming call ring only once. getAppointmentDetails sets it, and the end-of-call
     * handlers clear it on the main looper.
     */
    private var isCallRinging: Boolean = false


    /**
     * Methods are called straight from the hub event handlers, without posting to the main looper.
     * onEndCall serves three different hub events: doctorDisConnected, endCall and disconnectCall.
     */
    interface OnSignalRUpdate {
        fun onEndCall(doctorToken: String?)
        fun onInitCall(doctorToken: String?)
        fun onConnect(code: Int)
        fun onDoctorConnected(doctorToken: String?)
        fun onDoctorDisconnected(doctorToken: String?)
    }

    override fun onCreate() {

        // Stop the service if no hub connection exists after 30 seconds
        val timer = Timer()
        // Runs once after 30000 ms. It stops the service only if the connection was never built;
        // a failed start or a closed connection is left to the handlers below.
        timer.schedule(object : TimerTask() {
            override fun run() {
                if(hubConnection == null){
                    stopService()
                }
            }
        }, 30000)

        // Goes into the foreground before the hub start below. Id 101 is reused by
        // updateNotification, so later updates replace this notification instead of adding
        // another.
        displayNotification(NotificationType.APPOINTMENT)


        try {
            // If this line throws, the catch swallows the error and hubConnection stays null, so
            // the 30-second timer above stops the service.
            hubConnection = HubConnectionBuilder.create(Repo.SERVER + "/MedoraSignalRHub-Live/liveshare").build()!!
            // Started without holding onCreate on the main thread; a failed start stops the
            // service.
            hubStart = hubConnection!!.start()
            hubStart!!.subscribe({}, { stopService() })

            // Any close of the connection stops the service.
            hubConnection!!.onClosed { stopService() }
        }catch (e: Exception){}
        super.onCreate()
    }

    //Callbacks received from clicking the buttons in the notification
    private val callActionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Of the four actions in the filter, only REJECT_CALL leads to any work; broadcasts
            // with the other actions reach this receiver and are dropped.
            if (intent.action == "REJECT_CALL") {
                rejectCall()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {


        val filter = IntentFilter()
        filter.addAction("ACCEPT_CALL")
        filter.addAction("REJECT_CALL")
        filter.addAction("RING_CALL")
        filter.addAction("OPEN_ONGOING_CALL")
        // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app, which is why the reject
        // intent in updateNotification sets its package. This registration runs on every start
        // command, whatever the action.
        ContextCompat.registerReceiver(this, callActionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Any other action, including a null intent from a sticky restart, only registers the
        // receiver and does not register with the hub.
        when (intent?.action) {
            INVOKE_SIGNAL_R -> {
                signalRToken = intent.getStringExtra("signalRToken")
                messageBody = intent.getStringExtra("body")
                messageTitle = intent.getStringExtra("title")
                // The user extra is required: if it is missing, !! throws here. The value goes
                // into the companion object, so it outlives this instance and is copied into the
                // call intents.
                SignalRService.user = intent.getStringExtra("user")!!

                Log.d("TAG", "Started Service body:${SignalRService.user}")

                // Replaces the generic foreground notification with one that shows the title and
                // body just received.
                updateNotification(NotificationType.APPOINTMENT)
                // Registers once the hub start that onCreate began has finished.
                hubStart!!.subscribe({ registerSignalR(signalRToken) }, {})
            }
        }
        return START_STICKY
    }


    override fun onBind(intent: Intent): IBinder? {
        // Every bind returns the same binder, whose getService gives callers this instance for
        // registerListeners, acceptCall and the other public methods.
        return mBinder
    }

    inner class SignalRBinder : Binder() {
        fun getService(): SignalRService = this@SignalRService
    }

    fun registerListeners(onSignalRUpdate: OnSignalRUpdate?){
        this.onSignalRUpdate = onSignalRUpdate
    }

    override fun onDestroy() {
        unregisterReceiver(callActionReceiver)
        hubConnection!!.stop()
        super.onDestroy()
    }

    /**
     * Called from registerSignalR only after registerMe has been sent, so the event handlers are
     * attached after registration.
     */
    private fun subscribeSignalREvents(){

        // The msg payload is read as a primitive int and passed to onConnect unchanged.
        hubConnection!!.on("msg", { code: Int ->
            onSignalRUpdate?.onConnect(code)
            Log.d(TAG, "Code:$code" )
        }, Int::class.javaPrimitiveType)

        hubConnection!!.on("doctorDisConnected", { token: String ->
            Log.d(TAG, "Doctor disconnected $token" )
            // Cleared before stopping the tone so the next initCall is allowed to ring again; on
            // the main looper, where initCall starts the tone.
            Handler(Looper.getMainLooper()).post {
                isCallRinging = false
                stopRinging()
            }
            onSignalRUpdate?.onEndCall(token)
        }, String::class.java)

        // Takes the same steps as doctorDisConnected; the service keeps running afterwards.
        hubConnection!!.on("endCall", { token: String ->
            Log.d(TAG, "End call $token" )
            Handler(Looper.getMainLooper()).post {
                isCallRinging = false
                stopRinging()
            }
            onSignalRUpdate?.onEndCall(token)
        }, String::class.java)

        // The token in the event is only logged. Whether a call rings depends on fetching details
        // for the stored signalRToken. The fetch is posted to the main looper, where isCallRinging
        // is also cleared.
        hubConnection!!.on("initCall", { token: String ->
            Log.d(TAG, "init all $token" )
            Handler(Looper.getMainLooper()).post {
                getAppointmentDetails()
            }
        }, String::class.java)

        hubConnection!!.on("patientConnected", { token: String ->
            Log.d(TAG, "Patient connect call $token" )
        }, String::class.java)

        // Stops the service directly: it neither stops the tone nor calls the listener.
        hubConnection!!.on("patientDisConnected", { token: String ->
            Log.d(TAG, "Patient disconnect call $token" )
            stopService()
        }, String::class.java)

        hubConnection!!.on("doctorConnected", { token: String ->
            Log.d(TAG, "Doctor connect call $token" )
            onSignalRUpdate?.onDoctorConnected(token)
        }, String::class.java)

        // Unlike endCall, this event also stops the service after the listener is told.
        hubConnection!!.on("disconnectCall", { token: String ->
            Log.d(TAG, "Disconnect call $token" )
            Handler(Looper.getMainLooper()).post {
                isCallRinging = false
                stopRinging()
            }
            onSignalRUpdate?.onEndCall(token)
            stopService()
        }, String::class.java)
    }

    /**
     * Always builds the same fixed title and text. On Android O and later the channel must exist
     * before the builder is used, so it is created first.
     */
    private fun displayNotification(notificationType: NotificationType) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        val mBuilder = NotificationCompat.Builder(this, "appointment")
            .setContentText("You have an appointment on ")
            .setAutoCancel(true)
        mBuilder.priority = NotificationCompat.PRIORITY_HIGH

        mBuilder.setContentTitle("Medora")
        mBuilder.setWhen(0)

        mBuilder.setCategory(Notification.CATEGORY_CALL)
        mBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        mBuilder.setSmallIcon(R.drawable.ic_announcement_white_24dp)

        mBuilder.setLargeIcon(
            BitmapFactory.decodeResource(
                this.resources,
                R.drawable.ic_announcement_white_24dp
            )
        )

        // If startForeground fails, the error is only logged and the service keeps running as a
        // plain started service.
        try {
            startForeground(101, mBuilder.build())
        }catch (e: Exception){
            Log.d("Native", "Foreground service $e")
        }
    }

    /**
     * Rings only after Repo reports success; error, cancellation and progress are ignored, so a
     * failed fetch leaves the phone silent. For example, if two initCall events arrive, the first
     * success sets isCallRinging and rings, and the second success returns early.
     */
    private fun getAppointmentDetails(){


        Repo.getAppointmentDetails(object : ModalWebListener {
            override fun success() {
                if(isCallRinging)
                    return

                isCallRinging = true
                playRinging()
                updateNotification(NotificationType.RING)
            }

            override fun error(msg: String?) {

            }

            override fun cancelled() {

            }

            override fun onPercentage(percentage: Int) {

            }
        }, signalRToken)

    }

    /**
     * Every variant is posted under id 101, the id that startForeground used, so it replaces the
     * current foreground notification instead of adding a new one.
     */
    private fun updateNotification(notificationType: NotificationType) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val builder: NotificationCompat.Builder?

        when(notificationType){
            NotificationType.RING -> {
                // Used by the ACCEPT action and marked with from "service". The full-screen intent
                // below is the same except that from is empty.
                val notifyIntent = Intent(this, VideoCallActivity::class.java)

                notifyIntent.flags =  Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                notifyIntent.putExtra("signalRToken", signalRToken)
                notifyIntent.putExtra("from", "service")
                notifyIntent.putExtra("user", SignalRService.user)

                // Request codes 0 and 1 keep the two PendingIntents apart. Without them the two
                // intents would match, because extras are ignored when matching, and
                // FLAG_UPDATE_CURRENT would overwrite one with the other.
                val notifyPendingIntent = TaskStackBuilder.create(this).run {
                    addNextIntentWithParentStack(notifyIntent)

                    // Get the PendingIntent containing the entire back stack.
                    getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                }

                val fullScreenNotifyIntent = Intent(this, VideoCallActivity::class.java)
                fullScreenNotifyIntent.flags =  Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                fullScreenNotifyIntent.putExtra("signalRToken", signalRToken)
                fullScreenNotifyIntent.putExtra("from", "")
                fullScreenNotifyIntent.putExtra("user", SignalRService.user)
                val fullScreenNotifyPendingIntent = TaskStackBuilder.create(this).run {
                    addNextIntentWithParentStack(fullScreenNotifyIntent)

                    // Get the PendingIntent containing the entire back stack.
                    getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                }

                val accept = Intent("ACCEPT_CALL")
                accept.putExtra("signalRToken", signalRToken)


                val ring = Intent("RING_CALL")
                ring.putExtra("signalRToken", signalRToken)

                val reject = Intent("REJECT_CALL")
                // An explicit package is needed for the broadcast to reach callActionReceiver,
                // which is registered as not exported.
                reject.setPackage(packageName)

                val rejectPending = PendingIntent.getBroadcast(this, 1201, reject,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)


                builder = NotificationCompat.Builder(this, "appointment")
                    .setContentText("Incoming Call")
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .addAction(
                        android.R.drawable.ic_menu_call,
                        "ACCEPT",
                        notifyPendingIntent
                    )
                    .addAction(android.R.drawable.ic_delete, "REJECT", rejectPending)

                builder.priority = NotificationCompat.PRIORITY_HIGH
                builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)


                // Passing true marks this full-screen intent as high priority, so the system may
                // open VideoCallActivity at once instead of only showing the card.
                builder.setFullScreenIntent(fullScreenNotifyPendingIntent, true)
            }

            NotificationType.APPOINTMENT -> {
                val fullScreenIntent = Intent()

                val fullScreenPendingIntent = PendingIntent.getActivity(this, 4, fullScreenIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                // Silent, so that replacing the foreground notification with this one makes no
                // sound.
                builder = NotificationCompat.Builder(this, "appointment")
                    .setContentText(messageBody)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setAutoCancel(true)
                    .setSilent(true)
                    .setFullScreenIntent(fullScreenPendingIntent, true)
                    .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
            }


            NotificationType.ONGOING -> {


                val notifyIntent = Intent(this, VideoCallActivity::class.java)
                // REORDER_TO_FRONT brings an existing VideoCallActivity forward instead of
                // clearing the task the way the RING intents do.
                notifyIntent.flags =  Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

                val notifyPendingIntent = TaskStackBuilder.create(this).run {
                    addNextIntentWithParentStack(notifyIntent)

                    // Get the PendingIntent containing the entire back stack.
                    getPendingIntent(2, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                }

                // The content intent is a PendingIntent with request code 200, which keeps it
                // apart from the RING and APPOINTMENT PendingIntents.
                builder = NotificationCompat.Builder(this, "appointment")
                    .setContentText("OnGoing Call")
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setAutoCancel(true).setSilent(true).setContentIntent(PendingIntent.getActivity(this, 200, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                    .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)

            }

            else -> {
                builder = null
            }
        }

        builder!!.setContentTitle(messageTitle)
        builder.setWhen(0)

        builder.setSmallIcon(R.drawable.ic_announcement_white_24dp)

        builder.setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.ic_announcement_white_24dp))

        val notification = builder.build()


        notificationManager.notify(101, notification)
    }

    /**
     * Meant for a bound client. It stops the tone, switches the card to ONGOING, and sends
     * acceptCall with true for the stored token.
     */
    fun acceptCall(){

        stopRinging()
        updateNotification(NotificationType.ONGOING)

        Log.d(TAG, "Accept call")
        hubConnection!!.invoke("acceptCall", signalRToken, true).doOnError { error: Throwable ->
            Log.w(
                TAG,
                error.message!!
            )
        }
            .doOnComplete { Log.w(TAG, "onSuccess") }
    }

    /**
     * Reached from the REJECT action of the RING notification. It sends the same hub method with
     * false, then stops the service.
     */
    fun rejectCall(){
        stopRinging()
        Log.d(TAG, "Reject call")
        hubConnection!!.invoke("acceptCall", signalRToken, false).doOnError { error: Throwable ->
            Log.w(
                TAG,
                error.message!!
            )
        }
            .doOnComplete { Log.w(TAG, "onSuccess") }
        stopService()
    }

    private fun stopService(){
        stopSelf()
    }

    /**
     * If the hub is already connected, which is usual because this runs after the start completes,
     * it registers at once with the value 2. Otherwise it waits for the first broadcastMessage
     * event and then registers.
     */
    private fun registerSignalR(signalRToken : String?){
        if(hubConnection!!.connectionState == HubConnectionState.CONNECTED) {
            hubConnection!!.invoke("registerMe", signalRToken, 2).doOnError { error -> Log.w(TAG, error.message!!) }.doOnComplete { Log.w(TAG, "onSuccess") }
            subscribeSignalREvents()

        } else {
            hubConnection!!.on("broadcastMessage", { s: String? ->
                hubConnection!!.invoke("registerMe", signalRToken, 2).doOnError { error -> Log.w(TAG, error.message!!) }.doOnComplete { Log.w(TAG, "onSuccess") }
                subscribeSignalREvents()
            }, String::class.java)

        }
    }

    /**
     * Both channels get the display name "Appointments". On later calls, creating a channel that
     * already exists does not change its importance.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotificationChannel() {
        val name: CharSequence = "Appointments"
        val appointmentChannel = NotificationChannel("appointment", name, NotificationManager.IMPORTANCE_HIGH)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val ringChannel = NotificationChannel("ring", name, NotificationManager.IMPORTANCE_HIGH)

        val channels: MutableList<NotificationChannel> = ArrayList()
        channels.add(appointmentChannel)
        channels.add(ringChannel)

        notificationManager.createNotificationChannels(channels)
    }

    /**
     * Returns early while the tone is playing, so repeated calls never stack players.
     */
    private fun playRinging(){


        if(mediaPlayer != null && mediaPlayer!!.isPlaying){
            return
        }

        mediaPlayer = MediaPlayer.create(this, R.raw.call_tone)
        mediaPlayer!!.isLooping = true
        mediaPlayer!!.start()

        val audio = getSystemService(AUDIO_SERVICE) as AudioManager

        // Vibrate when the ringer is in silent or vibrate mode
        when (audio.ringerMode) {
            AudioManager.RINGER_MODE_NORMAL -> {}
            else -> {
                try{
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                        // Pattern: 0 ms delay, 800 ms on, 1000 ms off. Repeat index 0 loops it
                        // until stopRinging cancels it.
                        val pattern = longArrayOf(0, 800, 1000)
                        vibrator!!.vibrate(pattern, 0)
                    }
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }
        }


    }

    /**
     * Uses its own player, which releases itself when done, so it does not touch mediaPlayer or
     * the call tone.
     */
    fun playMessageSound(){
        val player = MediaPlayer.create(this, R.raw.message_tone)
        player.setOnCompletionListener { it.release() }
        player.start()
    }


    /**
     * Leaves mediaPlayer untouched when it is not playing. The vibrator is cancelled and cleared
     * either way.
     */
    fun stopRinging(){
        if(mediaPlayer != null && mediaPlayer!!.isPlaying)
        {
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
        }

        vibrator?.cancel()
        vibrator = null
    }

    companion object {
        const val INVOKE_SIGNAL_R = "invoke_signal_r"
        private const val TAG = "MedoraDebug"

        /**
         * Stays "You" until an INVOKE_SIGNAL_R start supplies the user extra.
         */
        var user: String = "You"

        private const val PROXIMITY_WAKE_LOCK_TAG = "SignalRService:opentok-session"
    }
}
