/*
 * Stands in for com.zhihu.android:matisse (not served here): where a photo taken from the picker
 * goes. authority is the app's FileProvider; directory is the folder under the app's Pictures
 * folder. isPublic is accepted; the photo always stays in the app's own files, which the
 * FileProvider paths cover.
 */
package com.zhihu.matisse.internal.entity

class CaptureStrategy(val isPublic: Boolean, val authority: String, val directory: String)
