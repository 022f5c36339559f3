/*
 * Wraps one java.util.logging logger shared by all instances; instance methods prefix the current
 * replication status, companion methods log plain text.
 */
package kd.bos.olapServer2.replication

import java.util.concurrent.atomic.AtomicReference
import java.util.logging.Level
import java.util.logging.Logger
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * Replication logging over java.util.logging. An instance prefixes messages with the node status.
 */
class OlapLogger(val olapWorkspace: OlapWorkspace, val status: AtomicReference<ReplicationStatus>) {

    val isErrorEnabled: Boolean get() = jul.isLoggable(Level.SEVERE)

    val isWarnEnabled: Boolean get() = jul.isLoggable(Level.WARNING)

    /**
     * The message lambda runs only when the level is enabled, so the message is built only then.
     */
    fun error(e: Throwable, msg: () -> String) {
        if (isErrorEnabled) jul.log(Level.SEVERE, "[${status.get().name}] ${msg()}", e)
    }

    fun warn(msg: () -> String) {
        if (isWarnEnabled) jul.log(Level.WARNING, "[${status.get().name}] ${msg()}")
    }

    companion object {
        private val jul: Logger = Logger.getLogger("kd.bos.olapServer2.replication")

        /**
         * Returns the companion itself, so OlapLogger.logger.warn(...) reaches the companion
         * methods.
         */
        val logger get() = this

        val isInfoEnabled: Boolean get() = jul.isLoggable(Level.INFO)

        /**
         * These overloads log unconditionally; the caller builds the string either way.
         */
        fun error(msg: String, t: Throwable) = jul.log(Level.SEVERE, msg, t)

        fun warn(msg: String) = jul.log(Level.WARNING, msg)

        fun info(msg: String) = jul.log(Level.INFO, msg)

        fun info(msg: () -> String) {
            if (isInfoEnabled) jul.log(Level.INFO, msg())
        }
    }
}
