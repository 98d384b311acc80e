/*
 * Holds a single process-wide list of pending BaseTask objects. Tasks register themselves on
 * construction and leave through clear or one of the pop methods. Every list operation is
 * synchronized on the instance, and searches run from the newest entry backwards.
 */
package fentario.android.asyntask;

import java.util.ArrayList;

public class AsynTaskProxy {
	private static AsynTaskProxy ins = null;
	private ArrayList<BaseTask> tasks = null;

	private AsynTaskProxy() {
		tasks = new ArrayList<BaseTask>();
	}

	public static AsynTaskProxy i() {
		if (ins == null)
			ins = new AsynTaskProxy();
		return ins;
	}

	/**
	 * Returns null for a negative id. Because the scan runs from the end, the most recently added
	 * task with that id is removed and returned.
	 */
	public final synchronized BaseTask popTask(int id) {
		if (id < 0)
			return null;

		BaseTask tk = null;
		for (int i = tasks.size() - 1; i >= 0; i--) {
			tk = tasks.get(i);
			if (tk.getId() == id) {
				tasks.remove(i);
				return tk;
			}
		}
		return null;
	}

	public final synchronized BaseTask getTask(int id) {
		if (id < 0)
			return null;

		for (BaseTask task : tasks) {
			if (task.getId() == id)
				return task;
		}
		return null;
	}

	/**
	 * Last in, first out: removes and returns the newest task, or null when the list is empty.
	 */
	public final synchronized BaseTask popTask() {
		BaseTask task = null;
		int cnt = tasks.size();

		if (cnt > 0) {
			task = tasks.get(cnt - 1);
			tasks.remove(cnt - 1);
		}

		return task;
	}

	/**
	 * Removes and returns the newest task of the given type, or null if none matches.
	 */
	public final synchronized BaseTask popTaskByType(int tp) {
		BaseTask task = null;
		int cnt = tasks.size();

		if (cnt > 0) {
			for (int i = cnt - 1; i >= 0 ; i--) {
				task = tasks.get(i);
				if (task.getType() == tp) {
					tasks.remove(i);
					return task;
				}
			}
		}

		return null;
	}

	public final synchronized void addTask(BaseTask tk) {
		tasks.add(tk);
	}

	public final synchronized void clearAll() {
		tasks.clear();
	}
}
