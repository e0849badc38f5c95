/*
 * An import failure whose message is shown to the user as it is.
 */
package com.zallevik.nativeapp

class NativeImportError(message: String) : Exception(message)
