package family.enduro.liveuplink

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

/**
 * The app's calls against a live-tracking server on 127.0.0.1 that records each POST and answers
 * [code]. Uplink and Collector are singletons: [app] is the first application of the run, the one
 * that Uplink.init keeps, and both are stopped after each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class LiveTest {
    class Post(val auth: String?, val uplink: String?, val body: JSONObject)

    val posts = CopyOnWriteArrayList<Post>()
    @Volatile var code = 200
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            posts.add(Post(ex.requestHeaders.getFirst("Authorization"), ex.requestHeaders.getFirst("X-App-Uplink"), body))
            ex.sendResponseHeaders(code, -1)
            ex.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/live"

    val app: Application get() = first ?: RuntimeEnvironment.getApplication().also { first = it }
    val lm get() = app.getSystemService(LocationManager::class.java)!!

    @Before fun arm() {
        online(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        Uplink.init(app)
    }

    @After fun disarm() {
        Collector.stop()
        Uplink.stop(true)
        idle()
        server.stop(0)
    }

    fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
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

    /** A GPS fix at this moment of the clock. */
    fun fix(lat: Double, lng: Double, speed: Float? = null, provider: String = LocationManager.GPS_PROVIDER) {
        val l = Location(provider)
        l.latitude = lat; l.longitude = lng; l.accuracy = 5f
        l.time = System.currentTimeMillis()
        l.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        speed?.let { l.speed = it }
        shadowOf(lm).simulateLocation(l)
        idle()
    }

    /** The positions of every POST so far, in order. */
    fun positions() = posts.flatMap { p -> p.body.getJSONArray("positions").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }

    companion object {
        private var first: Application? = null
    }
}
