package kd.bos.olapServer2.query

import kd.bos.olapServer2.common.EventArgs

/**
 * An upcoming row range, end inclusive. Raisers reuse one instance per iterator.
 */
class ForecastingLoadingRowIndexesEventArgs(var start: Long, var end: Long) : EventArgs()
