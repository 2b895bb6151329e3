/*
 * Base for jobs that WorkerThread creates by class name: init keeps the parameter map for work,
 * which returns a result code.
 */
package com.weldatra.worker;

import java.util.HashMap;

public abstract class WorkerBase {
	protected WorkerBase() {}

	public void init(HashMap<String, Object> paramMap) throws Exception {
		this.paramMap = paramMap;
	}

	protected HashMap<String, Object> paramMap;

	public abstract int work();
}
