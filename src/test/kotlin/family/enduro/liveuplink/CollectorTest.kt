/*
 * Checks how the Collector turns simulated GPS fixes, a motion trigger and a fired alarm into
 * points and modes, with Uplink posting to the local server that LiveTest runs. Each test begins
 * with LiveTest.start, then alternates fix and advance, both of which run the uplink looper so
 * that their effects can be asserted at once. Results are read from Collector.stats, from
 * Collector.drain and from the positions the server received. standStill is the shared path into
 * IDLE for the tests that need it.
 */
package family.enduro.liveuplink

import android.app.AlarmManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSensor

class CollectorTest : LiveTest() {
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private fun mode() = Collector.stats()["col"]

    /** Fixes every 3 s at the start point until the 120 s rule switches to IDLE. */
    private fun standStill() {
        fix(0.0, 0f)
        // One fix at 0 s and 40 more at 3 s steps span exactly 120 s, so the assert below requires
        // the switch to IDLE no later than that.
        repeat(40) { advance(3_000); fix(0.0, 0f) }
        assertEquals(Collector.MODE_IDLE, mode())
    }

    @Test fun startsOnLocationManagerAndUploadsFixes() {
        assertTrue(start())
        assertTrue(Collector.start(app, Uplink.looper()))
        assertEquals("lm", Collector.stats()["src"])
        assertNull(Collector.stats()["colErr"])
        fix(0.0, 10f)
        advance(3_000)
        // This fix is 30 m north of the first, more than the 25 m of the moving rule, so it is
        // kept although only 3 s have passed.
        fix(30.0, 10f)
        // drain counts both fixes, and the same fixes still reach the server afterwards.
        assertEquals(2, Collector.drain().size)
        Uplink.flush()
        idle()
        assertEquals(listOf(47.5, 47.5 + 30 / 111_195.0), positions().map { it.getDouble("lat") })
        assertEquals("Bearer tok", posts[0].auth)
    }

    @Test fun movingKeepsAFixAfter8sOr25m() {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        start()
        val t0 = SystemClock.elapsedRealtime()
        assertEquals(true, Collector.stats()["wl"])
        // Seven fixes at the start point, at 0 to 18 s. Under the 8 s rule only those at 0, 9 and
        // 18 s are kept, because 3, 6, 12 and 15 s each come too soon after a kept fix.
        for (s in 0..6) { fix(0.0, 0.5f); advance(3_000) }
        fix(26.0, 9f)
        // drain returns all eight fixes, while the server gets only the four that were kept.
        assertEquals(8, Collector.drain().size)
        Uplink.flush()
        idle()
        val p = positions()
        assertEquals(listOf(0, 9_000, 18_000, 21_000).map { Uplink.isoTime(t0 + it) }, p.map { it.getString("t") })
        val last = p.last()
        // The last fix came with a speed, so fix also set a bearing, and all five fields must be
        // present.
        for (k in listOf("lat", "lng", "speed", "heading", "acc")) assertTrue(k, last.has(k))
        assertEquals(80, last.getInt("battery"))
    }

    @Test fun standingStill120sGoesIdleAndAFarFixWakesIt() {
        start()
        standStill()
        assertEquals(false, Collector.stats()["wl"])
        assertEquals(SystemClock.elapsedRealtime() + 120_000, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        Collector.drain()
        advance(30_000)
        fix(10.0)
        // A 10 m move while idle gives one point marked idle. It goes out with the next flush as a
        // heartbeat post, not through the queue.
        assertEquals("idle", Collector.drain().single()["src"])
        assertEquals(0, Uplink.stats()["queued"])
        Uplink.flush()
        idle()
        assertTrue(posts.last().body.getBoolean("heartbeat"))
        assertEquals(47.5 + 10 / 111_195.0, positions(posts.last()).single().getDouble("lat"), 1e-9)
        advance(30_000)
        fix(50.0)
        // 50 m, unlike the 10 m before, brings the collector back to moving.
        assertEquals(Collector.MODE_MOVING, mode())
        assertEquals(true, Collector.stats()["wl"])
    }

    @Test fun motionTriggerWakesIdle() {
        val sensors = app.getSystemService(SensorManager::class.java)!!
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION))
        start()
        standStill()
        // single() also requires that exactly one trigger listener was registered while idle.
        // Calling it stands in for the sensor firing.
        Shadow.extract<TriggerSensors>(sensors).triggers.single().onTrigger(null)
        idle()
        assertEquals(Collector.MODE_MOVING, mode())
    }

    @Test fun watchdogFixThatMovedWakesIdle() {
        start()
        standStill()
        advance(30_000)
        fix(5.0)
        advance(15_000)
        // The alarm is fired by hand 45 s into IDLE, long before its 120 s. Its work runs on the
        // main looper, so that looper is run next.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()
        fix(60.0)
        assertEquals(Collector.MODE_MOVING, mode())
        assertEquals(1, Collector.stats()["colWd"])
        assertEquals(1, Collector.stats()["colWdWake"])
    }

    @Test fun stopRemovesUpdatesTriggerAndAlarm() {
        val sensors = app.getSystemService(SensorManager::class.java)!!
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION))
        start()
        standStill()
        // Stop is checked from IDLE, with a trigger listener and an alarm both in place, so that
        // each of the three removals can be seen.
        Collector.stop()
        idle()
        assertEquals(Collector.MODE_OFF, mode())
        assertTrue(shadowOf(lm).locationUpdateListeners.isEmpty())
        assertTrue(Shadow.extract<TriggerSensors>(sensors).triggers.isEmpty())
        assertNull(alarms.peekNextScheduledAlarm())
    }
}

/** Its own class, so that Play services read the manifest first here: an app without their version. */
class CollectorStartFailureTest : LiveTest() {
    @Test fun startFailsWithColErr() {
        // Clearing the whole meta-data bundle is what removes that entry. The error text is then
        // checked by its prefix only.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = null
        assertEquals(false, start())
        assertTrue((Collector.stats()["colErr"] as String).startsWith("GooglePlayServicesMissingManifestValu"))
        assertEquals(Collector.MODE_OFF, Collector.stats()["col"])
    }
}
