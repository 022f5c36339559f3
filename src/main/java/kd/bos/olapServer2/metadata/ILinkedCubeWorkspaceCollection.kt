/*
 * Defines lookup of linked cubes and their workspaces by cube name or integer id, registration of
 * a cube by name, and a count of entries. The nested empty singleton reports a count of zero and
 * rejects every call.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res

interface ILinkedCubeWorkspaceCollection {

    fun getCube(cubeName: String): Cube

    fun getCubeWorkspace(cubeName: String): CubeWorkspace

    fun getCubeWorkspace(cubeId: Int): CubeWorkspace

    fun getCube(cubeId: Int): Cube

    fun register(cubeName: String)

    val count: Int

    /**
     * No lookup returns a value here. Each one throws the runtime exception built from
     * metadataCollectionException_3, passing the requested name or id. Registration throws
     * NotSupportedException.
     */
    object EmptyLinkedCubeWorkspaceCollection : ILinkedCubeWorkspaceCollection {

        override val count: Int
            get() = 0

        override fun getCube(cubeName: String): Cube {
            throw Res.getRuntimeException(Res.metadataCollectionException_3, cubeName)
        }

        override fun getCube(cubeId: Int): Cube {
            throw Res.getRuntimeException(Res.metadataCollectionException_3, cubeId)
        }

        override fun getCubeWorkspace(cubeName: String): CubeWorkspace {
            throw Res.getRuntimeException(Res.metadataCollectionException_3, cubeName)
        }

        override fun getCubeWorkspace(cubeId: Int): CubeWorkspace {
            throw Res.getRuntimeException(Res.metadataCollectionException_3, cubeId)
        }

        override fun register(cubeName: String) {
            throw NotSupportedException()
        }
    }
}
