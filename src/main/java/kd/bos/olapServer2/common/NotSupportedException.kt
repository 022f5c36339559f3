/*
 * Unchecked exception for unsupported operations, with or without a message.
 */
package kd.bos.olapServer2.common

open class NotSupportedException : RuntimeException {
    constructor() : super()
    constructor(message: String) : super(message)
}
