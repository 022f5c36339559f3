// Stand-in for the interface kd.bos.olapServer.dataAdapter.IPartitionWriteAdapter of a sibling
// module that no registry serves. Nothing in this project calls a member of it, so it declares none.
package kd.bos.olapServer.dataAdapter

interface IPartitionWriteAdapter
