/*
 * Scans one directory and turns each file whose name starts with the strategy prefix into an
 * entry, choosing the entry type by its suffix. The first and last entries then give the
 * directory's version and date range.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.time.LocalDate

/**
 * SeqLog文件目录
 */
class SeqLogDirectoryEntry(strategy: SeqLogNameStrategy, private val rootPath: File)
	: SeqLogContainerEntry<SeqLogEntry>(strategy, null)
{
	override fun getEntriesCore(): Array<SeqLogEntry> {
		val ret = arrayListOf<SeqLogEntry>();
		rootPath.listFiles()?.forEach { file ->
			val name = file.name;
			if (name.startsWith(strategy.prefix)) {
				when {
					// Suffixes are tried in this order, so a name matching zipSuffix is read as 7z
					// even if it also ends with a file suffix. Prefixed names with no known suffix
					// are skipped, and a null listFiles result leaves the list empty.
					name.endsWith(strategy.zipSuffix) -> {
						ret.add(SeqLog7zEntry(strategy, file));
					}

					name.endsWith(strategy.fileSuffix) -> {
						ret.add(SeqLogV1FileEntry(strategy, file));
					}

					name.endsWith(strategy.fileSuffix2) -> {
						ret.add(SeqLogV2FileEntry(strategy, file))
					}
				}
			}
		}
		return ret.toTypedArray();
	}

	/**
	 * With no entries, start and end fall back to 0 and the times to null.
	 */
	override val start: Long
		get() = entries.firstOrNull()?.start ?: 0L;

	override val end: Long
		get() = entries.lastOrNull()?.end ?: 0L;

	override val startTime: LocalDate?
		get() = entries.firstOrNull()?.startTime;

	override val endTime: LocalDate?
		get() = entries.lastOrNull()?.endTime;
}
