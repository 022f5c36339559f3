package kd.bos.olapServer2.selects

/**
 * A reader with the query's fields and no rows.
 */
class EmptyQueryReader(query: Query) : IQueryReader {
    override val selectFields: ISelectFieldCollection = SelectFieldCollection.createSandboxProxySelectFields(query)

    override fun next(): Boolean = false

    override fun close() {
    }
}
