/*
 * Interprets JSON condition trees and effect objects against a mutable ScenarioState.
 * evaluateCondition recurses through and/or/not envelopes down to comparison leaves, whose
 * operands come from resolveOperand (relationships, inventory or free variables) or from
 * literalValue. applyEffect changes state for whitelisted ops only, and applyEffects runs a list
 * in order, so later effects see earlier writes. Equality goes through normalizedEquals so Int and
 * Double match, while ordering comparisons and increments coerce through asNumber and throw
 * ConditionTypeException on booleans or strings.
 */
package com.tordavex.core.runtime

import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Content Runtime: deterministic executor of validated episode content.
 * Evaluates conditions and applies a whitelisted set of effects to a
 * [ScenarioState].
 */
const val MAX_STEPS_PER_RUN = 1000

internal val INTERACTIVE_TYPES = setOf("user_speech", "user_action", "user_choice")
internal val TERMINAL_TYPES = setOf("scene_exit", "episode_end")

/**
 * Evaluates a Condition against scenario state.
 *
 * Conditions are `and`/`or`/`not` envelopes around comparison leaves whose
 * `left`/`right` operands are `{variable: "<domain>.<id>"}` or `{literal: value}`.
 * An unknown-domain variable resolves to `null`; a non-numeric operand of an
 * ordering comparison throws [ConditionTypeException].
 */
fun evaluateCondition(condition: JsonObject, state: ScenarioState): Boolean = when (
  val operator = condition.getValue("operator").jsonPrimitive.content
) {
  "and" -> condition.getValue("operands").jsonArray.all { evaluateCondition(it.jsonObject, state) }
  "or" -> condition.getValue("operands").jsonArray.any { evaluateCondition(it.jsonObject, state) }
  "not" -> !evaluateCondition(condition.getValue("operand").jsonObject, state)
  "eq", "neq" -> {
    val left = resolveOperand(condition.getValue("left").jsonObject, state)
    val right = resolveOperand(condition.getValue("right").jsonObject, state)
    val equal = normalizedEquals(left, right)
    // neq is the exact negation of the same normalized test, so Int 1 against Double 1.0 is
    // neither unequal nor a type error.
    if (operator == "eq") equal else !equal
  }
  "gt", "lt", "gte", "lte" -> {
    // Because asNumber maps null to 0.0, an unset variable compared with gt against literal -1
    // evaluates true rather than failing.
    val left = asNumber(resolveOperand(condition.getValue("left").jsonObject, state), operator)
    val right = asNumber(resolveOperand(condition.getValue("right").jsonObject, state), operator)
    when (operator) {
      "gt" -> left > right
      "lt" -> left < right
      "gte" -> left >= right
      else -> left <= right
    }
  }
  else -> throw ConditionTypeException("unknown operator '$operator'")
}

/**
 * A literal key is checked first, so an operand carrying both keys uses the literal. For
 * "relationship.mira" the domain is "relationship" and the id "mira"; with no dot both substrings
 * are the whole name, which then falls through to the variables map under that full name.
 */
private fun resolveOperand(operand: JsonObject, state: ScenarioState): Any? {
  operand["literal"]?.let { return literalValue(it.jsonPrimitive) }
  val variable = operand.getValue("variable").jsonPrimitive.content
  val domain = variable.substringBefore('.')
  val id = variable.substringAfter('.')
  return when (domain) {
    "relationship" -> state.relationships[id] ?: 0 // unset relationship defaults to 0
    "inventory" -> state.inventory[id] ?: 0 // absent item has quantity 0
    else -> state.variables[variable] // unset variable resolves to null
  }
}

/**
 * Int is tried before Double, so 80 stays Int, 80.5 becomes Double, and 80.0 fails the Int parse
 * and becomes Double; anything not boolean or numeric keeps its text.
 */
private fun literalValue(primitive: JsonPrimitive): Any = primitive.booleanOrNull
  ?: primitive.intOrNull
  ?: primitive.doubleOrNull
  ?: primitive.content

// Integer and double compare numerically: JSON 80.0 authored against an int
// relationship 80 is the same number.
private fun normalizedEquals(left: Any?, right: Any?): Boolean = when {
  left is Int && right is Double -> left.toDouble() == right
  left is Double && right is Int -> left == right.toDouble()
  else -> left == right
}

/**
 * Shared by ordering comparisons and increment_variable, so both reject the same non-numeric
 * values.
 */
private fun asNumber(value: Any?, operator: String): Double = when (value) {
  null -> 0.0 // a missing value counts as 0
  is Int -> value.toDouble()
  is Double -> value
  is Boolean -> throw ConditionTypeException("operator '$operator' requires numbers, got boolean $value")
  else -> throw ConditionTypeException("operator '$operator' requires numbers, got '$value'")
}

/**
 * Applies one `Effect` to [state]. Only the whitelisted `op`s execute; any
 * other op throws [ForbiddenEffectException].
 */
fun applyEffect(effect: JsonObject, state: ScenarioState) {
  // A missing op key gives null, which reaches ForbiddenEffectException as the op text.
  when (val op = effect["op"]?.jsonPrimitive?.content) {
    "set_variable" -> state.variables[effect.getValue("variable").jsonPrimitive.content] =
      literalValue(effect.getValue("value").jsonPrimitive)
    "increment_variable" -> {
      val variable = effect.getValue("variable").jsonPrimitive.content
      // An unset variable starts from 0, so the first increment by 2 stores 2.
      val current: Any = state.variables[variable] ?: 0
      val by = asNumber(literalValue(effect.getValue("by").jsonPrimitive), "increment")
      val incremented = when (current) {
        is Int -> current.toDouble()
        is Double -> current
        else -> throw ConditionTypeException("increment_variable on non-numeric '$variable' ($current)")
      } + by
      state.variables[variable] = if (incremented == floor(incremented)) incremented.toInt() else incremented
    }
    "set_relationship" -> state.relationships[effect.getValue("character_id").jsonPrimitive.content] =
      effect.getValue("value").jsonPrimitive.intOrNull
      ?: throw ConditionTypeException("set_relationship value must be an integer")
    "add_inventory_item" -> {
      val itemId = effect.getValue("item_id").jsonPrimitive.content
      // A missing or non-integer quantity falls back to 1.
      val quantity = effect["quantity"]?.jsonPrimitive?.intOrNull ?: 1
      state.inventory[itemId] = (state.inventory[itemId] ?: 0) + quantity
    }
    "remove_inventory_item" -> {
      val itemId = effect.getValue("item_id").jsonPrimitive.content
      val quantity = effect["quantity"]?.jsonPrimitive?.intOrNull ?: 1
      val remaining = (state.inventory[itemId] ?: 0) - quantity
      // Counts that reach zero or below are dropped instead of stored, so removing 3 from a stock
      // of 2, or from an absent item, leaves no entry and the resolver then reports 0.
      if (remaining > 0) state.inventory[itemId] = remaining else state.inventory.remove(itemId)
    }
    "unlock_scene" -> state.unlockedScenes.add(effect.getValue("scene_id").jsonPrimitive.content)
    "unlock_episode" -> state.unlockedEpisodes.add(effect.getValue("episode_id").jsonPrimitive.content)
    "record_story_choice" -> state.storyChoices[effect.getValue("choice_id").jsonPrimitive.content] =
      effect.getValue("value").jsonPrimitive.content
    "record_learning_evidence" -> state.learningEvidence.add(
      effect.getValue("construction_id").jsonPrimitive.content to
        effect.getValue("event_type").jsonPrimitive.content,
    )
    "schedule_review" -> state.scheduledReviews.add(
      effect.getValue("construction_id").jsonPrimitive.content,
    )
    else -> throw ForbiddenEffectException(op)
  }
}

/** Applies an effect list in order (an absent list is a no-op). */
fun applyEffects(effects: JsonArray?, state: ScenarioState) {
  // Effects run one by one with no rollback, so if one throws, the effects before it stay applied.
  effects?.forEach { applyEffect(it.jsonObject, state) }
}
