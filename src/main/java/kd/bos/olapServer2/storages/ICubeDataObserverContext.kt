/*
 * Describes one written row to data observers: its cube and partition, the write transaction, the
 * row's positions and its key within the partition. It also carries the transaction ID and measure
 * values the row held before the write, for undo.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.transactions.WriteTransaction

interface ICubeDataObserverContext {

    /*
     * 模型Id
     */
    val cubeId: Int

    /*
     * 分区的ID，未分区时默认是0
     */
    val partitionId: Int

    val transaction: WriteTransaction?

    /*
     * 写入的行号
     */
    val index: Long

    /*
     * 使用全局维才有值，
     * 那么索引就不适合全局查找，而是根据这个值
     */
    val globalIndex: Long

    val keyInPartition: IDimensionKeys

    /*
     * 之前的值的事务ID
     * 如果是插入新行时这里就是0，见ChangeTransaction.noneIsChanges，
     * 若需要回滚，你就不该处理
     */
    val undoTid: Long

    /*
     * 之前的值
     * 如果是插入新行时这里就是null，见ChangeTransaction.noneIsChanges，
     * 若需要回滚，你就不该处理
     */
    val undoValues: IMeasureValues?
}
