/*
 * Gives typed builder views over an XObjectList, so adding or removing a builder changes the
 * underlying XObjects of the parent.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectViewList

/**
 * The dimension, member or measure builders of their parent; names match ignoring case.
 */
class NamedBuilderList<T>(items: XObjectList, factory: (XObject) -> T) : XObjectViewList<T>(items, factory)
        where T : IXObjectView, T : INamedBuilder {

    /**
     * Returns the first builder whose name matches ignoring case, or null. With "Sales" and
     * "SALES" both present, only the first is found.
     */
    fun tryGet(name: String): T? = firstOrNull { it.name.equals(name, true) }

    override fun add(index: Int, element: T) = items.add(index, element.x)

    /**
     * XObject does not override equals, so this removes the very object the view wraps.
     */
    override fun remove(element: T): Boolean = items.remove(element.x)
}
