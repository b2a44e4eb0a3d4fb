package vn.tormerel.app.services

import androidx.paging.PagingSource
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import vn.tormerel.app.data.PlaceSearchPagingSource
import vn.tormerel.app.models.ApiResponse
import vn.tormerel.app.models.EditGroup
import vn.tormerel.app.models.EditRequestModel
import vn.tormerel.app.models.GroupInfo
import vn.tormerel.app.models.LocationGroup
import vn.tormerel.app.models.MetaDataType
import vn.tormerel.app.models.NewGroup
import vn.tormerel.app.models.Place
import vn.tormerel.app.models.RequestPlaceEdit
import vn.tormerel.app.models.SavePlace
import vn.tormerel.stubs.AppServers
import vn.tormerel.types.MFLocationCoordinate

@RunWith(RobolectricTestRunner::class)
class PlaceServiceTest {
    private val service = PlaceService()
    private lateinit var auth: String

    @Before
    fun startServers() {
        AppServers.start()
        auth = bearer()
    }

    @Test
    fun groupsAreCreatedFilledRenamedAndDeletedAndNamesStayUnique() = runBlocking {
        val group = service.addGroup(auth, NewGroup("Cuối tuần", "")).result!!
        assertEquals("name_exist", service.addGroup(auth, NewGroup("cuối tuần ", "")).code)

        val holding = service.savePlaceToGroup(auth, SavePlace(arrayOf(GroupInfo(group.id, "Đi sớm")), "p3"))
        assertEquals(listOf(group.id), holding.result!!.map { it.id })
        val detail = service.getPlaceGroupDetail(auth, group.id!!)!!
        assertEquals("ATM Hàng Trống", detail.placeInfos!!.single().name)
        assertEquals("Đi sớm", detail.places!!.single().description)
        assertEquals("place_not_found", service.savePlaceToGroup(auth, SavePlace(arrayOf(), "p0")).code)

        val renamed = Outcome<LocationGroup>()
        service.editGroupName(auth, group.id!!, EditGroup(group.id, "Yêu thích", null), renamed)
        assertEquals("name_exist", renamed.await().code)
        val deleted = Outcome<LocationGroup>()
        service.deleteLocationGroup(auth, group.id!!, deleted)
        assertEquals("Cuối tuần", deleted.await().data!!.name)
        val list = Outcome<Array<LocationGroup>>()
        service.getSavedLocationList(auth, list)
        assertEquals(listOf("Yêu thích", "Muốn đến"), list.await().data!!.map { it.name })
    }

    @Test
    fun searchMatchesWithoutAccentsNearestFirstAndPagesByTypeAndDetailsFollow() = runBlocking {
        val suggest = Outcome<ApiResponse<List<Place>>>()
        service.searchByAutoSuggest("ca phe", "10.77, 106.70", suggest)
        assertEquals(listOf("p7", "p2"), suggest.await().data!!.result!!.map { it.id })

        val source = PlaceSearchPagingSource(service, "atm", null, arrayOf("atm"))
        val first = source.load(PagingSource.LoadParams.Refresh(null, 1, false)) as PagingSource.LoadResult.Page
        assertEquals(1, first.nextKey)
        val last = source.load(PagingSource.LoadParams.Append(1, 1, false)) as PagingSource.LoadResult.Page
        assertNull(last.nextKey)
        assertEquals(setOf("p3", "p8"), source.getPlaces()!!.map { it.id }.toSet())

        assertEquals(MetaDataType.VR360.type, service.getPlaceDetail("p1")!!.metadata!!.single().type)
        assertEquals(listOf("p2"), service.getObjectDetail("o1")!!.placeDetails!!.map { it.id })
    }

    @Test
    fun geocodeGivesTheNearestAddressAndItsLevels() = runBlocking {
        val geo = service.getGeoCode(MFLocationCoordinate(21.02905, 105.85205))!!
        assertEquals("1 Lê Thái Tổ, Phường Hàng Trống, Quận Hoàn Kiếm, Hà Nội", geo.address)
        val province = geo.addressComponents!!.first { it.types!!.contains("admin_level_2") }
        val district = geo.addressComponents!!.first { it.types!!.contains("admin_level_3") }
        assertEquals(listOf("Hà Nội", "Hồ Chí Minh"), service.getAllProvinces(auth).result!!.map { it.name })
        assertTrue(service.getDistricts(auth, province.code, province.name).result!!.any { it.code == district.code })
        assertEquals(listOf("Phường Hàng Trống", "Phường Tràng Tiền"),
            service.getSubDistricts(auth, district.code, province.name, district.name).result!!.map { it.name })
    }

    @Test
    fun placeEditsChangeOnlyWhileWaitingAndNeedAKnownPlace() = runBlocking {
        val request = RequestPlaceEdit(null, "Quán mới", null, null, listOf("cafe"), null, null, null, null, null,
            null, null, null, null, null, null, listOf("Create"))
        val created = service.requestAddNewPlaceByUser(auth, request).result!!
        assertEquals("waiting", created.status)
        assertEquals("place_not_found", service.requestAddNewPlaceByUser(auth, request.copy(placeId = "p0")).code)

        fun edit(id: String) = EditRequestModel(id, "Quán mới đổi tên", null, null, null, null, null, null, null, null,
            "o1", null, null, null, null)
        val updated = service.requestEditRequestByUser(auth, edit(created.id!!)).result!!
        assertEquals("Tràng Tiền Plaza", updated.mapObject!!.name)
        assertEquals("place_not_waiting", service.requestEditRequestByUser(auth, edit("e1")).code)
        assertEquals("Quán mới đổi tên", service.getPlaceEditList(auth, 0, 1).result!!.data!!.single().name)
    }

    @Test
    fun photosUploadAndUnknownTokensAreRefused() = runBlocking {
        val file = File.createTempFile("shop", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, 0, 13, 10, 1)) }
        val names = service.uploadPhoto(auth, listOf(file.path)).result!!.map { it.name!! }
        assertTrue(names.single().endsWith(file.name))

        val error = runCatching { service.getAllProvinces("Bearer unknown") }.exceptionOrNull()
        assertEquals(401, (error as HttpException).code())
    }
}
