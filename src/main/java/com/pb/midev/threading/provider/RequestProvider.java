/*
 * Hands out a list's items in order, then null once they are used up, which is the end signal the
 * other providers rely on.
 */
package com.pb.midev.threading.provider;

import com.pb.midev.threading.IRequestProvider;

import java.util.Iterator;
import java.util.List;

public final class RequestProvider<T> implements IRequestProvider<T> {

	private final Iterator<T> m_iterator;
	
	public RequestProvider(final List<T> requests) {
		m_iterator = requests.iterator();
	}

	@Override
	public T next() {
		if(!m_iterator.hasNext()){
			return null;
		}
		
		return m_iterator.next();
	}

	@Override
	public void close() {}

}
