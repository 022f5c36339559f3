package kd.bos.olapServer2.computingEngine

/**
 * Default computes only targets that exist or have factor data; Full computes the whole target scope.
 */
enum class ComputeMode {
    Default,
    Full
}
