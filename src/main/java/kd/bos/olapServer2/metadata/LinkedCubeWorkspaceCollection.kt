/*
 * Gathers the cube workspaces that a main cube links to, admitting only cubes whose "database"
 * property matches the main cube's. register looks a cube up in the OLAP workspace and checks that
 * property. It then keeps the cube's metadata read lock and caches the workspace by id and by
 * metadata name. The getters read those caches, and close closes every lock kept.
 */
package kd.bos.olapServer2.metadata

import java.io.Closeable
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * 通过稍微跨越metadata层,实现了这个功能.
 * 总之, 关联cube的源头, 是背景, 是database, 这是现在的规则.
 *
 */
internal class LinkedCubeWorkspaceCollection private constructor(private val olapWorkspace: OlapWorkspace, private val database : String)
    : ILinkedCubeWorkspaceCollection,Closeable {

    /**
     * The main cube's database becomes the value that every registered cube must carry.
     */
    constructor(olapWorkspace: OlapWorkspace,mainWorkspace : CubeWorkspace)
            : this(olapWorkspace, getDatabaseName(mainWorkspace))


    /**
     * Holds the read locks of registered cubes, all closed together in close(); register adds one
     * for each newly cached cube id.
     */
    private val linkedCubeMetadataLocks = ArrayList<Closeable>()
    private val cubesCacheById = HashMap<Int, CubeWorkspace>()
    private val cubesCacheByName = HashMap<String, CubeWorkspace>()



    /**
     * A cube whose database property is empty throws, and so does one whose value differs from
     * this collection's database.
     */
    override fun register(cubeName: String) {
        val workspace = olapWorkspace.getCubeWorkspace(cubeName)

        //1.基本信息确定
        val propertyValue = getDatabaseName(workspace)
        if (propertyValue.isEmpty()) {
            throw Res.getRuntimeException(Res.LinkedCubeWorkspaceCollectionException_1, propKey)
        }
        if (propertyValue != database) {
            throw Res.getRuntimeException(Res.LinkedCubeWorkspaceCollectionException_2, propKey, propertyValue, database)
        }

        //2.添加内容
        val cubeId = workspace.cubeId

        // A cube id that is already cached returns early, so registering the same cube twice keeps
        // only one lock.
        if (cubesCacheById[cubeId] != null) {
            return
        }

        linkedCubeMetadataLocks.add(workspace.metadataLock.readLock)
        val metadata = workspace.metadata
        // The key is the metadata's own name, not the cubeName argument, so name lookups must use
        // that name.
        cubesCacheByName[metadata.name] = workspace
        cubesCacheById[cubeId] = workspace
    }

    override fun getCube(cubeName: String): Cube {
        // Names that were never registered fail with a NullPointerException from !!, and the
        // id-based getters behave the same way.
        return cubesCacheByName[cubeName]!!.metadata
    }

    override fun getCubeWorkspace(cubeName: String): CubeWorkspace {
        return cubesCacheByName[cubeName]!!
    }

    override fun getCube(cubeId: Int): Cube {
        return cubesCacheById[cubeId]!!.metadata
    }

    override fun getCubeWorkspace(cubeId: Int): CubeWorkspace {
        return cubesCacheById[cubeId]!!
    }

    override val count: Int
        get() {
            return cubesCacheById.size
        }

    override fun close() {
        linkedCubeMetadataLocks.forEach{it.close()}
    }

    companion object {
        private const val propKey = "database"

        /**
         * cube workspace中获取 database name
         * 目前规则是从 cube的属性中获取
         * 如果获取不到,那么表示一个异常为 database name为空.
         */
        private fun getDatabaseName(cubeWorkspace: CubeWorkspace): String {
            return cubeWorkspace.metadata.properties[propKey]
        }
    }
}
