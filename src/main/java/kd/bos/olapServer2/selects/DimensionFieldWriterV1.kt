package kd.bos.olapServer2.selects

/**
 * Writes the member position; the V1 header lists each dimension's member names by position.
 */
class DimensionFieldWriterV1(private val field: IDimensionSelectField, private val sb: StringBuilder) : ISelectFieldWriter {
    override fun write() {
        sb.append(field.current)
    }
}
