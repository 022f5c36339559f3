/*
 * Name and value of one cube property, with its xId.
 */
package kd.bos.olapServer2.metadata

class PropertyValueItem(val xId: Int, val name: String, val value: String)
