package vn.tormerel.services.place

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
import vn.tormerel.stubs.StubServer
import vn.tormerel.types.MFLocationCoordinate

@RunWith(RobolectricTestRunner::class)
class MFPlaceServiceTest {
    private lateinit var service: MFPlaceService

    @Before
    fun startServer() {
        MapServicesServer.install()
        StubServer.start()
        service = MFPlaceService(MFServicesOptions.Builder(RuntimeEnvironment.getApplication()).build())
    }

    private fun names(places: Array<MFPlace>?) = places!!.map { it.name }

    @Test
    fun searchesByTextNearbyAndViewboxAndGivesDetail() {
        val byText = Answer<Array<MFPlace>>().also { service.textSearch(MFTextSearchOptions("cho hoan kiem"), it) }.await()
        assertEquals(listOf("Chợ Đồng Xuân"), names(byText.data))

        val nearby = Answer<Array<MFPlace>>().also {
            service.nearbySearch(MFNearBySearchOptions(MFLocationCoordinate(10.7795, 106.6995), 700.0), it)
        }.await()
        assertEquals(listOf("Nhà thờ Đức Bà Sài Gòn", "Bưu điện Trung tâm Sài Gòn", "Dinh Độc Lập"), names(nearby.data))

        val inBox = Answer<Array<MFPlace>>().also {
            service.viewboxSearch(MFViewboxSearchOptions(MFLocationCoordinate(15.8, 108.2), MFLocationCoordinate(16.1, 108.4)), it)
        }.await()
        assertEquals(listOf("Cầu Rồng", "Chợ Hàn", "Chùa Cầu"), names(inBox.data))

        val detail = Answer<MFPlaceDetail?>().also { service.getDetail(inBox.data!![1].id, it) }.await().data!!
        assertEquals("119 Trần Phú, Hải Châu, Đà Nẵng", detail.address)
        assertEquals(MFLocationCoordinate(16.0680, 108.2243), detail.location)
        assertEquals(listOf("market"), detail.types)
    }
}
