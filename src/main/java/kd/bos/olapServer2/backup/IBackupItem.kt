package kd.bos.olapServer2.backup

import java.io.DataOutputStream

/**
 * A part of a cube backup. init adds the tasks that copy its files aside while the cube is locked;
 * writeTo streams the copies afterwards.
 */
internal interface IBackupItem {
    fun init(parallelTasks: MutableList<() -> Unit>)

    fun writeTo(out: DataOutputStream)
}
