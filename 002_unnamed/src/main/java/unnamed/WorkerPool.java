/*
 * Fixed pool of ErrorLog workers, each started on its own thread by the constructor. Tasks wait in
 * a FIFO queue guarded by queueLock, and idle workers are listed under idleLock. submit queues a
 * task and wakes at most one idle worker, and workers pull tasks with takeTask. Workers report
 * themselves idle through markIdle.
 */
package unnamed;

import java.util.Vector;

public final class WorkerPool {

	public Vector queue;
	public Vector idleWorkers;
	private Object queueLock;
	private Object idleLock;
	private Vector workers;
	private int workerCount;

	public WorkerPool(int poolSize) {
		queue = new Vector();
		idleWorkers = new Vector();
		queueLock = new Object();
		idleLock = new Object();
		workers = new Vector();
		workerCount = poolSize;
		for (int i = 0; i < poolSize; i++) {
			ErrorLog worker = new ErrorLog(this, i);
			workers.addElement(worker);
			Thread thread = new Thread(worker);
			thread.start();
		}
	}

	public final boolean isIdle() {
		// True only when the queue is empty and at least workerCount workers are idle. For
		// example, with a pool of 3 and 2 idle workers the result is false.
		return !queue.isEmpty()?false:(idleWorkers.isEmpty()?false:(idleWorkers.size() >= workerCount));
	}

	public final void interruptAll() {
		for (int i = 0; i < workers.size(); i++) {
			ErrorLog worker = (ErrorLog) workers.elementAt(i);
			worker.stop();
		}
	}

	/**
	 * Besides emptying the queue, asks each worker to cancel its current task, while queueLock is
	 * still held.
	 */
	public final void clearQueue() {
		synchronized (queueLock) {
			queue.removeAllElements();
			for (int i = 0; i < workers.size(); i++) {
				ErrorLog worker = (ErrorLog) workers.elementAt(i);
				worker.cancelTask();
			}
		}
	}

	public final int submit(AudioInput task) {
		int queueSize;
		synchronized (queueLock) {
			queue.addElement(task);
			queueSize = queue.size();
		}
		int idleCount;
		ErrorLog worker = null;
		synchronized (idleLock) {
			// Only the first idle worker is picked. If none is idle, the task waits until a worker
			// next takes from the queue.
			if ((idleCount = idleWorkers.size()) > 0) worker = (ErrorLog)idleWorkers.elementAt(0);
		}
		if (worker != null) {
			// notify needs the worker's waitLock monitor. Marking the worker busy straight away
			// keeps the next submit from picking the same worker.
			synchronized (worker.waitLock) {
				worker.waitLock.notify();
				markBusy(worker);
			}
		}
		// The size includes the new task and is read while the lock is held.
		return queueSize;
	}

	public final void markIdle(ErrorLog worker) {
		synchronized (idleLock) {
			if (!idleWorkers.contains(worker)) idleWorkers.addElement(worker);
		}
	}

	public final void markBusy(ErrorLog worker) {
		synchronized (idleLock) {
			idleWorkers.removeElement(worker);
		}
	}

	/**
	 * Removes and returns the oldest task, or null when the queue is empty.
	 */
	public final AudioInput takeTask() {
		AudioInput task = null;
		synchronized (queueLock) {
			if (queue.size() > 0) {
				task = (AudioInput) queue.elementAt(0);
				queue.removeElementAt(0);
			}
		}
		return task;
	}
}
