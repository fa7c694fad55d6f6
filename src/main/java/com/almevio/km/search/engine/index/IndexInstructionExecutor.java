/*
 * A process-wide static queue of index instructions plus a single-thread pool that runs them one
 * at a time, in the order they were drained. Callers add instructions and then call buildIndex,
 * which hands everything queued so far to the pool.
 */
package com.almevio.km.search.engine.index;

import com.almevio.km.common.utils.Instruction.Instruction;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexInstructionExecutor {

	private static final Logger log = LoggerFactory.getLogger(IndexInstructionExecutor.class);
	/**
	 * With one worker thread, tasks from this executor never overlap.
	 */
	private static ExecutorService pool = Executors.newSingleThreadExecutor();

	private static Queue<Instruction> fileQueue;

	private static Queue<Instruction> getQueue() {
		if (fileQueue == null) {
			fileQueue = new ConcurrentLinkedQueue<>();
		}
		return fileQueue;
	}

	public static void addInstruction(Instruction instruction) {
		getQueue().add(instruction);
	}

	public static void clear() {
		Queue<Instruction> queue = getQueue();
		if (queue != null) {
			queue.clear();
			log.debug("{}","清空持久化指令队列！");
		}
	}

	public static void buildIndex() {
		Queue<Instruction> queue = getQueue();
		// The loop returns once the instructions are submitted, not once they have run.
		while (!queue.isEmpty()) {
			Instruction instruction = queue.poll();
			try {
				pool.execute(instruction);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
