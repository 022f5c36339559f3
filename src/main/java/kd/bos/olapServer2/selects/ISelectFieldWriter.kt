package kd.bos.olapServer2.selects

/**
 * Appends the current value of one field to a shared buffer.
 */
interface ISelectFieldWriter {
    fun write()
}
