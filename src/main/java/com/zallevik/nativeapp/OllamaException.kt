/*
 * A failure with a message fit to show the user, raised by the Ollama, sync and update clients.
 */
package com.zallevik.nativeapp

class OllamaException(message: String) : Exception(message)
