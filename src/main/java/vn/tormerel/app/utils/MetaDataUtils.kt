/*
 * Filters metadata entries down to one type on a background dispatcher, keeping their original
 * order.
 */
package vn.tormerel.app.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.tormerel.app.models.MetaData
import vn.tormerel.app.models.MetaDataType

object MetaDataUtils {
    /**
     * Entries count when their type equals the type value of the given MetaDataType. A null or
     * empty array gives an empty list.
     */
    suspend fun getMetaDataFollowType(
        metaDataList: Array<MetaData>?,
        metaDataType: MetaDataType
    ): List<MetaData> {
        return withContext(Dispatchers.Default) {
            if (metaDataList.isNullOrEmpty()) return@withContext emptyList<MetaData>()
            val list = mutableListOf<MetaData>()
            for (metadata in metaDataList) {
                if (metadata.type.equals(metaDataType.type)) {
                    list.add(metadata)
                }
            }
            return@withContext list
        }
    }

}
