package family.enduro.liveuplink

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native uplink running on its own HandlerThread.
 *
 *  - Points are queued in memory and persisted as JSONL (rewritten through a
 *    temp file and rename), so a queue survives process death. The queue is
 *    capped at MAX_QUEUE; the oldest points are dropped on overflow.
 *  - A wakelock is held only while an attempt runs.
 *  - Offline: attempts back off along BACKOFF_MS. A failed POST waits
 *    FAIL_RETRY_MS. When the queue is larger than PRIORITY_AFTER or the last
 *    success is older than PRIORITY_STALE_MS, the newest point is sent first.
 */
object Uplink {
    private const val TAG = "LiveUplink"

    private const val MAX_QUEUE = 20000
    private const val CHUNK = 200
    private const val PRIORITY_AFTER = 20
    private const val PRIORITY_STALE_MS = 60_000L
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 20_000
    private const val WAKELOCK_MS = 30_000L
    private const val TICK_MS = 12_000L
    private const val HEARTBEAT_MS = 60_000L
    /** Cooldown after a failed POST. */
    private const val FAIL_RETRY_MS = 15_000L

    private val lock = Any()
    private val queue = ArrayDeque<String>() // JSONObject toString()s, FIFO
    private var persists = 0 // snapshots taken by persist(), guarded by lock
    @Volatile private var url: String? = null
    @Volatile private var token: String? = null
    @Volatile private var device: String = "{}" // JSON object string
    @Volatile private var running = false

    @Volatile private var ctx: Context? = null
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    @Volatile private var lastHb = 0L
    @Volatile private var nextTryAt = 0L

    // Diagnostics reported by stats().
    @Volatile private var tryN = 0
    @Volatile private var okN = 0
    @Volatile private var failN = 0
    @Volatile private var lastOk = 0L
    @Volatile private var err: String? = null
    @Volatile private var revoked = false
    @Volatile private var netFails = 0

    fun init(context: Context) {
        // Only the first call stores a context and loads the file. Later calls are ignored.
        if (ctx != null) return
        ctx = context.applicationContext
        load()
    }

    /** Looper of the uplink thread, created on first use. */
    fun looper(): Looper = ensureThread().looper
    fun isRunning(): Boolean = running

    private fun ensureThread(): Handler {
        handler?.let { return it }
        val t = HandlerThread("enduro-live-uplink", Process.THREAD_PRIORITY_BACKGROUND)
        t.start()
        val h = Handler(t.looper)
        thread = t
        handler = h
        return h
    }

    private val tick = object : Runnable {
        override fun run() {
            // Catching everything keeps schedule() running, so one failing attempt does not end
            // the tick chain.
            try { attempt(false) } catch (e: Throwable) { Log.w(TAG, "tick: ${e.message}") }
            schedule()
        }
    }

    private fun schedule() {
        val h = handler ?: return
        // Removing first leaves at most one pending tick when both configure() and the tick
        // reschedule.
        h.removeCallbacks(tick)
        if (running) h.postDelayed(tick, TICK_MS)
    }

    /**
     * (Re)arm for a session: sets the upload target, starts the tick and, if
     * points are queued, posts an immediate forced attempt.
     */
    fun configure(u: String, tok: String, dev: String) {
        url = u
        token = tok
        device = dev
        revoked = false
        running = true
        // Fresh session: drop any backoff left from before.
        netFails = 0
        nextTryAt = 0L
        val h = ensureThread()
        h.post { schedule() }
        if (queueSize() > 0) h.post { attempt(true) }
    }

    /** Refresh the device block used in POST bodies. */
    fun setDevice(dev: String) { device = dev }

    /** Set the newest point used for heartbeats when the queue is empty. */
    fun heartbeat(pointJson: String) { lastPoint = pointJson }
    @Volatile private var lastPoint: String? = null

    /**
     * Queue points given as a JSON array; entries that are not objects are
     * skipped. Returns the queue size.
     */
    fun enqueue(pointsJson: String): Int {
        // Unparsable input leaves the queue unchanged and returns its current size.
        val arr = try { JSONArray(pointsJson) } catch (e: Throwable) { return queueSize() }
        val list = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            list.add(o.toString())
        }
        if (list.isEmpty()) return queueSize()
        return enqueueList(list)
    }

    /** Queue a single already-encoded point. */
    fun enqueueRaw(pointJson: String) {
        if (!running || revoked) return
        enqueueList(listOf(pointJson))
    }

    private fun enqueueList(added: List<String>): Int {
        val (size, seen) = synchronized(lock) {
            for (s in added) queue.addLast(s)
            // Overflow: drop the oldest points.
            while (queue.size > MAX_QUEUE) queue.pollFirst()
            queue.size to persists
        }
        // Write to disk on the uplink thread when it exists. A persist() that ran in between has
        // already written the queue with these points (or without them once sent), so the append
        // is skipped.
        handler?.post { if (synchronized(lock) { persists } == seen) appendToFile(added) } ?: appendToFile(added)
        // At 20 or more queued points an attempt runs without waiting for the tick. It is not
        // forced, so nextTryAt still applies.
        if (running && size >= PRIORITY_AFTER) handler?.post { attempt(false) }
        return size
    }

    fun isoTime(ms: Long): String {
        // A new formatter per call is used because SimpleDateFormat is not thread-safe. For
        // example, 0 gives 1970-01-01T00:00:00.000Z.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(ms))
    }

    fun batteryPct(): Int {
        val c = ctx ?: return -1
        return try {
            val i = c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return -1
            val lvl = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Integer division truncates: level 3 of scale 7 gives 300 / 7 = 42.
            if (lvl < 0 || scale <= 0) -1 else lvl * 100 / scale
        } catch (e: Throwable) { -1 }
    }

    /** Forced attempt on the uplink thread. Never removes the queue. */
    fun flush() {
        // With no thread yet, flush starts one only while running. Otherwise it does nothing.
        val h = handler ?: run { if (!running) return else ensureThread() }
        h.post { attempt(true) }
    }

    /** Stops the uplink. With [clear], a last forced attempt runs on the
     *  uplink thread, then the queue and its file are cleared. */
    fun stop(clear: Boolean) {
        running = false
        // With no uplink thread no attempt can run, so clear drops the queue and the file
        // directly.
        val h = handler ?: run {
            if (clear) clearAll()
            return
        }
        h.removeCallbacks(tick)
        // Running on the uplink thread puts the final attempt and the clear after any attempt
        // already queued there.
        h.post {
            if (clear) {
                try { attempt(true, last = true) } catch (e: Throwable) { /* best-effort */ }
            }
            if (clear) clearAll()
        }
    }

    fun stats(): Map<String, Any?> {
        return mapOf(
            "try" to tryN, "ok" to okN, "fail" to failN,
            "queued" to queueSize(), "lastOk" to lastOk,
            "err" to err, "revoked" to revoked, "running" to running,
            "netFails" to netFails,
        )
    }

    private fun queueSize(): Int = synchronized(lock) { queue.size }

    private fun clearAll() {
        synchronized(lock) { queue.clear() }
        lastPoint = null
        file()?.delete()
    }

    // ---------- core attempt (uplink thread) ----------

    private fun attempt(force: Boolean, last: Boolean = false) {
        // stop(true) has cleared running before its last attempt runs.
        if (!(running || last) || revoked) return
        val u = url ?: return
        val t = token ?: return
        val now = System.currentTimeMillis()
        // A forced attempt skips only the backoff window. It still needs running (or to be the last
        // attempt), not revoked, url and token set, and a network.
        if (!force && now < nextTryAt) return

        if (!online()) {
            // Offline: push the next attempt out along BACKOFF_MS.
            backoffOffline(now)
            return
        }

        val wake = wakeLock()
        try {
            // The timed acquire caps the hold at 30 s. Because the lock is not reference-counted,
            // one release ends it.
            try { wake?.acquire(WAKELOCK_MS) } catch (e: Throwable) { /* ignored */ }

            val queued = queueSize()
            if (queued == 0) {
                // Heartbeat only when nothing was posted within about HEARTBEAT_MS.
                val hb = lastPoint ?: return
                // The 2 s slack (58,000 ms) lets a 12 s tick that lands just short of a minute
                // still send; otherwise the next chance would come about 72 s after the last post.
                if (force || now - maxOf(lastOk, lastHb) >= HEARTBEAT_MS - 2000L) {
                    if (post(u, t, heartbeatBody(hb))) lastHb = System.currentTimeMillis()
                }
                return
            }

            // Large or stale queue: send the newest point first, then the
            // FIFO chunks backfill.
            val stale = lastOk > 0 && now - lastOk > PRIORITY_STALE_MS
            // The newest point is sent without checking the result and stays queued until its own
            // chunk drains.
            if (queued > PRIORITY_AFTER || stale) {
                val newest = synchronized(lock) { queue.peekLast() }
                if (newest != null) post(u, t, heartbeatBody(newest))
            }

            // Drain FIFO in chunks while posts succeed.
            while ((running || last) && !revoked) {
                val chunk = synchronized(lock) {
                    if (queue.isEmpty()) emptyList() else queue.take(CHUNK)
                }
                if (chunk.isEmpty()) break
                if (!post(u, t, batchBody(chunk))) {
                    // Keep the chunk, back off briefly, stop this pass.
                    backoffFail(System.currentTimeMillis())
                    return
                }
                // The chunk is removed only after a 2xx reply, so a failed or thrown post leaves
                // it at the head of the queue for the next pass.
                synchronized(lock) { repeat(chunk.size) { queue.pollFirst() } }
                // The file is rewritten from the in-memory queue after every successful chunk, so
                // it matches what is still unsent.
                persist()
            }
            // This is reached after the queue drains or the uplink stops, and it clears the
            // offline backoff.
            netFails = 0
            nextTryAt = 0L
        } finally {
            // Releasing only when held avoids an exception after the timed hold has already
            // expired.
            try { if (wake != null && wake.isHeld) wake.release() } catch (e: Throwable) {}
        }
    }

    private val BACKOFF_MS = longArrayOf(0, 30_000, 60_000, 120_000, 300_000)
    private fun backoffOffline(now: Long) {
        // netFails stops at index 4. Successive offline attempts wait 30 s, 60 s, 120 s, 300 s,
        // then 300 s for every later one. Index 0 is only the reset state.
        netFails = minOf(netFails + 1, BACKOFF_MS.size - 1)
        nextTryAt = now + BACKOFF_MS[netFails]
    }
    private fun backoffFail(now: Long) { nextTryAt = now + FAIL_RETRY_MS }

    private fun batchBody(chunk: List<String>): String {
        val sb = StringBuilder(64 + chunk.size * 130)
        sb.append("{\"positions\":[")
        for (i in chunk.indices) {
            if (i > 0) sb.append(',')
            sb.append(chunk[i])
        }
        sb.append("],\"device\":").append(deviceJson()).append('}')
        return sb.toString()
    }

    private fun heartbeatBody(point: String): String =
        "{\"heartbeat\":true,\"positions\":[$point],\"device\":${deviceJson()}}"

    private fun deviceJson(): String {
        // An unparsable device string becomes an empty object, so the body stays valid JSON.
        val o = try { JSONObject(device) } catch (e: Throwable) { JSONObject() }
        try {
            o.put("nat", 1)
            // Power state at this transmit: idle = doze, lidle = light idle
            // (API 33+), batOpt = 1 when the app is battery-optimized,
            // jobs = pending JobScheduler jobs, oem = manufacturer.
            ctx?.let { c ->
                (c.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.let { pm ->
                    o.put("idle", if (pm.isDeviceIdleMode) 1 else 0)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        o.put("lidle", if (pm.isDeviceLightIdleMode) 1 else 0)
                    }
                    o.put("batOpt", if (pm.isIgnoringBatteryOptimizations(c.packageName)) 0 else 1)
                }
                (c.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler)
                    ?.let { o.put("jobs", it.allPendingJobs.size) }
                o.put("oem", (Build.MANUFACTURER ?: "").take(12))
            }
            // Collector stats ride along in the device block.
            // Null values are skipped. A key shared with the device block is overwritten by the
            // Collector value.
            for ((k, v) in Collector.stats()) if (v != null) o.put(k, v)
        } catch (e: Throwable) { /* keep body valid */ }
        return o.toString()
    }

    private fun post(u: String, tok: String, body: String): Boolean {
        tryN++
        var ok = false
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(u).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                useCaches = false
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $tok")
                setRequestProperty("X-App-Uplink", "native")
            }
            val bytes = body.toByteArray(Charsets.UTF_8)
            // The length is the UTF-8 byte count, not the character count.
            conn.setFixedLengthStreamingMode(bytes.size)
            conn.outputStream.use { it.write(bytes) }
            val code = conn.responseCode
            // drain the response body
            try { (if (code >= 400) conn.errorStream else conn.inputStream)?.use { it.skip(Long.MAX_VALUE) } } catch (e: Throwable) {}
            if (code in 200..299) {
                okN++; lastOk = System.currentTimeMillis(); err = null; ok = true
            } else {
                failN++; err = "http$code"
                // 403: stop and clear the queue until configure() is called again.
                if (code == 403) { revoked = true; running = false; clearAll() }
            }
        } catch (e: Throwable) {
            // The message is cut to 32 characters for stats().
            failN++; err = (e.javaClass.simpleName + ":" + (e.message ?: "")).take(32)
        } finally {
            try { conn?.disconnect() } catch (e: Throwable) {}
        }
        return ok
    }

    private fun online(): Boolean {
        // A missing context or ConnectivityManager, or a thrown exception, counts as online so the
        // POST decides. Only a missing active network or missing capabilities count as offline.
        val c = ctx ?: return true
        return try {
            val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return true
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Throwable) { true }
    }

    private fun wakeLock(): PowerManager.WakeLock? {
        val c = ctx ?: return null
        return try {
            val pm = c.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return null
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "enduro:live-uplink").apply {
                setReferenceCounted(false)
            }
        } catch (e: Throwable) { null }
    }

    // ---------- persistence (JSONL + atomic rename) ----------

    private fun file(): File? = ctx?.let { File(it.filesDir, "live-uplink.jsonl") }

    private fun load() {
        val f = file() ?: return
        if (!f.exists()) return
        try {
            val lines = f.readLines().filter { it.isNotBlank() }
            synchronized(lock) {
                queue.clear()
                // Keeping the last MAX_QUEUE lines matches the overflow rule: the oldest points
                // are dropped.
                for (ln in lines.takeLast(MAX_QUEUE)) queue.addLast(ln)
            }
        } catch (e: Throwable) { Log.w(TAG, "load: ${e.message}") }
    }

    /** Append JSONL lines to the on-disk queue file. */
    private fun appendToFile(lines: List<String>) {
        val f = file() ?: return
        try { f.appendText(lines.joinToString("\n", postfix = "\n")) } catch (e: Throwable) { /* best-effort */ }
    }

    private fun persist() {
        val f = file() ?: return
        try {
            val snapshot = synchronized(lock) { persists++; queue.toList() }
            // An empty queue deletes the file so load() restores nothing.
            if (snapshot.isEmpty()) {
                f.delete()
                return
            }
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(snapshot.joinToString("\n", postfix = "\n"))
            if (!tmp.renameTo(f)) {
                // rename failed: write the file directly, then drop tmp
                f.writeText(snapshot.joinToString("\n", postfix = "\n"))
                tmp.delete()
            }
        } catch (e: Throwable) { Log.w(TAG, "persist: ${e.message}") }
    }
}
