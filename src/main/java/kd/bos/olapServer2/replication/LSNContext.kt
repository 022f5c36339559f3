/*
 * Holds two volatile LSNs that threads read and advance; nextWritePage starts at start.
 */
package kd.bos.olapServer2.replication

open class LSNContext(val start: Long, checkPoint: Long) {
    //下一个写盘的页
    @Volatile
    var nextWritePage: Long = start

    //检查点:此LSN之前没有活动的写事务
    @Volatile
    var checkPoint: Long = checkPoint
}
