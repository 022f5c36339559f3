/*
 * Provides message keys and helpers that turn a key plus arguments into exception text. Each key
 * is a string constant whose text equals its name, and the only bundle given maps every key to
 * itself, so messages read as their keys. format decides how the arguments join the text. Each
 * get…Exception factory passes that text to the matching exception constructor.
 */
package kd.bos.olapServer2.tools

import kd.bos.olapServer2.common.NotSupportedException
import java.util.Collections
import java.util.Enumeration
import java.util.ResourceBundle

/**
 * Message keys and exception factories. Each message constant's text is its own key; the bundle answers a key with itself.
 */
object Res {
    /**
     * Answers every lookup with the key itself, so getString never fails on an unknown key.
     * Because getKeys is empty, keySet is empty, and containsKey returns false even for a key that
     * getString answers.
     */
    private object KeyBundle : ResourceBundle() {
        override fun handleGetObject(key: String): Any = key
        override fun getKeys(): Enumeration<String> = Collections.emptyEnumeration()
    }

    @JvmField
    val currentBundle: ResourceBundle = KeyBundle

    @JvmField
    val CurrentBundle: ResourceBundle = KeyBundle

    /**
     * Formats a `%s` template with the arguments; a text without a placeholder gets the arguments appended.
     * Without arguments the message is returned as it is.
     */
    fun format(message: String, vararg args: Any?): String {
        // With no arguments, a '%' in the message stays literal instead of going to String.format.
        if (args.isEmpty()) return message
        // With a '%', Java formatting applies: format("Row %s of %s", 3, 9) gives "Row 3 of 9",
        // surplus arguments are dropped and a missing one throws. Without a '%', the arguments
        // follow a space and are separated by commas: format("Key_1", 3, null) gives "Key_1 3,
        // null".
        return if (message.contains('%')) String.format(message, *args) else message + " " + args.joinToString(", ")
    }

    fun getRuntimeException(message: String, vararg args: Any?): RuntimeException = RuntimeException(format(message, *args))

    /**
     * The cause is attached to the exception and does not appear in the formatted text.
     */
    fun getRuntimeException(message: String, cause: Throwable, vararg args: Any?): RuntimeException = RuntimeException(format(message, *args), cause)

    /**
     * Each factory only builds and returns the exception; the caller throws it, as the sandbox
     * lock proxy does with throw Res.getRuntimeException(...).
     */
    fun getNotSupportedException(message: String, vararg args: Any?): NotSupportedException = NotSupportedException(format(message, *args))

    fun getNullPointerException(message: String, vararg args: Any?): NullPointerException = NullPointerException(format(message, *args))

    fun getIllegalArgumentException(message: String, vararg args: Any?): IllegalArgumentException = IllegalArgumentException(format(message, *args))

    fun getIndexOutOfBoundsException(message: String, vararg args: Any?): IndexOutOfBoundsException = IndexOutOfBoundsException(format(message, *args))

    /**
     * Each const val is copied into the calling code when that code is compiled, so a changed text
     * reaches callers only after they are rebuilt.
     */
    const val BackupUtilExcetion_2 = "BackupUtilExcetion_2"
    const val BackupUtilExcetion_3 = "BackupUtilExcetion_3"
    const val BackupUtilExcetion_4 = "BackupUtilExcetion_4"
    const val CheckScopeAndExpress_1 = "CheckScopeAndExpress_1"
    const val CommonException_10 = "CommonException_10"
    const val CommonException_11 = "CommonException_11"
    const val CommonException_3 = "CommonException_3"
    /**
     * Keys without an exception suffix go through format the same way, since the bundle does not
     * tell keys apart.
     */
    const val ComputingBenchmarkTaskName = "ComputingBenchmarkTaskName"
    const val ComputingCommandExecutorException_1 = "ComputingCommandExecutorException_1"
    const val ComputingCommandExecutorException_2 = "ComputingCommandExecutorException_2"
    const val ComputingScopeException_1 = "ComputingScopeException_1"
    const val ComputingTargetKeyBuilderException_1 = "ComputingTargetKeyBuilderException_1"
    const val ComputingTaskBuilderException_1 = "ComputingTaskBuilderException_1"
    const val ComputingTaskBuilderException_2 = "ComputingTaskBuilderException_2"
    const val ComputingTaskException_1 = "ComputingTaskException_1"
    const val ComputingTaskException_2 = "ComputingTaskException_2"
    const val ComputingTaskException_3 = "ComputingTaskException_3"
    const val ControlConfigException_1 = "ControlConfigException_1"
    const val CubeBenchmarkTaskName = "CubeBenchmarkTaskName"
    /**
     * No key here contains '%', so arguments are appended. The sandbox lock proxy's
     * getRuntimeException(CubeDataLockException_1, 30) reads "CubeDataLockException_1 30".
     */
    const val CubeDataLockException_1 = "CubeDataLockException_1"
    const val CubeRecoveryException_2 = "CubeRecoveryException_2"
    const val CubeWorkspaceRebuilderException_1 = "CubeWorkspaceRebuilderException_1"
    const val ExpressionParserException_1 = "ExpressionParserException_1"
    const val ExpressionParserException_2 = "ExpressionParserException_2"
    const val ExpressionParserException_3 = "ExpressionParserException_3"
    const val ExpressionParserException_4 = "ExpressionParserException_4"
    const val ExpressionParserException_5 = "ExpressionParserException_5"
    const val ExpressionParserException_6 = "ExpressionParserException_6"
    const val ExpressionParserException_7 = "ExpressionParserException_7"
    const val FileToolsException_1 = "FileToolsException_1"
    const val FileToolsException_2 = "FileToolsException_2"
    const val FileToolsException_3 = "FileToolsException_3"
    const val ImmutableRunLengthListInt_1 = "ImmutableRunLengthListInt_1"
    const val LinkedCubeWorkspaceCollectionException_1 = "LinkedCubeWorkspaceCollectionException_1"
    const val LinkedCubeWorkspaceCollectionException_2 = "LinkedCubeWorkspaceCollectionException_2"
    const val MemberCollectionException_1 = "MemberCollectionException_1"
    const val MemberCollectionException_2 = "MemberCollectionException_2"
    const val MemberMetadataCommandException_3 = "MemberMetadataCommandException_3"
    const val MemberStorageTypesException_1 = "MemberStorageTypesException_1"
    const val MetadataCollectionException_1 = "MetadataCollectionException_1"
    const val MetadataCollectionException_4 = "MetadataCollectionException_4"
    const val MultiCPUBenchmarkTaskName = "MultiCPUBenchmarkTaskName"
    const val MultiIOBenchmarkTaskName = "MultiIOBenchmarkTaskName"
    const val MultiMemoryBenchmarkTaskNmae = "MultiMemoryBenchmarkTaskNmae"
    const val NotEnoughDiskSpace = "NotEnoughDiskSpace"
    const val OlapBackupCommandExecutorException_1 = "OlapBackupCommandExecutorException_1"
    const val OlapBackupCommandExecutorException_2 = "OlapBackupCommandExecutorException_2"
    const val OlapRecoveryException_2 = "OlapRecoveryException_2"
    const val OlapRecoveryException_3 = "OlapRecoveryException_3"
    const val OlapWorkspaceException_2 = "OlapWorkspaceException_2"
    const val OlapWorkspaceException_4 = "OlapWorkspaceException_4"
    const val OlapWorkspaceException_5 = "OlapWorkspaceException_5"
    const val OlapWorkspaceException_6 = "OlapWorkspaceException_6"
    const val OlapWorkspaceException_7 = "OlapWorkspaceException_7"
    const val OlapWorkspaceException_8 = "OlapWorkspaceException_8"
    const val OlapWorkspaceException_9 = "OlapWorkspaceException_9"
    const val OverrideDataException_1 = "OverrideDataException_1"
    const val PathsException_1 = "PathsException_1"
    const val PropertyBagException_1 = "PropertyBagException_1"
    const val QueryBenchmarkTaskName = "QueryBenchmarkTaskName"
    const val QueryJsonWriterException_1 = "QueryJsonWriterException_1"
    const val ReplayCoordinatorException_2 = "ReplayCoordinatorException_2"
    const val ReplayCoordinatorException_3 = "ReplayCoordinatorException_3"
    const val ReplayCubeException_1 = "ReplayCubeException_1"
    const val ReplicationManagerException_1 = "ReplicationManagerException_1"
    const val ReplicationManagerException_3 = "ReplicationManagerException_3"
    const val ReplicationSlaveException_1 = "ReplicationSlaveException_1"
    const val SaveCommandExecutorException_1 = "SaveCommandExecutorException_1"
    const val SaveCommandExecutorException_2 = "SaveCommandExecutorException_2"
    const val SaveCommandExecutorException_3 = "SaveCommandExecutorException_3"
    const val SaveCommandExecutorException_4 = "SaveCommandExecutorException_4"
    const val SaveCommandExecutorException_5 = "SaveCommandExecutorException_5"
    const val SaveCommandExecutorException_6 = "SaveCommandExecutorException_6"
    const val SaveCommandExecutorException_8 = "SaveCommandExecutorException_8"
    const val SaveCommandExecutorException_9 = "SaveCommandExecutorException_9"
    const val ScriptBuiltException_2 = "ScriptBuiltException_2"
    const val ScriptBuiltException_3 = "ScriptBuiltException_3"
    const val ScriptBuiltinException_1 = "ScriptBuiltinException_1"
    const val ScriptBuiltinException_2 = "ScriptBuiltinException_2"
    const val SeqLogRecordReaderException_1 = "SeqLogRecordReaderException_1"
    const val SeqLogRecordReaderException_2 = "SeqLogRecordReaderException_2"
    const val SeqLogRowParserException_1 = "SeqLogRowParserException_1"
    const val SeqLogRowParserException_2 = "SeqLogRowParserException_2"
    const val SeqLogRowParserException_3 = "SeqLogRowParserException_3"
    const val SeqLogSettingException_1 = "SeqLogSettingException_1"
    const val SeqLogSettingException_4 = "SeqLogSettingException_4"
    const val SeqLogStrategyException_1 = "SeqLogStrategyException_1"
    const val TimeCubeBackupException_1 = "TimeCubeBackupException_1"
    const val TimeCubeBackupException_2 = "TimeCubeBackupException_2"
    const val TimeCubeBackupException_3 = "TimeCubeBackupException_3"
    const val TranStatusException_1 = "TranStatusException_1"
    const val UnitDependencyMapperContainerException_1 = "UnitDependencyMapperContainerException_1"
    const val UnitDependencyMapperContainerException_2 = "UnitDependencyMapperContainerException_2"
    const val UnitDependencyMapperContainerException_3 = "UnitDependencyMapperContainerException_3"
    const val UnitDependencyMapperContainerException_4 = "UnitDependencyMapperContainerException_4"
    const val UnitDependencyMapperContainerException_5 = "UnitDependencyMapperContainerException_5"
    /**
     * Keys that differ only in case are different strings. computingTaskException_1 and
     * ComputingTaskException_1 give different texts.
     */
    const val aggOperatorsException_1 = "aggOperatorsException_1"
    const val collectFactorTask_1 = "collectFactorTask_1"
    const val collectOtherFactorTaskException_1 = "collectOtherFactorTaskException_1"
    const val collectOtherFactorTaskException_2 = "collectOtherFactorTaskException_2"
    const val collectOtherFactorTaskException_3 = "collectOtherFactorTaskException_3"
    const val computingTaskException_1 = "computingTaskException_1"
    const val metadataCollectionException_3 = "metadataCollectionException_3"
    const val olapBackupException_1 = "olapBackupException_1"
    const val olapRecoveryCommandExecutorException_1 = "olapRecoveryCommandExecutorException_1"
    const val replicationManagerException_2 = "replicationManagerException_2"
    /**
     * The keys are listed in character-code order, which is why the keys starting with a lowercase
     * letter come last.
     */
    const val transactionManagerException_2 = "transactionManagerException_2"
}
