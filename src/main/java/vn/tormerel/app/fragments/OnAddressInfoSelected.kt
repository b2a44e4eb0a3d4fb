/*
 * Callback that receives an address picked at a given AddressLevel.
 */
package vn.tormerel.app.fragments

import vn.tormerel.app.models.AddressInfo

interface OnAddressInfoSelected {
    fun onAddressInfoSelected(addressInfo: AddressInfo, level: AddressLevel)
}
