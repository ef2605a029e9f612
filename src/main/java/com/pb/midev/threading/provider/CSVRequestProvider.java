/*
 * Turns each row of a UTF-8 CSV file into a request through a function the caller supplies, and
 * cycles through the file without end. The constructor parses the file at once, so an unreadable
 * file fails with IllegalArgumentException before any request is drawn. When next finds no records
 * left, it closes the parser and parses the file again from the top.
 */
package com.pb.midev.threading.provider;

import com.google.common.base.Function;
import com.pb.midev.threading.IRequestProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;

public final class CSVRequestProvider<T> implements IRequestProvider<T> {

	private final File 			          m_sourceFile;
	private final Function<CSVRecord, T>  m_requestCreator;
	private CSVParser                     m_parser;
	private Iterator<CSVRecord> 	      m_iterator;
	
	public CSVRequestProvider(final File sourceFile, final Function<CSVRecord, T> requestCreator) {
		m_requestCreator = requestCreator;
		m_sourceFile = sourceFile;
		createParser(sourceFile);
	}

	@Override
	public T next() {
		// Start over from the beginning of the file once all records are consumed
		if( !m_iterator.hasNext()){
			// Closing the spent parser before reparsing stops each pass from leaving a file handle
			// open.
			IOUtils.closeQuietly(m_parser);
			createParser(m_sourceFile);
		}
		
		return m_requestCreator.apply(m_iterator.next());
	}

	@Override
	public void close() {
		IOUtils.closeQuietly(m_parser);
	}
	
	private void createParser(final File sourceFile) {
		try {
			// withHeader() takes the first row as column names, so that row never reaches the
			// creator function.
			m_parser = CSVParser.parse(sourceFile, Charset.forName("UTF-8"), CSVFormat.DEFAULT.withHeader());
			m_iterator = m_parser.iterator();
		} catch (final IOException e) {
			throw new IllegalArgumentException("Unable to parse csv file: " + sourceFile , e);
		}
	}

}
