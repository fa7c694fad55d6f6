package com.almevio.km.common.utils.Instruction;

public abstract interface InstructionExecutor {
	
	public abstract void addInstruction(final Instruction instruction);
	
	public abstract void clear();
	
	/**
	 * 建立索引，检索数据位置
	 */
	public abstract void buildIndex();

}
