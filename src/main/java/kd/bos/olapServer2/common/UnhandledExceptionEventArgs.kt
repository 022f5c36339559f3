/*
 * Reports background failures by logging them at SEVERE on a logger named after the sender's
 * class, with source as the message.
 */
package kd.bos.olapServer2.common

import java.util.logging.Level
import java.util.logging.Logger

class UnhandledExceptionEventArgs : EventArgs() {
    companion object {
        /**
         * 报告没有人等待结果的后台异常。
         */
        fun onError(sender: Any, exception: Throwable, source: String) {
            Logger.getLogger(sender.javaClass.name).log(Level.SEVERE, source, exception)
        }
    }
}
