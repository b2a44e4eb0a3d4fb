package vn.tormerel.app.services

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.tormerel.app.models.SmartCodeInfo
import vn.tormerel.app.models.toPlace
import vn.tormerel.stubs.AppServers
import vn.tormerel.types.MFLocationCoordinate

@RunWith(RobolectricTestRunner::class)
class SmartCodeServiceTest {
    @Test
    fun aLocationsCodeLeadsBackToItAndUnknownCodesFail() = runBlocking {
        AppServers.start()
        val service = SmartCodeService()
        val code = service.searchLocation("21.0290,105.8520").result!!.smartCode!!

        val found = Outcome<SmartCodeInfo>()
        service.searchSmartCode(code.lowercase(), found)
        val place = found.await().data!!.toPlace()
        assertTrue(place.address!!.endsWith(" Quận Hoàn Kiếm, Hà Nội"))
        val back = MFLocationCoordinate(place.location!!.lat, place.location!!.lng)
        assertTrue(back.distance(MFLocationCoordinate(21.0290, 105.8520)) < 2.0)

        val unknown = Outcome<SmartCodeInfo>()
        service.searchSmartCode("NOT-A-CODE", unknown)
        assertEquals("not_match", unknown.await().code)
    }
}
