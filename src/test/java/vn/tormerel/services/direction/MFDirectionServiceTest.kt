/*
 * Checks one directions call end to end against the stub server. The test's own route records the
 * request and answers with a fixed body: one route, one leg and two steps. The assertions cover
 * the path and query that the options become. They also check how the body's fields land in
 * MFRoute, its leg and its steps, including a step with no distance. The default routes are
 * installed again after each test.
 */
package vn.tormerel.services.direction

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vn.tormerel.services.Answer
import vn.tormerel.services.MFServicesOptions
import vn.tormerel.services.MFTravelMode
import vn.tormerel.stubs.MapServicesServer
import vn.tormerel.stubs.Request
import vn.tormerel.stubs.Response
import vn.tormerel.stubs.StubServer
import vn.tormerel.types.MFLocationCoordinate

@RunWith(RobolectricTestRunner::class)
class MFDirectionServiceTest {
    @After
    fun restoreServer() = MapServicesServer.install()

    @Test
    fun calculateSendsThePointsModeAndWeightingAndReadsTheRoutes() {
        // Set by the route handler when the request arrives. The answer comes from that handler,
        // so it is set by the time await() returns.
        lateinit var asked: Request
        StubServer.route(MapServicesServer.HOST) {
            asked = it
            // The second step has neither distance nor duration, which the last assertion reads as
            // null.
            Response(200, """{"result": {"routes": [{"distance": {"value": 120.5, "text": "121 m"}, "duration": {"value": 90, "text": "2 min"},
                "snappedCoordinates": [{"lat": 21.0, "lng": 105.0}, {"lat": 21.001, "lng": 105.001}],
                "legs": [{"endCoordinate": {"lat": 21.001, "lng": 105.001}, "steps": [
                    {"coordinates": [{"lat": 21.0, "lng": 105.0}, {"lat": 21.0005, "lng": 105.0}], "maneuver": "straight", "instruction": "Go",
                     "distance": {"value": 55, "text": "55 m"}, "duration": {"value": 40, "text": "1 min"}},
                    {"coordinates": [{"lat": 21.001, "lng": 105.001}], "maneuver": "turn-left", "instruction": "Left"}]}]}]}}""")
        }
        StubServer.start()
        val service = MFDirectionService(MFServicesOptions.Builder(RuntimeEnvironment.getApplication()).build())
        val options = MFDirectionOptions.Builder().origin(MFLocationCoordinate(21.0, 105.0)).destination(MFLocationCoordinate(21.001, 105.001))
            .mode(MFTravelMode.FOOT).language("en").weighting(MFRoute.Weighting.SHORTEST).build()

        val route = Answer<Array<MFRoute>>().also { service.calculate(options, it) }.await().data!!.single()

        assertEquals("/v1/route", asked.path)
        // The key parameter is dropped before comparing. Coordinates go as lat,lng, FOOT goes as
        // foot and SHORTEST goes as weighting 0.
        assertEquals(mapOf("origin" to "21.0,105.0", "destination" to "21.001,105.001", "mode" to "foot", "language" to "en", "weighting" to "0"),
            asked.query - "key")
        // A delta of 0.0 means the parsed double must equal the body's 120.5 exactly.
        assertEquals(120.5, route.distance!!.value!!, 0.0)
        assertEquals("2 min", route.duration!!.text)
        assertEquals(listOf(MFLocationCoordinate(21.0, 105.0), MFLocationCoordinate(21.001, 105.001)), route.snappedCoordinates!!.toList())
        val leg = route.legs.single()
        assertEquals(MFLocationCoordinate(21.001, 105.001), leg.endCoordinate)
        assertEquals(listOf(MFManeuver.STRAIGHT, MFManeuver.TURN_LEFT), leg.steps.map { it.maneuver })
        assertEquals(listOf("Go", "Left"), leg.steps.map { it.instruction })
        assertEquals(2, leg.steps[0].coordinates.size)
        assertEquals(55.0, leg.steps[0].distance!!.value!!, 0.0)
        assertEquals(null, leg.steps[1].distance)
    }
}
