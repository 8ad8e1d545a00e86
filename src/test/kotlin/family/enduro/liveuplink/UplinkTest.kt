/*
 * Drives Uplink alone, without the Collector: points go in as JSON text through enqueue,
 * enqueueRaw and heartbeat. From the recorded POSTs and Uplink.stats, the tests check when a send
 * happens (on flush, on the periodic tick, at twenty queued) and in what order and sizes the
 * points go out. They also check how the queue file follows the queue, how HTTP errors, being
 * offline and 403 are handled, and what stop and the device block do. The clock mostly moves in 12
 * s steps, which the first test shows to be the tick.
 */
package family.enduro.liveuplink

import android.content.Intent
import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class UplinkTest : LiveTest() {
    private fun ids(p: Post) = positions(p).map { it.getInt("i") }
    private fun queued() = Uplink.stats()["queued"]

    @Test fun postsOnFlushOnTheTickAndAtTwentyQueued() {
        Uplink.configure(url, "tok", "{\"name\":\"quad\"}")
        Uplink.enqueue(points(0..0))
        idle()
        assertEquals(0, posts.size)
        Uplink.flush()
        idle()
        assertEquals(listOf(0), ids(posts[0]))
        assertEquals("Bearer tok", posts[0].auth)
        assertEquals("native", posts[0].uplink)
        assertFalse(posts[0].body.has("heartbeat"))
        Uplink.enqueue(points(1..1))
        advance(11_000)
        assertEquals(1, posts.size)
        advance(1_000)
        // Nothing has been posted at 11 s and the point is there at 12 s, so the tick falls
        // between the two.
        assertEquals(listOf(1), ids(posts[1]))
        Uplink.enqueue(points(2..20))
        idle()
        assertEquals(2, posts.size)
        Uplink.enqueueRaw("{\"i\":21}")
        idle()
        // 2..20 is 19 points and stays queued. The twentieth, added raw, sends all twenty in one
        // POST.
        assertEquals((2..21).toList(), ids(posts[2]))
        assertEquals(0, queued())
    }

    @Test fun postsNewestFirstWhenQueueIsLargeOrLastSuccessIsStale() {
        Uplink.configure(url, "tok", "{}")
        Uplink.enqueue(points(0..449))
        idle()
        assertTrue(posts[0].body.getBoolean("heartbeat"))
        // With 450 queued at once, a heartbeat with only the newest point goes first. Everything
        // then follows oldest first, in chunks of at most 200: 200, 200 and 50.
        assertEquals(listOf(449), ids(posts[0]))
        assertEquals(listOf(200, 200, 50), posts.drop(1).map { ids(it).size })
        assertEquals((0..449).toList(), posts.drop(1).flatMap { ids(it) })
        Uplink.enqueue(points(450..450))
        advance(12_000)
        assertEquals(5, posts.size)
        Uplink.enqueue(points(451..452))
        advance(61_000)
        Uplink.flush()
        idle()
        // 61 s after the last post the same pattern shows on a small queue: 452 alone first, then
        // 451 and 452.
        assertEquals(listOf(listOf(452), listOf(451, 452)), posts.drop(5).map { ids(it) })
    }

    @Test fun enqueueSkipsEntriesThatAreNotObjects() {
        Uplink.configure(url, "tok", "{}")
        // The return value is the queued count, not the number added. The array leaves one point,
        // {"i":7}, and text that is not JSON adds none but still returns 1.
        assertEquals(1, Uplink.enqueue("[1, {\"i\":7}, \"x\", null, [2]]"))
        assertEquals(1, Uplink.enqueue("not json"))
        Uplink.flush()
        idle()
        assertEquals(listOf(listOf(7)), posts.map { ids(it) })
    }

    @Test fun queueFileIsAppendedRewrittenAfterEachChunkAndDeletedWhenEmpty() {
        Uplink.configure(url, "tok", "{}")
        reply(200, 200, 500)
        Uplink.enqueue(points(0..249))
        idle()
        // Of the three answers, the 500 hits the chunk holding 200..249, so only those points
        // remain in the file.
        assertEquals((200..249).map { "{\"i\":$it}" }, queueFile.readLines())
        Uplink.enqueue(points(250..250))
        idle()
        assertEquals(51, queueFile.readLines().size)
        // Two ticks resend all 51 points, and the emptied file is removed.
        advance(24_000)
        assertFalse(queueFile.exists())
        assertEquals(0, queued())
    }

    @Test fun failedChunkStaysAtTheHeadAndIsResentAfter15s() {
        Uplink.configure(url, "tok", "{}")
        reply(500)
        Uplink.enqueue(points(0..1))
        Uplink.flush()
        idle()
        assertEquals("http500", Uplink.stats()["err"])
        assertEquals(2, queued())
        advance(12_000)
        // The tick at 12 s comes only 12 s after the failure and sends nothing; the tick at 24 s
        // resends the same pair.
        assertEquals(1, posts.size)
        advance(12_000)
        assertEquals(listOf(listOf(0, 1), listOf(0, 1)), posts.map { ids(it) })
        assertEquals(0, queued())
    }

    @Test fun heartbeatGoesOutOnFlushAndAboutOnceAMinute() {
        Uplink.configure(url, "tok", "{}")
        Uplink.heartbeat("{\"i\":9}")
        Uplink.flush()
        idle()
        assertTrue(posts[0].body.getBoolean("heartbeat"))
        assertEquals(listOf(9), ids(posts[0]))
        // Four ticks, 48 s in all, send nothing more. The fifth, 60 s after the first heartbeat,
        // sends another.
        repeat(4) { advance(12_000) }
        assertEquals(1, posts.size)
        advance(12_000)
        assertEquals(2, posts.size)
        assertTrue(posts[1].body.getBoolean("heartbeat"))
    }

    @Test fun offlineAttemptsBackOff30To300s() {
        Uplink.configure(url, "tok", "{}")
        online(false)
        Uplink.enqueue(points(0..0))
        Uplink.flush()
        idle()
        val rises = ArrayList<Int>()
        var fails = 1
        for (s in 12..504 step 12) {
            advance(12_000)
            val n = Uplink.stats()["netFails"] as Int
            if (n != fails) { rises.add(s); fails = n }
        }
        // netFails rises at the ticks at 36, 96 and 216 s, which are 60 s and then 120 s apart,
        // and not again by 504 s.
        assertEquals(listOf(36, 96, 216), rises)
        online(true)
        assertEquals(0, posts.size)
        advance(12_000)
        // This tick at 516 s, 300 s after the attempt at 216 s, is the first to post once online,
        // and it clears netFails.
        assertEquals(listOf(0), ids(posts.last()))
        assertEquals(0, Uplink.stats()["netFails"])
    }

    @Test fun forbiddenRevokesUntilConfigure() {
        Uplink.configure(url, "tok", "{}")
        reply(403)
        Uplink.enqueue(points(0..1))
        Uplink.flush()
        idle()
        assertEquals(true, Uplink.stats()["revoked"])
        assertEquals(false, Uplink.stats()["running"])
        assertEquals(0, queued())
        // A 403 clears the queue and its file and stops Uplink. Raw points are then dropped until
        // configure is called again.
        assertFalse(queueFile.exists())
        Uplink.enqueueRaw("{\"i\":2}")
        advance(12_000)
        assertEquals(0, queued())
        assertEquals(1, posts.size)
        Uplink.configure(url, "tok", "{}")
        Uplink.enqueueRaw("{\"i\":3}")
        assertEquals(false, Uplink.stats()["revoked"])
        assertEquals(1, queued())
    }

    @Test fun stopKeepsOrSendsAndDropsTheQueue() {
        Uplink.configure(url, "tok", "{}")
        Uplink.enqueue(points(0..0))
        Uplink.stop(false)
        advance(12_000)
        assertEquals(0, posts.size)
        assertEquals(1, queued())
        reply(500, 500)
        Uplink.configure(url, "tok", "{}")
        idle()
        Uplink.stop(true)
        idle()
        // Between the new configure and stop(true), the point is posted twice and both posts are
        // answered 500. The queue and its file still end up empty.
        assertEquals(listOf(listOf(0), listOf(0)), posts.map { ids(it) })
        assertEquals(0, queued())
        assertFalse(queueFile.exists())
    }

    @Test fun deviceBlockCarriesPowerStateAndCollectorStats() {
        Uplink.configure(url, "tok", "{\"name\":\"quad\",\"col\":\"x\"}")
        Uplink.enqueue(points(0..0))
        Uplink.flush()
        idle()
        val d = posts[0].body.getJSONObject("device")
        assertEquals("quad", d.getString("name"))
        assertEquals(1, d.getInt("nat"))
        for (k in listOf("idle", "lidle", "batOpt", "jobs", "oem", "colFix", "src")) assertTrue(k, d.has(k))
        // The col given in configure is replaced by the Collector's mode. Below, broken device
        // text loses name, but nat is still added.
        assertEquals(Collector.MODE_OFF, d.getInt("col"))
        assertFalse(d.has("colErr"))
        Uplink.setDevice("{broken")
        Uplink.enqueue(points(1..1))
        Uplink.flush()
        idle()
        val d2 = posts[1].body.getJSONObject("device")
        assertFalse(d2.has("name"))
        assertEquals(1, d2.getInt("nat"))
    }

    @Test fun isoTimeAndBatteryPct() {
        assertEquals("1970-01-01T00:00:00.000Z", Uplink.isoTime(0))
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 7))
        // 3 of 7 is 42.86 %, reported as 42, so the fraction is cut off, not rounded.
        assertEquals(42, Uplink.batteryPct())
    }
}

/** Its own class, so that it runs in a JVM of its own, where the file is there before the first init. */
class UplinkReloadTest : LiveTest() {
    @Before override fun arm() {
        queueFile.parentFile!!.mkdirs()
        // The file is written before super.arm, so that Uplink.init there finds it. The blank
        // middle line is not counted, which leaves two points.
        queueFile.writeText("{\"i\":0}\n\n{\"i\":1}\n")
        super.arm()
    }

    @Test fun initReloadsTheQueueFileAndConfigureSendsIt() {
        assertEquals(2, Uplink.stats()["queued"])
        // configure alone sends the reloaded points, without a flush, and the file is deleted once
        // they are sent.
        Uplink.configure(url, "tok", "{}")
        idle()
        assertEquals(listOf(0, 1), positions().map { it.getInt("i") })
        assertFalse(queueFile.exists())
    }
}
