/*
 * Returns the current wall-clock time in milliseconds from System.currentTimeMillis.
 */
package kd.bos.olapServer2.tools

fun getCurrentTime(): Long = System.currentTimeMillis()
