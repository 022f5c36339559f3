/*
 * Row index iterator that also raises forecastingLoading events announcing ranges of rows it
 * expects to visit.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.common.EventHandlerList

interface IPossibleRowIndexIterator : IRowIndexIterator {
    val forecastingLoading: EventHandlerList<IPossibleRowIndexIterator, ForecastingLoadingRowIndexesEventArgs>;
}
