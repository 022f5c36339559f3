package kd.bos.olapServer2.backup

/**
 * Kind of a file entry in a cube backup.
 */
enum class BackupFileType {
    KeyFile,
    OtherFile
}
