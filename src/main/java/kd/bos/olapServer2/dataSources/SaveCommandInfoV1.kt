/*
 * A save command read from JSON whose type is "save.v1".
 */
package kd.bos.olapServer2.dataSources

class SaveCommandInfoV1 : SaveCommandInfo()
