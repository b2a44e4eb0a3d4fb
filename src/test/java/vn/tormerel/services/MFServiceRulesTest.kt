/*
 * Checks two rules for how a place-service call answers. An aborted task never calls back, even
 * when its answer is already queued on the main looper. An HTTP error or an unreadable body both
 * end in onError. Each test builds a fresh service after the stub routes are installed and the
 * server is started.
 */
package vn.tormerel.services

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vn.tormerel.services.place.MFPlaceDetail
import vn.tormerel.services.place.MFPlaceService
import vn.tormerel.services.place.MFTextSearchOptions
import vn.tormerel.stubs.MapServicesServer
import vn.tormerel.stubs.Response
import vn.tormerel.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MFServiceRulesTest {
    private lateinit var service: MFPlaceService

    @Before
    fun startServer() {
        MapServicesServer.install()
        StubServer.start()
        service = MFPlaceService(MFServicesOptions.Builder(RuntimeEnvironment.getApplication()).build())
    }

    @Test
    fun abortedTaskDoesNotCallBackEvenWithTheAnswerQueued() {
        val answer = Answer<Array<MFPlace>>()
        val task = service.textSearch(MFTextSearchOptions("chợ"), answer)
        val end = System.currentTimeMillis() + 10_000
        // Polls real time for up to 10 seconds until something is queued on the main looper, so
        // abort() below comes after the answer is posted and before it runs.
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(10)

        assertFalse(shadowOf(Looper.getMainLooper()).isIdle)
        task.abort()
        shadowOf(Looper.getMainLooper()).idle()

        // calls counts onSuccess and onError alike, so 0 means neither ran.
        assertEquals(0, answer.calls)
    }

    @Test
    fun errorStatusOrBrokenBodyReachesOnError() {
        val unknown = Answer<MFPlaceDetail?>().also { service.getDetail("no-such-place", it) }.await()
        assertEquals("404", unknown.error?.first)

        // The body stops mid-object, so it cannot be parsed even though the status is 200.
        StubServer.route(MapServicesServer.HOST) { Response(200, """{"result": [{"name": "no id"""") }
        try {
            val broken = Answer<Array<MFPlace>>().also { service.textSearch(MFTextSearchOptions("chợ"), it) }.await()
            assertEquals("200" to "Something went wrong", broken.error)
        } finally {
            MapServicesServer.install()
        }
    }
}
