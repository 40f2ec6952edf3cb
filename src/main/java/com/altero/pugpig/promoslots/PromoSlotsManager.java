/*
 * Keeps the promo slots described by a JSON document that the OPDS feed links to, and caches both
 * that JSON and the promo images on disk. When the shared instance is created, it reloads the last
 * source URL from an archived info file, parses the cached JSON, and then waits for OPDS change
 * notifications. refreshOPDSFeed handles each feed by switching the source URL, downloading newer
 * JSON and rebuilding the promos. updatePromoDataToPromos swaps in the new list, evicts images no
 * longer used and tells the delegate. Callers read promos through promosWithPlacement or
 * promosWithBlock, and promo clicks are routed through promoPressed.
 */
package com.altero.pugpig.promoslots;

import android.view.View;

import com.android.internal.util.Predicate;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FileURLCache;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPJSONSerialization;
import com.altero.pugpig.util.PPKeyedUnarchiver;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class PromoSlotsManager {
    private static PromoSlotsManager sharedInstance;

    /**
     * The instance is created lazily on first use, and creating it already reads the cache and
     * registers for feed changes.
     */
    public static PromoSlotsManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = (PromoSlotsManager) new PromoSlotsManager().init();
        }
        return sharedInstance;
    }

    /**
     * The delegate is optional; without one, ordinary links open in the browser and list changes
     * go unreported.
     */
    private PromoSlotsManagerDelegate delegate;
    /**
     * Null until promos are loaded, and null again after they are cleared; the query methods pass
     * that null through.
     */
    private ArrayList<PromoSlot> promos;

    private URL sourceURL;
    private FileURLCache cache;

    // MARK: Initializers

    private Object init() {
        // The source JSON and the promo images share one cache directory under the caches path.
        cache = (FileURLCache) new FileURLCache().initWithPath(basePath());

        // Load unarchived plist
        Dictionary info = (Dictionary)PPKeyedUnarchiver.unarchiveObjectWithFile(infoPath());
        if (info != null) {
            sourceURL = (URL)(info.objectForKey("KGPromoSlotsManagerSourceURL"));
        }

        if (sourceURL != null) {
            // Reads only the cached copy; no download happens during initialization.
            byte[] jsonData = cache.dataForURL(sourceURL);
            loadPromosFromJSONData(jsonData);
        }

        NotificationCenter.addObserver(this, "refreshOPDSFeed",
                DocumentManager.OPDSChangedNotification, null);

        return this;
    }

    // MARK: Promo generation

    public ArrayList<PromoSlot> promosWithPlacement(final String placement) {
        return promosWithBlock(new Predicate<PromoSlot>() {
                                   @Override
                                   public boolean apply(PromoSlot promo) {
                                       // A null placement matches the promos whose placement is
                                       // also null.
                                       return placement != null ? placement.equals(promo.placement()) : promo.placement() == null;
                                   }
                               });
    }

    public ArrayList<PromoSlot> promosWithBlock(Predicate<PromoSlot> block) {
        ArrayList<PromoSlot> promosToReturn;
        // Returns null rather than an empty list when no promos are loaded; otherwise it returns
        // the matching promos in list order.
        if (promos == null)
        {
            promosToReturn = null;
        } else {
            promosToReturn = new ArrayList<PromoSlot>();
            for (PromoSlot promo : promos)
            {
                if (block.apply(promo)) {
                    promosToReturn.add(promo);
                }
            }
        }

        return promosToReturn;
    }

    /**
     * Answers synchronously from the cache when the data is there. Otherwise it downloads first
     * and answers from the callback, passing null when the download fails.
     */
    public void fetchDataForURL(final URL url, final RunnableWith<byte[]> complete) {
        byte[] data = cache.dataForURL(url);
        if (data == null) {
            cache.downloadURL(url, new RunnableWith<Boolean>() {
                @Override
                public void run(Boolean success) {
                    byte[] data;
                    if (success) {
                        data = cache.dataForURL(url);
                    } else {
                        data = null;
                    }
                    complete.run(data);
                }
            });
        } else {
            complete.run(data);
        }
    }

    private void loadPromosFromJSONData(byte[] jsonData) {
        if (jsonData == null)
            return;

        String jsonString = StringUtils.stringWithData(jsonData, "UTF-8");
        Dictionary promoData = PPJSONSerialization.deserializeDictionary(jsonString);
        if (promoData == null)
            return;

        ArrayList<PromoSlot> newPromos = new ArrayList<>();
        // Each top-level key is a promo identifier, and its value is that promo's dictionary.
        for(String promoIdentifier : (ArrayList<String>) promoData.allKeys())
        {
            Dictionary promoDict = (Dictionary)promoData.objectForKey(promoIdentifier);
            ArrayList supportedPlatforms = (ArrayList)promoDict.objectForKey("platforms");
            String os;
            if (PPTheme.currentTheme().isPhone()) {
                os = "android-phone";
            } else {
                os = "android-tablet";
            }
            // A promo without a platforms list is kept on every device. A promo with one must name
            // this device's class, "android-phone" or "android-tablet".
            if ((supportedPlatforms != null) && (supportedPlatforms.contains(os))
                    || (supportedPlatforms == null))
            {
                newPromos.add(promoWithDictionary(promoIdentifier, promoDict));
            }
        }
        // The whole list is replaced even when no promo passes the filter, which leaves an empty
        // list rather than null.
        updatePromoDataToPromos(newPromos);
    }

    private void updatePromoDataToPromos(ArrayList promosOrNil) {
        // Remove old promo images
        HashSet<Serializable> oldPromoAssets = currentPromoAssetURLs();
        if (promosOrNil != null) {
            promos = promosOrNil;

            if (oldPromoAssets != null) {
                HashSet<Serializable> currentPromosAssets = currentPromoAssetURLs();
                if (currentPromosAssets != null) {
                    // Only images the new promos no longer use are evicted. For example, old URLs
                    // {a, b} and new URLs {b, c} remove only a from the cache.
                    oldPromoAssets.removeAll(currentPromosAssets);
                }
            }
        } else {
            // Clearing the promos leaves every image they used in the eviction set.
            promos = null;
        }

        if (oldPromoAssets != null) {
            for (Serializable o : oldPromoAssets) {
                URL url = (URL)o;
                cache.removeURL(url);
            }
        }

        // The delegate is told only after both the list and the cache have been updated.
        if (delegate != null) {
            delegate.promoSlotsChanged();
        }
    }


    private HashSet<Serializable> currentPromoAssetURLs() {
        HashSet<Serializable> promoAssets;
        if (promos == null) {
            promoAssets = null;
        } else {
            promoAssets = new HashSet<Serializable>();
            for (int promoIndex = 0, promoListSize = promos.size(); promoIndex < promoListSize; promoIndex++) {
                PromoSlot promo = promos.get(promoIndex);
                ArrayList<URL> urls = promo.imageUrls();
                for (int urlIndex = 0, imageUrlListSize = urls.size(); urlIndex < imageUrlListSize; urlIndex++) {
                    URL url = urls.get(urlIndex);
                    promoAssets.add(url);
                }
            }
        }
        return promoAssets;
    }

    /**
     * Builds a PromoSlot from one promo dictionary. A missing type gives Generic, missing spacing
     * gives 0, a missing layout gives 0 by 0, and a missing link leaves the link unset.
     */
    private PromoSlot promoWithDictionary(String identifier, Dictionary d)
    {
        final PromoSlot promo = new PromoSlot(Application.context());
        promo.setIdentifier(identifier);

        String placement = (String)d.objectForKey("placement");
        promo.setPlacement(placement);

        String typeString = (String)d.objectForKey("promo_type");
        promo.setType(typeForString(typeString));

        Object spacer = d.objectForKey("spacing");
        promo.setSpacing(spacingForObject(spacer));

        ArrayList imageUrls = (ArrayList)d.objectForKey("images.url");
        promo.setImageUrls(processedURLsArray(imageUrls));

        ArrayList imageDimensions = (ArrayList)d.objectForKey("images.dimensions");
        promo.setImageDimensions(processedDimensionsArray(imageDimensions));

        String layout = (String)d.objectForKey("layout");
        promo.setLayoutWidth(widthForLayoutString(layout));
        promo.setLayoutHeight(heightForLayoutString(layout));

        String linkString = (String)d.objectForKey("link");
        if (linkString != null) {
            promo.setLink(URLUtils.URLWithString(linkString));
        }

        promo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener keeps a reference to the promo, so the click is routed together
                // with it.
                promoPressed(promo);
            }
        });

        return promo;
    }

    /**
     * A link with the pugpig scheme is passed to the delegate as a command and is never opened in
     * the browser. Any other link opens in the browser unless the delegate returns false, and a
     * promo without a link does nothing.
     */
    private void promoPressed(PromoSlot promo)
    {
        if (promo.link() != null) {
            boolean isPugpigSchema = promo.link().getProtocol().equals("pugpig");

            if (isPugpigSchema) {
                if (delegate != null) {
                    delegate.promoSlotDidExecuteCommand(promo, promo.link());
                }
            } else {
                boolean respondToURL = true;
                if (delegate != null) {
                    respondToURL = delegate.promoSlotDidClickLink(promo, promo.link());
                }
                if (respondToURL) {
                    PPBrowserHelper.openURL(promo.link());
                }
            }
        }
    }

    // MARK: Parsing helpers
    private float widthForDimensionString(String dimensions) {
        float widthFloat;
        if (dimensions == null) {
            widthFloat = 0.0f;
        } else {
            // The format is "WIDTHxHEIGHT", in either case. For example, "320X50" gives a width of
            // 320. With no 'x', the whole string is read as the width, as it is for the height.
            int x = dimensions.toLowerCase(Locale.getDefault()).indexOf('x');
            String widthString = x < 0 ? dimensions : dimensions.substring(0, x);

            widthFloat = StringUtils.stringFloatValue(widthString);
        }
        return widthFloat;
    }

    private float heightForDimensionString(String dimensions) {
        float heightFloat;
        if (dimensions == null) {
            heightFloat = 0.0f;
        } else {
            int x = dimensions.toLowerCase(Locale.getDefault()).indexOf('x');
            // With no 'x', x is -1 and substring(0) keeps the whole string; so "320x50" gives 50,
            // and "50" also gives 50.
            String heightString = dimensions.substring(x+1);

            heightFloat = StringUtils.stringFloatValue(heightString);
        }
        return heightFloat;
    }

    private int widthForLayoutString(String layout) {
        int widthInt;
        if (layout == null) {
            widthInt = 0;
        } else {
            int x = layout.toLowerCase(Locale.getDefault()).indexOf('x');
            // With no 'x' in the layout, the whole string is read as the width.
            String widthString = x < 0 ? layout : layout.substring(0, x);

            widthInt = StringUtils.stringIntegerValue(widthString);
        }
        return widthInt;
    }

    private int heightForLayoutString(String layout) {
        int heightInt;
        if (layout == null) {
            heightInt = 0;
        } else {
            int x = layout.toLowerCase(Locale.getDefault()).indexOf('x');
            // For "768x90" this reads 90; with no 'x', the whole string is read, as it is for the
            // width.
            String heightString = layout.substring(x+1);

            heightInt = StringUtils.stringIntegerValue(heightString);
        }
        return heightInt;
    }

    private ArrayList processedURLsArray(ArrayList urls) {
        // The URLs keep the order of the input strings.
        ArrayList newUrls = new ArrayList<URL>(urls.size());
        for (int index = 0, urlsSize = urls.size(); index < urlsSize; index++) {
            String urlString = (String) urls.get(index);
            URL url = URLUtils.URLWithString(urlString);
            newUrls.add(url);
        }
        return (ArrayList) newUrls.clone();
    }

    private ArrayList processedDimensionsArray(ArrayList dimensions) {
        ArrayList newDims = new ArrayList<Size>(dimensions.size());
        for (int index = 0, dimensionsSize = dimensions.size(); index < dimensionsSize; index++) {
            String dims = (String) dimensions.get(index);
            // Each dimension string becomes a Size; for example, "320x50" gives 320 by 50.
            float w = widthForDimensionString(dims);
            float h = heightForDimensionString(dims);
            Size size = new Size(w, h);
            newDims.add(size);
        }
        return (ArrayList) newDims.clone();
    }

    private PromoSlotTypes typeForString(String type) {
        // A null type and unknown values fall back to Generic.
        type = type == null ? "" : type.toLowerCase(Locale.US);
        PromoSlotTypes promoSlotType;
        // Matching ignores case, so "FreeIssue" and "FREEISSUE" both give FreeIssue.
        if (type.equals("subscription")) {
            promoSlotType = PromoSlotTypes.Subscription;
        } else if (type.equals("freeissue")) {
            promoSlotType = PromoSlotTypes.FreeIssue;
        } else {
            promoSlotType = PromoSlotTypes.Generic;
        }

        return promoSlotType;
    }

    // Can be either an Int or String that we convert to Int
    private int spacingForObject(Object spacing)
    {
        int spacingInt;
        if (spacing == null) {
            spacingInt = 0;
        } else if (spacing instanceof Integer) {
            spacingInt = (Integer) spacing;
        } else {
            String spacingString = (String) spacing;
            // A string containing 'c' gives 0, and any other string is parsed, so "12" gives 12.
            spacingInt = spacingString.indexOf('c') != -1
                ? 0
                : StringUtils.stringIntegerValue(spacingString);
        }

        return spacingInt;
    }

    // MARK: Notification handlers

    private void refreshOPDSFeed(final Notification notification) {
        // The notification's object is the feed that changed.
        OPDSFeed feed = (OPDSFeed)notification.object();

        // First get the url and see if it has changed and delete the corresponding data from our saved data
        URL promoUrl = feed.urlFromQuery("//atom:link[@rel='http://type.pugpig.com/things/promos']/@href");
        final Date date = feed.dateFromQuery("//atom:link[@rel='http://type.pugpig.com/things/promos']/@dcterms:modified");

        // A missing or changed promo URL discards the cached JSON of the old URL and persists the
        // new one. When both URLs are null, this removes the info file.
        if ((promoUrl == null) || !promoUrl.equals(sourceURL)) {
            if (sourceURL != null) {
                cache.removeURL(sourceURL);
            }
            sourceURL = promoUrl;
            synchronize();
        }

        if (sourceURL != null) {
            Date lastDate = cache.lastModifiedDateForURL(sourceURL);
            // Downloads only when there is no cached copy or the cached one is older than the
            // feed's modified date. With no such date, a cached copy is kept.
            if ((lastDate == null) || (date != null && lastDate.compareTo(date) == -1)) {
                // The download runs asynchronously. The promos change only when the callback
                // reports success, and a failed download keeps the current list.
                cache.downloadURL(sourceURL, new RunnableWith<Boolean>() {
                    @Override
                    public void run(Boolean success) {
                        if (success) {
                            // We need to add the right modified date or else we'll download each time
                            cache.setLastModifiedDate(date, sourceURL);

                            byte[] jsonData = cache.dataForURL(sourceURL);
                            // Parsing replaces the promos and evicts any images the new list
                            // drops.
                            loadPromosFromJSONData(jsonData);
                        }
                    }
                });
            }
        } else {
            // With no promo link in the feed, all promos and their cached images are cleared and
            // the delegate is told.
            updatePromoDataToPromos(null);
        }
    }

    // MARK: Cache

    private String basePath()
    {
        // Promo files are kept under a "KGPromoSlots" directory in the caches path.
        return StringUtils.stringByAppendingPathComponent(
                FileManager.cachesDirectoryPath(), "KGPromoSlots");
    }

    private String infoPath()
    {
        return basePath() + "info";
    }

    /**
     * Persists the current source URL to the info file that init reads back, or deletes that file
     * when there is no URL.
     */
    private void synchronize() {
        if (sourceURL != null) {
            Dictionary info = new Dictionary();
            info.setObject(sourceURL, "KGPromoSlotsManagerSourceURL");
            PPKeyedUnarchiver.archiveRootObject(info, infoPath());
        } else {
            if (FileManager.fileExistsAtPath(infoPath())) {
                FileManager.removeItemAtPath(infoPath());
            }
        }
    }

    public void setDelegate(PromoSlotsManagerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Forgets the source, evicts its cached JSON and every promo image, tells the delegate, and
     * deletes the info file.
     */
    public void removeAllPromos()
    {
        if (sourceURL != null) {
            cache.removeURL(sourceURL);
        }
        sourceURL = null;
        updatePromoDataToPromos(null);
        synchronize();
    }
}
