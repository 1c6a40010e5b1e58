/*
 * Holds a list of orders, their total count and whether more remain.
 */
package com.sysaren.app.speaker.bean

class BillDetail {

     var total: Int = 0
     var has_more: Boolean = false
     var data: List<Order>? = null
}
