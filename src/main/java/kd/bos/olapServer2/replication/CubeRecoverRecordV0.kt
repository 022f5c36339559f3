/*
 * Handles the older cube-recover record, which restores nothing. It only checks that the workspace
 * cube matches the MD5 carried in the record and throws if the cube is missing or differs.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class CubeRecoverRecordV0(val head: RedoRecordHead, val body: ByteBuffer)
    : ICubeRecoverRecord {

    override val redoType: RedoType get() = head.type

    /**
     * The id is used as stored, without the inversion CubeRecoverRecord applies.
     */
    override val cubeId: Int get() = head.cubeId

    override fun isOlapLevel(): Boolean = true

    override val tid: Long get() = head.tid

    /**
     * The body's whole backing array is the expected digest, and it is only valid for CubeRecover
     * records.
     */
    private val md5 get() : ByteArray {
        require(head.type == RedoType.CubeRecover)
        return body.array()
    }

    override fun recoveryCube(olapWorkspace: OlapWorkspace, recoveryFilesPath: String, pageLsn: Long) {
        val cube = olapWorkspace.tryGetByCubeId(cubeId) ?: throw Res.getRuntimeException(
            Res.format(Res.ReplayCoordinatorException_2, cubeId)
        )
        val cubeMD5 = cube.md5
        if (!cubeMD5.contentEquals(md5)) {
            throw Res.getRuntimeException(
                Res.format(Res.ReplayCoordinatorException_3, cubeId, cube.metadata.name))
        }
    }

    override fun toString(): String {
        return "cubeID: ${head.cubeId}, tid: ${head.tid}, cubeRecover\n"
    }
}
