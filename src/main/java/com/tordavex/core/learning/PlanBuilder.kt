/*
 * Turns a SchedulerInput into a LearningPlan. build sorts each construction into a review
 * candidate (it has mastery with a nonzero combinedScore) or a new candidate (no such mastery, and
 * its prerequisites are met), and skips all others. Each candidate is scored by utility, a
 * weighted sum of eight factors whose weights come from the policy. Each group is ranked on its
 * own, and the top maxReview and maxNew entries go into the plan. No state is kept between calls,
 * apart from the fixed CEFR cost table.
 */
package com.tordavex.core.learning

import java.time.Duration
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Builds the dynamic [LearningPlan]: ranks REVIEW vs NEW candidates by
 * priority and emits two lists plus a merged list. All scoring
 * weights come from [EvaluationPolicy].
 */
object PlanBuilder {

    // CEFR cost factor: simpler = cheaper.
    private val CEFR_COST: Map<String, Double> =
        mapOf("A0" to 0.1, "A1" to 0.2, "A2" to 0.35, "B1" to 0.55, "B2" to 0.7, "C1" to 0.85, "C2" to 1.0)

    /**
     * An empty prerequisite list passes. A prerequisite id with no mastery entry fails.
     */
    private fun prerequisitesMet(
        c: ConstructionDoc,
        mastery: Map<String, ConstructionMastery>,
        policy: EvaluationPolicy,
    ): Boolean = c.prerequisites.all {
        val m = mastery[it]
        m != null && m.combinedScore >= policy.prerequisiteMasteryThreshold
    }

    /**
     * Locale.ROOT keeps the text the same whatever the default locale is, and "%.0f" rounds, so
     * 49.6 hours prints as "50".
     */
    private fun fmt0(v: Double): String = String.format(Locale.ROOT, "%.0f", v)

    private fun utility(
        c: ConstructionDoc,
        state: ConstructionMastery?,
        inp: SchedulerInput,
        policy: EvaluationPolicy,
    ): Pair<Double, String> {
        val cid = c.id
        val reasons = mutableListOf<String>()

        // review urgency, saturating after 48 hours overdue
        var urgency = 0.0
        val nextReview = state?.nextReviewAt
        // Hours past nextReviewAt, negative while the review is still ahead. For example, 24h
        // overdue gives an urgency of 24/48 = 0.5, and 96h overdue is capped at 1.0.
        val overdue = nextReview?.let { Duration.between(it, inp.now).toMillis() / 3_600_000.0 } ?: 0.0
        if (nextReview != null && overdue > 0) {
            urgency = min(1.0, overdue / 48.0)
            reasons += "review overdue ${fmt0(overdue)}h"
        }
        // getValue requires a "spontaneous_production" dimension. A recorded failure raises
        // urgency to at least 0.5 even when no review is due.
        if (state != null && state.dimensions.getValue("spontaneous_production").lastFailureAt != null) {
            urgency = max(urgency, 0.5)
            reasons += "recent failure"
        }

        // communicative value (context diversity proxy on contexts)
        val commValue = min(1.0, (c.contexts.size) / 5.0)

        // prerequisite fit
        val prereqFit = if (prerequisitesMet(c, inp.mastery, policy)) 1.0 else 0.0
        if (prereqFit == 0.0) reasons += "prerequisites not met"

        // story relevance
        val storyRelevance = if (cid in inp.storyConstructionIds) 1.0 else 0.0
        if (storyRelevance > 0) reasons += "needed by upcoming story"

        // context diversity not yet covered
        val coveredContexts = if (state != null)
            state.dimensions.getValue("spontaneous_production").contextCount
        else 0
        // Share of contexts not yet covered. For example, 2 covered of 4 gives 0.5. max(1, …)
        // avoids dividing by zero when there are no contexts, and coverage above the count is
        // clamped to 0.
        val contextDiversity = max(0.0, 1.0 - coveredContexts.toDouble() / max(1, c.contexts.size))

        // user interest
        val interestOverlap = inp.interestContexts.intersect(c.contexts.toSet()).isNotEmpty()
        val userInterest = if (interestOverlap) 1.0 else 0.0

        // learning cost (lower = better)
        val learningCost = CEFR_COST[c.cefr] ?: 0.5

        // overexposure penalty from repeated recent presentations
        val window = hoursToDuration(policy.overexposureWindowHours)
        val recent = inp.recentPresentations[cid] ?: emptyList()
        val recentCount = recent.count { Duration.between(it, inp.now) <= window }
        // For example, a saturation of 3 with 2 recent presentations gives 0.667, and 3 or more
        // gives 1.0.
        val overexposure = min(1.0, recentCount.toDouble() / policy.overexposureSaturation)
        if (overexposure > 0) reasons += "seen ${recentCount}x in the last day"

        val utility =
            policy.weightReviewUrgency * urgency +
                policy.weightCommunicativeValue * commValue +
                policy.weightPrerequisiteFit * prereqFit +
                policy.weightStoryRelevance * storyRelevance +
                policy.weightContextDiversity * contextDiversity +
                policy.weightUserInterest * userInterest -
                policy.weightLearningCost * learningCost -
                policy.weightOverexposure * overexposure

        // "baseline" marks a score that no special condition contributed to.
        return utility to (if (reasons.isEmpty()) "baseline" else reasons.joinToString("; "))
    }

    fun build(
        inp: SchedulerInput,
        policy: EvaluationPolicy,
        maxNew: Int = 2,
        maxReview: Int = 3,
    ): LearningPlan {
        val reviewEntries = mutableListOf<PlanEntry>()
        val newEntries = mutableListOf<PlanEntry>()

        for (c in inp.constructions) {
            val cid = c.id
            val state = inp.mastery[cid]
            val isNew: Boolean
            // A combinedScore of exactly 0.0 is treated like no mastery, so the construction must
            // pass the prerequisite check as a new item.
            if (state != null && state.combinedScore != 0.0) {
                // stable constructions only come back once their review is due
                if (state.stable) {
                    val nextReviewAt = state.nextReviewAt
                    // A stable construction with no nextReviewAt is never scheduled. One due
                    // exactly at now is kept, since isAfter is false.
                    if (nextReviewAt == null || nextReviewAt.isAfter(inp.now)) continue
                }
                isNew = false
            } else {
                // Because unmet new items are dropped here, prereqFit in utility is always 1.0 for
                // new entries. Review entries can still score 0.
                if (!prerequisitesMet(c, inp.mastery, policy)) continue
                isNew = true
            }

            val (u, reason) = utility(c, state, inp, policy)
            val entry = PlanEntry(cid, u, reason, if (isNew) "new" else "review")
            if (isNew) newEntries += entry else reviewEntries += entry
        }

        // Ties on utility are broken by ascending id, so the order stays the same between runs.
        val byUtilityDesc = compareByDescending<PlanEntry> { it.utility }.thenBy { it.constructionId }
        reviewEntries.sortWith(byUtilityDesc)
        newEntries.sortWith(byUtilityDesc)

        val reviewQueue = reviewEntries.take(maxReview)
        val newQueue = newEntries.take(maxNew)
        // Review entries come first, followed by new ones, each in ranked order.
        val merged = reviewQueue + newQueue

        return LearningPlan(
            targetConstructions = newQueue.map { it.constructionId },
            reviewConstructions = reviewQueue.map { it.constructionId },
            entries = merged,
            policyVersion = policy.version,
        )
    }
}
