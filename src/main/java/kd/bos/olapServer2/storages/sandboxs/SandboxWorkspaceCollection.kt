/*
 * Keeps the open sandbox workspaces for one server, keyed by cube name and caller identity, and
 * controls their lifetime. createSandboxWorkspace builds a SandboxCubeWorkspaceProxy that holds a
 * read lock on the source metadata, wraps it in a CubeWorkspace and registers it. get and drop
 * look entries up by the same key. gc closes sandboxes that are too old or have been idle too
 * long. Two config items set those limits. close marks the collection closed so later creates
 * fail.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kd.bos.olapServer2.common.OlapConfigItem
import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.common.createManagedResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IMetadataDatabase
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

internal class SandboxWorkspaceCollection : Closeable {

    companion object {

        /**
         * Compared against the sandbox lock's initInterval in gc; default 1800, minimum 1.
         */
        internal val sandboxCubeWorkspaceUnUseTimeoutConfigItem = OlapConfigItem.OlapConfigIntTypeItem(
                "GC_SandboxCubeWorkspaceLifeSpan",
                defaultValue=1800,
                minValue=1, maxValue=Int.MAX_VALUE)

        var sandboxCubeWorkspaceUnUseTimeout: Int
            get() = sandboxCubeWorkspaceUnUseTimeoutConfigItem.value
            set(value) {
                sandboxCubeWorkspaceUnUseTimeoutConfigItem.value = value
            }

        /**
         * Compared against lastActiveInterval in gc. The default is four gc periods; for example,
         * a gcTimePeriod of 60 gives 240.
         */
        internal val sandCubeWorkspaceUnloadTimeoutConfigItem=OlapConfigItem.OlapConfigLongTypeItem(
                "GC_SandboxCubeWorkspaceUnloadTimeout",
                minValue= 1L, maxValue=Long.MAX_VALUE,
                defaultValueFunc = {
                    OlapWorkspace.gcTimePeriod*4;
                }

        )
        var sandCubeWorkspaceUnloadTimeout:Long
            get() = sandCubeWorkspaceUnloadTimeoutConfigItem.value
            set(value) {
                sandCubeWorkspaceUnloadTimeoutConfigItem.value=value
            }
    }

    /**
     * Keys have the form "cubeName:identity", so cube Sales with identity u1 maps to "Sales:u1".
     * The same identity on another cube is a separate entry.
     */
    private val _items = ConcurrentHashMap<String, CubeWorkspace>()

    /**
     * Lazy, so the read-lock proxy exists only after the first create; close checks isInitialized
     * to avoid creating it.
     */
    private val _metadataReadLockProxy = lazy { SandboxMetadataReadLockProxy() }

    /**
     * Volatile so a close on one thread is seen by creates running on others.
     */
    @Volatile
    private var _isClosed = false

    private fun markKey(source: CubeWorkspace, identity: String): String {
        return source.metadata.name + ':' + identity
    }

    fun createSandboxWorkspace(source: CubeWorkspace, identity: String, tempPool: ByteBufferResourcePool): CubeWorkspace {
        require(identity.isNotBlank())
        if (_isClosed) {
            throw OlapRuntimeException(Res.OlapWorkspaceException_4)
        }
        val key = markKey(source, identity)

        // This fast check can race with another create; putIfAbsent below settles that case.
        val existingItem = _items[key]
        if (existingItem != null) {
            throw OlapRuntimeException(Res.format(Res.MetadataCollectionException_1, identity))
        }

        return createManagedResource {
            // The 1800-second read lock on the source metadata is owned by the proxy and released
            // when the sandbox closes.
            val metadataLockInstance = put(_metadataReadLockProxy.value.getReaderLock(source.metadataLock,
                    1800L, TimeUnit.SECONDS));

            val sandBoxProxy = put(SandboxCubeWorkspaceProxy(source, tempPool, metadataLockInstance))
            // Throws ClassCastException if the proxy's metadata storage is not an
            // IMetadataDatabase.
            val newItem = put(CubeWorkspace("Sandbox_$key", -1, SandboxMetadataLock(),
                    sandBoxProxy.metadataStorage as IMetadataDatabase, sandBoxProxy))
            // A concurrent create for the same key wins here: this new workspace is closed and the
            // existing one is returned, rather than throwing as the fast check does.
            val oldItem = _items.putIfAbsent(key, newItem)

            oldItem?.apply {
                newItem.close()
                return@createManagedResource oldItem;
            }
            // A close that began meanwhile may have missed the new sandbox; failing here closes it.
            if (_isClosed) {
                // The two-argument remove deletes the entry only if it still maps to this
                // workspace.
                _items.remove(key, newItem)
                throw OlapRuntimeException(Res.OlapWorkspaceException_4)
            }

            return@createManagedResource newItem;
        }
    }

    operator fun get(source: CubeWorkspace, identity: String): CubeWorkspace {
        val key = markKey(source, identity)
        return _items[key] ?: throw OlapRuntimeException(
                Res.format(Res.MetadataCollectionException_4, source.metadata.name, identity))
    }

    fun drop(source: CubeWorkspace, identity: String): Boolean {
        val key = markKey(source, identity)
        // Returns true only when an entry existed; the removed workspace is closed.
        return _items.remove(key)?.apply {
            close()
        }?.run {
            return@run true
        } ?: return false
    }

    fun gc() {
        // Iterates a snapshot, so removing entries during the loop is safe. Entries already closed
        // elsewhere are also removed.
        _items.toList().forEach{(identity,item)->
            if (!item.isClosed) {
                gcSandboxWorkspace(item)
            }

            if (item.isClosed) {
                _items.remove(identity)
            }
        }
    }

    /**
     * The checks run in order. First, a sandbox older than the lifespan is closed even if a holder
     * is active; for example, with a limit of 1800, an initInterval of 1801 closes it. Next, a
     * held lock refreshes its activity and the sandbox is kept. Otherwise the sandbox closes once
     * it has been idle longer than the unload timeout.
     */
    private fun gcSandboxWorkspace(sandBoxWorkspace: CubeWorkspace) {
        sandBoxWorkspace.gc();

        sandBoxWorkspace.metadataLock.also { metadataLock ->
            if (metadataLock.beings.initInterval > sandboxCubeWorkspaceUnUseTimeout) {
                sandBoxWorkspace.close();
                return;
            }

            if(metadataLock.hasHolder()){
                metadataLock.beings.active();
                return;
            }

            if (metadataLock.beings.lastActiveInterval > sandCubeWorkspaceUnloadTimeout) {
                sandBoxWorkspace.close();
            }
        }
    }

    override fun close() {
        // The flag is set first, so a create racing with this loop fails and removes its own
        // entry.
        _isClosed = true
        _items.values.forEach{it.close()}
        _items.clear()

        if(_metadataReadLockProxy.isInitialized()){
            _metadataReadLockProxy.value.close();
        }
    }
}
