/*
 * Stands in for com.zhihu.android:matisse (not served here). The library's own gallery drew its
 * thumbnails with this engine; the stand-in hands picking to the system picker, which draws its
 * own, so the engine is only accepted.
 */
package com.zhihu.matisse.engine.impl

class GlideEngine
