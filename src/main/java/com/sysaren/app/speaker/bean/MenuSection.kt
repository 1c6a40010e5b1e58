/*
 * Wraps either a merchant header or one of its checkstands as an entry of a sectioned list,
 * keeping the owning merchant on both kinds.
 */
package com.sysaren.app.speaker.bean

import com.chad.library.adapter.base.entity.SectionEntity
import java.io.Serializable

class MenuSection : SectionEntity<User.Merchant.CheckstandsBean>, Serializable {

    var merchant: User.Merchant

    constructor(header: Boolean, headName: String, merchant: User.Merchant) : super(header, headName) {
        this.merchant = merchant
    }

    constructor(dataBean: User.Merchant.CheckstandsBean, merchant: User.Merchant) : super(dataBean) {
        // Overwrites the checkstand's fullName with the merchant name, sub name and checkstand
        // name joined by hyphens.
        dataBean.fullName = merchant.name + "-" + merchant.sub_name + "-" + dataBean.name
        this.merchant = merchant
    }

    companion object {

        private const val serialVersionUID = -3070470718121448921L
    }
}
