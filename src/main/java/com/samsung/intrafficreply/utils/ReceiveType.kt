/*
 * Two receive states for callers to branch on: AVAILABLE and LOST.
 */
package com.samsung.intrafficreply.utils

enum class ReceiveType {
    AVAILABLE,
    LOST,
}
