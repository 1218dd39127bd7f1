/*
 * Tracks the program's startup and shutdown phase, which arrives as an integer code through the
 * functor that NNGInterface registers with AndroidGo, and runs callbacks queued for each phase.
 * Callers queue Runnables with waitForPhase. When syncPhase reaches a phase, it records it, copies
 * that phase's tasks, drops the one-shot tasks from the queue and runs the copy in ascending order
 * outside the lock. The singleton is created lazily and cleared when the engine stops, so a later
 * getInstance builds a fresh one starting at NOT_STARTED with empty queues.
 */
package com.cyvotor.program;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgramPhases {

	private static ProgramPhases sInstance = null;

	public static synchronized ProgramPhases getInstance() {
		if (sInstance == null) {
			sInstance = new ProgramPhases();
			// The engine-stopped callback is registered each time a new instance is created.
			ServerRunner.addEngineStoppedCallback(new Runnable() {
				@Override
				public void run() {
					sInstance = null;
				}
			});
		}
		return sInstance;
	}

	private ProgramPhases() {
		// Every phase gets an empty list up front, so addTask can append without a null check.
		Phase[] phases = Phase.values();
		int n = phases.length;
		for (int i = 0; i < n; ++i) {
			mTasks.put(phases[i], new ArrayList<Task>());
		}
	}

	public enum Phase {
		/**
		 * Codes are compared by value, and a phase counts as reached once the current code is
		 * equal or higher. For example, CONTENT_READY(60) is reached once the phase is
		 * UI_READY(80).
		 */
		NOT_STARTED(0), PREINIT(10), FILESYSINIT(20), CONFIG_READY(30), STARTUP(40),
		LANGUAGE_READY(50), CONTENT_READY(60), PREPARE_FOR_UI(70), UI_READY(80),
		RUNNING(90), CLOSE_SIGNAL(100), NO_MORE_INPUT(110);

		public static Phase fromCode(int code) {
			Phase[] phases = values();
			int n = phases.length;
			for (int i = 0; i < n; ++i) {
				final Phase phase = phases[i];
				if (phase.mCode == code) {
					return phase;
				}
			}
			// NNGInterface.syncPhase catches this exception and logs it, so an unknown code leaves
			// the current phase unchanged.
			throw new RuntimeException(String.format("No phase exists for code: %d", code));
		}

		public int getCode() {
			return mCode;
		}

		Phase(final int code) {
			mCode = code;
		}

		private final int mCode;
	}

	private ProgramPhases.Phase mPhase = Phase.NOT_STARTED;
	private Map<Phase, List<Task>> mTasks = new HashMap<Phase, List<Task>>();

	private static class Task implements Comparable<Task> {
		public Runnable task;
		public int order;
		public final boolean callAlways;

		Task(Runnable task, final int order, final boolean callAlways) {
			this.task = task;
			this.order = order;
			this.callAlways = callAlways;
		}

		public int compareTo(Task other) {
			// A smaller order runs first. Tasks with equal order keep their queueing order, since
			// Collections.sort is stable.
			return this.order - other.order;
		}
	}

	private void runTasks(List<Task> tasks) {
		for (Task task : tasks) {
			task.task.run();
		}
	}

	private void syncPhase(Phase phase) {
		DebugLogger.D4("ProgramPhases", "Program phase reached: " + phase.toString());
		synchronized (this) {
			mPhase = phase;
		}
		List<Task> tasks = null;
		synchronized (mTasks) {
			List<Task> l = mTasks.get(phase);
			if (l != null) {
				// The tasks are copied so they run without holding the lock. callAlways tasks stay
				// queued and run again every time this phase is synced.
				tasks = new ArrayList<Task>(l);
				// The loop walks backwards so that removing an index doesn't shift the entries
				// still to be visited.
				for (int i = l.size() - 1; i >= 0; --i) {
					final Task task = l.get(i);
					if (!task.callAlways) {
						l.remove(i);
					}
				}
			}
		}
		if (tasks != null) {
			Collections.sort(tasks);
			runTasks(tasks);
		}
	}

	public synchronized Phase getPhase() {
		return mPhase;
	}

	private void addTask(Phase phase, Runnable task, final int order,
			final boolean callAlways) {
		synchronized (mTasks) {
			mTasks.get(phase).add(new Task(task, order, callAlways));
		}
	}

	/**
	 * If the phase is already reached the task runs at once on the calling thread, and is queued
	 * only when callAlways. The check and the queueing hold the task list's lock, under which
	 * syncPhase takes the tasks of the phase it has set, so a task is never queued after them.
	 */
	public void waitForPhase(Phase phase, final boolean callAlways,
			final int order, Runnable task) {
		boolean reachedPhase;
		synchronized (mTasks) {
			synchronized (this) {
				reachedPhase = mPhase.getCode() >= phase.getCode();
			}
			if (!reachedPhase || callAlways) {
				addTask(phase, task, order, callAlways);
			}
		}
		if (reachedPhase) {
			task.run();
		}
	}

	public void waitForPhase(Phase phase, final boolean callAlways, Runnable task) {
		// Uses order 100, so these tasks run after any task in the same phase that has a lower
		// order.
		waitForPhase(phase, callAlways, 100, task);
	}

	private class NNGInterface {
		NNGInterface() {
			AndroidGo.getInstance().registerFunctor("android.program_phases.sync",
					this, "syncPhase");
		}

		@SuppressWarnings("unused")
		public void syncPhase(int phaseCode) {
			try {
				ProgramPhases.this.syncPhase(Phase.fromCode(phaseCode));
			} catch (RuntimeException e) {
				DebugLogger.D1("ProgramPhases", "Exception while synchronizing phase.", e);
			}
		}
	}

	/**
	 * Created with each instance, so the sync functor is registered as soon as the singleton is
	 * built.
	 */
	private NNGInterface mInterface = new NNGInterface();
}
