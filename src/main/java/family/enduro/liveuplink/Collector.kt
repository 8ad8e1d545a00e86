/*
 * Tracks the device's location with a two-state machine and buffers every fix until it is
 * collected. start uses the fused provider when Google Play services is available and the platform
 * LocationManager otherwise, then enters MOVING. Location callbacks, the motion trigger and the
 * watchdog completion all reach onFix or change mode on the Looper passed to start. onFix moves
 * the anchor and switches between MOVING (frequent high-accuracy updates under a wake lock) and
 * IDLE (30 s balanced updates, a significant-motion trigger and an alarm). It also appends each
 * point to a ring that drain empties and hands selected points to Uplink.
 */
package family.enduro.liveuplink

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.ArrayDeque
import org.json.JSONObject

// LIVE nyomkövetési állapotgép. Két állapot:
//  - MOVING: nagy pontosság, ~3 s-os fix.
//  - IDLE:   álló helyzet — durva 30 s-os fix, mozgásérzékelő (significant
//            motion trigger) és időzített ébresztő a visszaváltáshoz.

object Collector {
    private const val TAG = "LiveCollector"
    private const val MOVING_INTERVAL_MS = 3000L
    private const val IDLE_INTERVAL_MS = 30000L
    /**
     * IDLE begins once fixes have stayed within 20 m of the anchor, at no more than 1.5 m/s, for
     * 120 s. The larger 40 m WAKE_RADIUS_M is what sends IDLE back to MOVING.
     */
    private const val STATIONARY_RADIUS_M = 20f
    private const val STATIONARY_SPEED_MPS = 1.5f
    private const val STATIONARY_AFTER_MS = 120_000L
    private const val WAKE_RADIUS_M = 40f
    /**
     * A MOVING fix is forwarded to Uplink once 8 s have passed, or when it lies at least 25 m from
     * the last forwarded point.
     */
    private const val KEEP_SEC_MS = 8000L
    private const val KEEP_M = 25f
    /**
     * Upper bound on buffered points; past it the oldest are evicted.
     */
    private const val RING_MAX = 6000
    private const val WATCHDOG_ACTION = "family.enduro.liveuplink.IDLE_WATCHDOG"
    private const val WATCHDOG_MS = 120_000L  // IDLE-ben időzített ébresztő
    /**
     * Time limit for one watchdog fix attempt; the short wake lock is held for this plus 5 s.
     */
    private const val WATCHDOG_WL_MS = 25_000L

    /**
     * Application context stored by start and used later for system services, alarms and
     * unregistering the receiver.
     */
    @Volatile private var ctx: Context? = null
    private var fused: FusedLocationProviderClient? = null
    private var lm: LocationManager? = null
    private var sensors: SensorManager? = null
    private var motionSensor: Sensor? = null
    private var handler: Handler? = null

    private var fusedCb: LocationCallback? = null
    private var lmListener: LocationListener? = null
    private var motionListener: TriggerEventListener? = null

    // Állapotgép
    @Volatile var mode: Int = MODE_OFF
        private set
    @Volatile var source: String = "-"
        private set
    /**
     * Reference position for stationarity. It is cleared on entering MOVING and left untouched
     * through IDLE, so the wake radius is measured from the last MOVING anchor.
     */
    private var anchor: Location? = null
    private var anchorTs = 0L
    /**
     * Last point forwarded to Uplink and the wall-clock time it was kept, used by the keep rule in
     * onFix.
     */
    private var lastKept: Location? = null
    private var lastKeptTs = 0L

    // Pontgyűjtő gyűrűpuffer, a drain() üríti
    private val lock = Any()
    /**
     * Accessed only under lock, both for appends in onFix and for reads in drain and stats.
     */
    private val ring = ArrayDeque<Map<String, Any?>>()

    // Diagnosztikai számlálók (stats())
    @Volatile var fixes: Int = 0
        private set
    @Volatile var lastFixAt: Long = 0L
        private set
    @Volatile var lastErr: String? = null
        private set
    @Volatile var idleEnters: Int = 0
        private set
    @Volatile var wdTicks: Int = 0
        private set   // időzített ébresztő ütései IDLE-ban
    @Volatile var wdWakes: Int = 0
        private set   // ébresztőből mozgásba váltások

    private var wakeLock: PowerManager.WakeLock? = null
    private var wdWakeLock: PowerManager.WakeLock? = null  // rövid, az időzített ébresztő idejére

    private var wdReceiver: BroadcastReceiver? = null
    private var wdIntent: PendingIntent? = null

    fun start(context: Context, looper: Looper): Boolean {
        // Calling start again while running does nothing and reports success.
        if (mode != MODE_OFF) return true
        val c = context.applicationContext
        ctx = c
        handler = Handler(looper)
        lastErr = null
        return try {
            val gms = GoogleApiAvailability.getInstance()
            // Only one provider is set here; request and onWatchdog try fused first and fall back
            // to lm.
            if (gms.isGooglePlayServicesAvailable(c) == ConnectionResult.SUCCESS) {
                fused = LocationServices.getFusedLocationProviderClient(c)
                source = "fused"
            } else {
                lm = c.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                source = "lm"
            }
            // lm is null when the service lookup does not yield a LocationManager; the early
            // return leaves start with false before entering MOVING.
            if (fused == null && lm == null) { lastErr = "no-provider"; return false }
            sensors = c.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            motionSensor = sensors?.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
            anchor = null; anchorTs = 0
            lastKept = null; lastKeptTs = 0
            wdTicks = 0; wdWakes = 0
            // The receiver and its PendingIntent must exist before any IDLE entry, because
            // scheduleWatchdog silently returns when wdIntent is null.
            registerWatchdogReceiver(c)
            goMoving() // mozgó állapotban indul
            true
        } catch (t: Throwable) {
            // The message keeps the class name and text, cut to 40 characters; stop then undoes
            // whatever setup already happened.
            lastErr = (t.javaClass.simpleName + ":" + (t.message ?: "")).take(40)
            Log.w(TAG, "start: $lastErr"); stop(); false
        }
    }

    fun stop() {
        val h = handler
        val teardown = Runnable {
            removeUpdates()
            unregisterMotion()
            cancelWatchdog()
            unregisterWatchdogReceiver()
            releaseWakeLock()
            releaseWdWakeLock()
            mode = MODE_OFF
            anchor = null
        }
        // Teardown runs on the handler's looper so it cannot interleave with onFix or a watchdog
        // finish. When called from another thread it is posted, so mode can still read non-OFF
        // right after stop returns.
        if (h != null && Looper.myLooper() != h.looper) h.post(teardown) else teardown.run()
    }

    fun drain(): List<Map<String, Any?>> = synchronized(lock) {
        // The copy and clear share the lock that onFix appends under, so each point is returned by
        // exactly one drain call.
        ArrayList<Map<String, Any?>>(ring.size).also { it.addAll(ring); ring.clear() }
    }

    /**
     * colAge is the whole number of seconds since the last fix, or -1 before the first; a fix 4.9
     * s ago gives 4.
     */
    fun stats(): Map<String, Any?> = mapOf(
        "col" to mode,
        "colFix" to fixes,
        "src" to source,
        "colErr" to lastErr,
        "colAge" to (if (lastFixAt > 0) ((System.currentTimeMillis() - lastFixAt) / 1000).toInt() else -1),
        "colIdle" to idleEnters,
        "colWd" to wdTicks,        // időzített ébresztő ütései
        "colWdWake" to wdWakes,    // ébresztőből mozgásba váltások
        "wl" to (wakeLock?.isHeld == true),
        "ring" to synchronized(lock) { ring.size }
    )

    // ── MOVING: ~3 s-os nagy pontosságú fix, wakelock alatt
    private fun goMoving() {
        // Clears the IDLE request and motion trigger before registering the 3 s high-accuracy
        // request. The wake lock stays held for the whole MOVING period.
        removeUpdates()
        unregisterMotion()
        cancelWatchdog() // MOVING-ban nincs szükség időzített ébresztőre
        acquireWakeLock()
        request(MOVING_INTERVAL_MS, true)
        mode = MODE_MOVING
        anchor = null // az első mozgó fix lesz a horgony
        anchorTs = 0
    }

    // ── IDLE: álló helyzet — durva poll + mozgásébresztés
    private fun goIdle() {
        // With the wake lock released, only the 30 s fixes, the motion trigger and the alarm can
        // drive the state machine until MOVING resumes; anchor is left as it was.
        removeUpdates()
        releaseWakeLock()
        request(IDLE_INTERVAL_MS, false)
        registerMotion()
        mode = MODE_IDLE
        // Counts every IDLE entry; reported as colIdle.
        idleEnters++
        scheduleWatchdog() // a mozgás-trigger mellett időzített ébresztő is
    }

    // ── időzített ébresztő: broadcast-fogadó és PendingIntent
    private fun registerWatchdogReceiver(c: Context) {
        // Registers at most once per run; unregisterWatchdogReceiver clears wdReceiver so the next
        // start registers again.
        if (wdReceiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) = onWatchdog()
        }
        try {
            val filter = IntentFilter(WATCHDOG_ACTION)
            // From API 33 the receiver is registered as not exported, and the alarm intent is also
            // restricted to this package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) c.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
            else @Suppress("UnspecifiedRegisterReceiverFlag") c.registerReceiver(r, filter)
            wdReceiver = r
            // Request code 17 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
            // cancel and reschedule address the one alarm.
            wdIntent = PendingIntent.getBroadcast(
                c, 17, Intent(WATCHDOG_ACTION).setPackage(c.packageName),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } catch (t: Throwable) {
            lastErr = ("wd:" + t.javaClass.simpleName).take(40)
        }
    }

    private fun unregisterWatchdogReceiver() {
        val c = ctx
        // Errors are ignored, and the fields are cleared either way so a fresh registration can
        // follow.
        try { wdReceiver?.let { c?.unregisterReceiver(it) } } catch (_: Throwable) {}
        wdReceiver = null
        wdIntent = null
    }

    /**
     * Sets a single alarm 120 s ahead on elapsed time. It does not repeat by itself; the finish
     * step of onWatchdog re-arms it while the machine is still IDLE.
     */
    private fun scheduleWatchdog() {
        val c = ctx
        try {
            // Without wdIntent or an AlarmManager no alarm is set, and IDLE relies on the motion
            // trigger and the wake radius alone.
            val pi = wdIntent ?: return
            val am = c?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            // ELAPSED_REALTIME_WAKEUP: felébreszti a készüléket; setAndAllowWhileIdle Doze alatt is lefut.
            am.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + WATCHDOG_MS,
                pi
            )
        } catch (t: Throwable) {
            lastErr = ("wd:" + t.javaClass.simpleName).take(40)
        }
    }

    /**
     * Called on every MOVING entry; failures are ignored, since a stray alarm is dropped by the
     * mode check in onWatchdog.
     */
    private fun cancelWatchdog() {
        try {
            val pi = wdIntent ?: return
            val c = ctx
            val am = c?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            am.cancel(pi)
        } catch (_: Throwable) {}
    }

    // Időzített ébresztő ütése: csak IDLE-ban. Egyszeri, közepes pontosságú fixet kér;
    // ha az időkorláton belül nem jön, fix nélkül zárja le a kört.
    private fun onWatchdog() {
        // An alarm arriving after IDLE has ended is ignored and is not rescheduled.
        if (mode != MODE_IDLE) return
        wdTicks++
        acquireWdWakeLock() // a finish() végéig él
        // Both the location result and the timeout call finish; the flag, read and set only inside
        // handler posts, lets only the first one act.
        var finished = false
        val finish: (Location?) -> Unit = { loc ->
            handler?.post {
                if (!finished) {
                    finished = true
                    // stillIdle is captured before onFix so wdWakes counts only the switch this
                    // fix causes. For example, a fix 50 m from the anchor makes onFix call
                    // goMoving, and wdWakes rises by one.
                    val stillIdle = mode == MODE_IDLE
                    if (loc != null && mode == MODE_IDLE) onFix(loc) // onFix MOVING-ba válthat
                    if (stillIdle && mode == MODE_MOVING) wdWakes++
                    releaseWdWakeLock()
                    // The next alarm is set only after this fix has been handled, so at most one
                    // watchdog attempt is open at a time.
                    if (mode == MODE_IDLE) scheduleWatchdog() // következő ütés ütemezése
                }
            }
        }
        try {
            val f = fused
            if (f != null) {
                val cts = CancellationTokenSource()
                // A single balanced-power fix; the completion listener passes null when the task
                // fails.
                f.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cts.token)
                    .addOnCompleteListener { t -> finish(if (t.isSuccessful) t.result else null) }
                // Időkorlát: ha nincs fix időben, megszakítjuk és fix nélkül zárunk.
                handler?.postDelayed({
                    // Cancelling the token abandons the pending request, and finish(null) closes
                    // the round without a fix.
                    if (!finished) { cts.cancel(); finish(null) }
                }, WATCHDOG_WL_MS)
                return
            }
            val l = lm
            if (l == null) { finish(null); return }
            // The network provider is preferred for the one-off fix; GPS is used whenever network
            // is disabled.
            val p = if (l.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) LocationManager.NETWORK_PROVIDER
                    else LocationManager.GPS_PROVIDER
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Runs the callback directly on the calling thread; a null location still reaches
                // finish and closes the round.
                l.getCurrentLocation(p, null, { r -> r.run() }, { finish(it) })
            } else {
                @Suppress("OverridingDeprecatedMember")
                val ll = object : LocationListener {
                    override fun onLocationChanged(loc: Location) = finish(loc)
                    @Deprecated("Deprecated in Java") override fun onStatusChanged(s: String?, st: Int, e: Bundle?) {}
                    override fun onProviderEnabled(pr: String) {}
                    override fun onProviderDisabled(pr: String) {}
                }
                // Delivers the single update on the handler's looper; the timeout below covers the
                // case where no update comes.
                l.requestSingleUpdate(p, ll, handler?.looper)
            }
            handler?.postDelayed({ if (!finished) finish(null) }, WATCHDOG_WL_MS) // időkorlát
        } catch (t: SecurityException) {
            lastErr = "perm"
            // finish still runs, so the short wake lock is released and the next alarm is
            // scheduled.
            finish(null)
        } catch (t: Throwable) {
            lastErr = ("wd:" + t.javaClass.simpleName).take(40)
            finish(null)
        }
    }

    private fun acquireWdWakeLock() {
        val c = ctx
        try {
            if (wdWakeLock == null) {
                val pm = c?.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
                // Not reference-counted, so repeated acquire calls collapse into one hold and a
                // single release frees it.
                wdWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "enduro:idle-watchdog").also {
                    it.setReferenceCounted(false)
                }
            }
            // The 30 s timeout (25 s plus 5 s) ends the lock even if finish never runs.
            if (wdWakeLock?.isHeld != true) wdWakeLock?.acquire(WATCHDOG_WL_MS + 5000)
        } catch (_: Throwable) {}
    }

    private fun releaseWdWakeLock() {
        try { if (wdWakeLock?.isHeld == true) wdWakeLock?.release() } catch (_: Throwable) {}
    }

    // ── folyamatos helykérés (3 s MOVING, 30 s IDLE)
    private fun request(intervalMs: Long, highAccuracy: Boolean) {
        // Without a handler, set by start, no request is registered.
        val h = handler ?: return
        try {
            val f = fused
            if (f != null) {
                // High accuracy for MOVING and balanced power for IDLE; a zero distance filter
                // means a fix is delivered every interval, even when standing still.
                val req = LocationRequest.Builder(
                    if (highAccuracy) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                    intervalMs
                )
                    .setMinUpdateIntervalMillis(intervalMs)
                    .setMaxUpdateDelayMillis(intervalMs) // max=min: nincs kötegelés, minden fix azonnal jön
                    .setMinUpdateDistanceMeters(0f)
                    .setWaitForAccurateLocation(false)
                    .build()
                val cb = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        // A result can carry several locations; each one goes through onFix in
                        // order.
                        for (loc in result.locations) onFix(loc)
                    }
                }
                fusedCb = cb
                f.requestLocationUpdates(req, cb, h.looper)
                return
            }
            val l = lm
            if (l != null) {
                // GPS for MOVING or when the network provider is off; the network provider only
                // serves IDLE.
                val prov = if (highAccuracy || !l.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    LocationManager.GPS_PROVIDER
                } else {
                    LocationManager.NETWORK_PROVIDER
                }
                @Suppress("OverridingDeprecatedMember")
                val ll = object : LocationListener {
                    override fun onLocationChanged(loc: Location) = onFix(loc)
                    @Deprecated("Deprecated in Java") override fun onStatusChanged(s: String?, st: Int, e: Bundle?) {}
                    override fun onProviderEnabled(pr: String) {}
                    override fun onProviderDisabled(pr: String) {}
                }
                lmListener = ll
                l.requestLocationUpdates(prov, intervalMs, 0f, ll, h.looper)
            }
        } catch (t: SecurityException) {
            lastErr = "perm"; Log.w(TAG, "request: no permission")
        } catch (t: Throwable) {
            lastErr = (t.javaClass.simpleName + ":" + (t.message ?: "")).take(40)
            Log.w(TAG, "request: $lastErr")
        }
    }

    private fun removeUpdates() {
        try { fusedCb?.let { fused?.removeLocationUpdates(it) } } catch (_: Throwable) {}
        try { lmListener?.let { lm?.removeUpdates(it) } } catch (_: Throwable) {}
        // References are cleared so the next request registers a fresh callback and a repeated
        // removeUpdates does nothing.
        fusedCb = null; lmListener = null
    }

    internal fun onFix(loc: Location) {
        // Wall-clock time drives the anchor and keep timing; the fix's own time is stored
        // separately as t.
        val now = System.currentTimeMillis()
        fixes++; lastFixAt = now
        val spd = if (loc.hasSpeed()) loc.speed else -1f
        val pt = HashMap<String, Any?>(8)
        pt["lat"] = loc.latitude
        pt["lng"] = loc.longitude
        pt["t"] = loc.time
        pt["acc"] = if (loc.hasAccuracy()) loc.accuracy.toDouble() else null
        pt["ele"] = if (loc.hasAltitude()) loc.altitude else null
        pt["spd"] = if (spd >= 0f) spd.toDouble() else null
        pt["hdg"] = if (loc.hasBearing()) loc.bearing.toDouble() else null
        // Points collected during IDLE are tagged "idle" rather than with the provider name.
        pt["src"] = if (mode == MODE_IDLE) "idle" else source
        // With 6000 points buffered, appending one more evicts the oldest.
        synchronized(lock) { ring.addLast(pt); while (ring.size > RING_MAX) ring.pollFirst() }

        when (mode) {
            MODE_IDLE -> {
                // Ébresztő-sugár: ha messze került a horgonytól, vissza MOVING-ba
                val a = anchor
                // A fix more than 40 m from the anchor switches back to MOVING and is not sent as
                // a heartbeat.
                if (a != null && loc.distanceTo(a) > WAKE_RADIUS_M) {
                    goMoving()
                    return
                }
                // Háttér-heartbeat
                Uplink.heartbeat(pointJson(loc))
            }
            MODE_MOVING -> {
                val a = anchor
                // A fix becomes the new anchor when there is none, when it lies over 20 m away, or
                // when its known speed exceeds 1.5 m/s; an unknown speed counts as slow.
                if (a == null || loc.distanceTo(a) > STATIONARY_RADIUS_M ||
                    (spd >= 0f && spd > STATIONARY_SPEED_MPS)) {
                    anchor = loc; anchorTs = now // új horgony
                } else {
                    // For example, with the anchor set at time T and every later fix within 20 m
                    // and at or below 1.5 m/s, the first fix at T+120 s or later calls goIdle.
                    // That fix is neither sent nor queued.
                    if (now - anchorTs >= STATIONARY_AFTER_MS) {
                        goIdle() // 2 perce a horgonynál — IDLE
                        return
                    }
                }
                // Mentett-pont-szabály: 8 s eltelt vagy legalább 25 m elmozdulás
                val lk = lastKept
                // The first fix after start is always kept. A later fix 5 s after the last kept
                // one qualifies only if it lies 25 m or more away, while any fix 8 s later
                // qualifies.
                if (lk == null || now - lastKeptTs >= KEEP_SEC_MS || loc.distanceTo(lk) >= KEEP_M) {
                    lastKept = loc; lastKeptTs = now
                    val j = pointJson(loc)
                    Uplink.heartbeat(j)
                    // Kept points go both to the heartbeat and to the raw queue; the others remain
                    // only in the ring.
                    Uplink.enqueueRaw(j)
                }
            }
        }
    }

    /**
     * Builds the payload with an ISO time from Uplink. Speed, heading and accuracy are added only
     * when the fix has them, and battery is omitted when Uplink.batteryPct is negative.
     */
    private fun pointJson(loc: Location): String = JSONObject().apply {
        put("lat", loc.latitude)
        put("lng", loc.longitude)
        put("t", Uplink.isoTime(loc.time))
        if (loc.hasSpeed()) put("speed", loc.speed)
        if (loc.hasBearing()) put("heading", loc.bearing)
        if (loc.hasAccuracy()) put("acc", loc.accuracy)
        val b = Uplink.batteryPct()
        if (b >= 0) put("battery", b)
    }.toString()

    // ── IDLE: egyszeri mozgás-trigger a MOVING-ba való visszatéréshez
    private fun registerMotion() {
        // Without a significant-motion sensor, IDLE returns to MOVING only through the wake
        // radius.
        val s = sensors ?: return
        val sensor = motionSensor ?: return
        try {
            val l = object : TriggerEventListener() {
                override fun onTrigger(event: TriggerEvent?) {
                    // A trigger egyszeri; a váltás a handler szálán történik
                    motionListener = null
                    // The switch is posted to the handler thread, and the mode check drops a
                    // trigger that arrives after IDLE has already ended.
                    handler?.post { if (mode == MODE_IDLE) goMoving() }
                }
            }
            // The listener is kept only when the sensor accepted the request, so unregisterMotion
            // cancels only an armed trigger.
            if (s.requestTriggerSensor(l, sensor)) motionListener = l
        } catch (_: Throwable) {
            // A trigger nem regisztrálható: az ébresztő-sugár és az időzített ébresztő marad
        }
    }

    private fun unregisterMotion() {
        // Failures are ignored and the reference is cleared in any case.
        try { motionListener?.let { sensors?.cancelTriggerSensor(it, motionSensor) } } catch (_: Throwable) {}
        motionListener = null
    }

    private fun acquireWakeLock() {
        val c = ctx
        try {
            if (wakeLock == null) {
                val pm = c?.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "enduro:live-collector").also {
                    it.setReferenceCounted(false)
                }
            }
            // Acquired without a timeout; the lock is held until goIdle or stop releases it.
            if (wakeLock?.isHeld != true) wakeLock?.acquire()
        } catch (_: Throwable) {}
    }

    private fun releaseWakeLock() {
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Throwable) {}
    }

    /**
     * These values are reported as col in stats.
     */
    const val MODE_OFF = 0
    const val MODE_MOVING = 1
    const val MODE_IDLE = 2
}
