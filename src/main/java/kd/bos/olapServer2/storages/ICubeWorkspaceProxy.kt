package kd.bos.olapServer2.storages

import java.io.Closeable

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.transactions.TransactionManager
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * CubeWorkspace stores whatever onMetadataUpdated returns as its new proxy. It closes the old
 * proxy itself only when it replaces a built-in one because partitioning was switched.
 */
interface ICubeWorkspaceProxy : Closeable {

    val metadataStorage: ICubeMetadataStorage

    //#region 与事务有关的服务

    /*
     * 只读的数据事务
     */
    val transactionManager: TransactionManager

    //#endregion

    //#region 写器

    /**
     * 创建数据写入器
     *
     * @param transaction 使用包装器时IWriteAccessResource不相同, 如果transaction为null会根据后续处理器的包装创建一个WriteTransaction
     */
    fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>?, transaction: WriteTransaction?, withLock: Boolean): IInputRowWriter


    // #endregion

    //#region 查询会话

    /*
     * 创建查询会话 时，已在此类 检查锁
     */
    fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession

    //#endregion

    //#region 查询的行数量

    /*
     * 创建查询会话 中也是调用此属性来检查快照版本
     */
    val rowCount: Long

    //#endregion

    //#region 垃圾回收 + 内存释放

    fun gc(metadataLock: ICubeMetadataLock)

    //#endregion

    //#region 切分

    val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace>

    //#endregion

    /*
     * 事件：当此模型运行信息被修改时
     */
    fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy

    val partitionRowSizeSnapshot: LongArray

    fun clearTidMap()
}
