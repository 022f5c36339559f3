/*
 * Turns a sequence log stream into a flow of records. The source is split into sub-streams, and
 * the subclass reads the header pieces to get the field definitions. Each later piece is parsed by
 * a SeqLogRowParser with the separator byte, and the subclass then builds a record from it.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 序列日志抽象类，可以根据【record separator】读取【序列日志】(SequenceLog)中的记录
 */
sealed class AbstractSeqLogReader<out T : ISeqLogRecord>(private val separator: Byte) : ISeqLogRecordReader<T> {

    override fun getRecords(fileName: String, source: InputStream): Flow<T> = flow {

        val spliterator = InputStreamSpliterator()
        val iterator = spliterator.split(source)
        val fields = onHeadReading(iterator)
        // A null or empty header gives an empty flow.
        if (fields.isNullOrEmpty()) {
            return@flow
        }

        val parser = SeqLogRowParser(fields, separator)
        var lnMode = false

        while (true) {

            // The switch to line mode runs on its own pass, before hasNext, after every piece the
            // loop consumes.
            if (lnMode) {
                spliterator.changeToLnMode()
                lnMode = false
                continue
            }

            if (!iterator.hasNext()) {
                break
            }
            val s = iterator.next()

            // Pieces the parser rejects, and null records from the subclass, are skipped without
            // emitting.
            if (parser.parse(s)) {
                onRecordReading(parser, iterator, spliterator)?.also {
                    emit(it)
                }
            }

            lnMode = true
        }
    }

    protected abstract fun onHeadReading(streamItr: Iterator<InputStream>): Array<SeqLogField>?

    protected abstract fun onRecordReading(parser: SeqLogRowParser, streamItr: Iterator<InputStream>, spliterator: InputStreamSpliterator): T?
}
