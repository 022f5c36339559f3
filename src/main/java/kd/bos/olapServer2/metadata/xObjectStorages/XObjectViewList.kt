package kd.bos.olapServer2.metadata.xObjectStorages

import java.util.AbstractList

/**
 * A list of views over the objects of an XObjectList. add is the real Collection.add, so Jackson can
 * fill it through its getter.
 */
abstract class XObjectViewList<T : IXObjectView>(protected val items: XObjectList, private val factory: (XObject) -> T) : AbstractList<T>() {
    override val size: Int
        get() = items.size

    override fun get(index: Int): T = factory(items[index])

    override fun add(element: T): Boolean = items.add(element.x)
}
