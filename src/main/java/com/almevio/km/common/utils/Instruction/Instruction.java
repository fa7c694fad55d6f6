/*
 * Marks a unit of work as a Runnable with no extra members.
 */
package com.almevio.km.common.utils.Instruction;

public interface Instruction extends Runnable{

}
