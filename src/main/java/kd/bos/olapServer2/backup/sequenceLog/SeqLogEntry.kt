/*
 * Base type for one sequence-log entry. It parses its version range and date range from its name
 * once, through the strategy, while subclasses supply read. The companion's toRecords helper gives
 * subclasses a filtered record flow from a stream.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter

/**
 * 一个命令条目
 */
abstract class SeqLogEntry(protected val strategy: SeqLogNameStrategy, name: String?) {
	private val _start: Long;
	private val _end: Long;
	private val _startTime: LocalDate?;
	private val _endTime: LocalDate?;
	/**
	 * These are open so a container can derive them from its children instead, as the directory
	 * entry does.
	 */
	open val start: Long get() = _start;
	open val end: Long get() = _end;
	open val startTime: LocalDate? get() = _startTime;
	open val endTime: LocalDate? get() = _endTime;
	abstract suspend fun <T : ISeqLogRecord> read(entryFilter: ISeqLogFilter, reader: ISeqLogRecordReader<T>): Flow<T>?;

	companion object {
		/**
		 * Wraps the reader's records for this stream, keeping only those the entry filter matches.
		 * The filter runs as the flow is collected.
		 */
		internal fun <T : ISeqLogRecord> InputStream.toRecords(
			fileName: String,
			entryFilter: ISeqLogFilter,
			reader: ISeqLogRecordReader<T>
		) = reader.getRecords(fileName, this).filter { record -> entryFilter.match(record) };

	}

	init {
		// A null name, which the directory entry passes, gives range 0 to 0 and no dates.
		if (name == null) {
			_start = 0L;
			_end = 0L;
			_startTime = null;
			_endTime = null;
		} else {
			val versions = strategy.getStartAndEnd(name);
			_start = versions.first;
			_end = versions.second;
			val times = strategy.getStartAndEndTime(name);
			_startTime = times.first;
			_endTime = times.second;
		}
	}
}
