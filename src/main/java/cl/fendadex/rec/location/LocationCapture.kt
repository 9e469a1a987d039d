/*
 * Keeps a recent approximate location in a volatile cache that callers read at once through
 * current(), while refreshAsync fills it on a single background worker. Each refresh checks
 * location permission, then uses the newest last-known GPS or network fix if it is under ten
 * minutes old. Otherwise it asks the first enabled provider for one fresh fix and waits up to four
 * seconds for it. Turning location off clears the cache and hides it from current().
 */
package cl.fendadex.rec.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper

import androidx.core.content.ContextCompat

import cl.fendadex.rec.audio.LocationFix

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Mantiene en caché una ubicación aproximada reciente. */
class LocationCapture(context: Context) {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(LocationManager::class.java)
    private val worker = Executors.newSingleThreadExecutor()
    private val callbacks = Executors.newSingleThreadExecutor()

    /**
     * Written by the worker and by refreshAsync(false) on the caller's thread. It is volatile so
     * that current() on any thread sees the latest value.
     */
    @Volatile private var cached: LocationFix? = null

    @Volatile private var enabled = false

    // A refresh still running when location is turned off may fill the cache later; it is not given.
    fun current(): LocationFix? = cached?.takeIf { enabled }

    /**
     * The flag is stored before anything else, so current() hides the cache at once. Each enabled
     * call queues one more refresh, and the single worker runs queued refreshes one after another.
     */
    fun refreshAsync(enabled: Boolean) {
        this.enabled = enabled
        if (!enabled) {
            cached = null
            return
        }
        worker.execute { refreshBlocking() }
    }

    private fun refreshBlocking() {
        if (!permitted()) return
        val last = newestLastKnown()
        // Example: a fix taken 3 minutes ago (180000 ms < 600000) is used without querying any
        // provider, while one taken 15 minutes ago falls through to a fresh request.
        if (last != null && System.currentTimeMillis() - last.time < FRESH_MS) {
            cached = last
            return
        }
        // With no provider enabled, the stale last-known fix (or null) still replaces the cache.
        val provider = activeProvider() ?: run {
            cached = last
            return
        }
        val fresh = requestOnce(provider)
        cached = fresh ?: last
    }

    /**
     * Providers are queried one at a time, so an exception from one drops only that provider. The
     * result is the fix with the largest time, or null when neither provider has one.
     */
    private fun newestLastKnown(): LocationFix? {
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { provider ->
                try {
                    manager.getLastKnownLocation(provider)?.toFix()
                } catch (_: Exception) {
                    null
                }
            }
            .maxByOrNull { it.time }
    }

    /**
     * GPS is preferred when both providers are enabled.
     */
    private fun activeProvider(): String? = when {
        manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
        manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
        else -> null
    }

    /**
     * Turns the asynchronous callback into a blocking result. On R and later, a null location
     * releases the latch without a result. On older versions, updates arrive on the main looper,
     * and a disabled provider also releases the latch. The listener is only set on the older path.
     */
    private fun requestOnce(provider: String): LocationFix? {
        val latch = CountDownLatch(1)
        val holder = arrayOfNulls<LocationFix>(1)
        var listener: LocationListener? = null
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                manager.getCurrentLocation(provider, null, callbacks) { location ->
                    location?.let { holder[0] = it.toFix() }
                    latch.countDown()
                }
            } else {
                @Suppress("DEPRECATION")
                manager.requestSingleUpdate(
                    provider,
                    object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            holder[0] = location.toFix()
                            latch.countDown()
                        }

                        @Deprecated("Deprecated in Java")
                        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

                        override fun onProviderEnabled(provider: String) = Unit

                        override fun onProviderDisabled(provider: String) = latch.countDown()
                    }.also { listener = it },
                    Looper.getMainLooper(),
                )
            }
            // Waits at most 4 seconds, and the timeout result is ignored. On timeout holder[0] is
            // still null, and the single update is removed so that no provider keeps looking.
            latch.await(4, TimeUnit.SECONDS)
            listener?.let { manager.removeUpdates(it) }
        } catch (_: Exception) {
            return null
        }
        return holder[0]
    }

    /**
     * Either fine or coarse permission is enough.
     */
    private fun permitted(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        val coarse = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        return fine == PackageManager.PERMISSION_GRANTED ||
            coarse == PackageManager.PERMISSION_GRANTED
    }

    private fun Location.toFix(): LocationFix = LocationFix(
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracy,
        time = time,
    )

    companion object {
        // 10 * 60 * 1000 = 600000 ms, compared against wall-clock fix times.
        private const val FRESH_MS: Long = 10 * 60 * 1000
    }
}
