/*
 * Base of every command the server reads from JSON. Jackson matches the "type" property against
 * the names listed here. Renaming one stops older JSON from being read as that class, and a
 * subclass left out of the list cannot be read through CommandInfo.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * 命令信息的基类，JSON 中以 "type" 区分子类（命令日志写出后再读回）。
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(value = MetadataCommandInfo::class, name = "metadata"),
        JsonSubTypes.Type(value = SaveCommandInfo::class, name = "save"),
        JsonSubTypes.Type(value = SaveCommandInfoV1::class, name = "save.v1"),
        JsonSubTypes.Type(value = SaveCommandInfoV2::class, name = "save.v2"),
        JsonSubTypes.Type(value = SelectCommandInfo::class, name = "select"),
        JsonSubTypes.Type(value = ComputingCommandInfo::class, name = "computing"),
        JsonSubTypes.Type(value = BackupCommandInfo::class, name = "backup"),
        JsonSubTypes.Type(value = TimeBackupCommandInfo::class, name = "timeBackup"),
        JsonSubTypes.Type(value = RecoveryCommandInfo::class, name = "recovery"),
        JsonSubTypes.Type(value = FunctionCommandInfo::class, name = "function")
)
abstract class CommandInfo
