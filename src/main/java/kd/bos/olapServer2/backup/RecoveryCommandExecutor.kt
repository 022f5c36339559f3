/*
 * Restores a cube from a backup stream, then records the result: run passes the stream to
 * CubeRecovery, reads its transaction ID, and inside a metadata transaction sets the cube's
 * version to that ID and raises metadataUpdated with the command info and optional recovery file
 * name.
 */
package kd.bos.olapServer2.backup

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream

import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.metadata.MetadataUpdatedEventArgs
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.transactions.TransactionTypes

class RecoveryCommandExecutor(private val olapWorkspace: OlapWorkspace, private val commandInfo: RecoveryCommandInfo, private val cubeName: String, private val rootPath : String, private val webInputStream: InputStream, private val cubeId: Int, private val recoveryFileName: String?=null) {
    init {
        require(cubeName.isNotBlank())
        require(cubeId > 0)
    }

    fun run() {
        val inputStream = DataInputStream(BufferedInputStream(webInputStream))
        // use closes the DataInputStream, and through it webInputStream, even when recovery
        // throws; the block's last value becomes transactionId.
        val transactionId = inputStream.use { _ -> // 注意这里一定要关闭webInputStream
            val cubeRecovery = CubeRecovery(olapWorkspace, cubeName, rootPath, inputStream, cubeId)
            cubeRecovery.recovery()
            cubeRecovery.transactionId

        }

        var cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
        val tran = cubeWorkspace.transactionManager.beginTransaction(TransactionTypes.MetadataTransaction)
        try {
            cubeWorkspace.transactionManager.updateVersion(transactionId)
            cubeWorkspace.metadataUpdated.invoke(
                    cubeWorkspace.plugins.context,
                    MetadataUpdatedEventArgs(transactionId, commandInfo, this.recoveryFileName))

            tran.commit()
        }
        catch (ex: Throwable) {
            tran.rollback()
            throw ex
        }
    }

}
