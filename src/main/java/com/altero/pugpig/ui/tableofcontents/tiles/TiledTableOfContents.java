/*
 * Lists a document's articles grouped under collapsible sections that the user can reorder by
 * dragging in edit mode. The section order and the set of collapsed sections are remembered per
 * document in UserDefaults. setDataSource rebuilds the content: createContent seeds the adapter's
 * sections from the saved order, then walks every page to create or fill sections and append each
 * article to that section's list, and finally drops saved sections that no page used. Drag moves
 * go to the adapter, and leaving edit mode writes the adapter's section order back. Each expand or
 * collapse rewrites the collapsed list. Both lists are loaded lazily and cached in fields, keyed
 * by the unique name of the currently reading document.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;
import com.altero.pugpig.ui.tableofcontents.SimpleDividerItemDecoration;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;

public class TiledTableOfContents extends Fragment implements PPAbstractTableOfContentsProvider, RecyclerViewDelegate {

    private TableOfContentsHelper tableOfContentsHelper = new TableOfContentsHelper();

    /**
     * Mirrors the adapter's edit mode; starts off.
     */
    private boolean _editMode = false;
    /**
     * Cached section titles in the user's order, null until orderedSections first loads them.
     * saveOrderedSections writes nothing while this is null.
     */
    private ArrayList<String> _orderedSections = null;
    /**
     * Cached titles of collapsed sections, null until collapsedSections first loads them during
     * createContent.
     */
    private ArrayList<String> _collapsedSections = null;

    /**
     * Holds the ordered section list and a map from section title to its articles; this fragment
     * is its delegate.
     */
    private final TiledRecyclerViewAdapter _adapter = new TiledRecyclerViewAdapter(this);

    /////////////////////////////////////////////////////////////////////////////////
    // Fragment Lifecycle
    /////////////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        tableOfContentsHelper.setRootView(inflater.inflate(R.layout.tableofcontents_tiled, container, false));

        RecyclerView recyclerView = (RecyclerView)tableOfContentsHelper.rootView().findViewById(R.id.recycler_view);

        if (recyclerView != null) {
            // A single-column vertical list with a divider between rows.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(Application.context()));
            recyclerView.setAdapter(_adapter);

            // Create a DragSortRecycler and set your preferences
            DragSortRecycler dragSortRecycler = new DragSortRecycler();
            // Dragging starts only from a view with the drag_section id, and the dragged copy is
            // drawn at 0.4 alpha.
            dragSortRecycler.setViewHandleId(R.id.drag_section);
            dragSortRecycler.setFloatingAlpha(0.4f);
            dragSortRecycler.setAutoScrollSpeed(0.3f);
            dragSortRecycler.setAutoScrollWindow(0.1f);

            // Respond to moved items
            dragSortRecycler.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {

                @Override
                public void onItemMoved(int from, int to) {
                    // The adapter reorders its sections at once, but the order is persisted only
                    // when edit mode is turned off.
                    _adapter.moveSection(from, to);
                }
            });


            // Respond to a drag mode change
            dragSortRecycler.setOnDragStateChangedListener(new DragSortRecycler.OnDragStateChangedListener() {

                @Override
                public void onDragStart() {

                }

                @Override
                public void onDragStop() {

                }
            });

            // Add the DragSortRecycler as an ItemDecoration
            recyclerView.addItemDecoration(dragSortRecycler);
            // The same drag sorter is registered as a decoration, a touch listener and a scroll
            // listener.
            recyclerView.addOnItemTouchListener(dragSortRecycler);
            recyclerView.addOnScrollListener(dragSortRecycler.getScrollListener());
        }

        return tableOfContentsHelper.rootView();
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Implementation of PPAbstractTableOfContentsProvider
    /////////////////////////////////////////////////////////////////////////////////

    @Override
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface inContent) {

        tableOfContentsHelper.setContentView(inContent, this);

        return this;

    }

    @Override
    public float tableOfContentsWidth() {
        return TableOfContentsHelper.getTableOfContentsWidth(R.dimen.tableofcontents_tiled_max_width);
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

        // A new data source replaces the sections and articles of the previous one.
        if (inDataSource != null) {
            // A new source replaces all sections and article lists; the cached order and collapsed
            // lists are kept and reused.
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
        if (uniquePageToken != null) {
            _adapter.setSelectedArticle(uniquePageToken);
        }
    }

    @Override
    public boolean hasEditMode() { return true; }

    @Override
    public boolean editMode() { return this._editMode; }

    @Override
    public void setEditMode(boolean isEditing) {
        _editMode = isEditing;

        if (_adapter != null) {
            _adapter.setEditMode(_editMode);
        }

        // Turning edit mode on saves nothing; turning it off persists every move made while
        // editing in one write.
        if (!_editMode) {
            saveOrderedSections();
        }
    }

    @Override
    public int drawerLayoutLockMode() { return DrawerLayout.LOCK_MODE_LOCKED_CLOSED; };

    /////////////////////////////////////////////////////////////////////////////////
    // Content
    /////////////////////////////////////////////////////////////////////////////////
    private void createContent() {

        // Saved titles come first, in saved order, as placeholders whose url stays null until a
        // page fills them; contains, using Section's equals, skips a repeated saved title.
        for (String section : this.orderedSections()) {
            Section tiledSection = new Section(section);
            if (!this._adapter.sections().contains(tiledSection)) {
                this._adapter.sections().add(tiledSection);
            }
        }

        for (int pageNum = 0; pageNum < dataSource().numberOfPages(); ++pageNum) {
            String section = dataSource().sectionForPageNumber(pageNum);
            // Pages with a null or empty section are skipped entirely and appear in no section or
            // article list.
            if (section == null || section.equals("")) {
                continue;
            }

            // Create a new section if needed
            int index = _adapter.sections().indexOf(new Section(section));
            // A section missing from the saved order is appended after the saved ones, in order of
            // its first page. It starts expanded unless its title is in the collapsed list.
            if (index == -1) {
                Section tiledSection = new Section(section, dataSource().urlForPageNumber(pageNum), pageNum, !collapsedSections().contains(section));
                tableOfContentsHelper.styleContentsItemFromFeed(tiledSection);
                _adapter.sections().add(tiledSection);
            }
            else {
                // The section may come from the saved order without feed data yet, so we need to init it.
                Section existingSection = _adapter.sections().get(index);
                // A placeholder is filled from the first page of its section; later pages find the
                // url set and leave it alone.
                if (existingSection.url() == null){
                    existingSection.init(section, dataSource().urlForPageNumber(pageNum), pageNum, !collapsedSections().contains(section));
                    tableOfContentsHelper.styleContentsItemFromFeed(existingSection);
                }
            }
            
            // Add the Article to the Section
            PPUniquePageToken uniquePageToken = PPUniquePageToken.uniquePageTokenForPageNumber(pageNum, dataSource());
            // Tiled articles carry no summary and a fixed index of 0, only the section title they
            // belong to.
            Article article = new Article(dataSource().titleForPageNumber(pageNum), null, 0, section, dataSource().urlForPageNumber(pageNum), pageNum, uniquePageToken);
            tableOfContentsHelper.styleContentsItemFromFeed(article);
            
            // Articles are grouped by section title, in page order.
            if (!_adapter.articles().containsKey(section)) {
                ArrayList<Article> newArticles = new ArrayList<>();
                newArticles.add(article);
                _adapter.articles().put(section, newArticles);
            } else {
                ArrayList<Article> articles = _adapter.articles().get(section);
                articles.add(article);
            }
        }

        // Remove saved sections that are not in the feed
        @SuppressWarnings("unchecked") ArrayList<Section> orderedSections = (ArrayList<Section>)_adapter.sections().clone();
        for (Section section : orderedSections) {
            if (section.url() == null && _adapter.sections().contains(section)) {
                _adapter.sections().remove(section);
            }
        }
        
        _adapter.notifyDataSetChanged();
    }

    private void clearContent() {

        // Both the section list and the article map are emptied, so neither keeps titles from the
        // previous source.
        _adapter.sections().clear();
        _adapter.articles().clear();

        _adapter.notifyDataSetChanged();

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
        // The arguments are not used; the whole collapsed list is rebuilt from the sections'
        // current expanded flags.
        saveCollapsedSections();
    }

    @Override
    public void loadImageViewForPageNumber(ImageView imageView, int pageNumber, Size size) {
        tableOfContentsHelper.loadImageViewForPageNumber(imageView, pageNumber, size);
    }

    private Document document() {
        // The storage keys use the document that DocumentManager reports as being read, not one
        // taken from the data source.
        return DocumentManager.sharedManager().currentlyReadingDocument();
    }
    private ArrayList<String> orderedSections() {
        // Once loaded, the cached list is returned on later calls and the stored value is not read
        // again.
        if (_orderedSections != null) {
            return _orderedSections;
        }
        else {
            UserDefaults userDefaults = new UserDefaults();
            String key = PPStringUtils.machineFormat("PPTiledTableOfContentsProviderSectionOrder-%s", document().uniqueName());

            _orderedSections = userDefaults.stringsForKey(key);
            // A missing key yields an empty list, so createContent adds no placeholders.
            _orderedSections = (this._orderedSections != null) ? _orderedSections : new ArrayList<String>();
            return _orderedSections;
        }
    }
    private void saveOrderedSections() {
        // Nothing is saved until orderedSections has loaded the list, which createContent does
        // each time a non-null source is set.
        if (_orderedSections != null && _adapter != null) {
            UserDefaults userDefaults = new UserDefaults();

            // The cached list is rebuilt in place from the adapter's current order, which reflects
            // every drag.
            _orderedSections.clear();
            for (Section item : _adapter.sections()) {
                _orderedSections.add(item.title());
            }

            String key = PPStringUtils.machineFormat("PPTiledTableOfContentsProviderSectionOrder-%s", document().uniqueName());
            userDefaults.setObject(_orderedSections, key);
            // The list is stored under the per-document key, then the defaults are synchronized.
            userDefaults.synchronize();
        }
    }
    private ArrayList<String> collapsedSections() {
        if (_collapsedSections != null) {
            return _collapsedSections;
        }
        else {
            UserDefaults userDefaults = new UserDefaults();
            String key = PPStringUtils.machineFormat("PPTiledTableOfContentsProviderCollapsedSections-%s", document().uniqueName());

            this._collapsedSections = userDefaults.stringsForKey(key);
            // A missing key yields an empty list, so every section starts expanded.
            this._collapsedSections = (this._collapsedSections != null) ? this._collapsedSections : new ArrayList<String>();
            return _collapsedSections;
        }
    }
    private void saveCollapsedSections() {
        UserDefaults userDefaults = new UserDefaults();

        // The titles of sections that are not expanded are collected, in the adapter's current
        // order.
        _collapsedSections.clear();;
        for (Section item : _adapter.sections()) {
            if (!item.expanded()) {
                _collapsedSections.add(item.title());
            }
        }

        String key = PPStringUtils.machineFormat("PPTiledTableOfContentsProviderCollapsedSections-%s", document().uniqueName());

        userDefaults.setObject(_collapsedSections, key);
        userDefaults.synchronize();
    }
}
