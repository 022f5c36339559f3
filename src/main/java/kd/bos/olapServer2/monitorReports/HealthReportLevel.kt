/*
 * Severity of a health report.
 */
package kd.bos.olapServer2.monitorReports

enum class HealthReportLevel {
    Warning,
    Error
}
