/*
 * Gives each transaction type its own bit, so one Int can hold a set of types. match tests whether
 * a mask contains a type, with null standing for NoneTransaction. lowerLevel returns the type with
 * the highest set bit, e.g. mask 6 gives ReadOnlyTransaction, and a mask with none of the four
 * bits throws.
 */
package kd.bos.olapServer2.transactions

enum class TransactionTypes(val code: Int) {

    MetadataTransaction(1), WriteTransaction(1 shl 1), ReadOnlyTransaction(1 shl 2), NoneTransaction(1 shl 3);

    companion object {
        infix fun Int.match(types: TransactionTypes?): Boolean {
            return if (types == null) {
                (NoneTransaction.code and this@match) != 0
            } else (types.code and this@match) != 0
        }

        fun Int.lowerLevel(): TransactionTypes {
            return if (NoneTransaction.code and this@lowerLevel != 0) {
                NoneTransaction
            } else if (ReadOnlyTransaction.code and this@lowerLevel != 0) {
                ReadOnlyTransaction
            } else if (WriteTransaction.code and this@lowerLevel != 0) {
                WriteTransaction
            } else if (MetadataTransaction.code and this@lowerLevel != 0) {
                MetadataTransaction
            } else throw RuntimeException()
        }
    }
}
