package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.backup.DirectFile

/**
 * Restores cubeName from a cube backup; source tells where the backup comes from.
 */
class RecoveryCommandInfo @JsonCreator constructor(
    @JsonProperty("cubeName") val cubeName: String,
    @JsonProperty("source") val source: DirectFile = DirectFile()
) : CommandInfo()
