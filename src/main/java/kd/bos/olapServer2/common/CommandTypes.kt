/*
 * Names the three command kinds create, alter and drop as enum constants.
 */
package kd.bos.olapServer2.common

enum class CommandTypes {
    create,
    alter,
    drop
}
