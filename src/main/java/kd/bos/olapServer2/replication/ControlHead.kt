/*
 * Holds header fields, each with a default value, and only CRC can be reassigned.
 */
package kd.bos.olapServer2.replication

class ControlHead (
     val version: Short = 1,
    var CRC: Short = -1,
    val release1: Int = -1,
    val release2: Long = -1
){

}
