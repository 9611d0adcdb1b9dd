/*
 * Finds the device position and stores latitude and longitude as strings in the parser's variable
 * map. exec first checks the coarse location permission, then tries a fresh low-power fix and
 * falls back to the last known one. Both lookups block on a Google Play services task until it
 * finishes. The content passes through unchanged.
 */
package ru.priralor.android.handyclockwidget.free.webload

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executors
import org.jsoup.nodes.Element
import ru.priralor.android.handyclockwidget.free.Global

class LocationAction( mNode: Element, mParentAction: BaseAction, mAccount: AccountWebParser): BaseAction( mNode, mParentAction, mAccount) {
    private var mLatitude = 0.0
    private var mLongitude = 0.0
    /**
     * Created when the action is built, from the application-wide Global.Context.
     */
    private val mLocationClient = LocationServices.getFusedLocationProviderClient(Global.Context)

    override fun exec(contentPar: String): String {
        val context = Global.Context
        if ( !isAccessLocationGranted( context ) )
            throw Exception("Location permission is not granted")
        // The last known location is read only when the current-location lookup gives no usable
        // fix.
        if ( !setCurrentLocation() && !setLastKnownLocation()  )
            throw Exception("Unable to get location")
        // Variable names come from latitude_var and longitude_var, defaulting to "0"; values use
        // Double.toString, so 55.75 is stored as "55.75".
        mParser.mVarMap.put(attr("latitude_var", "0", true, false), mLatitude.toString())
        mParser.mVarMap.put(attr("longitude_var", "0", true, false), mLongitude.toString())
        return contentPar
    }
    fun isAccessLocationGranted(context: Context): Boolean {
                return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED;
    }
    @SuppressLint("MissingPermission")
    private fun setLastKnownLocation() : Boolean {
        val executor = Executors.newSingleThreadExecutor()
        val task = mLocationClient.lastLocation
            .addOnCompleteListener( executor ) { completedTask ->
            }
        // Tasks.await blocks the calling thread until the task completes, and the finally shuts
        // the listener executor down even when await throws.
        try { Tasks.await( task ) } finally { executor.shutdown() }
        val location = task.result
        return if (task.isSuccessful && location != null) {
            mLatitude = location.latitude
            mLongitude = location.longitude
            log("last location: $mLatitude, $mLongitude")
            true
        } else
            false
    }
    @SuppressLint("MissingPermission")
    private fun setCurrentLocation() : Boolean {
        val executor = Executors.newSingleThreadExecutor()
        // Low-power priority with no cancellation token; a null location counts as failure, the
        // same as in setLastKnownLocation.
        val task = mLocationClient.getCurrentLocation( LocationRequest.PRIORITY_LOW_POWER, null )
            .addOnCompleteListener( executor ) { completedTask ->
            }
        try { Tasks.await( task ) } finally { executor.shutdown() }
        val location = task.result
        return if ( task.isSuccessful && location != null) {
            mLatitude = location.latitude
            mLongitude = location.longitude
            log("location: $mLatitude, $mLongitude")
            true
        } else {
            false
        }
    }
}
