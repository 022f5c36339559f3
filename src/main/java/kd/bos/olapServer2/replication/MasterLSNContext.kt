/*
 * Extends LSNContext with volatile master positions: the page being read, the latest
 * slave-acknowledged LSN (-1 if none), and the last flushed LSN, which starts at the page before
 * start.
 */
package kd.bos.olapServer2.replication

class MasterLSNContext(start: Long, checkPoint: Long) :
    LSNContext(start, checkPoint) {
    //当前读的页
    @Volatile
    var currentPage = start

    //已经被slave确认的LSN
    @Volatile
    var lastACKLSN = -1L

    //最后flush到同步磁盘的Page对应的LSN
    @Volatile
    var flushLSN = LSNUtil.prePageLSN(start)

    override fun toString(): String {
        return "current=$currentPage" +
                ",write=${nextWritePage}" +
                ",last=$lastACKLSN" +",flushLSN=" + flushLSN
    }

}
