/*
 * Stops handing out requests after a fixed time. A one-shot Timer task sets a flag once
 * durationInMillis has passed, and from then on next returns null without asking the base
 * provider.
 */
package com.pb.midev.threading.provider;

import com.pb.midev.threading.IRequestProvider;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TimeBoundedProvider<T> implements IRequestProvider<T> {

	private final IRequestProvider<T> m_baseProvider;
	
	/**
	 * Atomic because the timer thread writes the flag while the caller's thread reads it.
	 */
	private final AtomicBoolean m_stopExecution = new AtomicBoolean(false);
	private final Timer m_timer = new Timer();
	
	public TimeBoundedProvider(final IRequestProvider<T> baseProvider, final long durationInMillis) {
		m_baseProvider = baseProvider;
		// The clock starts at construction, not at the first call to next.
		m_timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				m_stopExecution.set(true);
			}
		}, durationInMillis);
	}
	
	@Override
	public T next() {
		if(m_stopExecution.get()){
			return null;
		}

		return m_baseProvider.next();
	}

	@Override
	public void close() {
		m_baseProvider.close();
		// Cancelling ends the timer's background thread.
		m_timer.cancel();
	}
}
