/*
 * Registers the server's tunable settings, gathering items defined here and items held as fields
 * of other components into one map keyed by each item's name, so a setting can be looked up by
 * name and updated. The worker-count item keeps its value in a mutable field whose setter clamps
 * every assignment.
 */
package kd.bos.olapServer2.common

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.query.Spliterator
import kd.bos.olapServer2.selects.DistinctQueryReader
import kd.bos.olapServer2.selects.SelectWorkerStater
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.pools.TaskResourceContainer
import kd.bos.olapServer2.storages.sandboxs.SandboxWorkspaceCollection

internal object OlapConfigItems {
    //计算超时时间
    internal val computingTimeOutConfigItem = OlapConfigItem.OlapConfigLongTypeItem("computingTimeOut", 20, 1, Long.MAX_VALUE)

    //Hash表的最大长度
    internal val hashJoinMaxSizeConfigItem = run {
        // 256 shl 8 = 65536, passed as both the second and the third argument, with
        // Integer.MAX_VALUE as the last.
        val maxValue = 256.shl(8)
        OlapConfigItem.OlapConfigIntTypeItem("hashJoinMaxSize", maxValue, maxValue, Integer.MAX_VALUE)
    }

    val items: Map<String, OlapConfigItem>
    init {
        val items = listOf(
                computingTimeOutConfigItem
                , hashJoinMaxSizeConfigItem
                , DefaultWorkerCountConfigItem
                , SelectWorkerStater.selectThreadStartTimeConfigItem
                , SelectWorkerStater.selectThreadNextTimeConfigItem
                , SelectWorkerStater.selectThreadCountEachTimeConfigItem
                , ByteBufferResourcePool.resourceTimeoutConfigItem
                , OlapWorkspace.gcTimePeriodConfigItem
                , OlapWorkspace.cubeWorkspaceUnloadTimeoutConfigItem
                , ByteBufferResourcePool.maxBytesCountConfigItem
                , ByteBufferResourcePool.minCachedResourcesCountConfigItem
                , Spliterator.defaultSegmentLengthConfigItem
                , DistinctQueryReader.limitCountConfigItem
                , Spliterator.smallCubeThresholdConfigItem
                , TaskResourceContainer.usingBitmapIndexMaxMemberCountConfigItem
                , TaskResourceContainer.usingSegmentIndexMaxMemberCountConfigItem
                , SandboxWorkspaceCollection.sandboxCubeWorkspaceUnUseTimeoutConfigItem
                , SandboxWorkspaceCollection.sandCubeWorkspaceUnloadTimeoutConfigItem
        )
        // Filled in list order, so if two items shared a name the later one would replace the
        // earlier in the map.
        val map = HashMap<String, OlapConfigItem>()
        for (item in items) {
            map[item.name] = item
        }
        this.items = map
    }

    //自动发现工作线程数量
    object DefaultWorkerCountConfigItem : OlapConfigItem() {
        override val name = "defaultWorkerCount"
        var defaultWorkerCount : Int = resetDefaultWorkerCount()
            set(value) {
                // Zero or negative values fall back to availableProcessors; positive ones are
                // capped at 128, e.g. 200 becomes 128 while 12 stays 12.
                field = if (value <= 0) availableProcessors else minOf(128, value)
            }
        /**
         * Null or non-integer text, such as "auto", restores the computed default instead of
         * rejecting the update.
         */
        override fun updateCore(newValue: String?) {
            val intValue = newValue?.toIntOrNull()
            if (intValue == null){
                resetDefaultWorkerCount()
            }else{
                defaultWorkerCount = intValue
            }
        }
        /**
         * Assigns through the clamping setter and returns the stored value; it also serves as the
         * field's initializer, e.g. 8 processors give maxOf(4, 2) = 4 and 64 processors give 16.
         */
        fun resetDefaultWorkerCount(): Int {
            defaultWorkerCount = maxOf(4, availableProcessors / 4)
            return defaultWorkerCount
        }
    }
}
