/*
 * Enumerates search actions, each tied to a fixed integer code from 0 to 6.
 */
package vn.tormerel.app.activity

enum class SearchAction(val value: Int) {
    None(0),
    Search(1),
    GetStartLocation(2),
    GetStartLocationWithYourLocation(3),
    GetEndLocation(4),
    GetEndLocationWithYourLocation(5),
    Edit(6)
}
