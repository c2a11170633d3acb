/*
 * Holds a connection state, a single pending-event slot, a Bridge reference and a list of
 * DelayThread workers. A fair one-permit semaphore guards them, and callers acquire and release it
 * explicitly. Only getState enforces the lock. It checks that the permit is taken but not who took
 * it. startWorker appends a worker, starts it and makes it the active one. stopAll interrupts
 * every worker and marks it finished, keeping it in the list so that isStopped still works.
 */
package app.api;

import com.ralrotec.android.iot.Bridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

public class StateMachine {
	public Bridge bridge;
	public State state;
	public ThreadList workers;
	public int pendingEvent;
	/**
	 * Position of the most recently started worker, set to -1 by stopAll.
	 */
	public int activeIndex;
	public final Semaphore lock = new Semaphore(1, true);
	public final Semaphore tunReleaseSemaphore = new Semaphore(1, true);

	public void stopAll() {
		this.activeIndex = -1;
		// Workers stay in the list, so indices handed out earlier stay valid for isStopped.
		Iterator<DelayThread> iterator = this.workers.threads.iterator();
		while (iterator.hasNext()) {
			DelayThread worker = iterator.next();
			worker.interrupt();
			worker.finished = true;
		}
	}

	public int startWorker(int delayMillis) {
		if (this.workers.threads == null)
			this.workers.threads = new ArrayList<DelayThread>();
		DelayThread worker = new DelayThread();
		// The new worker's index is the list size before adding. For example, with two workers
		// already present, the new one gets index 2.
		int index = this.workers.threads.size();
		worker.delayMillis = delayMillis;
		worker.finished = false;
		this.workers.threads.add(worker);
		// The worker is started only after it is in the list, so isStopped(index) can be called
		// straight away.
		this.workers.threads.get(index).start();
		this.activeIndex = index;

		return this.activeIndex;
	}

	/**
	 * index must be an index returned by startWorker.
	 */
	public boolean isStopped(int index) {
		return this.workers.threads.get(index).finished;
	}

	public enum State {
		INIT, WAIT_S, WAIT_VERIFY, WAIT_T, OPEN, CLOSE, RECONNECT_WAIT_DATA, RECONNECT_WAIT_CONNECTIVITY, EXIT
	}

	/**
	 * Initialisation runs under the lock, which is released in finally so the machine starts with
	 * its permit free.
	 */
	public StateMachine() {
		try {
			acquireLock();
			state = State.INIT;
			pendingEvent = -1;
			workers = new ThreadList();
		} catch (InterruptedException e) {
		} finally {
			try {
				this.lock.release();
			} catch (Exception e) {
			}
		}
	}

	public void setState(State state) {
		this.state = state;
	}

	public void setBridge(Bridge bridge) {
		this.bridge = bridge;
	}

	public Bridge getBridge() {
		return this.bridge;
	}

	public void setPendingEvent(int event) {
		this.pendingEvent = event;
	}

	public int takePendingEvent() {
		int event = this.pendingEvent;
		// Resetting to -1 makes each event readable once, and -1 means no event is pending.
		this.pendingEvent = -1;
		return event;
	}

	// The caller must hold the lock (no permits left) to read the state.
	public State getState() throws IllegalAccessException {
		// For example, after acquireLock the permit count is 0, so the state is returned. With the
		// permit free, the call throws instead.
		if (this.lock.availablePermits() == 0)
			return this.state;

		throw new IllegalAccessException("FSM.getState() was called without a lock");
	}

	public void acquireLock() throws InterruptedException {
		this.lock.acquire();
	}

	/**
	 * Must be paired with acquireLock. Semaphore.release adds a permit even if none was taken,
	 * after which getState refuses while the lock is held.
	 */
	public void releaseLock() {
		try {
			this.lock.release();
		} catch (Exception e) {
		}
	}

	public String toString() {
		// Reports locked whenever no permit is free, whichever thread holds it.
		return StateMachine.class.getName() + "[State: " + this.state.name() + ", locked: " + (this.lock.availablePermits() == 0 ? "true" : "false") + "]";
	}
}
