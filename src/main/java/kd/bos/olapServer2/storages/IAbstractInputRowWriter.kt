/*
 * Base of the row writers: it exposes the add-or-update strategy in use and a forced save, and is
 * closed through Closeable.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IMeasureValues

interface IAbstractInputRowWriter : Closeable {

    /*
     * 返回这次的策略
     */
    val strategy: IAddOrUpdateStrategy<IMeasureValues>?

    /*
     * 强制保存
     */
    fun force()
}
