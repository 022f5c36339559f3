/*
 * A save command read from JSON whose type is "save.v2".
 */
package kd.bos.olapServer2.dataSources

class SaveCommandInfoV2 : SaveCommandInfo()
