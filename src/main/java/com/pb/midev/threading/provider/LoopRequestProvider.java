/*
 * Replays a rewindable provider for a set number of passes, and treats null from the base as the
 * end of a pass.
 */
package com.pb.midev.threading.provider;

import com.pb.midev.threading.IRequestProvider;
import com.pb.midev.threading.IRewindableRequestProvider;

public final class LoopRequestProvider<T> implements IRequestProvider<T> {

	private final int                     		m_numberOfLoop;
  	private IRewindableRequestProvider<T> 		m_baseProvider;
  	private int                           		m_counter;
	
	public LoopRequestProvider(final IRewindableRequestProvider<T> baseProvider, final int numberOfLoop) {
		m_numberOfLoop = numberOfLoop;
		m_baseProvider = baseProvider;
		// Counts passes started, so the first pass is counted before any request is drawn.
		m_counter = 1;
	}
	
	@Override
	public T next() {

		T request = m_baseProvider.next();

		if ( request == null ){
			// A non-positive loop count means looping without end
			if(m_numberOfLoop > 0 && m_counter >= m_numberOfLoop){
				return null;
			}
			
			m_baseProvider.rewind();
			++m_counter;
			// Drawing right after the rewind means callers never see null between passes.
			request = m_baseProvider.next();
		}
		
		return request;
	}

	@Override
	public void close() {
		m_baseProvider.close();
	}

}
