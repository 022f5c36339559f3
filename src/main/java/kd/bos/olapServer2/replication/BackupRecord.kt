/*
 * Holds one backup entry: a name, a start value, an end value and an optional checkpoint. It can
 * be built from JSON by property name or from a CSV record.
 */
package kd.bos.olapServer2.replication

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import org.apache.commons.csv.CSVRecord

class BackupRecord @JsonCreator constructor(
    @JsonProperty("name") val name: String,
    @JsonProperty("start") val start: Long,
    @JsonProperty("end") val end: Long,
    @JsonProperty("checkPoint") val checkPoint: Long =-1
) {
    /**
     * Reads columns 0 to 2 as name, start and end, and leaves checkPoint at its default of -1.
     * toLong throws if start or end is not numeric.
     */
    constructor(record: CSVRecord) : this(
        record.get(0).toString(),
        record.get(1).toLong(),
        record.get(2).toLong()
    )
}
