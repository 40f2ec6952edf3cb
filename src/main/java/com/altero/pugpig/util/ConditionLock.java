package com.altero.pugpig.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with one condition: await() releases the lock until another thread calls signalAll()
 * while holding it.
 */
public class ConditionLock {
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition condition = lock.newCondition();

	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}

	/**
	 * The caller must hold the lock. Interrupts are ignored while waiting, and a wake-up should be
	 * followed by rechecking the awaited state.
	 */
	public void await() {
		condition.awaitUninterruptibly();
	}

	public void signalAll() {
		condition.signalAll();
	}
}
