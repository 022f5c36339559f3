/*
 * Buffers query result rows as JSON arrays in one StringBuilder that every field writer shares,
 * then flushes each row to outputWriter. Measure writers fill the first slots of writers in
 * measure order. Dimension writers follow, offset by the measure count. Fields may be added only
 * while state is 0 or 1, and writeCore requires state 2.
 */
package kd.bos.olapServer2.query

import java.io.OutputStream
import kd.bos.olapServer2.selects.DimensionFieldWriterV1
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.ISelectFieldWriter
import kd.bos.olapServer2.selects.MeasureFieldWriterV1
import kd.bos.olapServer2.shrek.dataSources.DimensionItemV1
import kd.bos.olapServer2.shrek.dataSources.SelectMetaDataV1

internal class QueryJsonWriterV1(selectMetadata: SelectMetaDataV1, outputStream: OutputStream)
    : AbstractQueryJsonWriter<SelectMetaDataV1, DimensionItemV1, String>(selectMetadata, selectMetadata.dimensions, selectMetadata.measures, outputStream) {
    private val sb = StringBuilder()

    override fun writeCore() {
        require(state == 2)

        sb.append(System.lineSeparator())
        sb.append("[")

        val ws = rowWriters
        // At least one writer is assumed, since the first is written before any comma.
        ws[0].write()
        for (i in 1 until this.writers.size) {
            sb.append(",")
            ws[i].write()
        }
        sb.append("]")

        this.outputWriter.write(sb.toString())
        sb.setLength(0)
    }

    override fun addDimensionField(dimField: IDimensionSelectField) {
        require(this.state in 0..1)
        val writer = DimensionFieldWriterV1(dimField, sb)
        val index = getIndex(this.dimensions) { item -> dimField.name == item.Name }
        // With 2 measures, the dimension at position 0 lands in slot 2.
        this.writers[index + this.measures.size] = writer
        this.state = 1
    }

    override fun addMeasureField(meaField: IMeasureSelectField) {
        require(this.state in 0..1)
        val writer = MeasureFieldWriterV1(meaField, sb)
        val index = this.measures.indexOf(meaField.name)
        this.writers[index] = writer
        this.state = 1
    }
}
