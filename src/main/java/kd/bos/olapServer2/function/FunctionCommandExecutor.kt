/*
 * Runs a function command by looking the function up by name, which throws for an unknown name. It
 * then calls the function with the parameters wrapped in a property bag and both workspaces.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

class FunctionCommandExecutor(
    private val info: FunctionCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace?
) {
    fun execute(): ImmutablePropertyBag =
        olapWorkspace.functions[info.name].execute(ImmutablePropertyBag(info.parameters), olapWorkspace, cubeWorkspace)
}
