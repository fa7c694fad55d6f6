/*
 * Declares a collector of Instruction objects that can be cleared and indexed.
 */
package com.almevio.km.common.utils.Instruction;

public interface InstructionExecutor {
	
	public void addInstruction(final Instruction instruction);
	
	public void clear();
	
	/**
	 * 建立索引，检索数据位置
	 */
	public void buildIndex();

}
