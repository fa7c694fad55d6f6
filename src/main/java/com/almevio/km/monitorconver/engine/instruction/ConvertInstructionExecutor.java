/*
 * Buffers conversion instructions in an in-memory queue and hands them to a fixed pool of 50
 * threads. Callers enqueue with addInstruction, drain with buildIndex, and discard waiting work
 * with clear.
 */
package com.almevio.km.monitorconver.engine.instruction;

import com.almevio.km.common.utils.Instruction.Instruction;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConvertInstructionExecutor {
    private static final Logger log = LoggerFactory.getLogger(ConvertInstructionExecutor.class);
    /** 最大线程数（单机 50 个） */
    private static final int MAX_THREAD = 50;
    /** 线程池 执行转换任务 */
    ExecutorService pool = Executors.newFixedThreadPool(MAX_THREAD);
    /** 缓存队列 */
    private Queue<Instruction> fileQueue;

    /**
     * 获取队列
     *
     * @return
     */
    private Queue<Instruction> getQueue() {
        // Created on first use; a ConcurrentLinkedQueue lets adds and polls come from different
        // threads.
        if (fileQueue == null) {
            fileQueue = new ConcurrentLinkedQueue<>();
        }
        return fileQueue;
    }

    /**
     * 缓存文件转换指令到内存中，由线程池去转换
     */
    public void buildIndex() {
        while (!fileQueue.isEmpty()) {
            Instruction instruction = fileQueue.poll();
            try {
                // The Thread wrapper serves only as a Runnable that the pool thread runs. The 100
                // ms pause spaces out submissions, so draining 20 instructions takes about 2
                // seconds.
                pool.execute(new Thread(instruction));
                Thread.sleep(100);
            } catch (Exception e) {
                // A failure is printed and draining continues.
                e.printStackTrace();
            }
        }
    }

    /**
     * 增加转换指令
     * @param instruction 转化指令
     */
    public void addInstruction(Instruction instruction){
        Queue<Instruction> queue = this.getQueue();
        queue.add(instruction);
    }

    /**
     * 清空缓存的队列
     */
    public void clear() {
        Queue<Instruction> queue = getQueue();
        if (queue != null) {
            queue.clear();
            log.debug("清空持久化指令队列！");
        }
    }
}
