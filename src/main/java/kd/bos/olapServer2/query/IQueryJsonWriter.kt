/*
 * Contract for query result writers. AbstractQueryJsonWriter expects fields to be added, then
 * writeHead, one writeRow per row, and writeEnd.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField

internal interface IQueryJsonWriter {
    fun writeHead();
    fun writeRow();
    fun writeEnd();

    fun addDimensionField(dimField: IDimensionSelectField)
    fun addMeasureField(meaField: IMeasureSelectField)
}
