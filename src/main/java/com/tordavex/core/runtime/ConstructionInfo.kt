package com.tordavex.core.runtime

/** Accepted variants and common errors of a target construction. */
data class ConstructionInfo(
    val acceptedVariants: List<String>,
    val commonErrors: List<Pair<String, String>>,
)
