/*
 * Lets a failing worker stop shared work by recording the cause of the failure.
 */
package kd.bos.olapServer2.common

interface ICancellable {
    fun cancel(ex: Throwable)
}
