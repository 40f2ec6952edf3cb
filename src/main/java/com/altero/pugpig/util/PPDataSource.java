package com.altero.pugpig.util;

import android.util.SparseIntArray;

import com.android.internal.util.Predicate;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.data_source_filter.KGFilteredImageStore;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

import java.net.URL;
import java.util.ArrayList;

/**
 * A filtered view that hides hidden and shuffle pages, then injects shuffle pages back into the
 * filtered order at computed gaps.
 */
public class PPDataSource extends KGFilteredDataSource {

	public final static String uniquePageTokenKey	= "PPUniquePageToken";
	
	private final static String displayScheme		= "http://schema.pugpig.com/display";
	
	private PPDataSource(DocumentDataSource dataSource, FilterPredicate filterPredicate) {
		super(dataSource, filterPredicate);
	}

	private static PPDataSource dataSourceWithPredicate(DocumentDataSource dataSource, final Predicate<Dictionary> predicate) {

		return new PPDataSource(dataSource, new KGFilteredDataSource.FilterPredicate() {
			public boolean apply(DocumentExtendedDataSource dataSource, int page) {
				if (PPDataSourceUtils.shouldHidePageNumber(dataSource, page))
					return false;
				
				if (predicate != null) {
					Dictionary properties = dataSource.propertiesForPageNumber(page);
					if (properties != null) {
						// The unique page token is stored in the properties before the predicate
						// runs, so predicates can match on uniquePageTokenKey.
						properties.setObject(PPUniquePageToken.uniquePageTokenForPageNumber(page, dataSource), uniquePageTokenKey);
						return predicate.apply(properties);
					}
				}
				
				return true; 
			}
		});
	}

	public static PPDataSource dataSourceWithPredicateAndTargetPage(DocumentDataSource dataSource, final Predicate<Dictionary> predicate, URL targetPage, int shuffleGap, URL originalURL) {
		PPDataSource filteredDataSource = dataSourceWithPredicate(dataSource, predicate);
		return injectedDataSourceForDataSource(filteredDataSource, dataSource, targetPage, shuffleGap, originalURL);
	}
	
	/**
	 * Inserting shifts every later filtered index by one, so the whole reverse map is rebuilt
	 * instead of patched.
	 */
	private void injectPageNumber(int originalPageNumberIndex, int filteredPageNumberIndex) {		
		// insert the new item at the given index of the filteredToOriginal mapping,
		// then recreate and populate the reverse mapping
		mFilteredToOriginalPageNumbers.add(filteredPageNumberIndex, originalPageNumberIndex);
		int size = mFilteredToOriginalPageNumbers.size();
		mOriginalToFilteredPageNumbers = new SparseIntArray(size);
		for (int i = 0; i < size; i++){
			mOriginalToFilteredPageNumbers.put(mFilteredToOriginalPageNumbers.get(i), i); 
		}
	}
	

	public int shuffleGapForPageNumber(int page) {
		return shuffleForPageNumber(this, page);
	}
	
	public int pageNumberForUrl(URL url) {
		String	urlPath		= url.getPath();
		String	urlQuery	= url.getQuery();
		
		// Path and query are compared case-insensitively. A null query only matches another null
		// query.
		for (int page = 0; page < numberOfPages(); page++) {
			URL cmpUrl = mSource.urlForPageNumber(getOriginalPageNumber(page));
			
			if (cmpUrl != null) {
				if (cmpUrl.getPath().equalsIgnoreCase(urlPath)) {
					String cmpUrlQuery = cmpUrl.getQuery();

					// If both queries are null or have the same value
					if ((urlQuery == null && cmpUrlQuery == null) || (cmpUrlQuery != null && cmpUrlQuery.equalsIgnoreCase(urlQuery))) 
						return page; 
				}
			}
		}

		return -1;
	}
	
	/**
	 * The shuffle page after originalShufflePage, or after page 0, goes in first, gap pages past
	 * the target page. Each later insert uses the gap of the page just injected (at least 2), and
	 * injection stops once the position wraps back to the origin.
	 */
	private static PPDataSource injectedDataSourceForDataSource(PPDataSource filteredDataSource, DocumentDataSource originalDataSource, URL targetPage, int startShuffleGap, URL originalShufflePage) {
		
		if (originalDataSource instanceof DocumentExtendedDataSource) {
			DocumentExtendedDataSource eds = (DocumentExtendedDataSource)originalDataSource;
			// An empty filtered source has nothing to space pages against, and the modulo below
			// would divide by zero.
			if (filteredDataSource.numberOfPages() > 0) {

				// Find the *slot* we will injecting (in this case page Z):
				// W, X, Y, [Z], next_shuffle_barrier, ..., [?] 
				int shuffleablePageNumber = (originalShufflePage != null) ? eds.pageNumberForURL(originalShufflePage) : -1;
				if (shuffleablePageNumber == -1)
					shuffleablePageNumber = 0; 
				shuffleablePageNumber = nextShuffleablePageNumber(eds, shuffleablePageNumber);
				if (shuffleablePageNumber != -1) {
				
					// Overwrite gap with from origin if not set
					if (startShuffleGap < 0) 
						startShuffleGap = shuffleForPageNumber(eds, shuffleablePageNumber);
					
					// Find the *origin point* (in this case after page W):
					// W, [X], Y, Z, next_shuffle_barrier, ..., [?] 
					int shuffleStartPageNumber = (targetPage != null) ? filteredDataSource.pageNumberForURL(targetPage) : -1;
					if (shuffleStartPageNumber == -1)
						shuffleStartPageNumber = 0;		// default origin point is set to offset 0

					// We have to stop injecting when we wrap (overflow)
					// Wrap is at numberOfPages
					// The stopping point is shuffleStartPageNumber
					// W, X, Y, Z, [next_shuffle_barrier], ..., [?] 
									
					int		pageNumber	= shuffleStartPageNumber;
					int		gap			= startShuffleGap;
					boolean	wrapped		= false;
					
					// numberOfPages grows by one with each injection, so wraps are measured
					// against the current size. Example: 5 pages, origin 1, gap 3 gives 4, then
					// the gap of the next shuffle page is added from there.
					while (true) {	 
						// enforce minimum of 1 for gap
						if (gap == 0) {
							// A gap of 0 would inject over and over at the same spot without
							// moving toward the wrap.
							gap = 1;
						}
						
						pageNumber += gap;
						// We did wrap (when gap is too big)
						if (pageNumber >= filteredDataSource.numberOfPages()) {
							pageNumber %= filteredDataSource.numberOfPages();
							wrapped = true;
						}
						
						// if we wrapped past the origin point, then stop injecting
						if (wrapped && pageNumber >= shuffleStartPageNumber)
							break;
						
						filteredDataSource.injectPageNumber(shuffleablePageNumber, pageNumber);
						// Each injection grows the source by one page, so a later gap under 2
						// would never move toward the wrap.
						gap					= Math.max(2, shuffleForPageNumber(eds, shuffleablePageNumber));
						shuffleablePageNumber = nextShuffleablePageNumber(eds, shuffleablePageNumber);
					}
				}
			}
		}	
		
		return filteredDataSource;
	}

	
	/**
	 * Cycles through pages after afterPageNumber, wrapping to 0, and returns -1 after a full loop
	 * with no shuffle page. The starting page itself is checked last, so it can be returned.
	 */
	private static int nextShuffleablePageNumber(DocumentExtendedDataSource dataSource, int afterPageNumber) {

		int p = afterPageNumber;

		while (true) {
			if (++p >= dataSource.numberOfPages())
				p =  0;
			
			if (shuffleForPageNumber(dataSource, p) != -1)
				return p;
			
			if (p == afterPageNumber)
				return -1;
		}
	}

	/**
	 * Reads the number after the first "shuffle:" display property. Returns -1 when there is none.
	 */
	public static int shuffleForPageNumber(DocumentExtendedDataSource dataSource, int pageNumber) {
		int value = -1;
		ArrayList<String> displayProperties = dataSource.propertiesForPageNumber(pageNumber, displayScheme);
		if (displayProperties != null) {
			for (String property:displayProperties) {
				if (property.startsWith("shuffle:")) {
	    			value = StringUtils.stringIntegerValue(property.substring(8));
	    			break;
	    		}
			}
		}
		return value;
	}
	
	public DocumentImageStore filteredImageStoreFromOriginal(DocumentImageStore originalImageStore) {
		return new KGFilteredImageStore(originalImageStore, this);
	}
}
