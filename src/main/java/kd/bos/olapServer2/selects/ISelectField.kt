/*
 * The base of every selectable field, whose name is used for lookups.
 */
package kd.bos.olapServer2.selects

interface ISelectField {
    val name: String
}
