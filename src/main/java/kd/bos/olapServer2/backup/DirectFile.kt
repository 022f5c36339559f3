package kd.bos.olapServer2.backup

/**
 * Recovery source: the backup stream handed directly with the recovery command.
 */
class DirectFile
