/*
 * Declares four enum constants: NEUTRAL, HOLD1, MARKED and HOLD2.
 */
package emp.hbu.daka;

public enum HoldState { NEUTRAL, HOLD1, MARKED, HOLD2 };
