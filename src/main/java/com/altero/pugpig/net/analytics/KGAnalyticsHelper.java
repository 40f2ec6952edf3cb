package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreSubscriptionAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotImplementedException;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPArrayUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The KGAnalyticsHelper class observes the page control and the download state of documents, forwards
 * those changes and store purchases to an analytics tracker, and lets an object mute updates for a document.
 */
public class KGAnalyticsHelper {
	
	private static KGAnalyticsHelper sharedInstance;
		
	private KGAnalytics analytics;
	private String slideshowSourceScreen;
	private boolean tracking;	
	private PagedDocControl pageControl;
	private ViewController slideshow;
	private Document currentDocument;
	private final HashSet<Document> observedDocuments = new HashSet<Document>();
	private Document mutedObserverDocument;
	private String automaticDownloadsCachePath;
	private final ArrayList<String> pendingAutomaticDownloadDocuments = new ArrayList<String>();

	public static KGAnalyticsHelper sharedInstance() {
		return sharedInstance;
	}
	
	public static KGAnalyticsHelper createSharedInstanceWithAnalytics(KGAnalytics analytics) {
		sharedInstance = (KGAnalyticsHelper)new KGAnalyticsHelper().initWithAnalytics(analytics);
		return sharedInstance;
	}
	
	protected Object init() {
		return this;
	}
	
	private Object initWithAnalytics(KGAnalytics analytics) {		
        NotificationCenter.addObserver( this, "appWillResignActive", Application.WillResignActiveNotification, null);
        NotificationCenter.addObserver( this, "appWillTerminate", Application.WillTerminateNotification, null);		
        
        // Add change notification on observer so we can track app purchases
        NotificationCenter.addObserver(this, "paymentQueueUpdatedTransactions", "KGAuthChangeNotification", null);
        
        // The pending list is saved at this caches path. The caches directory is created at start,
        // before any write can happen on resign.
        automaticDownloadsCachePath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGAnalyticsPendingAutomaticDownloads");
		FileManager.createDirectoryAtPath(FileManager.cachesDirectoryPath(), true);
		
		this.analytics = analytics;
		// The analytics field is set first because a state callback caused by adding observers
		// would use it.
		updateTrackedDocumentDownloads();
		
		// Track values set on previous run
		ArrayList<String> pending = PPArrayUtils.withContentsOfFile(automaticDownloadsCachePath);				
		if (pending == null) pending = new ArrayList<String>();
		pendingAutomaticDownloadDocuments.clear();
		pendingAutomaticDownloadDocuments.addAll(pending);
		
		return this;
	}
	
	public void startUpdatingScreensForPageControl(PagedDocControl pageControl, Document document) {
		// Drops any earlier page control first so that only one observer stays registered, and
		// currentDocument always belongs to the current control.
		stopUpdatingScreensForPageControl();

		currentDocument = document;
		this.pageControl = pageControl;
		this.pageControl.addObserver(this, "pageNumber", 0, null);
	}
	
	public void stopUpdatingScreensForPageControl() {		
		if (pageControl != null) {
			pageControl.removeObserver(this, "pageNumber");
			pageControl = null;			
		}
		currentDocument = null;
	}

	public void startUpdatingScreensForSlideshow(ViewController slideshowViewController) {
		throw new NotImplementedException();
	}
	
	public void stopUpdatingScreensForSlideshow() {
		throw new NotImplementedException();
	}
		
	// MARK: -
	// MARK: Download Management
	public void updateTrackedDocumentDownloads() {
		HashSet<Document> allDocs = new HashSet<Document>();
		allDocs.addAll(DocumentManager.sharedManager().documents());
		
		// Add new one to tracking list
		for (Document doc : allDocs) {
			// The set guards against adding a second observer to a document that is already
			// observed, since this method runs on every call, including the one from
			// initWithAnalytics.
			if (!observedDocuments.contains(doc)) {
				doc.addObserver(this, "state", 0, null);
				observedDocuments.add(doc);
			}
		}
		
		// Remove docs from tracking list
		@SuppressWarnings("unchecked")
		HashSet<Document> oldDocs = (HashSet<Document>)observedDocuments.clone();
		oldDocs.removeAll(allDocs);
		for (Document doc : oldDocs) {
			doc.removeObserver(this, "state");
			observedDocuments.remove(doc);
		}						
	}
	
	@SuppressWarnings("unused")
	private void removeAllObservedDocuments() {
		for (Document document : observedDocuments) {
			document.removeObserver(this, "state");
		}
		observedDocuments.clear();
	}
	
	public void markAutomaticDocumentDownload(Document document) {
		// Each uuid is listed once, so the one remove on completion or failure unmarks it.
		if (!pendingAutomaticDownloadDocuments.contains(document.uuid()))
			pendingAutomaticDownloadDocuments.add(document.uuid());
	}
	
	public void unmarkAutomaticDocumentDownload(Document document) {
		pendingAutomaticDownloadDocuments.remove(document.uuid());		
	}
	
	public void muteUpdatesForDocument(Document document) {
		// Only one document can be muted at a time. Muting a second one before unmuting fails the
		// assertion when assertions are on.
		assert(mutedObserverDocument == null) : "Analytics error: muting an unexpected document";
		mutedObserverDocument = document;
	}
	
	public void unmuteUpdatesForDocument(Document document) {
		// Unmuting is matched by uuid, not by identity. It must name the same document that was
		// muted.
		assert(document != null && mutedObserverDocument != null && document.uuid().equals(mutedObserverDocument.uuid())) : "Analytics error: unmuting an unexpected document";
		mutedObserverDocument = null;
	}
	
	/**
	 * Key-value observing callback for pageControl.pageNumber and document.state
	 * @param keyPath
	 *            the path relative to the receiving object for the property.
	 * @param object
	 *            the observed object that changed.
	 * @param change
	 *            the dictionary describing the change.
	 * @param context
	 *            the context that was passed to the addObserver method.
	 */
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
		// Each Document is tracked as a download: its state is read once the notification comes.
		// The uuid list only decides whether the matching auto-download event also goes out, and
		// the auto event always comes before the plain one. State 5 and state 0 both drop the uuid
		// from the pending list, so the next download of that document counts as manual unless it
		// is marked again.
		if (Document.class.isAssignableFrom(object.getClass())) {
			Document doc = (Document)object;
			// A muted document's state changes are not tracked.
			if (doc == mutedObserverDocument) {
				return;
			}
			if (doc.state() == 3) {
				if (pendingAutomaticDownloadDocuments.contains(doc.uuid())) {
					analytics.trackAutoDownloadStart(doc);
				}
				analytics.trackDownloadStart(doc);
			} else if (doc.state() == 5) {
				if (pendingAutomaticDownloadDocuments.contains(doc.uuid())) {
					analytics.trackAutoDownloadEnd(doc);					
				}
				analytics.trackDownloadEnd(doc);
				pendingAutomaticDownloadDocuments.remove(doc.uuid());
			} else if (doc.state() == 0){
				// Reaching state 0 is only reported as a failure when PPDocumentUtils says the
				// download failed. Either way the pending mark is cleared.
				if (PPDocumentUtils.downloadFailed(doc)) {
					if (pendingAutomaticDownloadDocuments.contains(doc.uuid())) {
						analytics.trackAutoDownloadFailed(doc);
					}
					analytics.trackDownloadFailed(doc);
				}
				pendingAutomaticDownloadDocuments.remove(doc.uuid());
			}
			
		} else if (object == pageControl) {
			analytics.setPageViewInPageControl(pageControl, currentDocument);
		} else if (object == slideshow) {
			throw new NotImplementedException();
		}
	}
	
	 private void paymentQueueUpdatedTransactions(Notification notification) {
		if (notification != null && notification.userInfo() != null) {
			// The userInfo keys "provider", "type", "identifier" and "extra" are read as they
			// stand. A notification with any other type is ignored.
			String storeProvider = (String)notification.userInfo().objectForKey("provider");
			Authorisation.ChangeType changeType = (Authorisation.ChangeType)notification.userInfo().objectForKey("type");
			String identifier = (String)notification.userInfo().objectForKey("identifier");
			Object extra = notification.userInfo().objectForKey("extra");

			if (changeType == Authorisation.ChangeType.purchase) {		
				KGMultipleStoreAuthorisation storeAuth = PPPurchasesManager.sharedManager().appStoreSingleAuth;
				if (storeAuth != null) {
					analytics.trackSingleIssuePurchase(identifier, storeAuth.getPriceCurrency(identifier), storeAuth.getPriceValue(identifier), storeAuth.getTransactionId(extra), storeProvider);
				}
			} else if (changeType == Authorisation.ChangeType.subscribe) {
				KGMultipleStoreSubscriptionAuthorisation storeAuth = PPPurchasesManager.sharedManager().appStoreSubsAuth;
				if (storeAuth != null) {
					analytics.trackSubscriptionPurchase(identifier, storeAuth.getPriceCurrency(identifier), storeAuth.getPriceValue(identifier), storeAuth.getTransactionId(extra), storeProvider);
				}
			}
		}		
	 }
	 
	// MARK: -
	// MARK: App state notifications
	
	private void appWillResignActive() {
		// The pending list is saved whenever the app goes inactive, so that it survives to the
		// next launch.
		PPArrayUtils.writeToFile(pendingAutomaticDownloadDocuments, automaticDownloadsCachePath);
	}

	private void appWillTerminate() {
		appWillResignActive();
	}
	
	// MARK: utils
	
	static public KGAnalytics customAnalyticsClass(String className, Dictionary dictionary) {
		KGAnalytics result = null;
		
		try {
			@SuppressWarnings({ "unchecked"})
			Class<KGAnalytics> c = (Class<KGAnalytics>) Class.forName(className);
		    result = c.newInstance();
		} catch (ClassNotFoundException cnfe) {			
			// The package prefix is this class's own package.
			String packageName = KGAnalyticsHelper.class.getPackage().getName() + ".";
			// If we failed to find this class, try one in our package
			if (!className.contains(packageName)) {
				return customAnalyticsClass(packageName + className, dictionary);
			}
			Helper.Log("ClassNotFoundException: %s", cnfe.getMessage());
		} catch (IllegalAccessException iae) {
			Helper.Log("IllegalAccessException: %s", iae.getMessage());
		} catch (InstantiationException ie) {
			Helper.Log("InstantiationException: %s", ie.getMessage());
		}
				
		// Any failure leaves result null and returns null. Only a class that was loaded and
		// instantiated gets the dictionary.
		return result == null ? null : (KGAnalytics)result.init(dictionary);
	}
	
}
