/*
 * Shared fixture of the replication and shell tests. It creates the sales cube through the
 * server's metadata call and writes three fixed rows, optionally inside a write transaction. It
 * also reads the whole cube back through a query and writes replication.xml with redo and backup
 * folders under a node root. Tests call writeConf before building and starting the server on that
 * root.
 */
package kd.bos.olapServer2.replication

import java.io.File
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.transactions.TransactionTypes

/**
 * The cube "sales" (Year x Region, measure Amount) the replication and backup tests write and read.
 */
internal object ReplicationTestCube {
    /**
     * Each row is the Amount value followed by the Year and Region members.
     */
    val rows = listOf<Array<Any?>>(arrayOf(10, "2020", "North"), arrayOf(20, "2020", "South"), arrayOf(30, "2021", "North"))

    /**
     * Builds a dimension with one member per given name, in the given order.
     */
    private fun dimension(name: String, vararg members: String) = MetadataCommandInfo.DimensionInfo().also { d ->
        d.name = name
        d.members = members.map { m -> MetadataCommandInfo.MemberInfo().also { it.name = m } }
    }

    /**
     * Creates the cube and writes the rows, inside a write transaction when withTransaction.
     */
    fun create(server: OlapServer, withTransaction: Boolean) {
        server.updateMetadata(MetadataCommandInfo().also {
            it.name = "sales"
            it.action = CommandTypes.create
            it.metadataType = MetadataTypes.Cube
            it.dimensions = listOf(dimension("Year", "2020", "2021"), dimension("Region", "North", "South"))
            it.measures = listOf(MetadataCommandInfo.MeasureInfo().also { m -> m.name = "Amount" })
        }, OlapSession("sales"))
        // Without a transaction the session gets null, and nothing is committed afterwards.
        val transaction = if (withTransaction) server.beginTransaction("sales", TransactionTypes.WriteTransaction) else null
        server.write(SaveCommandInfo().also {
            it.dimensions = listOf("Year", "Region")
            it.measures = listOf("Amount")
        }, rows.iterator(), OlapSession("sales", null, transaction))
        transaction?.commit()
    }

    /**
     * The query result of the whole cube, one line per row.
     */
    fun select(server: OlapServer): Set<String> =
        server.query(SelectCommandInfo(listOf(DimensionFilterItem("Year", emptyList()), DimensionFilterItem("Region", emptyList())), listOf("Amount")),
            OlapSession("sales")).split(System.lineSeparator()).drop(2).filter { it.isNotBlank() }.toSet()

    /**
     * Writes conf/replication.xml of a master (port 0: no sender) or of a slave of 127.0.0.1:port.
     */
    fun writeConf(root: File, isMaster: Boolean, port: Int) {
        val node = ReplicationConf.NodeConfig(redoPath = File(root, "redo").also { it.mkdirs() }.path,
            backupPath = File(root, "backup").also { it.mkdirs() }.path)
        // Both sections are written with the same port; isMaster enables exactly one of them, and
        // the slave always points at the loopback host.
        val conf = ReplicationConf(node, ReplicationConf.MasterConfig(masterReplication = isMaster, bindPort = port),
            ReplicationConf.SlaveConfig(slaveReplication = !isMaster, host = "127.0.0.1", port = port))
        // The conf folder is created if absent before the file is saved into it.
        conf.save(File(root, "conf").also { it.mkdirs() }.resolve("replication.xml"))
    }
}
