/*
 * Three states an entry can take: open, closed, or open all day.
 */
package vn.tormerel.app.adapter

enum class OpenCloseType {
    OPEN, CLOSE, OPEN_ALL_DAY
}
