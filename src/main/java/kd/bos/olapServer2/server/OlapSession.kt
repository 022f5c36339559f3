/*
 * Holds a session's cube name with optional sandbox identity and transaction, and resolves the
 * locale from OlapContext, else the JVM default.
 */
package kd.bos.olapServer2.server

import java.util.Locale

import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.transactions.ITransaction

open class OlapSession(val cubeName:String,val sandBoxIdentity:String?=null, val transaction:ITransaction?=null) {
    companion object{
        val currentLocale: Locale
            get()= OlapContext.tryGetContext(Locale::class.java)?:Locale.getDefault()
    }
}
