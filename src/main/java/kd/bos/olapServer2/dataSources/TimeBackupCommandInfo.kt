package kd.bos.olapServer2.dataSources

/**
 * A backup of the session's cube as it was at time (epoch milliseconds), leaving out the
 * transactions in ignoreTidSet.
 */
class TimeBackupCommandInfo : CommandInfo() {
    var time: Long = 0L
    var ignoreTidSet: Set<Long> = emptySet()
}
