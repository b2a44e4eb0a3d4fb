/*
 * Defines four Parcelable place models under one sealed base, holding a full place record, a
 * building, a plain location point and an edit record, plus extension functions that turn them
 * into Place, PlaceDetail or RequestPlaceEdit. Each model writes its fields to a Parcel in a fixed
 * order and its CREATOR reads them back in exactly that order, so adding, removing or reordering a
 * field means changing both methods together. Lists and arrays of Parcelable items go out as a
 * flag, a count and the items, while string lists rely on Parcel's own null-aware list methods.
 * The converters copy the fields the target shares, pass null for the rest, and several build the
 * address string with MapUtils.getAddressFromAddressComponents.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import vn.tormerel.app.models.Map4DBasePlace.BuildingDetail
import vn.tormerel.app.models.Map4DBasePlace.LocationInfoDetail
import vn.tormerel.app.models.Map4DBasePlace.PlaceDetail
import vn.tormerel.app.models.Map4DBasePlace.PlaceEditModel
import vn.tormerel.app.utils.MapUtils

/**
 * Sealed, so every subtype is one of the four nested classes here and a when over Map4DBasePlace
 * can be exhaustive without an else branch. Each subtype supplies its own Parcel layout and
 * CREATOR.
 */
sealed class Map4DBasePlace : Parcelable {
    /**
     * Mutable place record; under Gson, mapObject takes the JSON key "object". isTouchable
     * defaults to true and enable3D to null, and the converters below that build a PlaceDetail
     * pass only the first 18 arguments and so rely on those defaults.
     */
    class PlaceDetail(
        var photos: Array<PhotoDetail>?,
        var location: Location?,
        val tags: List<String>?,
        val startDate: Long?,
        val endDate: Long?,
        val rank: Rank?,
        var id: String?,
        @SerializedName("object") var mapObject: MapObject?,
        var objectId: String?,
        var address: String?,
        var name: String?,
        var description: String?,
        var phoneNumber: String?,
        var website: String?,
        var businessHours: Array<BusinessHours>?,
        val types: List<String>?,
        val metadata: Array<MetaData>?,
        var addressComponents: List<AddressComponent>?,
        var isTouchable: Boolean = true,
        var enable3D: Boolean? = null,
    ): Map4DBasePlace() {
        /**
         * Returning 0 declares no special contents such as file descriptors in the parcel.
         */
        override fun describeContents(): Int {
            return 0
        }

        // Every nullable value is preceded by a 1/0 flag telling whether it is present.
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The var properties are copied to locals so Kotlin can smart-cast them to non-null
            // after the check; a mutable property cannot be smart-cast, and the local also keeps
            // one value for both the check and the write.
            val photos = photos
            if (photos != null) {
                parcel.writeInt(1)
                val size: Int = photos.size
                // The count sits between the flag and the elements so the reader can size its
                // Array. Example: two photos write 1, 2, photo, photo; an empty array writes 1, 0
                // and reads back as an empty array.
                parcel.writeInt(size)
                for (i in 0 until size) {
                    photos[i].writeToParcel(parcel, 0)
                }
            } else {
                parcel.writeInt(0)
            }
            val location = location
            if (location != null) {
                parcel.writeInt(1)
                location.writeToParcel(parcel, 0)
            } else {
                parcel.writeInt(0)
            }
            // writeStringList records a null list by itself, so tags needs no flag;
            // createStringArrayList on the read side returns null for it and an ArrayList
            // otherwise.
            parcel.writeStringList(tags)
            val startDate = startDate
            if (startDate != null) {
                parcel.writeInt(1)
                // Example: startDate = 1000 writes 1 and then the long 1000; a null startDate
                // writes only 0, and the reader then skips readLong.
                parcel.writeLong(startDate)
            } else {
                parcel.writeInt(0)
            }
            val endDate = this.endDate
            if (endDate != null) {
                parcel.writeInt(1)
                parcel.writeLong(endDate)
            } else {
                parcel.writeInt(0)
            }
            val rank = rank
            if (rank != null) {
                parcel.writeInt(1)
                rank.writeToParcel(parcel, 0)
            } else {
                parcel.writeInt(0)
            }
            // id is a plain nullable string; writeString encodes null by itself, so no flag goes
            // before it.
            parcel.writeString(this.id)
            val mapObject: MapObject? = mapObject
            if (mapObject != null) {
                parcel.writeInt(1)
                mapObject.writeToParcel(parcel, 0)
            } else {
                parcel.writeInt(0)
            }
            parcel.writeString(objectId)
            parcel.writeString(address)
            parcel.writeString(name)
            parcel.writeString(description)
            parcel.writeString(phoneNumber)
            parcel.writeString(website)
            val businessHours: Array<BusinessHours>? = businessHours
            if (businessHours != null) {
                parcel.writeInt(1)
                val size = businessHours.size
                parcel.writeInt(size)
                for (i in 0 until size) {
                    businessHours[i].writeToParcel(parcel, 0)
                }
            } else {
                parcel.writeInt(0)
            }
            parcel.writeStringList(types)
            val metaData: Array<MetaData>? = metadata
            if (metaData != null) {
                parcel.writeInt(1)
                val size = metaData.size
                parcel.writeInt(size)
                for (i in 0 until size) {
                    metaData[i].writeToParcel(parcel, 0)
                }
            } else {
                parcel.writeInt(0)
            }
            val addressComponents = addressComponents
            if (addressComponents != null) {
                parcel.writeInt(1)
                val size = addressComponents.size
                parcel.writeInt(size)
                // addressComponents is a List, so a for-each loop writes the items in iteration
                // order, which the reader turns back into index order.
                for (element in addressComponents) {
                    element.writeToParcel(parcel, 0)
                }
            } else {
                parcel.writeInt(0)
            }
            // isTouchable is non-null and takes a single int with no presence flag; any non-zero
            // value reads back as true.
            parcel.writeInt(if (isTouchable) 1 else 0)
            val enable3D = enable3D
            if (enable3D != null) {
                parcel.writeInt(1)
                // enable3D takes two ints when set: true writes 1, 1 and false writes 1, 0, while
                // null writes a single 0.
                parcel.writeInt(if (enable3D) 1 else 0)
            } else {
                parcel.writeInt(0)
            }
        }

        companion object CREATOR : Parcelable.Creator<PlaceDetail> {
            override fun createFromParcel(parcel: Parcel): PlaceDetail {
                // Arguments are evaluated left to right, one per field in writeToParcel's order,
                // and each flag read decides whether the value after it is read at all; changing
                // one side without the other shifts every later read.
                return PlaceDetail(
                    if (parcel.readInt() != 0) {
                        val size = parcel.readInt()
                        // Array(size) calls the initializer for indexes 0 to size - 1 in order, so
                        // each call takes exactly one PhotoDetail from the parcel.
                        Array(size) {
                            PhotoDetail.CREATOR.createFromParcel(parcel)
                        }
                    } else null,
                    if (parcel.readInt() != 0) {
                        Location.CREATOR.createFromParcel(parcel)
                    } else null,
                    parcel.createStringArrayList(),
                    if (parcel.readInt() != 0) {
                        parcel.readLong()
                    } else null,
                    if (parcel.readInt() != 0) {
                        parcel.readLong()
                    } else null,
                    if (parcel.readInt() != 0) {
                        Rank.CREATOR.createFromParcel(parcel)
                    } else null,
                    parcel.readString(),
                    if (parcel.readInt() != 0) {
                        MapObject.CREATOR.createFromParcel(parcel)
                    } else null,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() != 0) {
                        val size = parcel.readInt()
                        Array(size) {
                            BusinessHours.CREATOR.createFromParcel(parcel)
                        }
                    } else null,
                    parcel.createStringArrayList(),
                    if (parcel.readInt() != 0) {
                        val size = parcel.readInt()
                        Array(size) {
                            MetaData.CREATOR.createFromParcel(parcel)
                        }
                    } else null,
                    if (parcel.readInt() != 0) {
                        val size = parcel.readInt()
                        // Read into a MutableList, which fits the List-typed property; the item
                        // count comes from the readInt just before.
                        MutableList<AddressComponent>(size) {
                            AddressComponent.CREATOR.createFromParcel(parcel)
                        }
                    } else null,
                    parcel.readInt() != 0,
                    if (parcel.readInt() != 0) {
                        // Second int of the enable3D pair, read only when the first int was
                        // non-zero.
                        parcel.readInt() != 0
                    } else null,
                )
            }

            /**
             * Returns size empty slots that the Parcel machinery fills when it reads a typed
             * PlaceDetail array.
             */
            override fun newArray(size: Int): Array<PlaceDetail?> {
                return arrayOfNulls(size)
            }

        }
    }

    /**
     * Building record in which only address is mutable; placeDetails holds Place objects, written
     * and read through Place's own Parcelable methods.
     */
    data class BuildingDetail(
        val id: String?,
        val name: String?,
        var address: String?,
        val location: Location?,
        val startDate: Long?,
        val endDate: Long?,
        val types: List<String>?,
        val placeDetails: List<Place>?,
        val addressComponents: List<AddressComponent>?,
    ): Map4DBasePlace() {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Layout: id, name, address, optional location, optional startDate and endDate, types as a
         * string list, then the placeDetails and addressComponents lists, each with flag and
         * count.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(this.id)
            parcel.writeString(this.name)
            parcel.writeString(this.address)
            val location = this.location
            if (location != null) {
                parcel.writeInt(1)
                location.writeToParcel(parcel, 0)
            } else {
                parcel.writeInt(0)
            }
            // The ?: run branch runs when the let block's result is null. Here writeLong and the
            // loops return Unit, never null, so exactly one branch writes; a block ending in a
            // call that returns null would also run the else branch and write an extra 0.
            this.startDate?.let {
                parcel.writeInt(1)
                parcel.writeLong(it)
            } ?: kotlin.run {
                parcel.writeInt(0)
            }
            this.endDate?.let {
                parcel.writeInt(1)
                parcel.writeLong(it)
            } ?: kotlin.run {
                parcel.writeInt(0)
            }
            parcel.writeStringList(this.types)
            this.placeDetails?.let {
                parcel.writeInt(1)
                val size = it.size
                parcel.writeInt(size)
                for (i in 0 until size) {
                    it[i].writeToParcel(parcel, 0)
                }
            } ?: kotlin.run {
                parcel.writeInt(0)
            }
            this.addressComponents?.let {
                parcel.writeInt(1)
                val size = it.size
                parcel.writeInt(size)
                for (i in 0 until size) {
                    it[i].writeToParcel(parcel, 0)
                }
            } ?: kotlin.run {
                parcel.writeInt(0)
            }
        }

        companion object CREATOR : Parcelable.Creator<BuildingDetail> {
            override fun createFromParcel(parcel: Parcel): BuildingDetail {
                // Named arguments are still evaluated in the order they are written at the call
                // site, so this list must keep the parcel order even though the names would allow
                // any order.
                return BuildingDetail(
                    id = parcel.readString(),
                    name = parcel.readString(),
                    address = parcel.readString(),
                    location = if (parcel.readInt() != 0) {
                        Location.CREATOR.createFromParcel(parcel)
                    } else {
                        null
                    },
                    startDate = if (parcel.readInt() != 0) {
                        parcel.readLong()
                    } else {
                        null
                    },
                    endDate = if (parcel.readInt() != 0) {
                        parcel.readLong()
                    } else {
                        null
                    },
                    types = parcel.createStringArrayList(),
                    placeDetails = if (parcel.readInt() != 0) {
                        val size = parcel.readInt()
                        // Reads size Place objects in index order through Place.CREATOR.
                        MutableList<Place>(size) {
                            Place.CREATOR.createFromParcel(parcel)
                        }
                    } else {
                        null
                    },
                    addressComponents = if (parcel.readInt() != 0) {
                        val size = parcel.readInt()
                        MutableList<AddressComponent>(size) {
                            AddressComponent.CREATOR.createFromParcel(parcel)
                        }
                    } else {
                        null
                    }
                )
            }

            override fun newArray(size: Int): Array<BuildingDetail?> {
                return arrayOfNulls(size)
            }

        }
    }

    /**
     * Location record whose two flags default to isDroppedPin = true and isSaved = false when the
     * caller leaves them out.
     */
    data class LocationInfoDetail(
        var id: String?,
        var name: String?,
        var location: Location?,
        var address: String?,
        var description: String?,
        val addressComponents: List<AddressComponent>?,
        var isDroppedPin: Boolean = true,
        var isSaved: Boolean = false,
    ): Map4DBasePlace() {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes id, name, optional location, address, description, the optional addressComponents
         * list, then both booleans.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(this.id)
            parcel.writeString(this.name)
            this.location?.let {
                parcel.writeInt(1)
                it.writeToParcel(parcel, 0)
            } ?: kotlin.run {
                parcel.writeInt(0)
            }
            parcel.writeString(this.address)
            parcel.writeString(this.description)
            this.addressComponents?.let {
                parcel.writeInt(1)
                val size = it.size
                parcel.writeInt(size)
                for (i in 0 until size) {
                    it[i].writeToParcel(parcel, 0)
                }
            } ?: kotlin.run {
                parcel.writeInt(0)
            }
            // Both booleans are non-null and take one int each with no flag; the reader turns each
            // back with readInt() != 0 in the same order.
            parcel.writeInt(if (this.isDroppedPin) 1 else 0)
            parcel.writeInt(if (this.isSaved) 1 else 0)
        }

        companion object CREATOR : Parcelable.Creator<LocationInfoDetail> {
            override fun createFromParcel(parcel: Parcel): LocationInfoDetail {
                return LocationInfoDetail(
                    id = parcel.readString(),
                    name = parcel.readString(),
                    location = if (parcel.readInt() != 0) {
                        Location.CREATOR.createFromParcel(parcel)
                    } else {
                        null
                    },
                    address = parcel.readString(),
                    description = parcel.readString(),
                    addressComponents = if (parcel.readInt() != 0) {
                        val size = parcel.readInt()
                        MutableList<AddressComponent>(size) {
                            AddressComponent.CREATOR.createFromParcel(parcel)
                        }
                    } else {
                        null
                    },
                    isDroppedPin = parcel.readInt() != 0,
                    isSaved = parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<LocationInfoDetail?> {
                return arrayOfNulls(size)
            }

        }
    }

    /**
     * Edit record with separate id and placeId fields plus requestTypes, status and createdDate;
     * its collections are Lists rather than arrays, and under Gson mapObject takes the JSON key
     * "object".
     */
    data class PlaceEditModel(
        val id: String?,
        val placeId: String?,
        val name: String?,
        val description: String?,
        val addressComponents: List<AddressComponent>?,
        val businessHours: List<BusinessHours>?,
        @SerializedName("object") val mapObject: MapObject?,
        val location: Location?,
        val objectId: String?,
        val types: List<String>?,
        val photos: List<PhotoDetail>?,
        val phoneNumber: String?,
        val website: String?,
        val requestTypes: List<String>?,
        val status: String?,
        val createdDate: Long?,
        val tags: List<String>?,
        val startDate: Long?,
        val endDate: Long?,
        val rank: Rank?,
    ): Map4DBasePlace() {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Parcel order: four strings, addressComponents, businessHours, mapObject, location,
         * objectId, types, photos, phoneNumber, website, requestTypes, status, createdDate, tags,
         * startDate, endDate, rank; createFromParcel matches it field for field.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(placeId)
            parcel.writeString(name)
            parcel.writeString(description)
            // Same ?.let / ?: run pattern as BuildingDetail: the block ends in Unit, so only one
            // branch writes.
            addressComponents?.let {
                parcel.writeInt(1)
                val size = it.size
                parcel.writeInt(size)
                for (i in 0 until size) {
                    it[i].writeToParcel(parcel, 0)
                }
            } ?: kotlin.run {
                parcel.writeInt(0)
            }
            businessHours?.let {
                parcel.writeInt(1)
                val size = it.size
                parcel.writeInt(size)
                for (i in 0 until size) {
                    it[i].writeToParcel(parcel, 0)
                }
            } ?: kotlin.run {
                parcel.writeInt(0)
            }
            // mapObject and location each write a flag and then their own parcel data, with no
            // count.
            mapObject?.let {
                parcel.writeInt(1)
                it.writeToParcel(parcel, 0)
            } ?: kotlin.run {
                parcel.writeInt(0)
            }
            location?.let {
                parcel.writeInt(1)
                it.writeToParcel(parcel, 0)
            } ?: kotlin.run {
                parcel.writeInt(0)
            }
            parcel.writeString(objectId)
            parcel.writeStringList(types)
            photos?.let {
                parcel.writeInt(1)
                val size = it.size
                parcel.writeInt(size)
                for (i in 0 until size) {
                    it[i].writeToParcel(parcel, 0)
                }
            } ?: kotlin.run {
                parcel.writeInt(0)
            }
            parcel.writeString(phoneNumber)
            parcel.writeString(website)
            // requestTypes, like types and tags, goes through writeStringList with no separate
            // flag.
            parcel.writeStringList(requestTypes)
            parcel.writeString(status)
            // createdDate follows the flag-then-long pattern: 1 and the long when set, only 0 when
            // null.
            createdDate?.let {
                parcel.writeInt(1)
                parcel.writeLong(it)
            } ?: kotlin.run {
                parcel.writeInt(0)
            }
            parcel.writeStringList(tags)
            startDate?.let {
                parcel.writeInt(1)
                parcel.writeLong(it)
            } ?: kotlin.run {
                parcel.writeInt(0)
            }
            endDate?.let {
                parcel.writeInt(1)
                parcel.writeLong(it)
            } ?: kotlin.run {
                parcel.writeInt(0)
            }
            rank?.let {
                parcel.writeInt(1)
                it.writeToParcel(parcel, 0)
            } ?: kotlin.run {
                parcel.writeInt(0)
            }
        }

        companion object CREATOR : Parcelable.Creator<PlaceEditModel> {
            override fun createFromParcel(parcel: Parcel): PlaceEditModel {
                // Named arguments keep the written order, so the reads line up one for one with
                // writeToParcel.
                return PlaceEditModel(
                    id = parcel.readString(),
                    placeId = parcel.readString(),
                    name = parcel.readString(),
                    description = parcel.readString(),
                    addressComponents = if (parcel.readInt() != 0) {
                        val size = parcel.readInt()
                        MutableList<AddressComponent>(size) {
                            AddressComponent.CREATOR.createFromParcel(parcel)
                        }
                    } else {
                        null
                    },
                    businessHours = if (parcel.readInt() != 0) {
                        val size = parcel.readInt()
                        // BusinessHours items are read into a list here, while PlaceDetail keeps
                        // them in an array.
                        MutableList<BusinessHours>(size) {
                            BusinessHours.CREATOR.createFromParcel(parcel)
                        }
                    } else {
                        null
                    },
                    mapObject = if (parcel.readInt() != 0) {
                        MapObject.CREATOR.createFromParcel(parcel)
                    } else {
                        null
                    },
                    location = if (parcel.readInt() != 0) {
                        Location.CREATOR.createFromParcel(parcel)
                    } else {
                        null
                    },
                    objectId = parcel.readString(),
                    types = parcel.createStringArrayList(),
                    photos = if (parcel.readInt() != 0) {
                        val size = parcel.readInt()
                        MutableList<PhotoDetail>(size) {
                            PhotoDetail.CREATOR.createFromParcel(parcel)
                        }
                    } else {
                        null
                    },
                    phoneNumber = parcel.readString(),
                    website = parcel.readString(),
                    requestTypes = parcel.createStringArrayList(),
                    status = parcel.readString(),
                    createdDate = if (parcel.readInt() != 0) {
                        parcel.readLong()
                    } else {
                        null
                    },
                    tags = parcel.createStringArrayList(),
                    startDate = if (parcel.readInt() != 0) {
                        parcel.readLong()
                    } else {
                        null
                    },
                    endDate = if (parcel.readInt() != 0) {
                        parcel.readLong()
                    } else {
                        null
                    },
                    rank = if (parcel.readInt() != 0) {
                        Rank.CREATOR.createFromParcel(parcel)
                    } else {
                        null
                    }
                )
            }

            override fun newArray(size: Int): Array<PlaceEditModel?> {
                return arrayOfNulls(size)
            }

        }
    }
}

/**
 * Builds a Place from an edit record, passing objectId, name, location, description,
 * addressComponents and photos; the address string comes from MapUtils, and two arguments are
 * fixed to null and false.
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
 * Turns the edit record into a PlaceDetail: id comes from placeId alone, the address is composed
 * by MapUtils as in toPlace, businessHours and photos become arrays, metadata is null, and
 * isTouchable and enable3D keep their defaults; createdDate, status and requestTypes are not
 * carried over.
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
 * Passes id, name, address, location and addressComponents to Place and null for the rest;
 * description, isDroppedPin and isSaved are not passed.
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
 * Fills only location, id, address, name and addressComponents of the PlaceDetail; description and
 * both booleans are dropped, and isTouchable and enable3D take their defaults.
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
 * Carries location, the start and end dates, id, address, name and types into a PlaceDetail;
 * placeDetails and addressComponents are not carried over, and every other field is null or
 * default.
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

/**
 * Passes id, name, location and types to Place with nulls elsewhere; address, the dates,
 * placeDetails and addressComponents are not passed.
 */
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
 * Passes id, objectId, name, address, location, description, types and the photos array to Place;
 * addressComponents is not passed, and the last argument is false as in PlaceEditModel.toPlace.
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
 * Builds a RequestPlaceEdit from the detail record: photos become a new MutableList and
 * businessHours a List, two arguments are null, and metadata, mapObject, address, isTouchable and
 * enable3D are not passed.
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
