/*
 * Caps a base provider at a fixed number of requests, then returns null as the end signal.
 */
package com.pb.midev.threading.provider;

import com.pb.midev.threading.IRequestProvider;

public class CountBoundedProvider<T> implements IRequestProvider<T> {

	private final IRequestProvider<T> 	m_baseProvider;
	private final long 					m_maxCount;
	private long                        m_count;
	
	public CountBoundedProvider(final IRequestProvider<T> baseProvider, final long requestCount) {
		m_baseProvider = baseProvider;
		m_maxCount = requestCount;
	}
	
	@Override
	public T next() {
		// The increment happens after the compare, so with requestCount 3 calls one to three
		// delegate and the fourth returns null.
		if(m_count++ < m_maxCount){
			return m_baseProvider.next();
		}
		
		return null;
	}

	@Override
	public void close() {
		m_baseProvider.close();
	}
}
