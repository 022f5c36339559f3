/*
 * The fields of a reader, looked up by position or by name.
 */
package kd.bos.olapServer2.selects

interface ISelectFieldCollection : Iterable<ISelectField> {
    val count: Int
    operator fun get(index: Int): ISelectField
    operator fun get(name: String): ISelectField
}
