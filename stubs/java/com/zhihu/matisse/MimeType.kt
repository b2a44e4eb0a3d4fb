/*
 * Stands in for com.zhihu.android:matisse (not served here): the image types the app asks the
 * picker for.
 */
package com.zhihu.matisse

enum class MimeType(val mimeTypeName: String) {
    JPEG("image/jpeg"),
    PNG("image/png");

    companion object {
        @JvmStatic
        fun of(type: MimeType, vararg rest: MimeType): Set<MimeType> = linkedSetOf(type, *rest)
    }
}
