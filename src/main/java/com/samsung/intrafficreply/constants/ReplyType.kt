/*
 * Three lowercase string identifiers for the reply types own, generic and fun.
 */
package com.samsung.intrafficreply.constants

object ReplyType {
    const val OWN = "own"
    const val GENERIC = "generic"
    const val FUN = "fun"
}
