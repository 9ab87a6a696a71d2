/*
 * An IllegalStateException subtype with a message, so IllegalStateException handlers also catch
 * it.
 */
package com.tordavex.core.runtime

class RuntimeStuckException(message: String) : IllegalStateException(message)
