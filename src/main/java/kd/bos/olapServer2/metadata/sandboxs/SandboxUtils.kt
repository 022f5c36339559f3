package kd.bos.olapServer2.metadata.sandboxs

import kd.bos.olapServer2.common.NotSupportedException

object SandboxUtils {
    /**
     * The error for an operation a sandbox does not support.
     */
    fun notSupportedException(operation: String): RuntimeException = NotSupportedException("sandbox: $operation")
}
