/*
 * Registers one MeasureObjectBackup per cube measure at construction and throws for any non-object
 * data type; init prepares the key rows first, then runs the measures' tasks.
 */
package kd.bos.olapServer2.backup

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

internal class MeasuresBackup(private val keysItem: KeysBackup,cubeWorkspace: AbstractCubeWorkspace, rootPath: String) : DistributedBackup<IBackupItem>() {
    val cubeName = cubeWorkspace.metadata.name
    init {
        for (measure in cubeWorkspace.metadata.measures) {
            when (measure.dataType) {
                OlapDataTypes.`object` -> {
                    registerProxy(MeasureObjectBackup(cubeWorkspace, rootPath, measure))
                }
                else -> throw NotSupportedException()
            }
        }
    }

    /**
     * Key rows reach the temp file and are flushed before any measure task runs; the tasks are
     * collected locally and run in parallel within this call, so parallelTasks stays untouched.
     */
    override fun init(parallelTasks : MutableList<() -> Unit>) {
        keysItem.copyRowsToTempFile()
        keysItem.flush()

        val tasks = ArrayList<() -> Unit>()
        super.init(tasks)
        tasks.parallelStream().forEach { it() }

    }
}
