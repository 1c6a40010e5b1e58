package com.sysaren.app.speaker.notification

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager

/**
 * Reads the device's last known location from the LocationManager.
 */
class LocationHelper private constructor(private val locationManager: LocationManager) {

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var sInstance: LocationHelper? = null

        /**
         * Null when the device has no location service.
         */
        fun getInstance(context: Context): LocationHelper? {
            if (sInstance == null) {
                val manager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                    ?: return null
                sInstance = LocationHelper(manager)
            }
            return sInstance
        }
    }

    /**
     * The newest last known fix of the enabled providers; null without one or without the
     * location permission.
     */
    val location: Location?
        @SuppressLint("MissingPermission")
        get() {
            var best: Location? = null
            for (provider in locationManager.getProviders(true)) {
                val fix = try {
                    locationManager.getLastKnownLocation(provider)
                } catch (e: SecurityException) {
                    null
                } ?: continue
                if (best == null || fix.time > best.time) {
                    best = fix
                }
            }
            return best
        }
}
