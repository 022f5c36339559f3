/*
 * Defines the fixed set of statistics items. Each item has a resource key for its localized
 * caption, a data type and a slot index. CommandStatistics sizes its value array from
 * allCommandStatisticsTypes and pairs slot i with the item at position i. Each item's index must
 * therefore equal its position in that array, as it does for 0 through 10.
 * StandardCommandStatisticsItems only forwards to the companion's members and adds an event list.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.tools.Res

class CommandStatisticsItem(
    val captionResKey: String,
    val dataType: CommandStatisticsTypes,
    val index: Int
) {
    /**
     * The caption is looked up in the current bundle on every read, so it follows any bundle
     * switch, and toString shows it.
     */
    val caption: String
        get() = Res.CurrentBundle.getString(captionResKey)

    override fun toString(): String {
        return caption
    }

    companion object {
        /**
         * CommandStatistics fills slot 0 with the wall-clock start time when it is constructed.
         */
        val begin = CommandStatisticsItem(
            captionResKey = "CommandStatisticsItem_Begin",
            dataType = CommandStatisticsTypes.Time,
            index = 0
        )

        val waitingMetadataLock = CommandStatisticsItem(
            captionResKey = "CommandStatisticsItem_WaitingMetadataLock",
            dataType = CommandStatisticsTypes.Time,
            index = 1
        )

        val calculating = CommandStatisticsItem(
            captionResKey = "CommandStatisticsItem_Calculating",
            dataType = CommandStatisticsTypes.Time,
            index = 2
        )

        val writing = CommandStatisticsItem(
            captionResKey = "CommandStatisticsItem_Writing",
            dataType = CommandStatisticsTypes.Time,
            index = 3
        )
        val finishing = CommandStatisticsItem(
            captionResKey = "CommandStatisticsItem_Finishing",
            dataType = CommandStatisticsTypes.Time,
            index = 4
        )

        /**
         * While this slot is still -1, CommandStatistics.executeTime treats the command as running
         * and measures its elapsed time up to now.
         */
        val end = CommandStatisticsItem(
            captionResKey = "CommandStatisticsItem_End",
            dataType = CommandStatisticsTypes.Time,
            index = 5
        )
        val selectCount = CommandStatisticsItem(
            captionResKey = "CommandStatisticsItem_SelectCount",
            dataType = CommandStatisticsTypes.Amount,
            index = 6
        )
        val writeCount = CommandStatisticsItem(
            captionResKey = "CommandStatisticsItem_WriteCount",
            dataType = CommandStatisticsTypes.Amount,
            index = 7
        )

        val metadataLockTimeSpan = CommandStatisticsItem(
            captionResKey = "CommandStatisticsItem_MetadataLockTimeSpan",
            dataType = CommandStatisticsTypes.TimeSpan,
            index = 8
        )
        val dataLockTimeSpan = CommandStatisticsItem(
            captionResKey = "CommandStatisticsItem_DataLockTimeSpan",
            dataType = CommandStatisticsTypes.TimeSpan,
            index = 9
        )

        val selectOutputCount = CommandStatisticsItem(
            captionResKey = "CommandStatisticsItem_SelectOutputCount",
            dataType = CommandStatisticsTypes.Amount,
            index = 10
        )

        /**
         * The position of each entry here must match its index field, because CommandStatistics
         * sizes its array from this list and labels slots by position.
         */
        val allCommandStatisticsTypes = arrayOf(
            begin,
            waitingMetadataLock,
            calculating,
            writing,
            finishing,
            end,
            selectCount,
            writeCount,
            metadataLockTimeSpan,
            dataLockTimeSpan,

            selectOutputCount
        )

        /**
         * Holds only the six Time items, in index order from begin to end; it leaves out the
         * Amount and TimeSpan items.
         */
        val timePointOrderArray = arrayOf(
            begin,
            waitingMetadataLock,
            calculating,
            writing,
            finishing,
            end,
        )

    }
    /**
     * In CommandStatistics, reporting a Time item changes the current state, while TimeSpan and
     * Amount items only store a value.
     */
    enum class CommandStatisticsTypes {
        Time,
        TimeSpan,
        Amount
    }

    object StandardCommandStatisticsItems {
        /// <summary>
        /// 命令开始的时候
        /// </summary>
        val begin: CommandStatisticsItem
            get() = CommandStatisticsItem.begin
        val end: CommandStatisticsItem
            get() = CommandStatisticsItem.end

        /**
         * Handlers receive the statistics object and the item concerned.
         */
        val stateChanged = EventHandlerList<ICommandStatistics, CommandStatisticsItem>()
        val allCommandStatisticsTypeInfo: Array<CommandStatisticsItem>
            get() = CommandStatisticsItem.allCommandStatisticsTypes
        val timePointInfo: Array<CommandStatisticsItem>
            get() = CommandStatisticsItem.timePointOrderArray
    }
}
