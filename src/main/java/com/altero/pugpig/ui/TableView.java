package com.altero.pugpig.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * A one-section list whose rows come from its data source and whose row heights and selection go
 * through its delegate. A cell offered for reuse is handed out by
 * dequeueReusableCellWithIdentifier while the data source builds a row.
 */
public class TableView extends ListView {

	/**
	 * Section is always 0, and the row position is passed as indexPath.
	 */
	public interface DataSource {
		int tableViewNumberOfRowsInSection(TableView tableView, int section);

		ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath);
	}

	public interface Delegate {
		float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath);

		/**
		 * This may return another row to select, or null to cancel the selection.
		 */
		Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath);

		void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath);

		void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath);
	}

	/**
	 * Only cells of this class can be dequeued, so a view from elsewhere is never handed back for
	 * reuse.
	 */
	private static class Cell extends RelativeLayout {
		final String identifier;

		Cell(Context context, String identifier) {
			super(context);
			this.identifier = identifier;
		}
	}

	private DataSource dataSource;
	private Delegate delegate;
	/**
	 * This is non-null only while the data source builds a row. At any other time
	 * dequeueReusableCellWithIdentifier returns null.
	 */
	private View reusableCell;

	public TableView(Context context) {
		super(context);
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// With no data source the count is 0, so getView never runs without one.
				return dataSource == null ? 0 : dataSource.tableViewNumberOfRowsInSection(TableView.this, 0);
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// This offers the recycled row to dequeueReusableCellWithIdentifier during this
				// one call only.
				reusableCell = convertView;
				ViewGroup cell = dataSource.tableViewCellForRowAtIndexPath(TableView.this, position);
				reusableCell = null;
				if (delegate != null) {
					// The delegate's height is rounded to whole pixels, for example 44.6 becomes
					// 45. Without a delegate the cell keeps its own layout params.
					int height = Math.round(delegate.tableViewHeightForRowAtIndexPath(TableView.this, position));
					cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
					delegate.tableViewWillDisplayCell(TableView.this, cell, position);
				}
				return cell;
			}
		});
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (delegate == null)
					return;
				// The row the delegate returns, not the row tapped, is the one reported as
				// selected.
				Integer row = delegate.tableViewWillSelectRowAtIndexPath(TableView.this, position);
				if (row != null)
					delegate.tableViewDidSelectRowAtIndexPath(TableView.this, row);
			}
		});
	}

	public void setDataSource(DataSource dataSource) {
		// The adapter is told at once, so the row count is read again from the new source.
		this.dataSource = dataSource;
		((BaseAdapter)getAdapter()).notifyDataSetChanged();
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * The cell offered for reuse, when it was made with this identifier; else null.
	 */
	public ViewGroup dequeueReusableCellWithIdentifier(String identifier) {
		// A cell whose identifier differs is not offered, and the data source must then build a
		// new one.
		if (reusableCell instanceof Cell && ((Cell)reusableCell).identifier.equals(identifier))
			return (ViewGroup)reusableCell;
		return null;
	}

	/**
	 * A new, empty cell (a RelativeLayout) that can later be reused for this identifier.
	 */
	public ViewGroup cellWithIdentifier(String identifier) {
		return new Cell(getContext(), identifier);
	}

	/**
	 * The width of the faded edge at the top and bottom of the list; 0 for none.
	 */
	public void setShadowWidth(int width) {
		// The width is in pixels. Zero or less turns the fading edge off.
		setVerticalFadingEdgeEnabled(width > 0);
		setFadingEdgeLength(width);
	}
}
