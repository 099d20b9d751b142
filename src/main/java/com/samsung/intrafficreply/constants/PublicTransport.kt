/*
 * Holds a single string constant under the name TRAIN_NS.
 */
package com.samsung.intrafficreply.constants

object PublicTransport {
    const val TRAIN_NS = "wifiindetrein"
}
