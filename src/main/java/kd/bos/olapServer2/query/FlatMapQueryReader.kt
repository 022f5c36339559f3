/*
 * Presents readers taken in turn from a source iterator as one reader with a fixed set of proxy
 * select fields. A FlatMapIterator over the source is given transform as its mapping. transform
 * closes the previously held reader, then repoints each proxy at the new reader's field of the
 * same name after passing it through transField. Because callers hold the proxies from
 * selectFields, their references stay the same across reader switches.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.batchTasks.FlatMapIterator
import kd.bos.olapServer2.selects.DimensionSelectFieldProxy
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.ISelectField
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.MeasureSelectFieldProxy
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.selects.RowIndexSelectFieldProxy
import kd.bos.olapServer2.selects.SelectFieldCollection

internal class FlatMapQueryReader<TSource : IReferenceIterator<TTarget>, TTarget : IQueryReader> : IQueryReader {
    constructor(query: Query, source: TSource, transField: (IQueryReader, ISelectField) -> ISelectField) {
        // Proxies are built once from the query and never replaced; only their real fields change.
        _selectProxyFields = SelectFieldCollection.createSandboxProxySelectFields(query);
        this.transField = transField;

        _flatItr = FlatMapIterator<TSource, TTarget>(source, ::transform);
    }

    private val transField: (IQueryReader, ISelectField) -> ISelectField
    private val _selectProxyFields: ISelectFieldCollection;
    private val _flatItr: FlatMapIterator<TSource, TTarget>;
    override operator fun next(): Boolean {
        return _flatItr.next();
    }

    private fun transform(source: TSource): TTarget {
        // The ?. skips the close when no target is held yet.
        _flatItr.targetWithNull?.close();
        val nextReader = source.current;
        val nextReaderFields = nextReader.selectFields;
        for (proxyField in _selectProxyFields) {
            // Each proxy kind needs its own cast. A proxy of any other kind throws
            // NotSupportedException, and the cast throws ClassCastException if transField returns
            // a field of a different kind.
            when (proxyField) {
                is DimensionSelectFieldProxy -> {
                    // The field is looked up in the new reader by the proxy's name.
                    proxyField.setRealField(transField(nextReader, nextReaderFields[proxyField.name]) as IDimensionSelectField);
                }

                is MeasureSelectFieldProxy -> {
                    proxyField.setRealField(transField(nextReader, nextReaderFields[proxyField.name]) as IMeasureSelectField);
                }

                is RowIndexSelectFieldProxy -> {
                    proxyField.setRealField(transField(nextReader, nextReaderFields[proxyField.name]) as IRowIndexSelectField);
                }

                else -> throw NotSupportedException();
            }
        }
        return nextReader;
    }

    override val selectFields: ISelectFieldCollection
        get() {
            return _selectProxyFields;
        }

    override fun close() {
        // Closes only the reader currently held; earlier readers were closed by transform when the
        // next one was taken.
        _flatItr.targetWithNull?.close()
    }
}
