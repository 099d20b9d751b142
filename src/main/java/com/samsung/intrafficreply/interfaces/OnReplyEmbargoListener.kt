/*
 * Callback interface with a single no-argument method, onReplyEmbargo.
 */
package com.samsung.intrafficreply.interfaces

interface OnReplyEmbargoListener {
    fun onReplyEmbargo()
}
