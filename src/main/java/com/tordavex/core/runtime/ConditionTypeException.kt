package com.tordavex.core.runtime

/** Thrown for a condition of a type the engine does not support. */
class ConditionTypeException(
    message: String,
) : IllegalStateException(message)
