/*
 * The closeable base of every replication node, which can be started and reports display info as a
 * string-keyed map.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.util.HashMap

interface IReplicationNode : Closeable {
    fun start()
    fun getDisplayInfo(): HashMap<String, Any>
}
