package vn.tormerel.app.configs

import vn.tormerel.types.MFLocationCoordinate

object Constants {
    /**
     * The map centre used when no location is known: the centre of Hanoi.
     */
    val defaultTarget = MFLocationCoordinate(21.028511, 105.804817)
}
