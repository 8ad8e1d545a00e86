package family.enduro.liveuplink

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CollectorTest : LiveTest() {
    @Test fun startOnLocationManagerUploadsFixes() {
        assertTrue(start())
        assertEquals("lm", Collector.stats()["src"])
        assertNull(Collector.stats()["colErr"])
        fix(47.5, 19.0, 10f)
        advance(9_000)
        fix(47.501, 19.0, 10f)
        assertEquals(2, Collector.drain().size)
        Uplink.flush()
        idle()
        assertEquals(listOf(47.5, 47.501), positions().map { it.getDouble("lat") })
        assertEquals("Bearer tok", posts[0].auth)
    }
}
