/*
 * Row view contract for the weekly opening-hours list, driven by OpenCloseListPresenter: a bold
 * flag, a day label and the open or closed status text.
 */
package vn.tormerel.app.presenters

import vn.tormerel.app.adapter.DayOfWeek
import vn.tormerel.app.adapter.OpenCloseType

interface OpenCloseItemView {
    fun setBold(isBold: Boolean)
    fun updateDayOfWeek(dayOfWeek: DayOfWeek)
    fun updateTimeOpenClose(openCloseType: OpenCloseType, timeOpenClose: String)
}
