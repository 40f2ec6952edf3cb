/*
 * Shows a subset of another document data source's pages as a continuous, zero-based page list and
 * keeps only the pages a predicate accepts. Each constructor scans the source once, in page order,
 * into a filtered-to-original list and an original-to-filtered sparse map. After that the mapping
 * never changes. Each per-page query turns the filtered number into the original one and passes
 * the call to the source. URL lookups map the result the other way. A static dispatcher fetches
 * Atom entries from feed sources or from other filtered sources, so filters can be nested.
 */
package com.altero.pugpig.data_source_filter;

import android.util.SparseIntArray;

import com.android.internal.util.Predicate;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KGFilteredDataSource implements DocumentExtendedDataSource {
    /**
     * The index is the filtered page number and the value is the original page number; the values
     * rise because the scan runs from page 0 upward.
     */
    protected final List<Integer> mFilteredToOriginalPageNumbers;
    protected final DocumentExtendedDataSource mSource;
    /**
     * Original pages that were filtered out have no key here.
     */
    protected SparseIntArray mOriginalToFilteredPageNumbers;

    /**
     * The source must also implement DocumentExtendedDataSource or the cast throws
     * ClassCastException. The predicate gets null entries when the source is neither an Atom feed
     * nor a filtered source.
     */
    public KGFilteredDataSource(DocumentDataSource source, com.android.internal.util.Predicate<AtomEntry> predicate) {
        mSource = (DocumentExtendedDataSource) source;
        mFilteredToOriginalPageNumbers = new ArrayList<>(source.numberOfPages());

        for (int i = 0; i < mSource.numberOfPages(); i++) {
            AtomEntry sourceEntry = sourceEntryForPageNumber(i);
            if (predicate.apply(sourceEntry) && !mFilteredToOriginalPageNumbers.contains(i))
                mFilteredToOriginalPageNumbers.add(i);
        }

        // Build the reverse lookup from original to filtered page numbers
        int newSize = mFilteredToOriginalPageNumbers.size();
        // For example, if a 5-page source keeps pages 1 and 3, the list is [1, 3] and this map
        // holds {1→0, 3→1}.
        mOriginalToFilteredPageNumbers = new SparseIntArray(newSize);
        for (int i = 0; i < newSize; i++) {
            Integer originalPageNum = mFilteredToOriginalPageNumbers.get(i);
            mOriginalToFilteredPageNumbers.put(originalPageNum, i);
        }
    }

    /**
     * In this variant the predicate gets the source and the original page number instead of an
     * Atom entry.
     */
    public KGFilteredDataSource(DocumentDataSource source, FilterPredicate predicate) {
        mSource = (DocumentExtendedDataSource) source;
        mFilteredToOriginalPageNumbers = new ArrayList<>(source.numberOfPages());

        for (int i = 0; i < mSource.numberOfPages(); i++) {
            if ((predicate.apply(mSource, i) && !mFilteredToOriginalPageNumbers.contains(i)))
                mFilteredToOriginalPageNumbers.add(i);
        }

        // Build the reverse lookup from original to filtered page numbers
        int newSize = mFilteredToOriginalPageNumbers.size();
        mOriginalToFilteredPageNumbers = new SparseIntArray(newSize);
        for (int i = 0; i < newSize; i++) {
            Integer originalPageNum = mFilteredToOriginalPageNumbers.get(i);
            mOriginalToFilteredPageNumbers.put(originalPageNum, i);
        }
    }
    /**
     * getOriginalPageNumber
     *
     * @param filteredPageNumber
     *          page number in the filtered data source
     * @return
     *      page number in the original data source, or -1 meaning the filtered page out of bounds
     */
    public int getOriginalPageNumber(int filteredPageNumber) {
        // A filtered number at or past the size gives -1, but a negative number makes the list
        // lookup throw.
        int result = -1;
        if (filteredPageNumber < mFilteredToOriginalPageNumbers.size())
            result = mFilteredToOriginalPageNumbers.get(filteredPageNumber);
        return result;
    }

    /**
     * getFilteredPageNumber
     *
     * @param originalPageNumber
     *          page number in the original data source
     * @return
     *          page number in the filtered data source, or -1 meaning the original page is filtered out
     */
    public int getFilteredPageNumber(int originalPageNumber) {
        // With the example map, original page 3 gives 1 and original page 2 gives the default of
        // -1.
        return mOriginalToFilteredPageNumbers.get(originalPageNumber, -1);
    }

    @Override
    public String titleForPageNumber(int pageNumber) {
        // Every per-page getter below translates the number first, so a filtered page out of range
        // reaches the source as -1, and the source decides what that returns.
        return mSource.titleForPageNumber(getOriginalPageNumber(pageNumber));
    }

    @Override
    public String summaryForPageNumber(int pageNumber) {
        return mSource.summaryForPageNumber(getOriginalPageNumber(pageNumber));
    }

    @Override
    public String authorForPageNumber(int pageNumber) {
        return mSource.authorForPageNumber(getOriginalPageNumber(pageNumber));
    }

    @Override
    public Date dateForPageNumber(int pageNumber) {
        return mSource.dateForPageNumber(getOriginalPageNumber(pageNumber));
    }

    @Override
    public String sectionForPageNumber(int pageNumber) {
        return mSource.sectionForPageNumber(getOriginalPageNumber(pageNumber));
    }

    @Override
    public URL externalURLForPageNumber(int pageNumber) {
        return mSource.externalURLForPageNumber(getOriginalPageNumber(pageNumber));
    }

    @Override
    public String uniqueIdForPageNumber(int pageNumber) {
        return mSource.uniqueIdForPageNumber(getOriginalPageNumber(pageNumber));
    }

    @Override
    public String pageTypeForPageNumber(int pageNumber) {
        return mSource.pageTypeForPageNumber(getOriginalPageNumber(pageNumber));
    }

    @Override
    public Dictionary propertiesForPageNumber(int pageNumber) {
        return mSource.propertiesForPageNumber(getOriginalPageNumber(pageNumber));
    }

    @Override
    public ArrayList propertiesForPageNumber(int pageNumber, String propertyName) {
        return mSource.propertiesForPageNumber(getOriginalPageNumber(pageNumber), propertyName);
    }

    @Override
    public Dictionary linksForPageNumber(int pageNumber) {
        return mSource.linksForPageNumber(getOriginalPageNumber(pageNumber));
    }

    @Override
    public URL linkForPageNumber(int pageNumber, String relName) {
        return mSource.linkForPageNumber(getOriginalPageNumber(pageNumber), relName);
    }

    @Override
    public int numberOfPages() {
        // This is the count of kept pages, not the source's page count.
        return mFilteredToOriginalPageNumbers.size();
    }

    @Override
    public URL urlForPageNumber(int pageNumber) {
        return mSource.urlForPageNumber(getOriginalPageNumber(pageNumber));
    }

    @Override
    public int pageNumberForURL(URL url) {
        // A source result that was filtered out, or that has no key, becomes -1.
        int originalPageNumber = mSource.pageNumberForURL(url);
        return getFilteredPageNumber(originalPageNumber);
    }

    public AtomEntry entryForPageNumber(int pageNumber) {
       // Translation happens once at each level, so a filter over a filtered source maps through
       // both before it reaches the feed.
       return sourceEntryForPageNumber(getOriginalPageNumber(pageNumber));
    }

    private AtomEntry sourceEntryForPageNumber(int pageNumber) {
        // This takes an original page number, which is why the constructor can call it before any
        // mapping exists.
        return entryForPageNumber(mSource, pageNumber);
    }

    public DocumentExtendedDataSource source() {
        return mSource;
    }

    /**
     * True exactly for the types that the static entryForPageNumber can serve.
     */
    public static boolean implementsEntryForPageNumber(DocumentDataSource dataSource) {
        return dataSource instanceof AtomFeedDataSource
                || dataSource instanceof KGFilteredDataSource;
    }

    /**
     * Any other data source type gives null.
     */
    public static AtomEntry entryForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        if (dataSource instanceof AtomFeedDataSource) {
            return ((AtomFeedDataSource) dataSource).entryForPageNumber(pageNumber);
        } else if (dataSource instanceof KGFilteredDataSource) {
            return ((KGFilteredDataSource) dataSource).entryForPageNumber(pageNumber);
        } else
            return null;
    }

    /**
     * Receives the wrapped source and an original page number.
     */
    public interface FilterPredicate{
        boolean apply(DocumentExtendedDataSource source, int pageNumber);
    }

}
