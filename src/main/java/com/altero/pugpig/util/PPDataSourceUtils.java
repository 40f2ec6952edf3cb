/*
 * Answers per-page questions about access, visibility, sharing and scrapbooking from a document
 * data source's metadata. Most checks apply only to a DocumentExtendedDataSource. They read string
 * lists stored under schema URLs (access, display, toc_style, sharing_mode) through
 * propertiesForPageNumber. Key/value settings come from the first string, parsed into a
 * Dictionary. Other sources get fixed defaults: free, visible, scrapbookable and not shareable.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;

import java.util.ArrayList;
import java.util.Collections;

public class PPDataSourceUtils {
	
	public static boolean implementsEntryForPageNumber(DocumentDataSource dataSource) {
		return KGFilteredDataSource.implementsEntryForPageNumber(dataSource);
	}

	public static AtomEntry entryForPageNumber(DocumentDataSource dataSource, int page) {
		return KGFilteredDataSource.entryForPageNumber(dataSource, page);
	}

	public static boolean isPageFree(DocumentDataSource dataSource, int pageIndex) {
		// A negative index counts as free before the source type is checked.
		if (pageIndex <= -1)
			return true;
		
		if (dataSource instanceof DocumentExtendedDataSource) {
			// An index past the last page also falls through to free.
			if (pageIndex > -1 && pageIndex < dataSource.numberOfPages()) {
				ArrayList<String> accessProperties = ((DocumentExtendedDataSource)dataSource).propertiesForPageNumber(pageIndex, "http://schema.pugpig.com/access");
				if (accessProperties != null) {
					// A page is free unless its access list holds "protected" or "metered". Any
					// other values, or an empty list, leave it free.
					return !(accessProperties.contains("protected") || accessProperties.contains("metered"));
				}
			}
		}
		
		return true;
	}

	public static boolean isCustomDataSource(DocumentDataSource dataSource) {
		// Only a single-page HTMLManifestDataSource counts as custom. Null gives false.
		return (dataSource != null && dataSource.numberOfPages() == 1 && (dataSource instanceof HTMLManifestDataSource));
	}
	
	public static boolean shouldHidePageNumber(DocumentDataSource dataSource, int page) {
		boolean hidePage = false;
		
		if (dataSource instanceof DocumentExtendedDataSource) {
			DocumentExtendedDataSource eds = (DocumentExtendedDataSource)dataSource;
			
			ArrayList<String> displayProperties = eds.propertiesForPageNumber(page, "http://schema.pugpig.com/display");
			if (displayProperties != null) {
				for (String s: displayProperties) {
					// A "hidden" value or any "shuffle:N" value hides the page, and the first
					// match ends the loop.
					if (s.equals("hidden") || s.startsWith("shuffle:")) {
						hidePage = true;
						break;
					}
				}
			}
		}
		
		return hidePage;
	}

    public static boolean shouldHidePageNumberInToC(DocumentDataSource dataSource, int page) {
        // The default is true, so a page hidden by shouldHidePageNumber also stays hidden from the
        // table of contents.
        boolean hidePage = true;
        
        if (!shouldHidePageNumber(dataSource, page)) {
            hidePage = false;
            
            if (dataSource instanceof DocumentExtendedDataSource) {
                DocumentExtendedDataSource eds = (DocumentExtendedDataSource)dataSource;
                ArrayList<String> tocStyles = eds.propertiesForPageNumber(page, "http://schema.pugpig.com/toc_style");
                if (tocStyles != null && tocStyles.size()>0) {
                    
                    // Only the first toc_style string is consulted. The page is hidden when the
                    // parsed dictionary has any value under the "hidden" key.
                    Dictionary tocStyle = PPStringUtils.dictionaryFromPugpigPropertyString(tocStyles.get(0));
                    if (tocStyle != null) {
                        if (tocStyle.objectForKey("hidden")!=null)
                            hidePage = true;
                    }
                }
            }
        }
        return hidePage;
    }

	
	public static boolean canShareForPageNumber(DocumentDataSource dataSource, int pageNumber) {
		return canShareForPageNumber(dataSource, pageNumber, null);  
	}

	public static boolean shareURLForPageNumber(DocumentDataSource dataSource, int pageNumber) {
		return canShareForPageNumber(dataSource, pageNumber, "url");  
	}
	
	public static boolean shareScreenshotForPageNumber(DocumentDataSource dataSource, int pageNumber) {
		return canShareForPageNumber(dataSource, pageNumber, "screenshot");  
	}
	
	public static boolean canScrapbookPageNumber(DocumentDataSource dataSource, int pageNumber) {

		// Scrapbooking is allowed unless the first sharing_mode string sets scrapbook to "no",
		// compared case-insensitively.
		boolean canScrapbook = true;
		
		if (dataSource != null && dataSource instanceof DocumentExtendedDataSource) {
			if (pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
				DocumentExtendedDataSource	ds 							= (DocumentExtendedDataSource)dataSource;
				ArrayList<String>			sharingModeProperties		= null;		

				// When the source lacks entries, the properties stay null and the default holds.
				if (implementsEntryForPageNumber(ds)) {
					sharingModeProperties = ds.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");
				}

				if (sharingModeProperties != null && sharingModeProperties.size() > 0) {						
					String sharingPropertyString = sharingModeProperties.get(0);
					if ( sharingPropertyString != null && sharingPropertyString.length() > 0) {
						Dictionary sharingProperties = PPStringUtils.dictionaryFromPugpigPropertyString(sharingPropertyString);
						if (sharingProperties != null) {
							String scrapbookProperty = (String)sharingProperties.objectForKey("scrapbook");
							if (scrapbookProperty != null) {
								if (scrapbookProperty.equalsIgnoreCase("no"))
									canScrapbook = false;									
							}
						}
					}
				}
			}
		}

		return canScrapbook;
	}

	/**
	 * shareType is null for any kind of sharing, or "url" or "screenshot" for one kind.
	 */
	private static boolean canShareForPageNumber(DocumentDataSource dataSource, int pageNumber, String shareType) {

		boolean canShare = false;
		
		if (dataSource != null && dataSource instanceof DocumentExtendedDataSource) {
			if (pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
				DocumentExtendedDataSource	ds 							= (DocumentExtendedDataSource)dataSource;
				ArrayList<String>			sharingModeProperties		= null;		

				if (implementsEntryForPageNumber(ds)) {
					sharingModeProperties = ds.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");
				}

				// A missing sharing_mode list, including one never read because entries are
				// unsupported, is treated as the single value "url".
				if (sharingModeProperties == null)  
					sharingModeProperties = new ArrayList<String>(Collections.singletonList("url"));  
				
				// The ternary binds after the ||, so the external URL is checked only for a null
				// or "url" shareType. For "screenshot" this is false.
				boolean hasSharingURL = shareType == null || "url".equals(shareType) ? (ds.externalURLForPageNumber(pageNumber) != null) : false;
				
				if (sharingModeProperties.size() > 0) {						
					String sharingPropertyString = sharingModeProperties.get(0);
					if ( sharingPropertyString != null && sharingPropertyString.length() > 0) {
						Dictionary sharingProperties = PPStringUtils.dictionaryFromPugpigPropertyString(sharingPropertyString);

						// URL sharing needs both an external URL and a "url" key in the parsed
						// settings.
						hasSharingURL = hasSharingURL && (sharingProperties.objectForKey("url") != null);
						if ("url".equals(shareType)) {									
							canShare = hasSharingURL;
						}
						else {
							boolean hasSharingScreenshot = (sharingProperties.objectForKey("screenshot") != null);

							if ("screenshot".equals(shareType)) {
								canShare = hasSharingScreenshot;
							}							
							else {									
								// For example, settings with only a screenshot key and no external
								// URL give url false, screenshot true and any true.
								canShare = hasSharingURL || hasSharingScreenshot;
							}								
						}
					}
				}
			}
		}

		return canShare;
	}
	
	public static boolean hasShareableContent(DocumentDataSource dataSource) {
		boolean	hasShareableContent	= false;
		
		if (dataSource != null && dataSource instanceof DocumentExtendedDataSource) {
			DocumentExtendedDataSource	ds = (DocumentExtendedDataSource)dataSource;
			
			for (int i = 0; i < ds.numberOfPages(); i++) {
				// Any sharing_mode list counts, even one whose settings allow no sharing. The scan
				// stops at the first matching page.
				if ((ds.externalURLForPageNumber(i) != null) || (ds.propertiesForPageNumber(i, "http://schema.pugpig.com/sharing_mode") != null)) {
					hasShareableContent = true;
					break;
				}
			}
		}

		return hasShareableContent;
	}
}
