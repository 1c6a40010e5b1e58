package com.sysaren.app.speaker.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

/**
 * Binds to SocketService and passes replyMessenger as replyTo so the service can answer.
 */
class SocketConnection(private val context: Context, val replyMessenger: Messenger) :
    ServiceConnection {

    var serviceMessenger: Messenger? = null

    private var callback: ConnectionCallback? = null

    var bound: Boolean = false
        private set
    val isBound: Boolean get() = bound

    /** Set from bind until unbind, whether or not the service is connected. */
    private var bindRequested: Boolean = false

    /**
     * Called only when the service connection is lost, never after unbind.
     */
    override fun onServiceDisconnected(name: ComponentName) {
        this.serviceMessenger = null
        bound = false
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        serviceMessenger = Messenger(service)
        bound = true
        // Sent before onConnected, so the service has the reply messenger before the callback
        // runs.
        sendRegister()
        callback?.onConnected(context)
    }

    fun bind(callback: ConnectionCallback?) {
        val intent = Intent(context, SocketService::class.java)
        // BIND_AUTO_CREATE starts the service if it is not running.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE)
        bindRequested = true
        // save the callback
        if (callback != null)
            this.callback = callback
    }

    private fun sendRegister() {
        if (replyMessenger == null) {
            return
        }
        val msg = Message.obtain(null, 2, 0, 0)
        msg.replyTo = replyMessenger
        try {
            serviceMessenger!!.send(msg)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun sendUnregister() {
        if (replyMessenger == null) {
            return
        }
        val msg = Message.obtain(null, 4, 0, 0)
        msg.replyTo = replyMessenger
        try {
            serviceMessenger!!.send(msg)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Unregister goes out while still bound. The binding is released even before the service
     * has connected or after it died, as it lasts until unbindService. bound is cleared here
     * because onServiceDisconnected does not fire on unbind.
     */
    public fun unbind() {
        if (bound) {
            sendUnregister()
        }
        if (bindRequested) {
            context.unbindService(this)
            bindRequested = false
            bound = false
        }
    }


    interface ConnectionCallback {
        fun onConnected(context: Context)
    }
}
