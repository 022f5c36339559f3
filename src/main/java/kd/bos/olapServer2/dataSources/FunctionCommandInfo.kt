package kd.bos.olapServer2.dataSources

/**
 * A call of the server function name with its parameters; the session's cube (and sandbox), if
 * any, is handed to the function.
 */
class FunctionCommandInfo : CommandInfo() {
    var name: String = ""
    var parameters: Map<String, String> = emptyMap()
}
