/*
 * The kinds of operation an access strategy can allow or reject.
 */
package kd.bos.olapServer2.security

enum class OlapActions {
    ActionQuery,
    ActionWrite,
    ActionCompute,
    ActionMetadataUpdate,
    ActionCubeBackup,
    ActionCubeRecovery,
    ActionTotalBackup
}
