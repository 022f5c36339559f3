/*
 * Makes one reader out of the partitions a PartitionQuerySession hands out. next drains the
 * current partition's reader; when it runs dry, nextPartition leaves the task, fetches another,
 * skips any this reader already read, and rebinds the proxy fields to the new reader. Callers keep
 * the same proxy fields the whole time.
 */
package kd.bos.olapServer2.selects

/**
 * Reads partition after partition behind one fixed set of fields. The first pass takes only
 * partitions no other reader is in; the second takes any partition that is not finished.
 */
class PartitionQueryReader(private val session: PartitionQuerySession) : IQueryReader {
    private val _fields = SelectFieldCollection.createSandboxProxySelectFields(session.query)
    private val _visited = HashSet<Int>()
    private var _task: PartitionConcurrentQueryTask? = null
    private var _reader: IQueryReader? = null
    private var _index = -1
    private var _firstLoop = true

    override val selectFields: ISelectFieldCollection
        get() = _fields

    override fun next(): Boolean {
        while (true) {
            // A null reader, before the first partition, counts as drained.
            if (_reader?.next() == true) return true
            if (!nextPartition()) return false
        }
    }

    private fun nextPartition(): Boolean {
        // Only a parallel reader that drained its partition marks the task finished; the first
        // call has no task to leave.
        leave(_reader != null && session.isParallel)
        while (true) {
            var task = if (_firstLoop) session.getNextCubeQueryPartitionOnFirstLoop(_index) else session.getNextCubeQueryPartition(_index)
            if (task == null && _firstLoop) {
                _firstLoop = false
                // The second pass restarts from index -1, so every partition can be offered again.
                _index = -1
                task = session.getNextCubeQueryPartition(_index)
            }
            if (task == null) return false
            _index = task.index
            // a partition this reader has read already was entered again in the second pass
            if (!_visited.add(task.index)) {
                task.exit(false)
                continue
            }
            _task = task
            val reader = task.createReader(session.isParallel)
            bind(reader)
            _reader = reader
            return true
        }
    }

    private fun bind(reader: IQueryReader) {
        val fields = reader.selectFields
        // Each proxy is matched by name; a real field of another kind fails the cast.
        for (proxyField in _fields) {
            when (proxyField) {
                is DimensionSelectFieldProxy -> proxyField.setRealField(fields[proxyField.name] as IDimensionSelectField)
                is MeasureSelectFieldProxy -> proxyField.setRealField(fields[proxyField.name] as IMeasureSelectField)
                is RowIndexSelectFieldProxy -> proxyField.setRealField(fields[proxyField.name] as IRowIndexSelectField)
            }
        }
    }

    private fun leave(finished: Boolean) {
        _reader?.close()
        _reader = null
        _task?.exit(finished)
        _task = null
    }

    override fun close() {
        leave(false)
    }
}
