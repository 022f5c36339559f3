/*
 * Provides offline maintenance for cube directories: it turns MMF metadata back into a JSON file,
 * overwrites every stored measure value with null and deletes measure data files, and replays
 * command logs to rebuild cubes into a target workspace. The bulk replay submits each source
 * subdirectory to a thread pool. Each task checks for a first command log, reads its first record
 * to decide whether cube creation is logged or must be issued here, then rebuilds and polls until
 * compaction settles. All tasks share one OlapWorkspace and the finishedCount progress counter.
 */
package kd.bos.olapServer2.tools

import java.io.Flushable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kd.bos.olapServer2.backup.BackupConstant
import kd.bos.olapServer2.backup.RecoveryMixTransactionLog
import kd.bos.olapServer2.backup.sequenceLog.CommandLogRecord
import kd.bos.olapServer2.backup.sequenceLog.SeqLogDirectoryEntry
import kd.bos.olapServer2.backup.sequenceLog.SeqLogger
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileInputStreamSafeConstructor
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.CubeCreateMetadataCommand
import kd.bos.olapServer2.metadata.MetadataCommandExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IMetadataDatabase
import kd.bos.olapServer2.storages.OlapWorkspace
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.firstOrNull

/**
 * 立方体维护工具：元数据降级、数据脱敏及事务日志重做
 */
class CubeTool {

    /**
     * 降级元数据
     *
     * @param cubePath
     */
    fun downgradeMetadata(cubePath: String) {
        // When cube.metaE2 is absent, nothing is read, written or deleted.
        val mmfMetadataPath = java.io.File(cubePath, "cube.metaE2")
        if (!mmfMetadataPath.exists()) {
            println("目录 $cubePath 没有 MMF 版本的元数据，无需降级！")
            return
        }
        // The cube builder read from the MMF files is written as cube.json before any MMF file is
        // removed.
        val database = IMetadataDatabase.readFrom(cubePath)
        database.createWriterContext().use {
            val newJsonString = JsonHelper.mapper.writeValueAsString(it.cubeBuilder)
            java.io.File(cubePath, "cube.json").writeText(newJsonString)
        }

        java.io.File(cubePath, "cube.metaB2").delete()
        java.io.File(cubePath, "cube.metaE2").delete()
        java.io.File(cubePath, "cube.metaH2").delete()
    }

    /**
     * 数据库脱敏
     * 重置所有度量值
     */
    fun databaseDesensitization(cubePath: String) {
        val workspace = CubeWorkspace(cubePath)
        val cube = workspace.metadata
        val measures = cube.measures
        val folders = workspace.partitionWorkspaces
        val partitionFolders = mutableListOf<String>()
        for (folder in folders) {
            val rowCount = folder.rowCount
            // Partitions with no rows are neither rewritten nor listed, so their measure files are
            // not deleted below.
            if (rowCount <= 0L)
                continue
            // The partition key is kept to locate the partition folder on disk after the workspace
            // is closed.
            partitionFolders += BackupConstant.getPartitionKey(folder)
            val values = folder.dataStorage.createValuesList(rowCount)
            // One shared instance serves every row; it reports the cube's measure count and null
            // for each measure.
            val nullValues = NullMeasureValues(cube.measures.count)
            for (i in 0 until values.count) {
                values[i] = nullValues
            }
            (values as? Flushable)?.flush()
        }
        // The file deletions below run only after this close.
        workspace.close()

        for (folder in partitionFolders) {
            for (measure in measures) {
                // Each measure folder is cubePath/partitionKey/globalID of the measure.
                val partitionFolder = fileSafeConstructor(Paths.get(cubePath, folder, measure.globalID.toString()).toString())
                // listFiles gives null for a missing folder, which is skipped.
                val list = partitionFolder.listFiles() ?: continue
                list.filter { it.name.startsWith("measure") && it.name.endsWith("dat") }.forEach {
                    it.delete()
                }
            }
        }

    }


    /**
     * 将cube事务日志转换
     *
     * @param targetPath 目标路径（olap2根目录)
     * @param cubeName cub名
     * @param backupFilePath 备份文件路径
     * @param transactionLogPath 事务日志路径
     */
    fun transactionLogRedo(targetPath: String, cubeName: String, backupFilePath: String, transactionLogPath: String) {
        // Applied only when the config item exists.
        val item = OlapConfigItems.items["defaultWorkerCount"]
        item?.update("-1")
        // use closes the workspace, and with it the rebuilt cube's command log, even when the
        // rebuild throws.
        OlapWorkspace(OlapMetadata.ReadFrom(targetPath), targetPath).use { olapWorkspace ->
            if (backupFilePath.isEmpty()) {
                // An empty backupFilePath means the cube is rebuilt from the transaction log
                // alone, with no backup stream.
                val mixRebuild = RecoveryMixTransactionLog(olapWorkspace, cubeName, targetPath, null, transactionLogPath)
                mixRebuild.rebuildCube()
            } else {
                // The backup stream stays open for the whole rebuild and is closed afterwards.
                fileInputStreamSafeConstructor(backupFilePath).use { backupFileStream ->
                    val mixRebuild = RecoveryMixTransactionLog(olapWorkspace, cubeName, targetPath, backupFileStream, transactionLogPath)
                    mixRebuild.rebuildCube()
                }
            }
        }
    }

    /**
     * Shared by all redo tasks. It grows once per cube that already exists or whose redo ends, so
     * cubes skipped earlier keep it below totalCount.
     */
    private val finishedCount = AtomicInteger()
    /**
     * total转换
     */
    fun totalTransactionLogRedo(sourcePath: String, targetPath: String){

        // Up to 64 cubes are replayed at the same time against the same workspace.
        val threadPool = Executors.newFixedThreadPool(64)
        OlapWorkspace(OlapMetadata.ReadFrom(targetPath), targetPath).use { olapWorkspace ->
            var cubes = java.io.File(sourcePath).listFiles() ?: emptyArray<java.io.File>()
            // Counts every entry in the source folder, plain files included.
            val totalCount = cubes.size
            val futures = mutableListOf<Future<*>>()
            cubes.forEach {
                futures += threadPool.submit {
                    redoCore(it, olapWorkspace, totalCount, targetPath)
                }
            }
            // The submitted cubes still run; the threads end when they are done.
            threadPool.shutdown()
            // Every cube is done before a failure can close the shared workspace.
            threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
            // Checked in submission order. The first failure is rethrown wrapped in
            // ExecutionException, and use then closes the workspace.
            futures.forEach {
                it.get()
            }
        }
    }

    /**
     * Handles one source cube folder and does nothing for non-directories, folders without a first
     * command log, or an empty one. It returns normally after dropping a cube whose log is
     * truncated.
     */
    private fun redoCore(cubeDir: java.io.File, olapWorkspace: OlapWorkspace, totalCount: Int, targetPath: String){
        if(!cubeDir.isDirectory) {
            return
        }
        val files = cubeDir.listFiles()
        // Picks the first entry named commands_1_ with a .log, .log2 or .logz extension.
        val firstFile = files?.firstOrNull {
            isFirstCommandLogFile(it.name)
        } ?: return
        val cubeName = cubeDir.name

        // A cube already in the target is counted as finished and not replayed.
        if (olapWorkspace.tryGet(cubeName) != null){
            println("${java.util.Date()} cube: $cubeName 已存在！ [完成进度 ${finishedCount.incrementAndGet()}/$totalCount]")
            return
        }

        var hasTotalLog = false
        if(firstFile.exists()){
            // An empty first log file means the cube is skipped without counting progress.
            if(firstFile.length() == 0L){
                return
            }
        }

        // Blocks this pool thread until the first record has been read.
        runBlocking {
            //读第一条事务日志
            val logger = SeqLogDirectoryEntry(
                SeqLogger.createStrategy(
                    CommandLogRecord::class.java,
                    "commands"), cubeDir)

            val reader = SeqLogger.createReader(CommandLogRecord::class.java)
            // The lambda always returns true, so only the first record read is examined.
            logger.read(1, reader).firstOrNull { log ->

                if (log.id == 1L) {
                    val cmd = JsonHelper.mapper.readValue(log.command, CommandInfo::class.java)

                    if (cmd is MetadataCommandInfo) {

                        // Only a Cube create command as record 1 lets the replay proceed.
                        if (cmd.metadataType == MetadataTypes.Cube && cmd.action == CommandTypes.create) {
                            hasTotalLog = true
                        }
                    }
                } else if (log.id == 2L) {
                    // The log starts at record 2, so the cube is created here with a new id from
                    // the workspace before replay. A first record with any other id leaves
                    // hasTotalLog false and skips the cube.
                    val m = MetadataCommandInfo()
                    m.name = cubeName
                    m.action = CommandTypes.create
                    m.metadataType = MetadataTypes.Cube
                    CubeCreateMetadataCommand(m, olapWorkspace, olapWorkspace.assignNextId()).execute()
                    hasTotalLog = true
                }
                return@firstOrNull true
            }
        }

        if (!hasTotalLog) {
            return
        }

        val absolutePath = cubeDir.absolutePath

        // No backup stream: the rebuild uses only the logs in this cube folder.
        val mixRebuild = RecoveryMixTransactionLog(olapWorkspace, cubeName, targetPath, null, absolutePath)


        try {
            mixRebuild.rebuildCube()
            println("$cubeName 等待压缩完成!")

            // The cube must exist after the rebuild; otherwise the null assertion throws into the
            // catch below.
            val cub = olapWorkspace.tryGet(cubeName)!!
            cub.createWriter().use {}
            cub.gc()
            for (p in cub.partitionWorkspaces){
                // Polls every 100 ms while unsplit rows exceed 65536. For example, rowCount 200000
                // with splitCount 100000 leaves 100000, so polling continues.
                while (p.resourcePool.rowCount - p.resourcePool.splitCount > 65536){
                    Thread.sleep(100)
                }
            }

            println("$cubeName 压缩已完成!")
        } catch (ex: Throwable) {
            // A truncated log (the message starts with "Unexpected end-of-input") drops the cube
            // and returns normally, so its future does not fail.
            if (ex.message?.startsWith("Unexpected end-of-input") == true) {
                print("日志丢失！！！")
                val m = MetadataCommandInfo()
                m.name = cubeName
                m.action = CommandTypes.drop
                m.metadataType = MetadataTypes.Cube

                MetadataCommandExecutor(m, olapWorkspace, cubeName).run()
                return
            }
            println("${java.util.Date()} $cubeName 重做出错！")
            // Other errors are rethrown and surface through Future.get in totalTransactionLogRedo.
            throw  ex
        } finally {
            // Runs after success, drop or rethrow, so each cube that reaches the rebuild is
            // counted exactly once.
            println("${java.util.Date()} $cubeName 完成重做！ [完成进度 ${finishedCount.incrementAndGet()}/$totalCount]")
        }
    }

    companion object {
        /**
         * Each suffix includes the dot because it is compared with the substring starting at the
         * last dot.
         */
        private val fileSuffix = hashSetOf(".log", ".log2", ".logz")
        private const val filePrefix = "commands_1_"

        /**
         * For example, "commands_1_0.log2" yields ".log2" and matches, while
         * "commands_1_0.log.bak" yields ".bak" and does not.
         */
        private fun isFirstCommandLogFile(name: String): Boolean {

            if (name.isEmpty()){
                return false
            }
            if (name.startsWith(filePrefix)){
                val index = name.lastIndexOf('.')
                if (index == -1){
                    return false
                }

                val ext = name.substring(index)
                return fileSuffix.contains(ext)
            }
            return false
        }

    }

    /**
     * Reports measureCount measures and returns null for every index.
     */
    private class NullMeasureValues(private val measureCount: Int) : IMeasureValues {
        /**
         * Returns null for any index, including indexes outside 0 until measureCount.
         */
        override fun get(measureIndex: Int): Any? {
            return null
        }

        override val count: Int get() {
            return this.measureCount
        }
    }





}
