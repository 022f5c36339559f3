package kd.bos.olapServer2.dataSources

/**
 * A member given by name together with the number that later rows use for it.
 */
class IntStringPair(val number: Int, val value: String)
