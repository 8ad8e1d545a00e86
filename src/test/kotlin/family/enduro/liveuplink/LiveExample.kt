/*
 * Plays a track file through the real Collector and Uplink, posting to the server given by
 * live.url, while Robolectric's clock is moved by hand. The network is marked as having internet
 * and GPS as enabled, then Uplink is configured and the Collector started on its looper. Each line
 * then becomes one GPS fix at its offset from the start. At the end it flushes, prints the counts
 * and stats, and stops both.
 */
package family.enduro.liveuplink

import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

/**
 * The start: the app's calls, under Robolectric, with the fixes of a track file (lines
 * `seconds,lat,lng[,speed]`) played on the GPS provider. Run it as the README says, with the
 * live.url, live.token and live.track properties; plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class LiveExample {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Without the internet capability the uplink would count network failures and back off
        // instead of posting, as UplinkTest shows.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val lm = app.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The device's clock starts at this moment.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())

        Uplink.init(app)
        Uplink.configure(System.getProperty("live.url"), System.getProperty("live.token"), "{\"name\":\"example\"}")
        Collector.start(app, Uplink.looper())
        val uplink = shadowOf(Uplink.looper())
        uplink.idle()

        val start = SystemClock.elapsedRealtime()
        File(System.getProperty("live.track")).forEachLine { line ->
            val f = line.split(',').map { it.trim().toDoubleOrNull() }
            // A line needs three or four numbers, all parsable: a header such as seconds,lat,lng
            // gives nulls and is skipped.
            if (f.size !in 3..4 || null in f) {
                println("skipped: $line")
                return@forEachLine
            }
            // The first column is seconds from the start: for example, 12.5 gives start + 12 500
            // ms.
            val at = start + (f[0]!! * 1000).toLong()
            // Second by second, so that each tick of the uplink runs at its time.
            while (SystemClock.elapsedRealtime() < at) {
                // The clock moves in steps of at most 1 s that end exactly at the fix time, so a
                // 2.5 s gap runs as 1000, 1000 and 500 ms. A line at or before the current time
                // adds no step.
                ShadowSystemClock.advanceBy(Duration.ofMillis(minOf(1000, at - SystemClock.elapsedRealtime())))
                uplink.idle()
            }
            val fix = Location(LocationManager.GPS_PROVIDER)
            fix.latitude = f[1]!!; fix.longitude = f[2]!!; fix.accuracy = 5f
            fix.time = SystemClock.uptimeMillis()
            fix.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            // The speed comes only from a fourth column, and the accuracy is always 5 m.
            f.getOrNull(3)?.let { fix.speed = it.toFloat() }
            shadowOf(lm).simulateLocation(fix)
            uplink.idle()
        }

        Uplink.flush()
        uplink.idle()
        println("drained: ${Collector.drain().size} points")
        println("collector: ${Collector.stats()}")
        println("uplink: ${Uplink.stats()}")
        Collector.stop()
        // false keeps whatever is still queued unsent, as
        // UplinkTest.stopKeepsOrSendsAndDropsTheQueue expects.
        Uplink.stop(false)
        uplink.idle()
    }
}
