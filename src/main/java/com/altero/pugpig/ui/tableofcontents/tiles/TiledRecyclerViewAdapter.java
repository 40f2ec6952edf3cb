/*
 * Flattens sections and their articles into one row list that is rebuilt from sections and the
 * title-keyed articles map on every call, so item count, view type and binding always read the
 * current data. Every change made through this class (edit mode, moving, selection, expanding)
 * ends with notifyDataSetChanged, since no finer updates are tracked. Section clicks change the
 * section's expanded flag and report it to the table of contents; article clicks hand it the
 * article's page token.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.Section;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Sections, each followed by its articles while expanded. A tap on a section header expands or
 * collapses it, a tap on an article goes to its page. In edit mode only the headers are listed,
 * each with a drag handle, so rows and sections line up for moveSection.
 */
class TiledRecyclerViewAdapter extends RecyclerView.Adapter<TiledRecyclerViewAdapter.RowHolder> {

    /**
     * Receives expand changes and article clicks, and supplies the data source used to turn a page
     * token into a page number.
     */
    private final TiledTableOfContents tableOfContents;
    private final ArrayList<Section> sections = new ArrayList<>();
    /**
     * Keyed by section title; a section with no entry shows only its header.
     */
    private final Map<String, ArrayList<Article>> articles = new HashMap<>();
    private boolean editMode;
    /**
     * Page number of the highlighted article, -1 for none.
     */
    private int selectedPageNumber = -1;

    TiledRecyclerViewAdapter(TiledTableOfContents tableOfContents) {
        this.tableOfContents = tableOfContents;
    }

    /**
     * Returns the live list, not a copy; changes made through it show only after the adapter is
     * notified.
     */
    ArrayList<Section> sections() {
        return sections;
    }

    Map<String, ArrayList<Article>> articles() {
        return articles;
    }

    void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    void moveSection(int from, int to) {
        if (from >= 0 && from < sections.size() && to >= 0 && to < sections.size()) {
            // Remove then insert: [A, B, C] with from 0 and to 2 becomes [B, C] then [B, C, A]; an
            // index out of range leaves the list as it is and sends no notify.
            sections.add(to, sections.remove(from));
            notifyDataSetChanged();
        }
    }

    void setSelectedArticle(PPUniquePageToken uniquePageToken) {
        // Without a data source the page number cannot be resolved, so -1 clears the highlight.
        selectedPageNumber = tableOfContents.dataSource() != null ? PPUniquePageToken.pageNumberForUniquePageToken(uniquePageToken, tableOfContents.dataSource()) : -1;
        notifyDataSetChanged();
    }

    /**
     * Built anew on each call, so every count, type and bind walks all sections.
     */
    private ArrayList<TableOfContentsItem> rows() {
        ArrayList<TableOfContentsItem> rows = new ArrayList<>();
        for (Section section : sections) {
            rows.add(section);
            ArrayList<Article> sectionArticles = articles.get(section.title());
            if (!editMode && section.expanded() && sectionArticles != null) {
                rows.addAll(sectionArticles);
            }
        }
        return rows;
    }

    @Override
    public int getItemCount() {
        return rows().size();
    }

    @Override
    public int getItemViewType(int position) {
        // 0 is a section header and 1 an article; onCreateViewHolder makes header titles bold from
        // this.
        return rows().get(position) instanceof Section ? 0 : 1;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LinearLayout row = new LinearLayout(context);
        // setPadding takes pixels, so this padding does not scale with screen density.
        row.setPadding(16, 16, 16, 16);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(context);
        title.setTypeface(null, viewType == 0 ? Typeface.BOLD : Typeface.NORMAL);
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView handle = new TextView(context);
        handle.setId(R.id.drag_section);
        handle.setText("\u2261");
        row.addView(handle);
        return new RowHolder(row, title, handle);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final TableOfContentsItem item = rows().get(position);
        final boolean isSection = item instanceof Section;
        holder.title.setText(isSection ? ((Section) item).title() : ((Article) item).title());
        // Only headers show the handle, and only in edit mode; GONE lets the title take the full
        // width.
        holder.handle.setVisibility(isSection && editMode ? View.VISIBLE : View.GONE);
        // Only articles can be selected, matched on page number; headers are never highlighted.
        item.styleRow(holder.itemView, !isSection && item.pageNumber() == selectedPageNumber, holder.title);
        // The listener is replaced on each bind so it captures this row's current item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSection) {
                    Section section = (Section) item;
                    // The flag is flipped before the notify and the report, so both see the new
                    // state.
                    section.setExpanded(!section.expanded());
                    notifyDataSetChanged();
                    tableOfContents.sectionExpand(section.title(), section.expanded());
                } else {
                    tableOfContents.contentsItemClicked(((Article) item).uniquePageToken());
                }
            }
        });
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView handle;

        RowHolder(View itemView, TextView title, TextView handle) {
            super(itemView);
            this.title = title;
            this.handle = handle;
        }
    }
}
