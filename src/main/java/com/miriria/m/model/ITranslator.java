/*
 * Turns any enum constant into a string for display.
 */
package com.miriria.m.model;

public interface ITranslator {
	public<E extends Enum> String enumToString(E enu);
}
