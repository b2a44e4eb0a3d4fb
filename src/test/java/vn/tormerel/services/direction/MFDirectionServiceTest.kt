package vn.tormerel.services.direction

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vn.tormerel.services.Answer
import vn.tormerel.services.MFServicesOptions
import vn.tormerel.services.MFTravelMode
import vn.tormerel.stubs.MapServicesServer
import vn.tormerel.stubs.StubServer
import vn.tormerel.types.MFLocationCoordinate

@RunWith(RobolectricTestRunner::class)
class MFDirectionServiceTest {
    @Before
    fun startServer() {
        MapServicesServer.install()
        StubServer.start()
    }

    @Test
    fun calculatesFootRoutesBetweenTwoPoints() {
        val origin = MFLocationCoordinate(21.0288, 105.8523)
        val destination = MFLocationCoordinate(21.0277, 105.8355)
        val service = MFDirectionService(MFServicesOptions.Builder(RuntimeEnvironment.getApplication()).build())
        val options = MFDirectionOptions.Builder().origin(origin).destination(destination)
            .mode(MFTravelMode.FOOT).language("en").weighting(MFRoute.Weighting.SHORTEST).build()

        val routes = Answer<Array<MFRoute>>().also { service.calculate(options, it) }.await().data!!

        assertEquals(3, routes.size)
        val shortest = routes[0]
        val straight = origin.distance(destination)
        assertEquals(straight, shortest.distance?.value!!, 1.0)
        // On foot, 5 km/h slowed on small streets to 4 km/h: 1.75 km take about 27 minutes
        assertEquals(straight / (5 * 0.8 / 3.6), shortest.duration?.value!!, 1.0)
        assertEquals("27 min", shortest.duration?.text)
        assertTrue(routes.drop(1).all { it.distance?.value!! > straight })
        assertEquals(destination, shortest.legs.last().endCoordinate)
        assertEquals(listOf(origin, destination), routes[1].snappedCoordinates?.toList())
        assertEquals(listOf(MFManeuver.STRAIGHT, MFManeuver.TURN_LEFT, MFManeuver.FINISH), routes[1].legs[0].steps.map { it.maneuver })
        assertEquals("Head west", routes[1].legs[0].steps[0].instruction)
    }
}
