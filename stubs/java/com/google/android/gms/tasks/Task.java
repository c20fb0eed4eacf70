/* Stand-in for Google Play services (sign-in, Games, Drive, Tasks), which no registry here serves. */
package com.google.android.gms.tasks;

import android.app.Activity;

/** A task that is complete as soon as it exists: it holds either its result or its failure. */
public class Task<TResult>
{
	private final TResult m_result;
	final Exception m_exception;

	Task(TResult result, Exception exception)
	{
		m_result = result;
		m_exception = exception;
	}

	public boolean isSuccessful()
	{
		return m_exception == null;
	}

	public TResult getResult()
	{
		if (m_exception != null)
		{
			// The real Task throws a RuntimeExecutionException here, not an IllegalStateException.
			throw new IllegalStateException(m_exception);
		}
		return m_result;
	}

	/**
	 * Runs the listener at once, inside this call, while the real Task calls it later on the main
	 * thread, even when it is already complete.
	 */
	public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener)
	{
		listener.onComplete(this);
		return this;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener)
	{
		if (isSuccessful())
		{
			listener.onSuccess(m_result);
		}
		return this;
	}

	public Task<TResult> addOnFailureListener(OnFailureListener listener)
	{
		if (!isSuccessful())
		{
			listener.onFailure(m_exception);
		}
		return this;
	}
}
