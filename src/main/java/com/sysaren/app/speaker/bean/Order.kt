/*
 * Models an order that is also a row in a multi-type list adapter and can be passed through an
 * Android Parcel. getItemType turns the isNoData and isMore flags into a row type, so the same
 * class carries real orders and placeholder rows. Equality follows a case-insensitive id when both
 * sides have one. The outer class and each nested bean write fields in writeToParcel and read them
 * back in a private Parcel constructor in the same order, so the two lists must change together.
 * The outer parcel also nests a list of Orders in data.
 */
package com.sysaren.app.speaker.bean

import android.os.Parcel
import android.os.Parcelable
import com.chad.library.adapter.base.entity.MultiItemEntity

class Order : MultiItemEntity, Parcelable {
    var id: String? = null
    var order_no: String? = null
    var status: String? = null
    var hint: String? = null
    var trade_type: String? = null
    var amount: Double? = null
    var user: UserBean? = null
    var merchant: MerchantBean? = null
    var tags: List<String>? = null
    var checkstand: CheckstandBean? = null
    var code: String? = null

    /**
     * Values below 10^12 are taken as seconds and returned in milliseconds.
     */
    var created_at: Long = 0
        get() = if (field < 1000000000000L) field * 1000 else field

    /**
     * Values below 10^12 are taken as seconds and returned in milliseconds.
     */
    var finished_at: Long = 0
        get() = if (field < 1000000000000L) field * 1000 else field

    var refunds: List<RefundsBean>? = null
    /**
     * Row flags read by getItemType; isNoData wins when both are set.
     */
    var isNoData = false
    var isMore = false
    var loadType: Int = 1000

    /**
     * Not written to the parcel, so an Order rebuilt from a Parcel always has this false.
     */
    var isRefund = false

    /**
     * Two Orders with non-empty ids are equal when the ids match ignoring case, so "A1" equals
     * "a1"; if either id is null or empty, only the same instance is equal, through Any.equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Order) {
            if (!other.id.isNullOrEmpty() && !id.isNullOrEmpty()) {
                return other.id.equals(id, true)
            }
        }
        return super.equals(other)
    }

    /** Matches equals: the id ignoring case, or the instance itself when the id is null or empty. */
    override fun hashCode(): Int {
        return if (id.isNullOrEmpty()) super.hashCode() else id!!.lowercase().hashCode()
    }

    /**
     * Returns 3 for a no-data row, 2 for a more row and 1 for a normal order; with both flags true
     * the result is 3 because isNoData is tested first.
     */
    override fun getItemType(): Int {
        return when {
            isNoData -> {
                3
            }
            isMore -> {
                2
            }
            else -> {
                1
            }

        }
    }

    /**
     * Builds a displayable order; created_at and finished_at are stored as given and scaled only
     * when read through their getters.
     */
    constructor(
        id: String,
        amount: Double,
        user: UserBean?,
        merchant: MerchantBean?,
        checkstand: CheckstandBean?,
        created_at: Long,
        finished_at: Long,
        trade_type: String?
    ) {
        this.id = id
        this.amount = amount
        this.user = user
        this.merchant = merchant
        this.checkstand = checkstand
        this.created_at = created_at
        this.finished_at = finished_at
        this.trade_type = trade_type
    }

    /**
     * Builds a placeholder row with no id, so its equality and hash fall back to the instance.
     */
    constructor(isNoData: Boolean, isMore: Boolean) {
        this.isNoData = isNoData
        this.isMore = isMore
    }

    /**
     * Each nested bean follows the same pattern: a private Parcel constructor reads fields in the
     * order writeToParcel writes them, and the CREATOR companion builds instances from a Parcel.
     */
    class UserBean : Parcelable {
        var id: String
        var nickname: String? = null

        constructor(id: String, nickname: String) {
            this.id = id
            this.nickname = nickname
        }


        private constructor(parcel: Parcel) {
            id = parcel.readString()!!
            nickname = parcel.readString()
        }

        companion object CREATOR : Parcelable.Creator<UserBean> {
            override fun createFromParcel(parcel: Parcel): UserBean {
                return UserBean(parcel)
            }

            override fun newArray(size: Int): Array<UserBean?> {
                return arrayOfNulls(size)
            }
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(nickname)
        }

        override fun describeContents(): Int {
            return 0
        }


    }

    class MerchantBean : Parcelable {
        var id: String
        var name: String
        var subname: String? = null

        private constructor(parcel: Parcel) {
            id = parcel.readString()!!
            name = parcel.readString()!!
            subname = parcel.readString()
        }

        companion object CREATOR : Parcelable.Creator<MerchantBean> {
            override fun createFromParcel(parcel: Parcel): MerchantBean {
                return MerchantBean(parcel)
            }

            override fun newArray(size: Int): Array<MerchantBean?> {
                return arrayOfNulls(size)
            }
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(name)
            parcel.writeString(subname)
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    class CheckstandBean : Parcelable {
        var id: String
        var name: String


        private constructor(parcel: Parcel) {
            id = parcel.readString()!!
            name = parcel.readString()!!
        }

        companion object CREATOR : Parcelable.Creator<CheckstandBean> {
            override fun createFromParcel(parcel: Parcel): CheckstandBean {
                return CheckstandBean(parcel)
            }

            override fun newArray(size: Int): Array<CheckstandBean?> {
                return arrayOfNulls(size)
            }
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(name)
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    /**
     * Unlike Order, created_at and finished_at here are plain Int values with no
     * seconds-to-milliseconds getter.
     */
    class RefundsBean : Parcelable {
        var id: String
        var amount: Int = 0
        var status: String
        var created_at: Int = 0
        var finished_at: Int = 0

        private constructor(parcel: Parcel) {
            id = parcel.readString()!!
            amount = parcel.readInt()
            status = parcel.readString()!!
            created_at = parcel.readInt()
            finished_at = parcel.readInt()
        }

        companion object CREATOR : Parcelable.Creator<RefundsBean> {
            override fun createFromParcel(parcel: Parcel): RefundsBean {
                return RefundsBean(parcel)
            }

            override fun newArray(size: Int): Array<RefundsBean?> {
                return arrayOfNulls(size)
            }
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeInt(amount)
            parcel.writeString(status)
            parcel.writeInt(created_at)
            parcel.writeInt(finished_at)
        }

        override fun describeContents(): Int {
            return 0
        }
    }


    /**
     * Carried alongside the item fields and parcelled after them; data holds nested Orders.
     */
    var total: Int = 0
    var has_more: Boolean = false

    var data: List<Order>? = null

    /**
     * Must read in exactly the order writeToParcel writes; one field out of step shifts every
     * later read.
     */
    private constructor(parcel: Parcel) {
        id = parcel.readString()
        order_no = parcel.readString()
        status = parcel.readString()
        hint = parcel.readString()
        trade_type = parcel.readString()
        amount = parcel.readDouble()
        user = parcel.readParcelable(UserBean::class.java.classLoader)
        merchant = parcel.readParcelable(MerchantBean::class.java.classLoader)
        // Tags and refunds are rebuilt as new mutable lists that readList fills.
        tags = mutableListOf<String>().apply {
            parcel.readList(this, String::class.java.classLoader)
        }
        checkstand = parcel.readParcelable(CheckstandBean::class.java.classLoader)
        // The value is stored as read; the getter applies the seconds-to-milliseconds rule again
        // on access, which leaves an already-millisecond value unchanged.
        created_at = parcel.readLong()
        finished_at = parcel.readLong()
        refunds = mutableListOf<RefundsBean>().apply {
            parcel.readList(this, RefundsBean::class.java.classLoader)
        }
        isNoData = parcel.readByte() != 0.toByte()
        isMore = parcel.readByte() != 0.toByte()
        loadType = parcel.readInt()

        total = parcel.readInt()
        has_more = parcel.readByte() != 0.toByte()
        // Each nested Order is read with this same constructor through CREATOR, so nested lists
        // are read recursively.
        data = parcel.createTypedArrayList(CREATOR)
    }

    /**
     * Android finds the creator by the field name CREATOR when unparcelling an Order.
     */
    companion object CREATOR : Parcelable.Creator<Order> {
        override fun createFromParcel(parcel: Parcel): Order {
            return Order(parcel)
        }

        override fun newArray(size: Int): Array<Order?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(order_no)
        parcel.writeString(status)
        parcel.writeString(hint)
        parcel.writeString(trade_type)
        parcel.writeDouble(amount!!)
        parcel.writeParcelable(user, flags)
        parcel.writeParcelable(merchant, flags)
        parcel.writeList(tags)
        parcel.writeParcelable(checkstand, flags)
        // Writes the getter value, so a stored 1,500,000,000 in seconds goes out as
        // 1,500,000,000,000 and reads back unchanged because it is then at least 10^12.
        parcel.writeLong(created_at)
        parcel.writeLong(finished_at)
        parcel.writeList(refunds)
        // Booleans travel as one byte, 1 or 0; the reader treats any non-zero byte as true.
        parcel.writeByte(if (isNoData) 1 else 0)
        parcel.writeByte(if (isMore) 1 else 0)
        parcel.writeInt(loadType)
        parcel.writeInt(total)
        parcel.writeByte(if (has_more) 1 else 0)
        parcel.writeTypedList(data)
    }

    override fun describeContents(): Int {
        return 0
    }
}
