/*
 * Predicate true for each id not equal to excludedId.
 */
package com.dradario.relaxoplayer.actors

class NukeAllMinionsFilter13(private val excludedId:String) : (String) -> Boolean {
    override fun invoke(minionIdPid: String): Boolean {
        return minionIdPid!= excludedId
    }
}
