/*
 * Holds one image's content Uri and file metadata as a Parcelable, so a single image or a list of
 * them can travel in Intent extras between screens; the Parcel constructor rebuilds an instance by
 * reading fields in the same order writeToParcel writes them.
 */
package com.symetro.passenger.entity

import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.os.Parcelable

data class ClsSelectImage(
    var uri : Uri? = null,
    var imageId : Long? = 0,
    var name : String? = "",
    var title : String? = "",
    var path : String? = "",
    var size : Long? = 0L,
    var modified : Long? = 0L,
    var dateAdded : Long? = 0L,
    ): Parcelable {
    /**
     * Reads must match writeToParcel exactly: Uri, id, name, title, path, then size, modified and
     * dateAdded. From API 33 the class-typed readParcelable overload is used.
     */
    constructor(parcel: Parcel) : this(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            parcel.readParcelable(Uri::class.java.classLoader, Uri::class.java)
        } else {
            parcel.readParcelable(Uri::class.java.classLoader)
        },
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(uri, flags)
        // Null numbers are written as 0, so a null id, size or timestamp comes back as 0 after a
        // round trip.
        parcel.writeLong(imageId ?: 0L)
        parcel.writeString(name)
        parcel.writeString(title)
        parcel.writeString(path)
        parcel.writeLong(size ?: 0L)
        parcel.writeLong(modified ?: 0L)
        parcel.writeLong(dateAdded ?: 0L)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion must be named CREATOR, because the framework looks up that field to recreate
     * instances and arrays.
     */
    companion object CREATOR : Parcelable.Creator<ClsSelectImage> {
        override fun createFromParcel(parcel: Parcel): ClsSelectImage = ClsSelectImage(parcel)
        override fun newArray(size: Int): Array<ClsSelectImage?> = arrayOfNulls(size)
    }
}
