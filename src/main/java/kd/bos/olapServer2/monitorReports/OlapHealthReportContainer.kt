/*
 * Combines the server's health reports with those of every loaded cube workspace.
 */
package kd.bos.olapServer2.monitorReports

import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * 服务器及已加载的各个 cube 的健康报告。
 */
class OlapHealthReportContainer(private val olapWorkspace: OlapWorkspace) {
    /**
     * Server reports come first, and the list is rebuilt on each read.
     */
    val reports: List<HealthReport>
        get() = olapWorkspace.healthReports.reports + olapWorkspace.loadedWorkspaces.flatMap { it.healthReports.reports }
}
