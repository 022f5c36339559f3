package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * A server function: body gets the call's parameters, the workspace and the session's cube
 * (null without one) and returns the result properties.
 */
class FunctionDefine(
    val name: String,
    val parameters: List<String>,
    private val body: (ImmutablePropertyBag, OlapWorkspace, CubeWorkspace?) -> Map<String, String>
) {
    val info: FunctionInfo get() = FunctionInfo(name, parameters)

    fun execute(parameters: ImmutablePropertyBag, olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?): ImmutablePropertyBag =
        ImmutablePropertyBag(body(parameters, olapWorkspace, cubeWorkspace))
}
