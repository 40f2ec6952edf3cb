/*
 * Turns a list of Section and Article objects into stacked rows for a RecyclerView.
 * onCreateViewHolder builds a vertical image, title and summary cell per view type, and
 * onBindViewHolder fills it from the item at that position. The owner fills items() and must
 * signal the change itself. setSelectedArticle turns a page token into a page number and rebinds,
 * so that article's row is drawn selected through styleRow. Taps go back to the
 * StackedTableOfContents as a page token.
 */
package com.altero.pugpig.ui.tableofcontents.stacked;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.Section;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsItem;

import java.util.ArrayList;

/**
 * The section headers and articles of a stacked table of contents, in page order; a tap on one
 * goes to its page, and the article of the current page is shown selected.
 */
class StackedRecyclerViewAdapter extends RecyclerView.Adapter<StackedRecyclerViewAdapter.ItemHolder> {

    private final StackedTableOfContents tableOfContents;
    /**
     * Each entry must be a TableOfContentsItem, because onBindViewHolder casts to it. Sections get
     * the header view type and everything else the article type.
     */
    private final ArrayList<Object> items = new ArrayList<>();
    private int numberOfColumns = 0;
    /**
     * A value of -1 means no article is selected.
     */
    private int selectedPageNumber = -1;

    StackedRecyclerViewAdapter(StackedTableOfContents tableOfContents) {
        this.tableOfContents = tableOfContents;
    }

    ArrayList<Object> items() {
        return items;
    }

    int numberOfColumns() {
        return numberOfColumns;
    }

    void setNumberOfColumns(int numberOfColumns) {
        this.numberOfColumns = numberOfColumns;
    }

    void setSelectedArticle(PPUniquePageToken uniquePageToken) {
        // Without a data source the token cannot be resolved, so the selection is cleared.
        // Rebinding every row also removes the highlight from the previously selected article.
        selectedPageNumber = tableOfContents.dataSource() != null ? PPUniquePageToken.pageNumberForUniquePageToken(uniquePageToken, tableOfContents.dataSource()) : -1;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 gives a header cell with a bold 20sp title; type 1 gives an article cell with a
        // normal 16sp title.
        return items.get(position) instanceof Section ? 0 : 1;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setPadding(12, 12, 12, 12);
        ImageView image = new ImageView(context);
        // With full width and wrapped height, this keeps the image's aspect ratio, so a tall image
        // makes the row taller.
        image.setAdjustViewBounds(true);
        cell.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(context);
        title.setTypeface(null, viewType == 0 ? Typeface.BOLD : Typeface.NORMAL);
        title.setTextSize(viewType == 0 ? 20 : 16);
        cell.addView(title);
        TextView summary = new TextView(context);
        cell.addView(summary);
        cell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemHolder(cell, image, title, summary);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        final TableOfContentsItem item = (TableOfContentsItem) items.get(position);
        // Sections have no summary, so they stay null here and the summary view is hidden below.
        String summary = null;
        if (item instanceof Article) {
            Article article = (Article) item;
            holder.title.setText(article.title());
            summary = article.summary();
        } else {
            holder.title.setText(((Section) item).title());
        }
        holder.summary.setText(summary);
        holder.summary.setVisibility(summary != null && summary.length() > 0 ? View.VISIBLE : View.GONE);
        // Only an article can show as selected. A section on the same page number as the current
        // article stays unselected.
        item.styleRow(holder.itemView, item instanceof Article && item.pageNumber() == selectedPageNumber, holder.title, holder.summary);
        if (item.imageUrl() != null) {
            // The width passed may be 0 when the row has not been laid out yet.
            tableOfContents.loadImageViewForPageNumber(holder.image, item.pageNumber(), new Size(holder.itemView.getWidth(), 0));
        } else {
            // The cell may be recycled from a row that showed an image, so the image must be
            // hidden again here.
            holder.image.setVisibility(View.GONE);
        }
        // A fresh listener is set on every bind so a recycled view opens the page of the item now
        // bound to it, not of its earlier item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sections carry no token, so one is derived from the section's page number.
                tableOfContents.contentsItemClicked(item instanceof Article ? ((Article) item).uniquePageToken()
                        : PPUniquePageToken.uniquePageTokenForPageNumber(item.pageNumber(), tableOfContents.dataSource()));
            }
        });
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView summary;

        ItemHolder(View itemView, ImageView image, TextView title, TextView summary) {
            super(itemView);
            this.image = image;
            this.title = title;
            this.summary = summary;
        }
    }
}
