/*
 * The current builder. It keeps the records in a list that is serialized as the JSON property
 * backRecords, while the folder path comes from injection.
 */
package kd.bos.olapServer2.replication

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.JsonHelper

class BackupRecordMetadataBuilderV2 @JsonCreator constructor(@JacksonInject("path") private val path: String):BackupRecordMetadataBuilder(path) {
    @JsonProperty("backRecords")
    override val backRecords: MutableList<BackupRecord> = ArrayList()

    override fun upgrade(): BackupRecordMetadataBuilder {
        // This builder is already current, so no copy is made and nothing is written.
        return this
    }

    override fun save() {
        fileSafeConstructor(Paths.get(path, backupRecordFileName).toString()).let {
            //为了防止错误，此处需要创建文件夹
            FileTools.autoMakeDir(path)
            JsonHelper.mapper.writeValue(it, this)
        }
    }
}
