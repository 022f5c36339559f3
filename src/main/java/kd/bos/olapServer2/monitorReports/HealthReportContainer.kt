/*
 * Keeps the last 100 health reports and doubles as an access strategy. A committed Error report
 * whose privilege is the Write code is remembered and makes verify reject write, compute and
 * metadata-update actions. Nothing in this class clears that state.
 */
package kd.bos.olapServer2.monitorReports

import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.security.AccessStrategyCollection
import kd.bos.olapServer2.security.IAccessStrategy
import kd.bos.olapServer2.security.OlapActions
import kd.bos.olapServer2.security.PrivilegeType

/**
 * 保存最近的健康报告；提交了影响写权限的错误报告后，拒绝写入类操作。
 */
class HealthReportContainer(accessStrategies: AccessStrategyCollection) : IAccessStrategy {
    private val _reports = ArrayDeque<HealthReport>()

    @Volatile
    private var _writeDenied: HealthReport? = null

    init {
        // The container adds itself, so creating it is enough to enforce the write denial.
        accessStrategies.add(this)
    }

    /**
     * Returns a snapshot copied under the lock, so callers may iterate it while commits happen.
     */
    val reports: List<HealthReport>
        get() = synchronized(_reports) { _reports.toList() }

    fun commit(report: HealthReport) {
        synchronized(_reports) {
            // When full, the oldest report is dropped. The 101st commit evicts the first.
            if (_reports.size >= maxCount) _reports.removeFirst()
            _reports.addLast(report)
        }
        if (report.level == HealthReportLevel.Error && report.privilege == PrivilegeType.Write.code) {
            // The field is volatile, so verify on other threads sees the denial without locking.
            _writeDenied = report
        }
    }

    override fun verify(action: OlapActions) {
        val report = _writeDenied ?: return
        // Any other action passes even while writes are denied.
        if (action == OlapActions.ActionWrite || action == OlapActions.ActionCompute || action == OlapActions.ActionMetadataUpdate) {
            throw OlapRuntimeException("$action is not allowed: ${report.id} ${report.message}", report.cubeName)
        }
    }

    private companion object {
        const val maxCount = 100
    }
}
