/*
 * Carries an edit request for a place and moves it between Android components as a Parcel. Its
 * fields cover name, address parts, tags, contact details, business hours, photos, rank and a
 * start and end time. writeToParcel emits the fields in one fixed order, and
 * CREATOR.createFromParcel reads them back in exactly that order. Any field that is added, removed
 * or reordered must therefore change both methods together, or every later field will be read from
 * the wrong bytes.
 */
package vn.tormerel.app.models

import android.os.Parcel
import android.os.Parcelable

data class EditRequestModel(
    val id: String?,
    val name: String?,
    val description: String?,
    val location: Location?,
    val addressComponents: List<AddressComponent>?,
    val tags: List<String>?,
    val types: List<String>?,
    val phoneNumber: String?,
    val website: String?,
    val businessHours: List<BusinessHours>?,
    val objectId: String?,
    var photos: List<PhotoDetail>?,
    val rank: Rank?,
    val startDate: Long?,
    val endDate: Long?

) : Parcelable{
    /**
     * Naming the companion CREATOR makes Kotlin expose it as a static field of that name, which is
     * where the Parcelable framework looks for the creator.
     */
    companion object CREATOR : Parcelable.Creator<EditRequestModel> {
        override fun createFromParcel(parcel: Parcel): EditRequestModel {
            val id = parcel.readString()
            val name = parcel.readString()
            val description = parcel.readString()
            // Each nullable value is preceded by a 1/0 flag telling whether it is present
            val location = if (parcel.readInt() != 0) Location.CREATOR.createFromParcel(parcel) else null
            // A nullable list is written as flag 1, then its size, then each element. For example,
            // two components give 1, 2 and two element bodies, while a null list gives a single 0.
            var addressComponents: ArrayList<AddressComponent>? = null
            if (parcel.readInt() != 0) {
                var count = parcel.readInt()
                addressComponents = ArrayList<AddressComponent>(count)
                // The loop counts down from the size, so a size of 0 adds nothing and reads back
                // as an empty list rather than null.
                while (count != 0) {
                    addressComponents.add(AddressComponent.CREATOR.createFromParcel(parcel))
                    count--
                }
            }
            // Parcel's string-list calls carry their own null marker, so no presence flag precedes
            // these two lists.
            val tags: List<String>? = parcel.createStringArrayList()
            val types: List<String>? = parcel.createStringArrayList()
            val phoneNumber = parcel.readString()
            val website = parcel.readString()
            var businessHours: ArrayList<BusinessHours>? = null
            if (parcel.readInt() != 0) {
                var count = parcel.readInt()
                businessHours = ArrayList<BusinessHours>(count)
                while (count != 0) {
                    businessHours.add(BusinessHours.CREATOR.createFromParcel(parcel))
                    count--
                }
            }
            val objectId = parcel.readString()
            var photos: ArrayList<PhotoDetail>? = null
            if (parcel.readInt() != 0) {
                var count = parcel.readInt()
                photos = ArrayList<PhotoDetail>(count)
                while (count != 0) {
                    photos.add(PhotoDetail.CREATOR.createFromParcel(parcel))
                    count--
                }
            }
            val rank = if (parcel.readInt() != 0) Rank.CREATOR.createFromParcel(parcel) else null
            // A date is read only when its flag is set, so an absent date stays null instead of
            // turning into 0.
            val startDate = if (parcel.readInt() != 0) parcel.readLong() else null
            val endDate = if (parcel.readInt() != 0) parcel.readLong() else null
            return EditRequestModel(
                id, name, description, location, addressComponents, tags, types, phoneNumber,
                website, businessHours, objectId, photos, rank, startDate, endDate
            )
        }

        /**
         * The framework calls this to allocate typed arrays of this class, and every slot starts
         * as null.
         */
        override fun newArray(size: Int): Array<EditRequestModel?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The steps must mirror createFromParcel one for one. The flags argument is ignored, and
     * nested objects are always written with 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(description)
        if(location != null) {
            parcel.writeInt(1)
            // The nested object writes its fields inline with no class name, so the reader must
            // already know to use Location.CREATOR at this position.
            location.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if(addressComponents != null) {
            parcel.writeInt(1)
            parcel.writeInt(addressComponents.size)
            for (address in addressComponents) {
                address.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }

        parcel.writeStringList(tags)
        parcel.writeStringList(types)
        parcel.writeString(phoneNumber)
        parcel.writeString(website)
        if(businessHours != null) {
            parcel.writeInt(1)
            parcel.writeInt(businessHours.size)
            for (businessHour in businessHours) {
                businessHour.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(objectId)
        if(photos != null) {
            parcel.writeInt(1)
            // photos is a var, so the null check above does not smart cast it and the !! is
            // required.
            parcel.writeInt(photos!!.size)
            for (photo in photos!!) {
                photo.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        if(rank != null) {
            parcel.writeInt(1)
            rank.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if(startDate != null) {
            parcel.writeInt(1)
            parcel.writeLong(startDate)
        } else {
            parcel.writeInt(0)
        }
        if(endDate != null) {
            parcel.writeInt(1)
            parcel.writeLong(endDate)
        } else {
            parcel.writeInt(0)
        }
    }

    /**
     * Returning 0 reports that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }


}
