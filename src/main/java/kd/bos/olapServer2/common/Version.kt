/*
 * Holds the current version string as a compile-time constant.
 */
package kd.bos.olapServer2.common

object Version {
    const val currentVersion = "2.0"
}
