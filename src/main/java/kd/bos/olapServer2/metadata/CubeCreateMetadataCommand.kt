/*
 * Turns a cube create command into a CubeBuilder and checks it by building the runtime Cube, all
 * before any lock is taken, so a bad definition fails without touching disk. Then, under the
 * workspace's metadata write lock, it re-reads index.json, refuses a listed name, writes the cube
 * folder, appends the entry and saves. The cube id comes from the caller.
 */
package kd.bos.olapServer2.metadata

import java.io.File
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.CubeEntry
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer2.metadata.builds.MeasureBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer2.storages.IMetadataDatabase
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

/**
 * Creates a cube: its folder `<root>/<name>` with its metadata, and its entry (cubeId, name,
 * properties) in index.json.
 */
class CubeCreateMetadataCommand(private val cmd: MetadataCommandInfo, private val olapWorkspace: OlapWorkspace, private val cubeId: Int) {
    fun execute() {
        require(cmd.metadataType == MetadataTypes.Cube && cmd.action == CommandTypes.create)
        require(cmd.name.isNotBlank())
        val builder = CubeBuilder()
        builder.name = cmd.name
        cmd.dimensions.forEach { builder.dimensions.add(createDimension(it.name, it.members)) }
        cmd.measures.forEach { builder.measures.add(MeasureBuilder(it.name, it.dataType)) }
        cmd.properties.forEach { (name, value) -> builder.properties[name] = value }
        // With no partition dimensions the builder's partition stays unset, and build() gives the
        // cube EmptyCubePartitionMetadata.
        if (cmd.partitionDimensions.isNotEmpty()) {
            builder.partition = DimensionPartitionBuilder().also { it.dimensions = cmd.partitionDimensions.toTypedArray() }
        }
        // Checks the definition: unique names, partition dimensions last.
        builder.build()

        olapWorkspace.olapMetadataLock.enterWrite {
            // Read inside the lock, so no other write holding this lock can change the index
            // between the duplicate check and the save.
            val olapMetadata = OlapMetadataBuilder.readFrom(olapWorkspace.rootPath)
            // This comparison is exact and case-sensitive, while names inside a cube match
            // ignoring case.
            if (olapMetadata.cubes.any { it.name == cmd.name }) {
                throw Res.getRuntimeException(Res.MetadataCollectionException_1, cmd.name)
            }
            // A folder of an unlisted cube is a leftover of an unfinished create or drop.
            val cubeFolder = File(Paths.get(olapWorkspace.rootPath, cmd.name).toString())
            if (cubeFolder.exists()) FileTools.deleteDir(cubeFolder)
            IMetadataDatabase.create(cubeFolder.path, builder)
            // The entry keeps the cube's properties as a name-to-value map taken from the builder.
            olapMetadata.cubes.add(CubeEntry(cubeId, cmd.name, builder.properties.associate { it.name to it.value }))
            olapMetadata.save()
            // Reloads only after the save, so the workspace opens the new cube from the saved
            // index.
            olapWorkspace.reloadOlapMetadata()
        }
    }

    companion object {
        /**
         * Shared with MetadataCommandExecutor, so dimensions are built the same way by a cube
         * create and by a dimension create.
         */
        internal fun createDimension(name: String, members: List<MetadataCommandInfo.MemberInfo>): DimensionBuilder =
            DimensionBuilder(name).also { dimension ->
                members.forEach { dimension.members.add(createMember(it.name, it.storageType)) }
            }

        /**
         * The storage type code, which may be null, goes to codeToStorageType unchanged.
         */
        internal fun createMember(name: String, storageType: String?) =
            MemberBuilder(name, MemberStorageTypes.codeToStorageType(storageType))
    }
}
