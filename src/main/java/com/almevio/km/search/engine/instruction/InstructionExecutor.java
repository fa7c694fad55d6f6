/*
 * A Spring-managed queue of instructions that is drained into a ten-thread pool. Instructions
 * added by any caller wait until the next buildIndex call submits them.
 */
package com.almevio.km.search.engine.instruction;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class InstructionExecutor {

	private static final Logger log = LoggerFactory.getLogger(InstructionExecutor.class);
	private static final int MAX_THREAD = 10;

	/**
	 * Up to ten instructions may run at the same time, so the order in which they finish is not
	 * fixed.
	 */
	ExecutorService pool = Executors.newFixedThreadPool(MAX_THREAD);

	private Queue<Instruction> fileQueue;

	private Queue<Instruction> getQueue() {
		if (fileQueue == null) {
			fileQueue = new ConcurrentLinkedQueue<>();
		}
		return fileQueue;
	}

	public void buildIndex() {
		Queue<Instruction> queue = getQueue();
		while (!queue.isEmpty()) {
			Instruction instruction = queue.poll();
			try {
				pool.execute(new Thread(instruction));
				// The 100 ms pause after each submission keeps the caller blocked while draining,
				// so five queued instructions take about half a second.
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void addInstruction(Instruction instruction) {
		getQueue().add(instruction);
	}

	public void clear() {
		Queue<Instruction> queue = getQueue();
		if (queue != null) {
			queue.clear();
			log.debug("{}","清空持久化指令队列！");
		}
	}

}
