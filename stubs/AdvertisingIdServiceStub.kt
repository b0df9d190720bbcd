// A stand-in for Google Play services' advertising id service, for the tests and the example only:
// Play services can't be had here. It answers the id and limit-ad-tracking transactions with the
// values it is given, and register() makes Robolectric bind it for the service's Intent.
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Parcel
import org.robolectric.Shadows.shadowOf

class AdvertisingIdServiceStub(private val id: String, private val limitAdTracking: Boolean) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
        reply!!.writeNoException()
        when (code) {
            1 -> reply.writeString(id)
            2 -> reply.writeInt(if (limitAdTracking) 1 else 0)
            else -> return false
        }
        return true
    }

    fun register(application: Application) {
        val intent = Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms")
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName("com.google.android.gms", "AdvertisingIdService"), this
        )
    }
}
