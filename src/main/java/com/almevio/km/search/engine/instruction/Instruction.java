/*
 * Marker type for index work items that an executor queue can run.
 */
package com.almevio.km.search.engine.instruction;

public interface Instruction extends Runnable {

}
