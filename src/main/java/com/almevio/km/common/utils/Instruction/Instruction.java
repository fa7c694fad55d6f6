package com.almevio.km.common.utils.Instruction;

public abstract interface Instruction extends Runnable{

}
