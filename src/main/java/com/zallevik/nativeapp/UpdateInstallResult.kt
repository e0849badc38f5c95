/*
 * How an install attempt ended, with a message for the user.
 */
package com.zallevik.nativeapp

data class UpdateInstallResult(val ok: Boolean, val message: String)
