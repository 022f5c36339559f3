/*
 * Cube creates, cube drops and everything else take separate paths. All other commands go through
 * update(), which edits the cube's builder in a storage writer context under the cube's metadata
 * write lock and then builds it. Dimension and member commands also get a MetadataEvent from the
 * old and new cube. Cube drop and cube alter edit index.json under the workspace's metadata write
 * lock.
 */
package kd.bos.olapServer2.metadata

import java.io.File
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.CubeEntry
import kd.bos.olapServer2.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer2.metadata.builds.MeasureBuilder
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer2.metadata.events.CreateDimensionEvent
import kd.bos.olapServer2.metadata.events.CreateMemberEvent
import kd.bos.olapServer2.metadata.events.DropDimensionEvent
import kd.bos.olapServer2.metadata.events.DropMemberEvent
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

/**
 * Runs a metadata command on an existing cube: alter or drop of the cube, create/alter/drop of its
 * dimensions, members and measures. A cube create goes to CubeCreateMetadataCommand.
 *
 * A change of dimensions or members raises its MetadataEvent on the cube's metadata storage: the checks
 * run before the new metadata is saved, the data change after.
 */
class MetadataCommandExecutor(private val cmd: MetadataCommandInfo, private val olapWorkspace: OlapWorkspace, private val cubeName: String) {
    fun run() {
        when (cmd.metadataType) {
            MetadataTypes.Cube -> when (cmd.action) {
                // A new id is assigned for every create, before the name is checked against
                // index.json.
                CommandTypes.create -> CubeCreateMetadataCommand(cmd, olapWorkspace, olapWorkspace.assignNextId()).execute()
                CommandTypes.alter -> alterCube()
                CommandTypes.drop -> dropCube()
            }
            else -> update()
        }
    }

    private fun dropCube() {
        olapWorkspace.olapMetadataLock.enterWrite {
            val olapMetadata = OlapMetadataBuilder.readFrom(olapWorkspace.rootPath)
            // removeIf is false when no entry has this exact name, so an unknown cube fails before
            // anything is saved or deleted.
            if (!olapMetadata.cubes.removeIf { it.name == cubeName }) {
                throw Res.getRuntimeException(Res.metadataCollectionException_3, cubeName)
            }
            olapMetadata.save()
            // Closes the cube workspace, which is no longer listed.
            olapWorkspace.reloadOlapMetadata()
            // The folder goes last, once the index no longer lists the cube; a folder left behind
            // is deleted by a later create of the same name.
            FileTools.deleteDir(File(Paths.get(olapWorkspace.rootPath, cubeName).toString()))
        }
    }

    private fun alterCube() {
        // update() takes and releases the cube's metadata lock before the workspace lock is taken
        // here, so this path never holds both at once.
        update()
        olapWorkspace.olapMetadataLock.enterWrite {
            val olapMetadata = OlapMetadataBuilder.readFrom(olapWorkspace.rootPath)
            // If the cube is not listed, index is -1 and the next access throws.
            val index = olapMetadata.cubes.indexOfFirst { it.name == cubeName }
            // Reads the properties update() has just saved, so index.json repeats the cube's own
            // values.
            val properties = olapWorkspace.getCubeWorkspace(cubeName).metadata.properties.associate { it.name to it.value }
            olapMetadata.cubes[index] = CubeEntry(olapMetadata.cubes[index].id, cubeName, properties)
            olapMetadata.save()
            olapWorkspace.reloadOlapMetadata()
        }
    }

    private fun update() {
        val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
        cubeWorkspace.metadataLock.enterWrite {
            val storage = cubeWorkspace.metadataStorage
            val oldCube = cubeWorkspace.metadata
            // use closes the writer context even when a check throws; save() comes only after
            // every check, so nothing is written then.
            storage.createWriterContext().use { context ->
                edit(context.cubeBuilder, oldCube)
                // build() checks the edited builder, for example for duplicate names, before any
                // event or save.
                val event = createEvent(oldCube, context.cubeBuilder.build())
                if (event != null) {
                    storage.invokeEvent(event)
                    event.runBefore()
                    // A dimension can be dropped only when its rows use just the default member;
                    // otherwise the command fails before the save.
                    if (event is DropDimensionEvent && !event.onlyDefaultMember) {
                        throw IllegalStateException("dimension ${event.dimension.name} holds rows of other members than the default one")
                    }
                }
                context.save()
                // runCore comes after the save, so the data change works against the saved
                // metadata.
                event?.runCore()
            }
            // Runs after the writer context is closed, still under the cube's metadata write lock.
            cubeWorkspace.onMetadataUpdated()
        }
    }

    private fun edit(builder: CubeBuilder, oldCube: Cube) {
        when (cmd.metadataType) {
            // Only a cube alter reaches this branch, and it changes only properties.
            MetadataTypes.Cube -> cmd.properties.forEach { (name, value) -> builder.properties[name] = value }
            MetadataTypes.Dimension -> editDimension(builder, oldCube)
            MetadataTypes.Member -> {
                // parentName names the member's dimension; if no dimension has that name, the
                // not-found error names the cube.
                val members = get(builder.dimensions.tryGet(requireNotNull(cmd.parentName)), cmd.parentName!!).members
                when (cmd.action) {
                    CommandTypes.create -> members.add(CubeCreateMetadataCommand.createMember(cmd.name, cmd.storageType))
                    // The lookup ignores case and skips members already flagged deleted, so a
                    // dropped member can be neither altered nor dropped again.
                    CommandTypes.alter -> get(members.firstOrNull { !it.isDeleted && it.name.equals(cmd.name, true) }, cmd.name).also { member ->
                        cmd.newName?.let { member.name = it }
                        cmd.storageType?.let { member.storageType = MemberStorageTypes.codeToStorageType(it) }
                    }
                    // A dropped member stays in the builder's list with only its isDeleted flag
                    // set.
                    CommandTypes.drop -> get(members.firstOrNull { !it.isDeleted && it.name.equals(cmd.name, true) }, cmd.name).isDeleted = true
                }
            }
            MetadataTypes.Measure -> {
                val measures = builder.measures
                when (cmd.action) {
                    // A measure created without a data type gets `object`.
                    CommandTypes.create -> measures.add(MeasureBuilder(cmd.name, cmd.dataType ?: OlapDataTypes.`object`))
                    CommandTypes.alter -> get(measures.tryGet(cmd.name), cmd.name).also { measure ->
                        cmd.newName?.let { measure.name = it }
                        cmd.dataType?.let { measure.dataType = it }
                    }
                    // Removing a measure from the list makes build() number each measure after it
                    // one lower.
                    CommandTypes.drop -> measures.remove(get(measures.tryGet(cmd.name), cmd.name))
                }
            }
        }
    }

    private fun editDimension(builder: CubeBuilder, oldCube: Cube) {
        val dimensions = builder.dimensions
        // Null when the cube has no partition; otherwise the cast expects a
        // DimensionPartitionBuilder.
        val partition = builder.partition as DimensionPartitionBuilder?
        val partitionDimensions = partition?.dimensions ?: emptyArray()
        when (cmd.action) {
            // Partition dimensions stay the last ones.
            CommandTypes.create -> dimensions.add(dimensions.size - partitionDimensions.size,
                CubeCreateMetadataCommand.createDimension(cmd.name, cmd.members))
            CommandTypes.alter -> {
                val dimension = get(dimensions.tryGet(cmd.name), cmd.name)
                // Without newName the alter changes nothing, but the dimension must still exist.
                val newName = cmd.newName ?: return
                if (partition != null) {
                    // Renames the dimension in the partition's name list too, matching ignoring
                    // case, so the partition still finds it by its new name.
                    partition.dimensions = Array(partitionDimensions.size) {
                        if (partitionDimensions[it].equals(dimension.name, true)) newName else partitionDimensions[it]
                    }
                }
                dimension.name = newName
            }
            CommandTypes.drop -> {
                // Checked on the old cube; oldCube.dimensions[...] throws for an unknown name
                // before the builder is searched.
                if (isPartitionDimension(oldCube, oldCube.dimensions[cmd.name])) {
                    throw NotSupportedException(cmd.name)
                }
                dimensions.remove(get(dimensions.tryGet(cmd.name), cmd.name))
            }
        }
    }

    /**
     * Null for cube and measure commands and for alters, which raise no event.
     */
    private fun createEvent(oldCube: Cube, newCube: Cube): MetadataEvent? = when (cmd.metadataType) {
        MetadataTypes.Dimension -> when (cmd.action) {
            // A created dimension exists only in the new cube, and a dropped one only in the old
            // cube, so each lookup uses that cube.
            CommandTypes.create -> CreateDimensionEvent(newCube.dimensions[cmd.name])
            CommandTypes.drop -> DropDimensionEvent(oldCube.dimensions[cmd.name])
            else -> null
        }
        MetadataTypes.Member -> when (cmd.action) {
            CommandTypes.create -> CreateMemberEvent()
            CommandTypes.drop -> {
                val dimension = oldCube.dimensions[cmd.parentName!!]
                // Passes on whether the dimension partitions the cube and whether rows may still
                // refer to the member.
                DropMemberEvent(dimension, arrayOf(dimension.members[cmd.name]), isPartitionDimension(oldCube, dimension),
                    cmd.allowDropMemberWhenRowReferenced)
            }
            else -> null
        }
        else -> null
    }

    /**
     * Array.contains compares Dimension objects, and Dimension does not override equals, so the
     * dimension must come from the same cube as the partition.
     */
    private fun isPartitionDimension(cube: Cube, dimension: Dimension): Boolean =
        (cube.partition as? PartitionMetadata)?.partitionDimensions?.contains(dimension) == true

    /**
     * Turns a failed lookup into the not-found error naming the cube and the item.
     */
    private fun <T> get(item: T?, name: String): T = item ?: throw Res.getRuntimeException(Res.MetadataCollectionException_4, cubeName, name)
}
