/*
 * Gathers the data of a place edit (location, text, lists, dates, contact details, hours, rank and
 * request types) into one Parcelable. The secondary constructor reads the Parcel in exactly the
 * sequence writeToParcel writes it. Nested Location, AddressComponent, PhotoDetail, BusinessHours
 * and Rank values are handed to their own CREATOR or writeToParcel. Nullable objects, object lists
 * and longs are preceded by a 0/1 presence int, while strings and string lists rely on the
 * Parcel's own null handling.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

data class RequestPlaceEdit (
    val location: Location?,
    val name: String?,
    val objectId: String?,
    val description: String?,
    val types: List<String>?,
    val tags: List<String>?,
    val addressComponents: List<AddressComponent>?,
    var photos: List<PhotoDetail>?,
    val startDate: Long?,
    val endDate: Long?,
    val phoneNumber: String?,
    val website: String?,
    val businessHours: List<BusinessHours>?,
    var placeId: String?,
    var note: String?,
    val rank: Rank?,
    var requestTypes: List<String>?
) : Parcelable {
    /**
     * Each argument consumes the next value from the Parcel, so adding or moving a field here
     * needs the same change in writeToParcel, or every later field is read from the wrong
     * position.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else Location.CREATOR.createFromParcel(parcel),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.createStringArrayList(),
        if (parcel.readInt() == 0) null else ArrayList<AddressComponent>().apply {
            // After the presence flag comes the element count; for example, flag 1 and count 2
            // read two AddressComponent records, while count 0 yields an empty list rather than
            // null.
            repeat(parcel.readInt()) {
                add(AddressComponent.CREATOR.createFromParcel(parcel))
            }
        },
        if (parcel.readInt() == 0) null else ArrayList<PhotoDetail>().apply {
            repeat(parcel.readInt()) {
                add(PhotoDetail.CREATOR.createFromParcel(parcel))
            }
        },
        if (parcel.readInt() == 0) null else parcel.readLong(),
        if (parcel.readInt() == 0) null else parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else ArrayList<BusinessHours>().apply {
            repeat(parcel.readInt()) {
                add(BusinessHours.CREATOR.createFromParcel(parcel))
            }
        },
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else Rank.CREATOR.createFromParcel(parcel),
        parcel.createStringArrayList()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (location == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            location.writeToParcel(parcel, 0)
        }

        parcel.writeString(name)
        parcel.writeString(objectId)
        parcel.writeString(description)
        parcel.writeStringList(types)
        parcel.writeStringList(tags)

        if (addressComponents == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(addressComponents.size)
            for (item in addressComponents) {
                item.writeToParcel(parcel, 0)
            }
        }

        // photos is a var, so Kotlin does not smart-cast it after this null check, hence the
        // explicit non-null assertions below.
        if (photos == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(photos!!.size)
            for (item in photos!!) {
                item.writeToParcel(parcel, 0)
            }
        }

        // Nullable longs use the same flag scheme: a null startDate writes just 0, and a set one
        // writes 1 followed by the value.
        if (startDate == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(startDate)
        }

        if (endDate == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(endDate)
        }

        parcel.writeString(phoneNumber)
        parcel.writeString(website)

        if (businessHours == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(businessHours.size)
            for (item in businessHours) {
                item.writeToParcel(parcel, 0)
            }
        }

        parcel.writeString(placeId)
        parcel.writeString(note)

        // Rank adds its own inner flag, so a Rank holding 5 writes 1, 1, 5, while a Rank holding
        // null writes 1, 0.
        if (rank == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            rank.writeToParcel(parcel, 0)
        }

        parcel.writeStringList(requestTypes)
    }

    companion object CREATOR : Parcelable.Creator<RequestPlaceEdit> {
        override fun createFromParcel(parcel: Parcel): RequestPlaceEdit {
            return RequestPlaceEdit(parcel)
        }

        override fun newArray(size: Int): Array<RequestPlaceEdit?> {
            return arrayOfNulls(size)
        }
    }

}
