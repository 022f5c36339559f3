/*
 * A measure field whose current value at the reader's row may be null.
 */
package kd.bos.olapServer2.selects

interface IMeasureSelectField : ISelectField {
    val current: Any?
}
