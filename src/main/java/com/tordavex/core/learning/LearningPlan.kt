/*
 * Groups target and review construction ids, plan entries and a policy version label.
 */
package com.tordavex.core.learning

data class LearningPlan(
    val targetConstructions: List<String>,
    val reviewConstructions: List<String>,
    val entries: List<PlanEntry>,
    val policyVersion: String
)
