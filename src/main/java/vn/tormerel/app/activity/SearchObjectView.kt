/*
 * Callback contract through which a selected ObjectModel is handed to its implementer.
 */
package vn.tormerel.app.activity

import vn.tormerel.app.models.ObjectModel

interface SearchObjectView {
    fun selectObject(objectModel: ObjectModel)
}
