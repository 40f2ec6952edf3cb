package com.altero.pugpig.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Searches the text of a document's pages and lists the pages that hold the search term, one row a
 * page with the words around the first match. Each row's item is a Result with its page number.
 */
public class SearchControl extends ListView {
	/**
	 * Characters kept on each side of the match. For a match of 5 characters at index 100, the
	 * snippet is characters 60 to 145.
	 */
	private static final int SNIPPET_CONTEXT = 40;

	/**
	 * The list shows toString(), so the row text is the snippet alone.
	 */
	public static class Result {
		public final int pageNumber;
		public final String snippet;

		Result(int pageNumber, String snippet) {
			this.pageNumber = pageNumber;
			this.snippet = snippet;
		}

		@Override
		public String toString() {
			return snippet;
		}
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ArrayAdapter<Result> results;
	private DocumentDataSource dataSource;
	private String searchTerm = "";
	/**
	 * Opaque black until setTextColor changes it.
	 */
	private int textColor = 0xFF000000;

	public SearchControl(Context context) {
		super(context);
		results = new ArrayAdapter<Result>(context, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView)super.getView(position, convertView, parent);
				// The colour is set on every bind because rows are recycled and may still carry an
				// older colour.
				row.setTextColor(textColor);
				return row;
			}
		};
		setAdapter(results);
	}

	public void setDataSource(DocumentDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public String searchTerm() {
		return searchTerm;
	}

	void setTextColor(int color) {
		textColor = color;
		// Redraws the visible rows in the new colour.
		results.notifyDataSetChanged();
	}

	/**
	 * Starts a search for the text, replacing the listed results when it finishes; an older search
	 * still running has its results dropped.
	 */
	public void searchText(String text) {
		// A null or blank term clears the list and starts no search.
		searchTerm = text == null ? "" : text.trim();
		results.clear();
		// These are copied into finals so the worker thread keeps this call's term and source even
		// if the fields change.
		final String term = searchTerm;
		final DocumentDataSource source = dataSource;
		if (term.length() == 0 || source == null)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Result> found = search(source, term);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only the latest term may fill the list. A search that finishes after a
						// newer one started is dropped.
						if (term.equals(searchTerm)) {
							// Cleared again because rows may have been added since searchText
							// cleared the list.
							results.clear();
							results.addAll(found);
						}
					}
				});
			}
		}).start();
	}

	private static ArrayList<Result> search(DocumentDataSource source, String term) {
		ArrayList<Result> found = new ArrayList<Result>();
		// Case is ignored by lowering both the term and the page text in the default locale.
		String lowerTerm = term.toLowerCase(Locale.getDefault());
		for (int page = 0; page < source.numberOfPages(); page++) {
			String text = pageText(source.urlForPageNumber(page));
			// Only the first match on a page counts, so each page gives at most one row.
			int at = text.toLowerCase(Locale.getDefault()).indexOf(lowerTerm);
			if (at >= 0) {
				int start = Math.max(0, at - SNIPPET_CONTEXT);
				int end = Math.min(text.length(), at + term.length() + SNIPPET_CONTEXT);
				// An ellipsis marks each side where the snippet was cut short.
				found.add(new Result(page, (start > 0 ? "…" : "") + text.substring(start, end) + (end < text.length() ? "…" : "")));
			}
		}
		return found;
	}

	/**
	 * The page's visible text: scripts, styles and tags removed, entities for spaces and the
	 * markup characters decoded, runs of white space made one space. Unreadable pages give "".
	 */
	private static String pageText(URL url) {
		if (url == null)
			return "";
		String html = StringUtils.stringWithContentsOfURL(url);
		if (html == null)
			return "";
		// Scripts and styles go first. If they were left, stripping the tags alone would keep
		// their code as text.
		return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ")
				.replaceAll("<[^>]*>", " ")
				.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
				.replaceAll("\\s+", " ").trim();
	}
}
