/*
 * Gives each test a fresh recording server, a network marked online, the GPS provider enabled and
 * an initialised Uplink whose clock is not behind its last success. Tests then call start to
 * configure Uplink and start the Collector, and drive both with fix, advance and idle. Each of
 * these runs the uplink looper, so whatever became due has happened before the next assert. disarm
 * stops the Collector before Uplink and shuts the server last, so the final sends of Uplink.stop
 * still reach it.
 */
package family.enduro.liveuplink

import android.app.Application
import android.hardware.Sensor
import android.hardware.SystemSensorManager
import android.hardware.TriggerEventListener
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensorManager
import org.robolectric.shadows.ShadowSystemClock

/**
 * The app's calls against a live-tracking server on 127.0.0.1 that records each POST and answers
 * the codes given to [reply], then 200. Uplink and Collector are singletons: [app] is the first
 * application of the run, the one that Uplink.init keeps, and both are stopped after each test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LiveTest.TriggerSensors::class])
abstract class LiveTest {
    class Post(val auth: String?, val uplink: String?, val body: JSONObject)

    /**
     * The list is written from the server's handler thread and read by the test, hence a
     * concurrent list.
     */
    val posts = CopyOnWriteArrayList<Post>()
    private val replies = ConcurrentLinkedQueue<Int>()
    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            posts.add(Post(ex.requestHeaders.getFirst("Authorization"), ex.requestHeaders.getFirst("X-App-Uplink"), body))
            // Queued codes answer the next POSTs in order: after reply(200, 500) the first POST
            // gets 200, the second 500 and later ones 200. The -1 sends no response body.
            ex.sendResponseHeaders(replies.poll() ?: 200, -1)
            ex.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/live"

    /**
     * first lives in the companion, so later test instances keep the application that Uplink.init
     * first received rather than a new one.
     */
    val app: Application get() = first ?: RuntimeEnvironment.getApplication().also { first = it }
    val lm get() = app.getSystemService(LocationManager::class.java)!!
    val queueFile get() = File(app.filesDir, "live-uplink.jsonl")

    @Before open fun arm() {
        online(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        Uplink.init(app)
        // Uplink keeps its last success across tests while the clock starts anew: go on from there.
        val lastOk = Uplink.stats()["lastOk"] as Long
        // For example, a last success at 50 000 ms with the clock back at 10 000 ms moves the
        // clock 40 s forward.
        if (lastOk > SystemClock.uptimeMillis()) advance(lastOk - SystemClock.uptimeMillis())
    }

    @After fun disarm() {
        Collector.stop()
        // true sends what is queued and then drops it, so the next test starts with an empty
        // queue. idle lets that finish, and drain clears the Collector's points.
        Uplink.stop(true)
        idle()
        Collector.drain()
        server.stop(0)
    }

    fun reply(vararg codes: Int) = codes.forEach { replies.add(it) }

    fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // Offline means capabilities without internet on the active network.
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun start(token: String = "tok", device: String = "{\"name\":\"quad\"}"): Boolean {
        Uplink.configure(url, token, device)
        val ok = Collector.start(app, Uplink.looper())
        idle()
        return ok
    }

    /** Waits until the uplink thread has run what is due. */
    fun idle() = shadowOf(Uplink.looper()).idle()

    fun advance(ms: Long) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        idle()
    }

    /** A GPS fix at this moment of the clock, [north] metres north of the start point. */
    fun fix(north: Double, speed: Float? = null) {
        val l = Location(LocationManager.GPS_PROVIDER)
        // The conversion uses 111 195 m per degree of latitude, so north 30 gives 47.5 +
        // 0.00026979, and the longitude stays 19.0.
        l.latitude = 47.5 + north / 111_195.0; l.longitude = 19.0; l.accuracy = 5f
        l.time = SystemClock.elapsedRealtime()
        l.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        // A bearing is set only together with a speed, so only fixes with a speed carry one.
        speed?.let { l.speed = it; l.bearing = 90f }
        shadowOf(lm).simulateLocation(l)
        idle()
    }

    /** Points {"i": n} as the app hands them to enqueue. */
    fun points(range: IntRange) = JSONArray(range.map { JSONObject().put("i", it) }).toString()

    /** The positions of a POST, or of every POST so far, in order. */
    fun positions(p: Post) = p.body.getJSONArray("positions").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    fun positions() = posts.flatMap { positions(it) }

    /** The device's one-shot sensors, which Robolectric lacks: keeps the listeners handed to it. */
    @Implements(SystemSensorManager::class)
    class TriggerSensors : ShadowSensorManager() {
        val triggers = ArrayList<TriggerEventListener>()
        /**
         * request adds the listener and cancel removes it, so triggers holds exactly the listeners
         * not yet cancelled. The sensor arguments are ignored.
         */
        @Implementation protected fun requestTriggerSensorImpl(l: TriggerEventListener, s: Sensor) = triggers.add(l)
        @Implementation protected fun cancelTriggerSensorImpl(l: TriggerEventListener, s: Sensor?, disable: Boolean) = triggers.remove(l)
    }

    companion object {
        private var first: Application? = null
    }
}
