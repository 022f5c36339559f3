/*
 * Collects configuration bytes through update into a 1 MiB buffer, then hashes them with MD5. The
 * first read of the config digest, through md5fixed or refreshMd5, freezes the buffer by copying
 * out the written bytes, after which update throws. refreshMd5 hashes those frozen bytes together
 * with the recovery-file digest when one exists. The workspace sits in an AtomicReference so it
 * can be swapped after construction.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.server.ReplicationWorkspace

class ReplicationContext(val webPort:Int, val rootPath:String, val proxyToken:String = "", val isAutoMasterNode:Boolean=false){
    private val _workspace = AtomicReference<ReplicationWorkspace>()
    /**
     * ByteBuffer.put throws BufferOverflowException once more than 1024*1024 bytes in total are
     * written.
     */
    private val bytes :ByteBuffer by lazy {
        ByteBuffer.allocate(1024*1024)
    }

    private var isFixed:Boolean = false
    private var _fixConfigMd5:FixedConfigMd5? = null
    val confPath: String
        get() = Paths.get(rootPath, "conf").toString()
    private var _configMd5: ByteArray? = null

    internal var workspace: ReplicationWorkspace
        get() = _workspace.get()
        set(value) = _workspace.set(value)

    fun initLockTotalBackup() {
        val currentNode = workspace.currentNode.value
        if (currentNode is ReplicationMaster) {
            // The caller blocks for 10 seconds before the master's lock is set up.
            Thread.sleep(10000L)
            currentNode.initLockTotalBackup()
        }
    }

    companion object {
        val emptyContext = ReplicationContext(0, "")
    }

    fun update(input:ByteArray){
        // isFixed turns true on the first read of fixConfigMd5, so every update must come before
        // any digest is asked for.
        if (isFixed) throw IllegalArgumentException("error,replicationContext md5 is fixed.")
        bytes.put(input)
    }
    fun update(input:Byte){
        if (isFixed) throw IllegalArgumentException("error,replicationContext md5 is fixed.")
        bytes.put(input)
    }

    inner class FixedConfigMd5(private val byteArray: ByteArray) {
        private val messageDigest: MessageDigest = MessageDigest.getInstance("MD5")

        /**
         * digest() resets the shared MessageDigest, so each call hashes the frozen bytes afresh
         * rather than adding to earlier input.
         */
        fun build(otherBytes: ByteArray): ByteArray {
            messageDigest.update(byteArray)
            messageDigest.update(otherBytes)
            return messageDigest.digest()
        }

        fun fixBuild(): ByteArray {
            messageDigest.update(byteArray)
            return messageDigest.digest()
        }
    }

    fun md5fixed():ByteArray {
        return configMd5
    }

    /**
     * When getMd5Info yields null, the result is the cached config digest; otherwise a new digest
     * is built on each call and is not cached.
     */
    fun refreshMd5(redoPath: String):ByteArray {
        val recoveryFilesMd5 = RecoveryFiles.getMd5Info(redoPath)
        return recoveryFilesMd5?.let { fixConfigMd5.build(it)
        }?: let { configMd5 }
    }

    private val configMd5:ByteArray
        get() = _configMd5?: let {
        fixConfigMd5.fixBuild().also {
            _configMd5 = it
        }
     }

    // Once created, the collected bytes are frozen and further updates are rejected
    private val fixConfigMd5
        get() = _fixConfigMd5 ?: let {
        // Only the bytes written are kept, not the unwritten tail of the 1 MiB backing array.
        val bs = bytes.array().copyOf(bytes.position())
        FixedConfigMd5(bs).also {
            _fixConfigMd5 = it
            isFixed = true
        }
    }
}
