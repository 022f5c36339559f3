/*
 * Loads the backup.record file of a backup folder and moves old files to the current format.
 * readFrom looks only at the first line. A missing file or an empty first line gives an empty V2
 * builder. A line starting with { is read as JSON whose type property picks the subclass, with V2
 * as the default. Any other line is parsed as V1 tab-separated CSV. A V1 builder is then upgraded,
 * which copies its records into a V2 builder and rewrites the file as JSON.
 */
package kd.bos.olapServer2.replication

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.InjectableValues

import java.io.BufferedReader
import java.io.FileReader

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.JsonHelper

/**
 * backup.record元数据生成器基类，用于兼容V1版本和V2版本数据。
 * 子类必须实现@JsonCreator和@JsonProperty注解，否则反序列化失败抛异常com.fasterxml.jackson.databind.exc.MismatchedInputException
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = BackupRecordMetadataBuilderV2::class)
@JsonSubTypes(value = [JsonSubTypes.Type(BackupRecordMetadataBuilderV2::class, name = "backupRecord.v2")])
abstract class BackupRecordMetadataBuilder(@JacksonInject("path") private val path: String) {
    companion object {
        const val backupRecordFileName = "backup.record"

        /**
         * 读取backup.record文件信息
         * @param backupPath 备份的文件夹路径，示例：{k8s-volume}/{modelID}/{tenant}/tmp/backup
         */
        fun readFrom(backupPath: String): BackupRecordMetadataBuilder{
            val filePath = Paths.get(backupPath, backupRecordFileName).toString()
            return if (FileTools.isExist(filePath)) {
                // The reader is closed before any parsing starts. readLine returns null for an
                // empty file, and isNullOrEmpty treats that the same as a blank line.
                var firsetLine : String?
                BufferedReader(FileReader(filePath)).use { reader -> firsetLine = reader.readLine()  }
                firsetLine.let {
                    //第一行为空行，则直接使用最新版builder
                    val builder = if (it.isNullOrEmpty())  BackupRecordMetadataBuilderV2(backupPath)
                    //不为空且首行是{，表示使用了@JsonTypeInfo的json格式
                    else if (it[0] == '{') {
                        // The folder path is not stored in the JSON. It is injected under the key
                        // "path" to satisfy the @JacksonInject constructor parameter.
                        val inject = InjectableValues.Std().addValue("path", backupPath)
                        val objectReader = JsonHelper.mapper.reader(BackupRecordMetadataBuilder::class.java).with(inject)
                        objectReader.readValue<BackupRecordMetadataBuilder>(fileSafeConstructor(filePath))
                    }
                    //旧版本使用CSV格式存储
                    else BackupRecordMetadataBuilderV1(backupPath).also { it.initBackupRecords() }
                    //老版本向新版本升级
                    if (builder is BackupRecordMetadataBuilderV1) builder.upgrade() else builder
                }
            }
            else {
                // No file is written here; one appears only when save is called.
                BackupRecordMetadataBuilderV2(backupPath)
            }
        }
    }

    abstract val backRecords: MutableList<BackupRecord>

    /**
     * 向新版本升级
     * */
    open fun upgrade(): BackupRecordMetadataBuilder {
        // The V1 CSV file is overwritten by the JSON that V2 saves. Because of this, a later
        // readFrom takes the { branch.
        return BackupRecordMetadataBuilderV2(path).also {
            it.backRecords.addAll(backRecords)
            it.save()
        }
    }

    abstract fun save()

    /**
     * toTypedArray copies the list, so records added afterwards do not appear in metadata that was
     * already built.
     */
    fun build(): BackupRecordMetadata {
        return BackupRecordMetadata(backRecords.toTypedArray())
    }
}
