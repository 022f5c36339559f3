/*
 * An immutable health message with its level and the privilege code it affects.
 */
package kd.bos.olapServer2.monitorReports

class HealthReport(val id: String,
                   val cubeName: String?,
                   val message: String,
                   val level: HealthReportLevel,
                   val privilege: Int)
