/*
 * Holds a node's replication settings in three mutable groups (node, master and slave), reads them
 * from an XML file with a SAX handler and writes them back as XML. read starts from a default
 * ReplicationConf and lets SAXParserHandler overwrite a field each time a matching element closes.
 * When auto-master is requested and neither role is enabled, read then points the paths and roles
 * at a local master under rootPath. save streams the groups as events through a TransformerHandler
 * inside one config root element, while checkValid only tests that the redo and backup paths
 * exist.
 */
package kd.bos.olapServer2.replication

import java.io.File
import javax.xml.parsers.SAXParserFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.sax.SAXTransformerFactory
import javax.xml.transform.sax.TransformerHandler
import javax.xml.transform.stream.StreamResult
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * replication config loaded from xml file
 */
class ReplicationConf(val _node: NodeConfig = NodeConfig(),
                      val _master: MasterConfig = MasterConfig(),
                      val _slave: SlaveConfig = SlaveConfig()){

    /**
     * generic node config info
     */
    class NodeConfig(
            var serverID : Int = 1,
            var redoPath : String = System.getProperty("user.dir"),
            var redoKeepSegments : Int = 1024,
            var enableStat : Boolean = true,
            var vip : String = "127.0.0.1",
            var backupPath : String = System.getProperty("user.dir")
    )

    /**
     * master node config info
     */
    class MasterConfig(
            var masterReplication : Boolean = true,
            var bindPort : Int = 9090,
            var synSlavesID : ArrayList<Byte> = ArrayList(),
            var enableWriteDisk : Boolean = true
    )

    /**
     * slave node config info
     */
    class SlaveConfig(
            var slaveReplication : Boolean = false,
            var host : String = "127.0.0.1",
            var port : Int = 9090
    )

    /**
     * check ReplicationConf is valid
     */
    fun checkValid() {
        /**
         * Only existence is tested, so a regular file at either path also passes.
         */
        if(!Paths.get(_node.redoPath).toFile().exists())
            throw Res.getRuntimeException("redopath ${_node.redoPath} is not exists")
        if(!Paths.get(_node.backupPath).toFile().exists())
            throw Res.getRuntimeException("backupPath ${_node.backupPath} path is not exists")
    }

    /**
     * save replication xml
     */
    fun save(file: File){
        // The cast is needed because newTransformerHandler is declared on SAXTransformerFactory,
        // not on the TransformerFactory type that newInstance returns.
        val transformerFactory  = SAXTransformerFactory.newInstance() as SAXTransformerFactory
        val transformerHandler  = transformerFactory.newTransformerHandler()
        val transformer         = transformerHandler.transformer
        // Output properties are set before any event is sent, since the document is serialized as
        // the events arrive.
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        transformer.setOutputProperty(OutputKeys.INDENT, "yes")
        val fos = file.safeOutputStream()
        val result = StreamResult(fos)
        transformerHandler.setResult(result)
        // Events must stay balanced and in order: the document starts, then the config element
        // wraps the node, master and slave groups, and each group closes before the next one
        // opens.
        transformerHandler.startDocument()
        transformerHandler.startElement("", "", "config", null)
        writeNodeConfig(transformerHandler)
        writeMasterConfig(transformerHandler)
        writeSlaveConfig(transformerHandler)
        transformerHandler.endElement("", "", "config")
        transformerHandler.endDocument()
        fos.close()
    }

    /**
     * Each element name written here must match a branch in SAXParserHandler.endElement; for
     * example, serverID is written as "serverId". backupPath is not in this group.
     */
    private fun writeNodeConfig(transformerHandler: TransformerHandler){
        transformerHandler.startElement("", "", "node", null)
        var content = _node.serverID.toString()
        writeNode(transformerHandler, "serverId", content)
        content = _node.redoPath
        writeNode(transformerHandler, "redoPath", content)
        content = _node.redoKeepSegments.toString()
        writeNode(transformerHandler, "redoKeepSegments", content)
        content = _node.enableStat.toString()
        writeNode(transformerHandler, "enableStat", content)
        content = _node.vip
        writeNode(transformerHandler, "vip", content)
        transformerHandler.endElement("", "", "node")
    }


    private fun writeMasterConfig(transformerHandler: TransformerHandler){
        transformerHandler.startElement("", "", "master", null)
        var content = _master.bindPort.toString()
        writeNode(transformerHandler, "bindPort", content)
        content = _master.enableWriteDisk.toString()
        writeNode(transformerHandler, "enableWriteDisk", content)
        // Each ID becomes its own synSlavesID element, so [2, 3] gives two elements. The reader
        // appends them one by one to an empty default list, which keeps their order.
        for (element in _master.synSlavesID) {
            content = element.toString()
            writeNode(transformerHandler, "synSlavesID", content)
        }
        content = _master.masterReplication.toString()
        writeNode(transformerHandler, "masterReplication", content)
        transformerHandler.endElement("", "", "master")
    }

    private fun writeSlaveConfig(transformerHandler: TransformerHandler){
        transformerHandler.startElement("", "", "slave", null)
        var content = _slave.slaveReplication.toString()
        writeNode(transformerHandler, "slaveReplication", content)
        content = _slave.host
        writeNode(transformerHandler, "host", content)
        content = _slave.port.toString()
        writeNode(transformerHandler, "port", content)
        // backupPath is a node field but is written inside the slave group; the reader matches
        // elements by name only, so it still loads into _node.
        content = _node.backupPath
        writeNode(transformerHandler, "backupPath", content)
        transformerHandler.endElement("", "", "slave")
    }

    private fun writeNode(transformerHandler: TransformerHandler, nodeName: String, content: String){
        transformerHandler.startElement("", "", nodeName, null)
        // The transformer escapes markup characters such as < and & in the content, so paths and
        // hosts are written as plain text.
        transformerHandler.characters(content.toCharArray(), 0, content.toCharArray().size)
        transformerHandler.endElement("", "", nodeName)
    }

    companion object { 

        /**
         * read replication xml with sax parser
         */
        fun read(file: File, isAutoMaster: Boolean, rootPath: String): ReplicationConf {
            // External general and parameter entities are switched off before the parser is
            // created, so entity references to outside resources are not loaded.
            val factory = SAXParserFactory.newInstance()
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            val parser = factory.newSAXParser()
            // Any element missing from the file leaves that field at its constructor default.
            val config = ReplicationConf()
            parser.parse(file, SAXParserHandler(config))
            // Auto-master applies only when the file enables neither role. For example, if both
            // masterReplication and slaveReplication are false, the config becomes a master with
            // paths under rootPath. If either role is true, the file's values stay unchanged.
            if(isAutoMaster){
                val preMsg = "The service enabled auto masterNode"
                if(!config._slave.slaveReplication && !config._master.masterReplication) {
                    buildDefaultMaster(rootPath, config)
                    println("$preMsg,config master node success")
                } else println("$preMsg,keep original config")
            } else println("The service disabled auto masterNode,keep original config")
            return config
        }

        /**
         * Replaces vip, the redo path and the backup path with fixed values, creating redoDir and
         * backupDir under rootPath through FileTools.autoMakeDir. It then sets the master role,
         * bindPort 0 and a disabled slave role, whatever the file said.
         */
        private fun buildDefaultMaster(rootPath: String, config: ReplicationConf) {
            config._node.vip = "127.0.0.1"
            val redoDir = Paths.get(rootPath,"redoDir").toString()
            FileTools.autoMakeDir(redoDir)
            config._node.redoPath = redoDir

            val backupDir = Paths.get(rootPath,"backupDir").toString()
            FileTools.autoMakeDir(backupDir)
            config._node.backupPath = backupDir

            config._master.masterReplication = true
            config._master.bindPort = 0

            config._slave.slaveReplication = false
        }
    }


    /**
     * Fills the given config in place as parsing goes on. Elements are matched by qName alone,
     * whatever their parent, and names not listed in endElement are ignored.
     */
    class SAXParserHandler(private val config: ReplicationConf) : DefaultHandler() {
        /**
         * Holds the trimmed text of the most recently closed element.
         */
        var trim = ""
        private val text = StringBuilder()

        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
            super.startElement(uri, localName, qName, attributes)
            // Clearing here means a leaf's buffer holds only its own text. When a group element
            // such as "node" closes, the buffer holds only the whitespace after its last child,
            // which no branch reads.
            text.setLength(0)
        }

        override fun characters(ch: CharArray?, start: Int, length: Int) {
            super.characters(ch, start, length)
            // The parser may deliver a value in several chunks, so all of them since the element
            // started are kept; a leaf's endElement reads them trimmed.
            text.append(ch!!, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            super.endElement(uri, localName, qName)
            // Trimming drops the indentation and newlines that save adds with INDENT set to yes.
            trim = text.toString().trim()
            // Bad values fall back instead of failing. Non-numeric ports and IDs become 0,
            // redoKeepSegments becomes 1024, and "300" for synSlavesID is outside the Byte range,
            // so 0 is added. toBoolean is true only for "true" in any letter case, so any other
            // text becomes false.
            when(qName){
                "synSlavesID" -> config._master.synSlavesID.add(trim.toByteOrNull() ?: 0)
                "backupPath" -> this.config._node.backupPath = trim
                "redoPath" -> this.config._node.redoPath = trim
                "slaveReplication" -> this.config._slave.slaveReplication = trim.toBoolean()
                "vip" -> this.config._node.vip = trim
                "host" -> this.config._slave.host = trim
                "port" -> this.config._slave.port = trim.toIntOrNull() ?: 0
                "redoKeepSegments" -> this.config._node.redoKeepSegments = trim.toIntOrNull() ?: 1024
                "enableWriteDisk" -> this.config._master.enableWriteDisk = trim.toBoolean()
                "masterReplication" -> this.config._master.masterReplication = trim.toBoolean()
                "bindPort" -> this.config._master.bindPort = trim.toIntOrNull() ?: 0
                "serverId" -> this.config._node.serverID = trim.toIntOrNull() ?: 0
                "enableStat" -> this.config._node.enableStat = trim.toBoolean()
            }
        }
    }
}
