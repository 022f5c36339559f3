/*
 * Supplies task resource containers: one for the calling thread and one shared container.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.storages.pools.TaskResourceContainer

interface ITaskResourceContainerProvider {
    val currentThreadResourceContainer: TaskResourceContainer
    val sharedResourceContainer: TaskResourceContainer;
}
