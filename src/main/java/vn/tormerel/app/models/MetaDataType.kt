package vn.tormerel.app.models

/**
 * Kinds of place metadata; type is the value of MetaData.type.
 */
enum class MetaDataType(val type: String) {
    VR360("vr360")
}
