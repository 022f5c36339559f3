/*
 * Rebuilds each cube's row-to-tid maps by reading the redo log in order and applying each record.
 * Insert and update records store the row's tid, and compensation records store its undo tid.
 * Metadata, recover and transaction-end records clear a cube's map. activeCube counts, per cube,
 * the transactions seen starting but not yet ended, and the map is emptied once that count falls
 * to zero. replay consumes the reader and closes it, even when a cast or handler throws.
 */
package kd.bos.olapServer2.transactions

import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.replication.IDDLRecord
import kd.bos.olapServer2.replication.IDMLRecord
import kd.bos.olapServer2.replication.ITranStatusRecord
import kd.bos.olapServer2.replication.RedoRecordReader
import kd.bos.olapServer2.replication.RedoType
import kd.bos.olapServer2.replication.SlaveLSNContext
import kd.bos.olapServer2.storages.OlapWorkspace

class TidReplayer(private val olap:OlapWorkspace, LSNContext:SlaveLSNContext, redoPath:String) {
    private val recordItr: RedoRecordReader = RedoRecordReader(redoPath, LSNContext, false)
    /**
     * Maps a cube id to the number of Active records not yet matched by a Committed or Aborted
     * record; a cube leaves the map when its count reaches zero.
     */
    private val activeCube = HashMap<Int, Int>()

    fun replay(){
        recordItr.use {
            while (recordItr.next()){
                val record = recordItr.current.record
                when(record.redoType){
                    RedoType.METADATA -> dealDDLRecord(record as IDDLRecord)
                    RedoType.INSERT, RedoType.UPDATE->dealDMLRecord(record as IDMLRecord)
                    RedoType.Compensation->dealCompensationRecord(record as IDMLRecord)
                    RedoType.TranStatus->dealTranRecord(record as ITranStatusRecord)
                    // A cube id that no longer resolves to a cube is skipped, as in every handler
                    // here.
                    RedoType.CubeRecover->olap.tryGetByCubeId(record.cubeId)?.clearTidMap()
                }
            }
        }
    }

    private fun dealDDLRecord(record:IDDLRecord){
        val cubeID = record.cubeId
        // Cube id 0 marks a DDL record not tied to one cube; it is accepted only while no
        // transaction is open on any cube, else require throws IllegalArgumentException and replay
        // stops.
        if (cubeID == 0){

            require(activeCube.isEmpty())
            return
        }
        olap.tryGetByCubeId(cubeID)?.clearTidMap()
    }

    private fun dealDMLRecord(record:IDMLRecord){
        getTidMap(record.cubeId,record.partitionId)?.set(record.rowIndex, record.tid)
    }

    private fun dealCompensationRecord(record:IDMLRecord){
        getTidMap(record.cubeId,record.partitionId)?.set(record.rowIndex, record.undoTid)
    }

    private fun dealTranRecord(record:ITranStatusRecord){
        when(record.tranStatus){
            TransactionStatus.Active->{
                activeCube[record.cubeId] = activeCube.getOrDefault(record.cubeId,0) + 1
                // The next id goes above every tid in the redo, also one whose end never reached the command log.
                olap.tryGetByCubeId(record.cubeId)?.transactionManager?.let { if (record.tid > it.lastCommittedTransactionId) it.updateVersion(record.tid) }
            }
            TransactionStatus.Idle->{}
            TransactionStatus.Committed,
            TransactionStatus.Aborted->{

                // An end with no earlier Active record for the cube gives -1 and changes nothing;
                // e.g. two Active records then one Committed leave 1, and the second end clears
                // the map.
                val count = activeCube.getOrDefault(record.cubeId,0) - 1
                if (count == 0){
                    olap.tryGetByCubeId(record.cubeId)?.clearTidMap()
                    activeCube.remove(record.cubeId)
                } else if (count > 0) {
                    activeCube[record.cubeId] = count
                }
            }
        }
    }

    private fun getTidMap(cubeID:Int,partitionID:Int):IMutableMapLong2Long?{
        // Records of a cube that no longer exists are skipped.
        val cube = olap.tryGetByCubeId(cubeID) ?: return null
        // An unpartitioned cube keeps its single partition workspace under id -1; getOrCreate
        // makes the partition when it is absent.
        val tidMap = if (cube.metadata.enabledPartition) {
            cube.partitionWorkspaces.getOrCreate(partitionID).tidMap
        }else{
            cube.partitionWorkspaces.getOrCreate(-1).tidMap
        }
        return tidMap
    }
}
