/*
 * Builds a table of contents fragment that lists a document's pages as section headers and
 * articles in a vertical staggered grid, with a column count that follows the container's width.
 * setDataSource drives the content: it stores the source in the shared TableOfContentsHelper and
 * clears the adapter's single item list. For a non-null source it then walks every page, appending
 * Section and Article items, and notifies the adapter. Width changes reach setLayoutManager from
 * onCreateView and from a layout listener on the container. Taps and image requests come back
 * through the RecyclerViewDelegate methods and are forwarded to the content view or the helper.
 */
package com.altero.pugpig.ui.tableofcontents.stacked;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class StackedTableOfContents extends Fragment implements PPAbstractTableOfContentsProvider, RecyclerViewDelegate {

    /**
     * Assigned in onCreateView before the first setLayoutManager call, which reads it.
     */
    private RecyclerView recyclerView;
    private TableOfContentsHelper tableOfContentsHelper = new TableOfContentsHelper();
    /**
     * Width used for the last column calculation. It starts at 0, but a first call with width 0
     * still builds a layout manager because the recycler view has none yet.
     */
    private int fragmentWidth = 0;
    /**
     * Final and created with this fragment as its delegate, so the item list outlives a recreated
     * view and is reattached in onCreateView.
     */
    private final StackedRecyclerViewAdapter adapter = new StackedRecyclerViewAdapter(this);

    /////////////////////////////////////////////////////////////////////////////////
    // Fragment Lifecycle
    /////////////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container; the helper keeps this root, and
        // tableOfContentsView returns it.
        tableOfContentsHelper.setRootView(inflater.inflate(R.layout.tableofcontents_stacked, container, false));
        FrameLayout tocContainer = (FrameLayout)tableOfContentsHelper.rootView().findViewById(R.id.tocContainer);

        // Theme spacing, defaulting to 14, is truncated to whole pixels on all four sides, so 14.7
        // becomes 14.
        float padding = PPTheme.currentTheme().floatForKey("TableOfContents.Spacing", 14.0f);
        tocContainer.setPadding((int)padding, (int)padding, (int)padding, (int)padding);

        recyclerView = (RecyclerView)tableOfContentsHelper.rootView().findViewById(R.id.recycler_view);
        // Before layout the container width can be 0, which gives one column; the layout listener
        // below corrects this once the container is measured.
        setLayoutManager(container.getWidth());
        recyclerView.setAdapter(adapter);

        container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The width comes from the new bounds, e.g. left 0 and right 720 give 720. The
                // listener fires on every layout, so setLayoutManager returns early when the width
                // is unchanged.
                setLayoutManager(Math.abs(left - right));
            }
        });


        return tableOfContentsHelper.rootView();

    }

    /////////////////////////////////////////////////////////////////////////////////
    // Implementation of PPAbstractTableOfContentsProvider
    /////////////////////////////////////////////////////////////////////////////////

    @Override
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface inContent) {

        tableOfContentsHelper.setContentView(inContent, this);

        // Returning this lets the call be chained onto construction.
        return this;

    }

    @Override
    public float tableOfContentsWidth() {
        return TableOfContentsHelper.getTableOfContentsWidth(R.dimen.tableofcontents_stacked_max_width);
    }

    @Override
    public View tableOfContentsView() {
        return tableOfContentsHelper.rootView();
    }

    @Override
    public DocumentExtendedDataSource dataSource() {
        return tableOfContentsHelper.dataSource();
    }

    @Override
    public void setDataSource(DocumentExtendedDataSource inDataSource) {

        tableOfContentsHelper.setDataSource(inDataSource);

        // A null data source empties the list instead of building it, so the adapter never reads
        // pages from a missing source; a new one replaces what the list held.
        if (inDataSource != null) {
            clearContent();
            createContent();
        }
        else {
            clearContent();
        }
    }

    @Override
    public PPContentViewTableOfContentsInterface contentView() {
        return tableOfContentsHelper.contentView();
    }

    @Override
    public void updateContentsSelectionForPageWithToken(PPUniquePageToken uniquePageToken) {
        // A null token is ignored, so the current highlight stays.
        if (uniquePageToken != null) {
            this.adapter.setSelectedArticle(uniquePageToken);
        }
    }

    @Override
    public boolean hasEditMode() { return false; }

    @Override
    public boolean editMode() { return false; }

    @Override
    public void setEditMode(boolean isEditing) {}

    @Override
    public int drawerLayoutLockMode() { return DrawerLayout.LOCK_MODE_UNLOCKED; };

    /////////////////////////////////////////////////////////////////////////////////
    // Content
    /////////////////////////////////////////////////////////////////////////////////
    private void createContent() {

        //////
        // Do we show Sections or do we group by categories...
        boolean showSections = PPTheme.currentTheme().booleanForKey("TableOfContents.ShowSectionHeaders", true);
        // Last header emitted, so consecutive pages in the same section share one header.
        String previousSection = null;
        // One-based position of an article under the current header, reset whenever a header is
        // added.
        int subSectionIndex = 0;

        //////
        // Get the property key from the document
        String groupByKey = null;
        // The document's toc_style category is parsed into a dictionary; its groupby entry names a
        // page property to group by instead of the page's section.
        String styleString = tableOfContentsHelper.document().categoryWithScheme("http://schema.pugpig.com/toc_style");
        if (styleString != null) {
            Dictionary style = PPStringUtils.dictionaryFromPugpigPropertyString(styleString);
            if (style != null) {
                //noinspection unchecked
                groupByKey = (String)style.objectForKey("groupby");
            }
        }

        for (int pageNum = 0; pageNum < dataSource().numberOfPages(); ++pageNum) {
            String newSection = dataSource().sectionForPageNumber(pageNum);
            // With no groupby and headers shown, articles carry no section because the header
            // above already shows it. Otherwise they carry the page's section, which groupby may
            // replace below when headers are hidden.
            String newArticleSection = (groupByKey == null && showSections) ? null : newSection;
            if (groupByKey != null) {
                // groupby
                ArrayList<String> groupValues = dataSource().propertiesForPageNumber(pageNum, groupByKey);
                // Only the first value of the grouping property is used; a page without values
                // keeps its ordinary section.
                if (groupValues != null && groupValues.size() > 0) {
                    newSection = groupValues.get(0);
                }

                if (!showSections) {
                    newArticleSection = newSection;
                }

            }

            // A header is added only when the section differs from the previous page's section, so
            // pages in sections A, A, B, A produce headers A, B, A.
            if (showSections && newSection != null && !newSection.equals(previousSection)) {
                previousSection = newSection;
                Section section = new Section(newSection, dataSource().urlForPageNumber(pageNum), pageNum, true);
                section.setImageUrl(tableOfContentsHelper.itemImageUrl(pageNum));
                tableOfContentsHelper.styleContentsItemFromFeed(section);
                adapter.items().add (section);
                subSectionIndex = 0;
            }

            // Add Article
            PPUniquePageToken uniquePageToken = PPUniquePageToken.uniquePageTokenForPageNumber(pageNum, dataSource());
            // Incremented before use, so the first article after a header gets 1. With headers
            // off, nothing resets it, and numbering runs 1 to n across the whole document.
            subSectionIndex++;

            Article article = new Article(dataSource().titleForPageNumber(pageNum), dataSource().summaryForPageNumber(pageNum), subSectionIndex, newArticleSection, dataSource().urlForPageNumber(pageNum), pageNum, uniquePageToken);
            article.setImageUrl(tableOfContentsHelper.itemImageUrl(pageNum));
            tableOfContentsHelper.styleContentsItemFromFeed(article);

            adapter.items().add (article);
        }

        // Items are appended to the existing list, so setDataSource clears it first.
        adapter.notifyDataSetChanged();
    }

    private void clearContent() {

        // Notifying right after clearing keeps the recycler view from binding positions that no
        // longer exist.
        adapter.items().clear();
        adapter.notifyDataSetChanged();

    }

    /////////////////////////////////////////////////////////////////////////////////
    // Implementation of RecyclerViewDelegate
    /////////////////////////////////////////////////////////////////////////////////
    @Override
    public void contentsItemClicked(PPUniquePageToken uniquePageToken) {
        contentView().selectPageWithToken(uniquePageToken);
    }

    @Override
    public void sectionExpand(String sectionTitle, boolean expand) {
    }

    @Override
    public void loadImageViewForPageNumber(ImageView imageView, int pageNumber, Size size) {
        tableOfContentsHelper.loadImageViewForPageNumber(imageView, pageNumber, size);
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Private
    /////////////////////////////////////////////////////////////////////////////////

    private void setLayoutManager(int width) {
        // Same width means the same column count, so the layout manager is left alone, unless a
        // recreated view's recycler view has none yet.
        if (width == fragmentWidth && recyclerView.getLayoutManager() != null) {
            return;
        }

        // Width over item width, truncated: e.g. 1000 px over 300 px gives 3.33, so 3 columns; a
        // width under one item gives 0, raised to 1 below.
        int numColumns = (int) (width / PPTheme.dimenResourceValueInPixels(R.dimen.tableofcontents_stacked_item_width));

        // Never allow 0 columns.
        numColumns = (numColumns <= 0) ? 1 : numColumns;

        // A new layout manager is created only when the column count actually changes, or the
        // recycler view has none, which keeps scroll state across resizes of the same column count.
        if (numColumns != adapter.numberOfColumns() || recyclerView.getLayoutManager() == null) {
            adapter.setNumberOfColumns(numColumns);
            // The grid is built from the adapter's stored count, so the grid and the adapter agree
            // on columns.
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(adapter.numberOfColumns(), StaggeredGridLayoutManager.VERTICAL));
        }
        // Remember the width to avoid recalculating for the same width.
        fragmentWidth = width;
    }
}
