/* Stand-in for Google Play services (sign-in, Games, Drive, Tasks), which no registry here serves. */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks
{
	public static <TResult> Task<TResult> forResult(TResult result)
	{
		return new Task<TResult>(result, null);
	}

	public static <TResult> Task<TResult> forException(Exception exception)
	{
		return new Task<TResult>(null, exception);
	}

	/** Tasks complete at once: returns the result, or throws the failure. */
	public static <TResult> TResult await(Task<TResult> task) throws ExecutionException
	{
		// Never blocks and works on any thread, while the real await throws when it is called on
		// the main thread.
		if (!task.isSuccessful())
		{
			throw new ExecutionException(task.m_exception);
		}
		return task.getResult();
	}
}
