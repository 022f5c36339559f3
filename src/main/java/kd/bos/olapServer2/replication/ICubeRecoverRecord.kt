/*
 * A redo record that recovers a cube from files under a path, given a page LSN.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.storages.OlapWorkspace

interface ICubeRecoverRecord : IRedoRecord {
    fun recoveryCube(olapWorkspace: OlapWorkspace, recoveryFilesPath: String, pageLsn: Long)
}
