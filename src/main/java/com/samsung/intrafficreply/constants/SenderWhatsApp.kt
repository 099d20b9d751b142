/*
 * Two dotted host-style strings, one for one-to-one senders and one for groups.
 */
package com.samsung.intrafficreply.constants

object SenderWhatsApp {
    const val ONE_TO_ONE = "s.whatsapp.net"
    const val GROUP = "g.us"
}
