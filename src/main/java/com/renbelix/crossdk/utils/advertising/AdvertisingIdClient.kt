/*
 * Binds Google Play services' advertising id service, waits up to ten seconds for it to connect,
 * then makes two raw Binder transactions: one reads the id string, the other the limit-ad-tracking
 * flag. The connection callback hands the binder to the waiting thread through a captured variable
 * and a latch. The service is unbound in a finally block. Because Android delivers the connection
 * callback on the main thread, a caller waiting on that thread would time out.
 */
package com.renbelix.crossdk.utils.advertising

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Reads the device's advertising id from Google Play services, over the service's own Binder
 * interface. Blocks while it waits for the service, so it must not run on the main thread.
 */
object AdvertisingIdClient {
    private const val ACTION = "com.google.android.gms.ads.identifier.service.START"
    private const val PACKAGE = "com.google.android.gms"
    private const val DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService"
    /**
     * These codes must match the ones the service assigns; the stub answers 1 with the id and 2
     * with the flag.
     */
    private const val TRANSACTION_GET_ID = 1
    private const val TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED = 2
    private const val CONNECT_TIMEOUT_SECONDS = 10L

    class AdInfo(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    /**
     * Throws when the service can't be bound, doesn't connect in time or connects with no binder.
     */
    fun getAdvertisingIdInfo(context: Context): AdInfo {
        val connected = CountDownLatch(1)
        /**
         * Read only after the latch's await has returned, which makes the binder's write visible
         * to this thread.
         */
        var service: IBinder? = null
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                service = binder
                connected.countDown()
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        try {
            if (!context.bindService(Intent(ACTION).setPackage(PACKAGE), connection, Context.BIND_AUTO_CREATE)) {
                throw IOException("Google Play services can't be bound")
            }
            if (!connected.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw IOException("Google Play services did not connect")
            }
            val binder = service ?: throw IOException("Google Play services connected with no binder")
            val id = transact(binder, TRANSACTION_GET_ID, {}) { it.readString() }
            // Any nonzero int in the reply counts as limited.
            val limited = transact(binder, TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED, { it.writeInt(1) }) { it.readInt() != 0 }
            return AdInfo(id, limited)
        } finally {
            context.unbindService(connection)
        }
    }

    private fun <T> transact(binder: IBinder, code: Int, write: (Parcel) -> Unit, read: (Parcel) -> T): T {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            // The interface token goes first; the service checks it before it reads anything else.
            data.writeInterfaceToken(DESCRIPTOR)
            write(data)
            binder.transact(code, data, reply, 0)
            // Rethrows an exception the service wrote into the reply, before the result is read.
            reply.readException()
            return read(reply)
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}
