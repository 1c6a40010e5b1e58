/*
 * Alert carries a notification's title, body, sound and an optional Target, and both classes
 * implement Parcelable so an Alert can be put into a Parcel and rebuilt from it. Each
 * writeToParcel writes its fields in a fixed order, and the matching Parcel constructor must read
 * them back in that same order. The nested Target is written as a Parcelable of its own and read
 * back with Target's class loader.
 */
package com.sysaren.app.speaker.bean

import android.os.Parcel
import android.os.Parcelable

class Alert() : Parcelable {
    /**
     * lateinit: reading any of these three strings before it is assigned throws
     * UninitializedPropertyAccessException, and so does writing the Alert to a Parcel.
     */
    lateinit var title: String
    lateinit var body: String
    lateinit var sound: String
    var target: Target? = null

    class Target() : Parcelable {
        var type: String? = null
        var url: String? = null
        var title: String? = null

        /**
         * Reads type, url and title in the same order writeToParcel writes them, and a null
         * written for any of them reads back as null.
         */
        constructor(parcel: Parcel) : this() {
            type = parcel.readString()
            url = parcel.readString()
            title = parcel.readString()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(type)
            parcel.writeString(url)
            parcel.writeString(title)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Target> {
            override fun createFromParcel(parcel: Parcel): Target {
                return Target(parcel)
            }

            override fun newArray(size: Int): Array<Target?> {
                return arrayOfNulls(size)
            }
        }
    }

    constructor(parcel: Parcel) : this() {
        // The !! throws if the parcel holds a null here, so all three strings must be non-null
        // when read.
        title = parcel.readString()!!
        body = parcel.readString()!!
        sound = parcel.readString()!!
        // A null target written by writeParcelable reads back as null, so an Alert without a
        // target survives the round trip.
        target = parcel.readParcelable(Target::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(body)
        parcel.writeString(sound)
        parcel.writeParcelable(target, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Alert> {
        override fun createFromParcel(parcel: Parcel): Alert {
            return Alert(parcel)
        }

        override fun newArray(size: Int): Array<Alert?> {
            return arrayOfNulls(size)
        }
    }
}
