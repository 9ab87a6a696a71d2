/*
 * Tests the scenario runtime's condition evaluator and effect applier on JSON snippets and a
 * ScenarioState. Conditions are checked for and, or, not, eq, neq and lt. Relationships are read
 * through the relationship. prefix and variables by plain name, with an unset story variable and a
 * type mismatch as edge cases. Effects are checked for setting, incrementing and inventory
 * changes, for numbers staying Int until a fractional increment, and for rejection of an op
 * outside the whitelist.
 */
package com.tordavex.core.runtime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ContentRuntimeTest {
    private fun obj(text: String) = Json.parseToJsonElement(text).jsonObject
    private fun cond(text: String, state: ScenarioState = ScenarioState()) = evaluateCondition(obj(text), state)
    private fun effects(text: String, state: ScenarioState) = applyEffects(Json.parseToJsonElement(text).jsonArray, state)

    @Test
    fun conditionsCombineAndCompare() {
        val state = ScenarioState().apply { relationships["anna"] = 80; variables["flag"] = true }
        // The relationship is stored as Int 80 and compared with the literal 80.0, so eq must
        // compare numbers by value rather than by type.
        val isAnna80 = """{"operator":"eq","left":{"variable":"relationship.anna"},"right":{"literal":80.0}}"""
        assertTrue(cond(isAnna80, state))
        // "not" wraps "flag eq false", which is false because flag is true, so both operands of
        // "and" hold.
        assertTrue(cond("""{"operator":"and","operands":[$isAnna80,{"operator":"not","operand":{"operator":"eq","left":{"variable":"flag"},"right":{"literal":false}}}]}""", state))
        // With its single operand false, "or" yields false.
        assertFalse(cond("""{"operator":"or","operands":[{"operator":"neq","left":{"variable":"flag"},"right":{"literal":true}}]}""", state))
        // An unset value orders as 0 but is not eq to 0.
        assertTrue(cond("""{"operator":"lt","left":{"variable":"story.unset"},"right":{"literal":1}}"""))
        // Together with the lt check above, this means an unset value is not treated as 0 for
        // equality.
        assertFalse(cond("""{"operator":"eq","left":{"variable":"story.unset"},"right":{"literal":0}}"""))
        // Ordering a boolean against a number throws ConditionTypeException instead of returning
        // false.
        assertThrows(ConditionTypeException::class.java) {
            cond("""{"operator":"gt","left":{"variable":"flag"},"right":{"literal":1}}""", state)
        }
    }

    @Test
    fun effectsChangeStateWithinTheWhitelist() {
        val state = ScenarioState()
        // The variable n is set to 2, then incremented by 1.0. Then "key" is added once and three
        // are removed.
        effects("""[{"op":"set_variable","variable":"n","value":2},{"op":"increment_variable","variable":"n","by":1.0},
            {"op":"add_inventory_item","item_id":"key"},{"op":"remove_inventory_item","item_id":"key","quantity":3}]""", state)
        // 2 plus 1.0 gives 3 and stays an Int, because the sum is whole.
        assertEquals(3, state.variables["n"])
        // Removing more than is held leaves no entry for the item.
        assertTrue(state.variables["n"] is Int)
        assertFalse("key" in state.inventory)
        // A fractional step turns n into a Double: 3 plus 0.5 gives 3.5.
        effects("""[{"op":"increment_variable","variable":"n","by":0.5}]""", state)
        assertEquals(3.5, state.variables["n"])
        // An op outside the whitelist throws ForbiddenEffectException.
        assertThrows(ForbiddenEffectException::class.java) { effects("""[{"op":"grant_premium"}]""", state) }
    }
}
