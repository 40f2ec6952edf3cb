/*
 * Drives the reading screen for one document: opening it, building a filtered page data source,
 * keeping the reader's position and showing a paywall over pages that are not free. openDocument
 * makes the document current, which subscribes this controller to its state, cover image and
 * download progress; state changes then rebuild a PPDataSource from the document's own data source
 * and open it. Page control changes arrive through observeValueForKeyPath, which saves the
 * position, tracks the shuffle gap and schedules a paywall update. The position is stored in a
 * state file under the document's configuration path and restored when no target page is given.
 */
package com.altero.pugpig.products;

import android.graphics.Bitmap;
import android.view.View;

import com.android.internal.util.Predicate;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.datasource.PPPredicate;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.Date;

/**
 * Adds document handling on top of ContentViewController, overriding its lifecycle, observer, data
 * source and navigation hooks and using its shared fields such as the paywall, pane manager and
 * current document.
 */
public class DocumentViewController extends ContentViewController {

	/**
	 * The page position is saved as a dictionary in this file inside the document's configuration
	 * path, with the save time under the timestamp key and a serialised page token under the token
	 * key.
	 */
	private static final String kPageControlFileName				= "pageControlState.plist";
	private static final String kPageControlStateTimestampKey		= "timestamp";      
	private static final String kPageControlStateTokenKey			= "token";
	
	@Override
	public void init() {
		super.init();

		// Whether orientation is locked comes from the current theme's Document.LockOrientation
		// setting.
		PPTheme.currentTheme().setOrientation(this, "Document.LockOrientation");	
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();

		PPTheme theme = PPTheme.currentTheme();
		
		theme.styleSearchControl(_searchControl, "Document");
		
		// -1 marks that no shuffle gap is tracked yet; openDataSource later resets it to 0.
		trackedPageShuffleGap = -1;
	}

	@Override
	public void viewDidUnload() {
		// The position is saved before the superclass tears the view down.
		saveState();
		
		super.viewDidUnload();
	}

	/**
	 * If in fullpage mode, this function will close the document 
	 * and return the user to the thumbnail grid view.
	 * If in thumbnail mode, this function will dismiss the view controller. 
	 */
	@Override
	public void closeViewController() {
		// Without a picker, and when pages can't zoom or are not shown full page, a close on a
		// later page first rewinds to page 0 with animation and a close on page 0 dismisses;
		// otherwise the user goes back to the thumbnail grid.
		if (hasPicker == false && (canZoomPages==false || pageControl().isFullPageMode() == false)) {
			if (pageControl() != null && pageControl().pageNumber() > 0) {
				pageControl().setPageNumber(0, true);
			} else {
				dismissViewController();
			}
		} else {
			returnToThumbnailView();
		}
	}

	/**
 	 * Return the the user to the thumbnail grid view.
	 */
	@Override
	protected void returnToDocumentPicker() {
		// Without a picker this only moves to page 0 instead of using the superclass's picker.
		if (hasPicker == false && pageControl() != null) {
			pageControl().setPageNumber(0);
		} else {
			super.returnToDocumentPicker();
		}
	}

	/* ------------------------------------------------------------------------------------------ 
	 * ------------------------------------------------------------------------------------------ 
	 * KVO 
	 * ------------------------------------------------------------------------------------------
	 * ------------------------------------------------------------------------------------------ */

	@Override
	protected void addObservers() {
		super.addObservers();
		
		// Auth changes refresh the subscription body class and user info; text size and night mode
		// changes share one handler.
		NotificationCenter.addObserver(this, "subscriptionStateChanged", "KGAuthChangeNotification", null);
		NotificationCenter.addObserver(this, "readingSettingsChanged", "PPTextSizeChangeNotification", null);
		NotificationCenter.addObserver(this, "readingSettingsChanged", "PPNightModeChangeNotification", null);
		// Called once here so the current reading settings apply before any change is posted.
		readingSettingsChanged();
        
		pageControl().addObserver(this, "fractionalPaneNumber", 0, null);
		pageControl().addObserver(this, "fractionalPageNumber", 0, null);
	}

	@Override
	protected void removeObservers() {
		super.removeObservers();
		
		NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
		NotificationCenter.removeObserver(this, "PPTextSizeChangeNotification", null);
		NotificationCenter.removeObserver(this, "PPNightModeChangeNotification", null);
        
		// The page control may already be gone during teardown, so its observers are removed only
		// when it exists.
		if (pageControl() != null) {
			pageControl().removeObserver(this, "fractionalPaneNumber");
			pageControl().removeObserver(this, "fractionalPageNumber");
		}
	}
	
	/* ------------------------------------------------------------------------------------------ 
	 * ------------------------------------------------------------------------------------------ 
	 * DataSource 
	 * ------------------------------------------------------------------------------------------
	 * ------------------------------------------------------------------------------------------ */

	private int trackedVisiblePage;		// used in keeping track of shuffleGap
	
	@Override
	void openDataSource(DocumentDataSource dataSource, DocumentImageStore imageStore, DocumentPaneManagement paneManager) {
		// A fresh data source starts with no visible page tracked, so the first pane change at
		// page 0 passes the hysteresis check (0 minus -1 is 1).
		trackedVisiblePage = -1;
		trackedPageShuffleGap = 0;
		if (documentActionsView() != null) {
			documentActionsView().setDataSource((DocumentExtendedDataSource)dataSource);
		}
				
		super.openDataSource(dataSource, imageStore, paneManager);
		
		// Panes are reset only after the superclass has installed the new source, then toolbar
		// icons are refreshed for it.
		paneManager.resetAllPages();
		refreshToolbarIcons();
		
		if (dataSource != null)
		{
			// The table of contents selection follows the page the control is on after opening,
			// found through a unique page token.
			tableOfContentsProvider().updateContentsSelectionForPageWithToken(PPUniquePageToken.uniquePageTokenForPageNumber(pageControl().pageNumber(), dataSource));
		}
	}

	private void prioritisePageNumber(int pageNumber) {
	}

	/* ------------------------------------------------------------------------------------------ 
	 * ------------------------------------------------------------------------------------------ 
	 * KVO 
	 * ------------------------------------------------------------------------------------------
	 * ------------------------------------------------------------------------------------------ */

	@Override
	public void observeValueForKeyPath(String keyPath, Object ofObject, Dictionary change, Object context) {
		super.observeValueForKeyPath(keyPath, ofObject, change, context);
		
		// Page control keys drive saving, analytics and paywall updates; document keys drive data
		// source rebuilds and the cover image.
		if (ofObject == pageControl()) {
			switch (keyPath) {
				case "thumbPageNumber": {
	                if (documentActionsView() != null) {
						// The thumb page number is cast to int for the actions view.
						documentActionsView().setCurrentPageNumber((int)pageControl().thumbPageNumber());
					}
					break;
				}
			
				case "pageNumber":
					// Every page change saves the position first, so the state file holds the
					// latest page.
					saveState();
					
					prioritisePageNumber(pageControl().pageNumber());
					
					// Page view analytics are recorded only in full page mode; thumbnail browsing
					// is not counted as a page view.
					if (pageControl().isFullPageMode()) {
						PPAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentDocument());
					}
	                
					updatePaywallAsync();
					break;
				
				case "fractionalPaneNumber":
					// The tracked page moves only once the fractional page is more than 0.95 from
					// it: at tracked page 3, a value of 3.96 gives a delta of 0.96, so the tracked
					// page becomes round(3.96) = 4, while 3.9 leaves it at 3.
					float pageNumber = Math.round(pageControl().fractionalPageNumber());
					float trackingDelta = pageControl().fractionalPageNumber() - trackedVisiblePage;
					if (trackingDelta < -0.95F || trackingDelta > 0.95F) {		// Slight hysteresis to stop unwanted toggling
						trackedVisiblePage = (int)pageNumber;
						
						if (pageControl().dataSource() instanceof PPDataSource) {
							int pg = pageControl().pageNumber();
							if (pg >= 0) {
								// A page with its own shuffle gap (not -1) restarts the count and
								// records its URL; each later new page without one lowers the
								// count by one, stopping at 0. Both values are passed into every
								// PPDataSource built afterwards.
								int shuffleGap = ((PPDataSource)pageControl().dataSource()).shuffleGapForPageNumber(pg);
								if (shuffleGap != -1) {
									trackedPageShuffleGap = shuffleGap;
									trackedShuffleUrl = pageControl().dataSource().urlForPageNumber(pg);
								} else if (trackedPageShuffleGap > 0) {
									trackedPageShuffleGap --;
								}
							}
						}
					}
	            	// The paywall is refreshed on every pane change, even when the tracked page
	            	// did not move.
	            	updatePaywallAsync();
					break;
				
				case "fullPageMode":
					// Leaving full page mode switches analytics from the page view to the document
					// navigator screen.
					if (pageControl().isFullPageMode()) {
						PPAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentDocument());
					} else {
						PPAnalyticsManager.sharedInstance().setScreenDocumentNavigator(currentDocument());
					}
				
	            	updatePaywallAsync();
					break;
				
				default:
	        		break;
			}
		} else if (ofObject == currentDocument()) {
			switch (keyPath) {
				case "state": {
				
					// States are compared by number: 6 records the synopsis screen and clears the
					// data source, 5 or 0 rebuild it.
					if (currentDocument().state() == 6) {
	                	PPAnalyticsManager.sharedInstance().setScreenDocumentSynopsis(currentDocument());
						clearDataSource();
					} 
					else if (currentDocument().state()==5 || currentDocument().state()==0) {
						// The rebuild targets the URL of the page under the thumb so the reader
						// stays on it; without a page control or data source it targets nothing
						// and the saved state decides the page.
						updateDocumentDataSourceWithTargetPage((pageControl()!=null && pageControl().dataSource()!=null)? pageControl().dataSource().urlForPageNumber((int)pageControl().thumbPageNumber()) : null);
					}
				
					if ((currentDocument()!=null && currentDocument().state()==5) && (pageControl()!=null && pageControl().isFullPageMode()==false)) {
			        	PPAnalyticsManager.sharedInstance().setScreenDocumentNavigator(currentDocument());
					}

					// The contents panel opens on its own only in state 5 with a page control and
					// auto-open enabled in config; in every other case it is hidden.
					boolean hideOpeningTOC = (currentDocument()==null || 
													currentDocument().state()!=5 ||
													pageControl()==null || PPConfig.sharedConfig().enableAutoOpenToC()==false);
				
					hideTableOfContents(hideOpeningTOC);
				} break;
				
				case "coverImage": 
					PPLog.Log("CVC: observeValueForKeyPath: document, coverImage");
					Bitmap coverImage = currentDocument().coverImage();
	            	// The cover is applied only when a bitmap exists and the page control has a
	            	// cover view.
	            	if (coverImage != null && pageControl() != null && pageControl().coverView() != null) {
		            	pageControl().coverView().setImageBitmap(coverImage);
	            	}
				break;
				
				case "downloadProgress": {
				} break;			
				
				default:
				break;
			}
		}
	}

	/* ------------------------------------------------------------------------------------------ 
	 * ------------------------------------------------------------------------------------------ 
	 * PagedDocControlDelegate 
	 * ------------------------------------------------------------------------------------------
	 * ------------------------------------------------------------------------------------------ */

	@Override
	public boolean documentDidClickLink(PagedDocControl doc, URL url) {
		// Links that resolve to a page of this document navigate in place; any other link is
		// tracked and opened in the browser. The click is always reported as handled.
		if (goToPageForUrl(url, true) == false) {
			PPAnalyticsManager.sharedInstance().trackExternalLinkOpened(url.toString());
			PPBrowserHelper.openURL(url);
		}
		return true;
	}

	@Override
	public void documentDidExecuteCommand(PagedDocControl doc, URL command) {
		// A pugpigPredicate command carries a predicate string and a target url as query
		// parameters, and the page is reached by refiltering with that predicate. Every command,
		// this one included, still goes to the superclass.
		if (command.getHost().equals("pugpigPredicate")) {
			Dictionary queryDict = URLUtils.URLQueryParameters(command);
			Predicate<Dictionary> aPredicate = PPPredicate.predicateWithPugpigPredicateCommandString((String)queryDict.objectForKey("predicate"));
			
			URL url = URLUtils.URLWithString((String)queryDict.objectForKey("url"));
			goToPageForUrlWithPredicate(url, aPredicate, true);
		}

		super.documentDidExecuteCommand(doc, command);
	}


	/* ------------------------------------------------------------------------------------------ 
	 * ------------------------------------------------------------------------------------------ 
	 * Document 
	 * ------------------------------------------------------------------------------------------
	 * ------------------------------------------------------------------------------------------ */

	private void updateDocumentDataSourceWithTargetPage(URL targetPage) {
		DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
		DocumentManager.sharedManager().setCurrentlyReadingDocument(currentDocument());
	
		// Update the document's data source
		PPDataSource dataSource = null;
		DocumentImageStore imageStore = null;
	
		// A data source is built only when the document is downloaded and has one; otherwise the
		// old one is cleared and openDataSource receives nulls.
		if (currentDocumentIsDownloaded() && currentDocument().dataSource() != null) {
			if (PPDataSourceUtils.isCustomDataSource(currentDocument().dataSource()))	{
				// Custom data sources are opened by the app delegate instead, and none of the
				// steps below run.
				appDelegate().openDocument(currentDocument(), targetPage);
				return;
			}
			Predicate<Dictionary> predicate = PPPredicate.defaultPredicateForDocument(currentDocument());
			// The document's default predicate filters its full data source, and the current
			// shuffle gap and URL are carried into the new one.
			dataSource = PPDataSource.dataSourceWithPredicateAndTargetPage(currentDocument().dataSource(), predicate, targetPage, trackedPageShuffleGap, trackedShuffleUrl);
			imageStore = dataSource.filteredImageStoreFromOriginal(currentDocument().imageStore());
		} else {
			clearDataSource();
		}
		openDataSource(dataSource, imageStore, _paneManager);
		
		// Non-custom data sources should always be of this type
		setTableOfContentsDataSource((DocumentExtendedDataSource)currentDocument().dataSource());
		
		// Update the page number based on the latest refinement
		if (dataSource != null && dataSource.numberOfPages() > 0) {
			// With a target page that can't be found the reader starts at page 0, and with no
			// target the saved position is restored. A found target has already been navigated to
			// by goToPageForUrl.
			if (targetPage != null && !goToPageForUrl(targetPage, false)) {
				pageControl().setPageNumber(0, false);
			} else if (targetPage == null) {
				restoreState();
			}
		}
	
		// Full page mode is on only in state 5.
		pageControl().setFullPageMode(currentDocument().state() == 5);
	}

	public void openDocument(Document document, URL pageUrl) {
		if (pageControl() != null)	{
			// Setting the document first moves the observers, so later state, cover and progress
			// changes reach this controller.
			setCurrentDocument(document);
		
			if (documentActionsView() != null) {
				documentActionsView().setCurrentDocument(currentDocument());
			}
			
			// Set the new table of contents view controller contents
			setTableOfContentsForDocument(document);
			loadCoverImage();
		
			// Reset shuffleGap
			trackedPageShuffleGap = -1;
		
			pageControl().setShowAllPanes(showAllPanesForDocument(document));
			// The pane manager comes from the document, using the class the config picks for it,
			// and must be set before the data source is built because openDataSource receives it.
			_paneManager = document.paneManagerWithClass(PPConfig.sharedConfig().paneManagerClassForDocument(document));
			
			refreshProducts();
		
			// The data source is built before the delayed switch to full page mode, which waits
			// until it is in place.
			updateDocumentDataSourceWithTargetPage(pageUrl);
			showNewlyOpenedDocumentAsync();
		
			// A document with a preview that has not been purchased counts as a preview open; all
			// others count as a full open.
			if (PPDocumentUtils.hasPreview(document) && !document.isPurchased()) {
				KGAnalyticsManager.sharedInstance().trackPreviewOpen(document);
	        } else {
	            KGAnalyticsManager.sharedInstance().trackDocumentOpen(document);
	        }
		}
	}
	
	private void loadCoverImage() {

		if (pageControl() != null && pageControl().coverView() != null) {
			// Decoding the cover can run out of memory; that error is logged with the document
			// uuid and the cover view keeps its previous image.
			try {
				Bitmap coverImage = currentDocument().coverImage();
				if (coverImage != null) {
					pageControl().coverView().setImageBitmap(coverImage);
				}
			} catch (OutOfMemoryError oome) {
				Helper.Log("Out of memory error, cover image for %s (%s)", currentDocument().uuid(), oome.getMessage());
			}
		}
	}
	
	private void showNewlyOpenedDocumentAsync() {
		// Runs showNewlyOpenedDocument one second later.
		PPDispatchUtils.performNewSelectorAfterDelay(this, "showNewlyOpenedDocument", null, 1.0);
	}
	
	private void showNewlyOpenedDocument() {
		// Until the page control and both data sources exist, the check repeats every second with
		// no limit; once ready, the document goes full page with animation and snapshotting
		// starts.
		if ((pageControl() == null)|| (pageControl().dataSource() == null) || (pageControl().innerPagedDocControlEx() == null) || (pageControl().innerPagedDocControlEx().dataSource() == null)) {
			showNewlyOpenedDocumentAsync();
		} else {
			pageControl().setFullPageMode(true, true);
			pageControl().startSnapshotting();
		}
	}
	
	/* ------------------------------------------------------------------------------------------ 
	 * ------------------------------------------------------------------------------------------ 
	 * Current Document 
	 * ------------------------------------------------------------------------------------------
	 * ------------------------------------------------------------------------------------------ */
	
	private void setCurrentDocument(Document currentDocument) {
		// Observers move from the old document to the new one only when the document actually
		// changes, so opening the same document again registers no duplicates.
		if (currentDocument != _currentDocument) {
			if (_currentDocument != null) {
				_currentDocument.removeObserver(this, "state");
				_currentDocument.removeObserver(this, "coverImage");
				_currentDocument.removeObserver(this, "downloadProgress");
			}
		
			_currentDocument = currentDocument;
		
			_currentDocument.addObserver(this,	"state", 				0, null);
			_currentDocument.addObserver(this, 	"coverImage", 			0, null);
			_currentDocument.addObserver(this,	"downloadProgress",		0, null);
		}
	}
	
	
	
	/* ------------------------------------------------------------------------------------------ 
	 * ------------------------------------------------------------------------------------------ 
	 * State
	 * ------------------------------------------------------------------------------------------
	 * ------------------------------------------------------------------------------------------ */
	
	private void saveState() {
		// Nothing is written unless a document, page control, data source and pane manager all
		// exist.
		if ((currentDocument() != null) && (pageControl() != null) && (pageControl().dataSource() != null) && (_paneManager != null)) {
			String statePath = StringUtils.stringByAppendingPathComponent(currentDocument().configurationPath(), kPageControlFileName);
				
			Dictionary pageControlState = new Dictionary();
			// The save time lets restoreState discard a position that is too old.
			pageControlState.setObject(new java.util.Date(), kPageControlStateTimestampKey);
		
			// The file is written only when the current page has a unique token; the token entry
			// is left out when it can't be serialised against the document cache, and restoreState
			// then falls back to page 0.
			if (pageControl().uniqueTokenForCurrentPage() != null) {
				Dictionary dict = pageControl().uniqueTokenForCurrentPage().serialisableDictionaryWithCache(currentDocument().cache());
				if (dict != null) {
					pageControlState.setObject(dict, kPageControlStateTokenKey);
				}
				
				pageControlState.writeToFile(statePath);
			}
		}
	}
	
	private void restoreState() {
		
		if (pageControl() != null && currentDocument() != null) {
			String statePath = StringUtils.stringByAppendingPathComponent(currentDocument().configurationPath(), kPageControlFileName);
		
			Dictionary pageControlState = Dictionary.withContentsOfFile(statePath);

			// With no saved state the reader starts at page 0.
			if (pageControlState != null) {
				int timeout = PPConfig.sharedConfig().returnToFrontPageTimeoutInSeconds();

				java.util.Date timestamp = (java.util.Date)pageControlState.objectForKey(kPageControlStateTimestampKey);
				PPUniquePageToken token = PPUniquePageToken.uniqueTokenWithSerialisedDictionary((Dictionary)pageControlState.objectForKey(kPageControlStateTokenKey), currentDocument().cache());
				 
				// timePassed is the saved time minus now, so it is negative for past saves: a save
				// 600 seconds ago gives -600, below -300 for a 300 second timeout, so the reader
				// goes back to page 0. A timeout of 0 or less never expires, and a missing
				// timestamp counts as 0.
				long timePassed = (timestamp == null)? 0 :(timestamp.getTime() - new java.util.Date().getTime())/1000;		// in seconds
				
				// Page 0 is also used when there is no token or its page can't be reached, even
				// through the default category predicate.
				if ((timeout > 0 && timePassed < -timeout) || (token == null) || (goToPageForUniqueToken(token, false) == false)) {
					pageControl().setPageNumber(0, false);
				}
			} else {
				pageControl().setPageNumber(0, false);
			}
		}
	}
	
	
	/* ------------------------------------------------------------------------------------------ 
	 * ------------------------------------------------------------------------------------------ 
	 * Navigation
	 * ------------------------------------------------------------------------------------------
	 * ------------------------------------------------------------------------------------------ */
	
	@Override
	boolean pageNumberIsFree(int pageNumber) {
		// && binds tighter than ||, so a page is free when the document has been purchased, or
		// when the data source marks this page number free.
		return (_currentDocument != null && PPPurchasesManager.sharedManager().hasPurchasedDocument(_currentDocument) || (pageControl() != null && PPDataSourceUtils.isPageFree(pageControl().dataSource(), pageNumber)));
	}

	private boolean goToPageForUrl(URL url, boolean animated) {
		// The link is first mapped through the document cache to its cache URL, then looked up in
		// the document's full data source; -1 means not found and nothing navigates.
		int pageNumber = currentDocument().dataSource().pageNumberForURL(currentDocument().cache().cacheURLForURL(url));

		return pageNumber != -1 && goToPageForUniqueToken(PPUniquePageToken.uniquePageTokenForPageNumber(pageNumber, currentDocument().dataSource()), animated);
	}

	/**
	 * The superclass navigation on the open data source is tried first; only if it fails is the
	 * data source rebuilt with a predicate from the token's default categories.
	 */
	@Override
	boolean goToPageForUniqueToken(PPUniquePageToken token, boolean animated) {
		//First, try the default predicate.
		return (super.goToPageForUniqueToken(token, animated) || 
			goToPageForUniqueTokenWithPredicate(token, PPPredicate.predicateForPageWithDefaultCategoriesFromDocument(token, currentDocument()), animated));
	}
	
	private boolean goToPageForUniqueTokenWithPredicate(PPUniquePageToken token, Predicate<Dictionary> predicate, boolean animated) {
		boolean success = false;

		// The token is resolved in the document's full data source to get the page URL used as the
		// filter's target page.
		int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, currentDocument().dataSource());
		
		if (pageNumber != -1) {
		         
			PPDataSource newDataSource = PPDataSource.dataSourceWithPredicateAndTargetPage(currentDocument().dataSource(), predicate, currentDocument().dataSource().urlForPageNumber(pageNumber), trackedPageShuffleGap, trackedShuffleUrl);
		
			// Numbering differs after filtering, so the token is resolved again in the new source;
			// if the filter dropped the page, nothing changes and false is returned.
			int destinationPageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, newDataSource);
			if (destinationPageNumber != -1) {
				// two-step process - set filter, then go to page
				openDataSource(newDataSource, newDataSource.filteredImageStoreFromOriginal(currentDocument().imageStore()), _paneManager);
				// The page number refers to the new source, so it is set only after that source is
				// opened.
				pageControl().setPageNumber(destinationPageNumber, animated);
				success = true;
			}
		}
		return success;
	}
	
	private boolean goToPageForUrlWithPredicate(URL url, Predicate<Dictionary> predicate, boolean animated) {
		// Here the target URL is used directly, without the cache URL mapping that goToPageForUrl
		// applies.
		PPDataSource newDataSource = PPDataSource.dataSourceWithPredicateAndTargetPage(currentDocument().dataSource(), predicate, url, trackedPageShuffleGap, trackedShuffleUrl);
		
		int destinationPageNumber = newDataSource.pageNumberForUrl(url);
		boolean success = false;
		if (destinationPageNumber != -1) {
		// two-step process - set filter, then go to page
			openDataSource(newDataSource, newDataSource.filteredImageStoreFromOriginal(currentDocument().imageStore()), _paneManager);
			pageControl().setPageNumber(destinationPageNumber, animated);
			success = true;
		}

		return success;
	}
	
	/* ------------------------------------------------------------------------------------------ 
	 * ------------------------------------------------------------------------------------------ 
	 * Paywall
	 * ------------------------------------------------------------------------------------------
	 * ------------------------------------------------------------------------------------------ */
	
	protected void updatePaywallForCurrentPane() {
		if (pageControl() != null)	{
			// Math.round picks the nearest pane: 2.4 gives 2 and 2.5 gives 3.
			updatePaywall(Math.round(pageControl().fractionalPaneNumber()));
	    }
	}

	private void updatePaywall(int paneNumber) {

            if (_paywall != null) {
		    
			// A pending showPaywall from an earlier update is cancelled so only the latest
			// decision shows the paywall.
			Dispatch.cancelPreviousPerformRequestsWithSelector(this, "showPaywall", null);      

			_paywall.setDocument(_currentDocument);

			refreshToolbarIconStates();
		    
			// Outside full page mode, or with a data source lacking the extended page metadata,
			// the paywall is hidden.
			if (!(pageControl().dataSource() instanceof DocumentExtendedDataSource) ||
				!(pageControl().isFullPageMode())) 
			{
				_paywall.setVisibility(View.GONE);			// Remove the paywall if not in page mode
			} else {
				DocumentExtendedDataSource ds = (DocumentExtendedDataSource)pageControl().dataSource();					
				
				int pageNumber = pageControl().pageNumber();
				boolean free = pageNumberIsFree(pageNumber);
			
				// The paywall stays hidden for free pages and for pane numbers outside 0 to
				// numberOfPanes - 1.
				Boolean hidePaywall = (free || (paneNumber<0) || (paneNumber>=pageControl().numberOfPanes()));
				
				if (hidePaywall) {
					_paywall.setVisibility(View.GONE);				// If the page is free or the pane is out of range
				} else {
					if (pageNumber > -1) {
						// A hidden paywall is made INVISIBLE rather than VISIBLE, so it keeps its
						// layout space while its content is filled; showPaywall makes it visible
						// afterwards.
						if (_paywall.getVisibility() != View.VISIBLE) {	
							_paywall.setVisibility(View.INVISIBLE);
						}
						_paywall.setTitle(ds.titleForPageNumber(pageNumber));
					
						// With an Atom entry for the page, the intent info gets section and title
						// and authors come from the entry; otherwise authors come from the data
						// source.
						AtomEntry entry = PPDataSourceUtils.entryForPageNumber(ds, pageNumber);
						if (entry != null) {
							String section = ds.sectionForPageNumber(pageNumber);
							String pageTitle = ds.titleForPageNumber(pageNumber);
							
							_paywall.setFormattedIntentInfo(new String[] {section, pageTitle});
							_paywall.setAuthors(entry.author());
						} else {
							_paywall.setAuthors(ds.authorForPageNumber(pageNumber));
						}
	                	
						_paywall.setSummary(ds.summaryForPageNumber(pageNumber));
	                
	 		            // Retry the snapshot later if it isn't available yet
			            if (setPaywallSnapshot(paneNumber) == null) {
		           			// The retry is made once, two seconds later, and its result is not
		           			// checked again.
		           			PPDispatchUtils.performNewSelectorAfterDelay(this, "setPaywallSnapshot", paneNumber, 2.0);
	                	}
					}
					
					// Showing is deferred with zero delay, so it runs after this update returns
					// and can be cancelled by the next update.
					PPDispatchUtils.performNewSelectorAfterDelay(this, "showPaywall", null, 0.0);
				}
			}
			
			// Web view interaction is updated for every outcome, shown or hidden.
			_paywall.setWebViewUserInteraction(pageControl().innerPagedDocControlEx());
		}
	}
	
	/**
	 * Called both directly and by the delayed retry, which passes the pane number boxed. Returns
	 * the snapshot, or null when the paywall, page control or pane manager is missing or no
	 * snapshot is returned, which the caller takes as a cue to retry.
	 */
	private Bitmap setPaywallSnapshot(Integer paneNumber) {
		Bitmap bmp;
		if (_paywall != null && pageControl() != null && pageControl().paneManager()!=null) {
			// The snapshot orientation comes from the page control's current width and height.
			bmp = pageControl().paneManager().snapshotForPaneNumber(paneNumber,PPViewUtils.orientationForSize(new Size(pageControl().getWidth(), pageControl().getHeight())),0);
			_paywall.setSnapshot(bmp);
			_paywall.layoutSubviews();
		} else {
			bmp = null;
		}
		return bmp;
	}
	
	/**
	 * Runs deferred from updatePaywall, which can cancel it before it fires.
	 */
	private void  showPaywall() {
		
		if (_addToLayout != null) {
			_addToLayout.setVisibility(View.GONE);
		}
		
		hideToolbar(false, true);
		_paywall.setVisibility(View.VISIBLE);
		_paywall.setWebViewUserInteraction(pageControl().innerPagedDocControlEx());
	}
	
	private void updatePaywallAsync() {
		if (_paywall != null) {
			// The update runs half a second later through updatePaywallForCurrentPane, and only
			// when a paywall exists.
			PPDispatchUtils.performNewSelectorAfterDelay(this, "updatePaywallForCurrentPane", null, 0.5);
	   	}
	}
	
	/* ------------------------------------------------------------------------------------------ 
	 * ------------------------------------------------------------------------------------------ 
	 * Reading Settings
	 * ------------------------------------------------------------------------------------------
	 * ------------------------------------------------------------------------------------------ */
	
	/**
	 * Applies Settings > General to the pages: the text zoom from "fontSize" (0 counts as 1.0) and,
	 * with "KGNightMode", the night-mode body class, which each page gets again as it loads.
	 */
	private void readingSettingsChanged() {
		UserDefaults settings = new UserDefaults();
		float fontSize = settings.floatForKey("fontSize");
		// A fontSize of 1.25 gives a text zoom of 125 percent.
		pageControl().webView().getSettings().setTextZoom(Math.round((fontSize == 0 ? 1 : fontSize) * 100));
		if (settings.boolForKey("KGNightMode")) {
			pageControl().addBodyClass("pp-night-mode");
		} else {
			pageControl().removeBodyClass("pp-night-mode");
		}
	}
	
	/* ------------------------------------------------------------------------------------------ 
	 * ------------------------------------------------------------------------------------------ 
	 * Subscription Observation
	 * ------------------------------------------------------------------------------------------
	 * ------------------------------------------------------------------------------------------ */
	
	private void subscriptionStateChanged() {
		if (pageControl() != null)	{
			if (PPPurchasesManager.sharedManager().isSubscriber()) {
				// Subscriber status is reflected as a body class on the pages.
				pageControl().addBodyClass("pp-is-subscribed");
			} else {
				pageControl().removeBodyClass("pp-is-subscribed");
			}
		
			// The custom data dictionary is read, changed and set back, so only the ppUserInfo
			// entry changes.
			Dictionary customDataDictionary = pageControl().customDataDictionary();
		
			Dictionary userInfo = PPPurchasesManager.sharedManager().userInfo();
			if (userInfo != null) {
				customDataDictionary.setObject(userInfo.map(), "ppUserInfo");
			} else {
				customDataDictionary.removeObjectForKey("ppUserInfo");
			}
		
			pageControl().setCustomDataDictionary(customDataDictionary);
		
			// The paywall is rechecked for the current pane because purchase state feeds
			// pageNumberIsFree.
			updatePaywall(pageControl().paneNumber());
		
			if (_audioControl != null) {
				// The audio tracklist is refreshed too, when an audio control exists.
				_audioControl.refreshTracklist();
			}
		}
	}
	
}
