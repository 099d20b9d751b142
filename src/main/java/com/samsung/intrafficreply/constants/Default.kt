package com.samsung.intrafficreply.constants

/**
 * Contains default values to initialize application preferences.
 */
object Default {
    /**
     * Flags are var, so they can be changed while the app runs.
     */
    var DO_NOT_TRACK: Boolean = false
    var AUTOREPLY_TURNED_OFF: Boolean = false
    var REPLY_TYPE: String = "generic"
}
