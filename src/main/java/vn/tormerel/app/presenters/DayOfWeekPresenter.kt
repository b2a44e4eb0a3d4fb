/*
 * Maps list positions to day numbers and keeps a mutable set of selected days, shared with the
 * caller, in step with clicks. Each bound or clicked row is highlighted from that set.
 */
package vn.tormerel.app.presenters

import vn.tormerel.app.adapter.DayOfWeek

class DayOfWeekPresenter(private val _daySelected: MutableSet<DayOfWeek>) {
    fun getDaySelected(): Set<DayOfWeek> = _daySelected

    fun onBindDayOfWeekAtPosition(
        position: Int, holder: DayOfWeekItemView
    ) {
        // Position 0 gives day 1 and position 6 wraps to day 0. The click handler must use the
        // same formula.
        val day = (position + 1) % 7
        holder.updateDayOfWeek(DayOfWeek.from(day))
        highlightDay(day, holder)
    }

    private fun highlightDay(day: Int, dayOfWeekItemView: DayOfWeekItemView) {
        val result = _daySelected.firstOrNull { it.day == day }
        dayOfWeekItemView.updateBackground(result != null)
        dayOfWeekItemView.updateTextColor(result != null)
    }

    fun onDayOfWeekClickAtPosition(bindingAdapterPosition: Int, holder: DayOfWeekItemView) {
        val day = (bindingAdapterPosition + 1) % 7
        val result = _daySelected.firstOrNull { it.day == day }
        if (result == null) {
            _daySelected.add(DayOfWeek.from(day))
        } else {
            _daySelected.remove(result)
        }
        // result holds the state before the toggle, so null here means the day was just added and
        // the row is now highlighted.
        holder.updateBackground(result == null)
        holder.updateTextColor(result == null)
    }
}
