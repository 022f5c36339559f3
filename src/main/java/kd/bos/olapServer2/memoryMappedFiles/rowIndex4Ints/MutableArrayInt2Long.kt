package kd.bos.olapServer2.memoryMappedFiles.rowIndex4Ints

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableParallelArrayLong
import kd.bos.olapServer2.memoryMappedFiles.IArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * Every call goes to one of two views over the same metadata and resource: 4-byte elements (int
 * mode) or long elements. The mode starts as int, unless the stored length is past the int
 * view's range, and only ever changes from int to long.
 */
class MutableArrayInt2Long(private val metadata: IArrayMetadata, private val res: IDynamicByteBufferResource) : IMutableArrayLong, IMutableParallelArrayLong, Flushable {

    private val intProxy: MutableArrayLong4Int
    private var longProxy: MutableArrayLong

    private var _isIntMode: Boolean

    init {

        this.intProxy = MutableArrayLong4Int(metadata, res)
        this.longProxy = MutableArrayLong(metadata, res)
        this._isIntMode = metadata.length <= Int.MAX_VALUE
    }

    override fun get(index: Long): Long {
        return if (this._isIntMode) this.intProxy.get(index) else this.longProxy.get(index)
    }

    override val length: Long
        get() = if (this._isIntMode) this.intProxy.length else this.longProxy.length

    override operator fun set(index: Long, value: Long) {
        if (this._isIntMode) {
            this.intProxy.set(index, value)
        } else {
            this.longProxy.set(index, value)
        }
    }

    override fun getVolatile(index: Long): Long {
        return if (this._isIntMode) this.intProxy.getVolatile(index) else this.longProxy.getVolatile(index)
    }

    override fun compareAndSet(index: Long, expect: Long, value: Long): Boolean {
        return if (this._isIntMode) this.intProxy.compareAndSet(index, expect, value) else this.longProxy.compareAndSet(index, expect, value)
    }

    override fun resize(newSize: Long) {
        // The mode is switched before resizing, so a size above Int.MAX_VALUE is applied by the
        // long view. Once switched, no later call reaches the int view again.
        if (this._isIntMode && newSize > Int.MAX_VALUE.toLong()) changeToLongMode()
        if (this._isIntMode) this.intProxy.resize(newSize) else this.longProxy.resize(newSize)
    }

    private fun changeToLongMode() {
        // The int view's length goes to the metadata, so a new long view over the grown buffer
        // starts with it. Each int is widened in place from the last one down, so no int is
        // overwritten before it is read.
        val length = this.intProxy.length
        this.intProxy.flush()
        this.res.resize(length shl 3)
        this.longProxy = MutableArrayLong(this.metadata, this.res)
        val buffer = this.res.contentBuffer
        for (i in length - 1 downTo 0L) this.longProxy[i] = buffer.getInt(i shl 2).toLong()
        this._isIntMode = false
    }

    override fun fill(value: Long) {
        if (this._isIntMode) {
            this.intProxy.fill(value)
        } else {
            this.longProxy.fill(value)
        }
    }

    override fun flush() {
        if (this._isIntMode) this.intProxy.flush() else this.longProxy.flush()
    }
}
