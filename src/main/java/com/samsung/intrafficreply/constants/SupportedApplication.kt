/*
 * Mutable holder that pairs an application package string with a reply label string.
 */
package com.samsung.intrafficreply.constants

class SupportedApplication(var appPackage: String, var replyLabel: String) {

}
