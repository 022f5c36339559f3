package kd.bos.olapServer2.storages.pools

/**
 * Marks a shared resource that a TaskResourceContainer must neither pool nor close.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class NotSupportPool
