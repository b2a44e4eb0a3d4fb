/*
 * Integer indices for the saved, discovery and options fragments, in that order.
 */
package vn.tormerel.app.activity

interface FragmentsOrder {

    companion object {

        const val savedFragment = 0
        const val discoveryFragment = 1
        const val optionsFragment = 2

    }

}
