package vn.tormerel.app.models

import vn.tormerel.app.models.Map4DBasePlace.BuildingDetail
import vn.tormerel.app.models.Map4DBasePlace.LocationInfoDetail
import vn.tormerel.app.models.Map4DBasePlace.PlaceDetail
import vn.tormerel.app.models.Map4DBasePlace.PlaceEditModel
import vn.tormerel.app.utils.MapUtils

/**
 * placeId wins over id when present. The address is rebuilt from addressComponents, and a null
 * list counts as empty.
 */
fun PlaceEditModel.toPlace(): Place {
    return Place(
            this.placeId ?: this.id,
            this.objectId,
            this.name,
            MapUtils.getAddressFromAddressComponents(this.addressComponents?.toList() ?: listOf()),
            this.location,
            this.description,
            this.addressComponents,
            null,
            photos?.toTypedArray(),
            false)
}

/**
 * Unlike toPlace, there is no fallback to id here, so a null placeId stays null.
 */
fun PlaceEditModel.toPlaceDetail(): PlaceDetail {
    return PlaceDetail(photos?.toTypedArray(),
            this.location,
            this.tags,
            this.startDate,
            this.endDate,
            this.rank,
            this.placeId,
            this.mapObject,
            this.objectId,
            MapUtils.getAddressFromAddressComponents(this.addressComponents?.toList()
                    ?: listOf()),
            this.name,
            this.description,
            this.phoneNumber,
            this.website,
            this.businessHours?.toTypedArray(),
            this.types,
            null,
            this.addressComponents)
}

/**
 * The address is taken as stored rather than rebuilt from addressComponents.
 */
fun LocationInfoDetail.toPlace(): Place {
    return Place(
            this.id,
            null,
            this.name,
            this.address,
            this.location,
            null,
            this.addressComponents,
            null,
            null)
}

/**
 * Arguments are positional; id lands in the slot that PlaceEditModel.toPlaceDetail fills with
 * placeId.
 */
fun LocationInfoDetail.toPlaceDetail(): PlaceDetail {
    return PlaceDetail(null,
            this.location,
            null,
            null,
            null,
            null,
            this.id,
            null,
            null,
            this.address,
            this.name,
            null,
            null,
            null,
            null,
            null,
            null,
            this.addressComponents)
}

/**
 * No address components are passed, so the resulting detail carries only the stored address.
 */
fun BuildingDetail.toPlaceDetail(): PlaceDetail {
    return PlaceDetail(null,
            this.location,
            null,
            this.startDate,
            this.endDate,
            null,
            this.id,
            null,
            null,
            address,
            this.name,
            null,
            null,
            null,
            null,
            this.types,
            null,
            null)
}

fun BuildingDetail.toPlace(): Place {
    return Place(
            this.id,
            null,
            this.name,
            null,
            this.location,
            null,
            null,
            this.types,
            null
    )
}

/**
 * addressComponents is not carried over; Place gets null in that slot.
 */
fun PlaceDetail.toPlace(): Place {
    return Place(
            this.id,
            this.objectId,
            this.name,
            this.address,
            this.location,
            this.description,
            null,
            this.types,
            this.photos,
            false
    )
}

/**
 * photos and businessHours are copied into new lists, so changing the request's lists leaves this
 * detail's arrays untouched.
 */
fun PlaceDetail.toRequestEditPlace(): RequestPlaceEdit {
    return RequestPlaceEdit(
            this.location,
            this.name,
            this.objectId,
            this.description,
            this.types,
            this.tags,
            this.addressComponents,
            this.photos?.toMutableList(),
            this.startDate,
            this.endDate,
            this.phoneNumber,
            this.website,
            this.businessHours?.toList(),
            this.id,
            null,
            this.rank,
            null
    )
}
