package kd.bos.olapServer2.function

/**
 * What a caller sees of a server function: its name and the names of its parameters.
 */
class FunctionInfo(val name: String, val parameters: List<String>)
