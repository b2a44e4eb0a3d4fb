/*
 * Checks that each of MFPlaceService's four calls builds the expected path and query, and that its
 * answer is read into MFPlace fields. One stub route, set before each test, records the request
 * and answers with the same place. Detail paths get it as a bare object and every other path as a
 * one-item array. assertPlace then checks the five fields of that place. The default routes are
 * installed again after each test.
 */
package vn.tormerel.services.place

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vn.tormerel.services.Answer
import vn.tormerel.services.MFPlace
import vn.tormerel.services.MFServicesOptions
import vn.tormerel.stubs.MapServicesServer
import vn.tormerel.stubs.Request
import vn.tormerel.stubs.Response
import vn.tormerel.stubs.StubServer
import vn.tormerel.types.MFLocationCoordinate

/** Each call's request as the library builds it, and its answer read into the library's types. */
@RunWith(RobolectricTestRunner::class)
class MFPlaceServiceTest {
    private lateinit var service: MFPlaceService
    private lateinit var asked: Request
    /**
     * The id holds a space, which the detail test expects percent-encoded in the path.
     */
    private val place = """{"id": "p 1", "name": "Chợ Hàn", "address": "119 Trần Phú", "location": {"lat": 16.068, "lng": 108.2243}, "types": ["market", "food"]}"""

    @Before
    fun startServer() {
        StubServer.route(MapServicesServer.HOST) {
            asked = it
            // Detail answers carry one object and the searches an array of one, matching the types
            // each Answer is declared with.
            Response(200, if ("/detail/" in it.path) """{"result": $place}""" else """{"result": [$place]}""")
        }
        StubServer.start()
        service = MFPlaceService(MFServicesOptions.Builder(RuntimeEnvironment.getApplication()).build())
    }

    @After
    fun restoreServer() = MapServicesServer.install()

    private fun assertPlace(found: MFPlace?) {
        assertEquals("p 1", found!!.id)
        assertEquals("Chợ Hàn", found.name)
        assertEquals("119 Trần Phú", found.address)
        assertEquals(MFLocationCoordinate(16.068, 108.2243), found.location)
        assertEquals(listOf("market", "food"), found.types)
    }

    @Test
    fun textSearchSendsTheText() {
        val found = Answer<Array<MFPlace>>().also { service.textSearch(MFTextSearchOptions("chợ hàn"), it) }.await()
        assertEquals("/v1/place/text-search", asked.path)
        // Compared with the text as given, including the space and diacritics.
        assertEquals("chợ hàn", asked.query["text"])
        assertPlace(found.data!!.single())
    }

    @Test
    fun nearbySearchSendsTheCentreAndRadius() {
        val found = Answer<Array<MFPlace>>().also {
            service.nearbySearch(MFNearBySearchOptions(MFLocationCoordinate(16.07, 108.22), 700.0), it)
        }.await()
        assertEquals("/v1/place/nearby-search", asked.path)
        assertEquals("16.07,108.22", asked.query["location"])
        // Compared as a number, so the query may hold 700 or 700.0.
        assertEquals(700.0, asked.query["radius"]!!.toDouble(), 0.0)
        assertPlace(found.data!!.single())
    }

    @Test
    fun viewboxSearchSendsBothCorners() {
        val found = Answer<Array<MFPlace>>().also {
            service.viewboxSearch(MFViewboxSearchOptions(MFLocationCoordinate(15.8, 108.2), MFLocationCoordinate(16.1, 108.4)), it)
        }.await()
        assertEquals("/v1/place/viewbox-search", asked.path)
        // The first coordinate given is sent as southwest, the second as northeast.
        assertEquals("15.8,108.2", asked.query["southwest"])
        assertEquals("16.1,108.4", asked.query["northeast"])
        assertPlace(found.data!!.single())
    }

    @Test
    fun detailAsksForTheEncodedId() {
        val found = Answer<MFPlaceDetail?>().also { service.getDetail("p 1", it) }.await()
        // p 1 arrives with its space written as %20.
        assertEquals("/v1/place/detail/p%201", asked.path)
        assertPlace(found.data)
    }
}
