/*
 * Shows a themed screen with a title and a table listing the feed entries from the shared config's
 * "OPDS Feeds" array, and tapping a row calls resetActiveEndpoint on the app delegate with that
 * row's "URL". init locks orientation and calls setup, which loads the feed list and app delegate.
 * onCreate builds the background image, title label and table. viewDidLoad styles the views built
 * in onCreate and derives the row height. layoutSubviews then sizes and stacks them from that row
 * height and runs on viewWillAppear and after each rotation. The controller also serves as the
 * table's delegate and data source.
 */
package com.altero.pugpig.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class FeedPickerViewController extends StandardViewController implements TableView.Delegate, TableView.DataSource {
	
	/**
	 * Tag put on each cell's label when the cell is built, so a reused cell's label can be found
	 * again with findViewWithTag.
	 */
	private static final int cellLabelId = 1;
	/**
	 * Fallback font size passed to fontForKey for both the title and list fonts.
	 */
	private static final float textFontSize = 24;
	
	private RelativeLayout view;
	private AppDelegate appDelegate;
	/**
	 * Each element is cast to Dictionary and read for its "Name" (cell text) and "URL" (selection)
	 * keys; an empty list when the config lacks the key.
	 */
	private ArrayList feeds;
	private ImageView backgroundImage;
	private TableView feedListView;
	private Label titleLabel;
	/**
	 * Set in viewDidLoad and read by layoutSubviews and the row-height callback, so it stays 0
	 * until viewDidLoad has run.
	 */
	private float cellHeight;
	
	
	public FeedPickerViewController() {
		super(R.layout.plainview);
	}
	
	@Override
	public void init() {
		// Apply the theme's orientation lock
		PPTheme.currentTheme().setOrientation(this, "Splash.LockOrientation");

		setup();
	}
	
	private void setup() {
		PPConfig config = PPConfig.sharedConfig();
		appDelegate = (AppDelegate)Application.delegate();
		feeds = config.endpoints();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		view = (RelativeLayout) findViewById(R.id.root);
		PPTheme theme =  PPTheme.currentTheme();

		// All three subviews start with this scaled 1024 square frame; layoutSubviews replaces
		// each frame before the screen appears.
		float w = theme.scaleToDisplaySize(1024);
		float h = theme.scaleToDisplaySize(1024);
		Rect frame = new Rect(0,0,w,h);
		
		backgroundImage = new ImageView(getContext());
		PPViewUtils.addSubview(view, backgroundImage, frame, PPViewUtils.FLEXIBLE_WIDTH | PPViewUtils.FLEXIBLE_HEIGHT);
		
		titleLabel = new Label(getContext());
		titleLabel.setId(R.id.feedPickerTitleLabel);
		PPViewUtils.addSubview(view, titleLabel, frame, PPViewUtils.FLEXIBLE_WIDTH | PPViewUtils.FLEXIBLE_TOP_MARGIN);
		
		feedListView = new TableView(getContext());
		feedListView.setId(R.id.feedPickerTableView);
		PPViewUtils.addSubview(view, feedListView, frame, PPViewUtils.FLEXIBLE_LEFT_MARGIN | PPViewUtils.FLEXIBLE_RIGHT_MARGIN | PPViewUtils.FLEXIBLE_TOP_MARGIN);
		
		// Remove shadow from table
		feedListView.setShadowWidth(0);
	}
	
	@Override
	public void viewDidLoad() {
		super.viewDidLoad();

		PPTheme theme = PPTheme.currentTheme();
		
		view.setBackgroundColor(theme.colorForKey("Feeds.BackgroundColor"));
		
		titleLabel.setGravity(Gravity.CENTER);
		int color = theme.colorForKey("Feeds.Title.TextColor");
		titleLabel.setTextColor( (color ==PPTheme.NOT_SET) ? Color.BLACK : color);
		titleLabel.setFont(theme.fontForKey("Feeds.Title.Font", textFontSize));
		titleLabel.setText(PPStringUtils.getLocalizedString("pugpig_title_feeds", "Choose your content"));
		
		feedListView.setBackgroundColor(theme.colorForKey("Feeds.List.BackgroundColor"));
		feedListView.setVerticalScrollBarEnabled(false);
		feedListView.setDelegate(this);
		feedListView.setDataSource(this);
		
		// set 'cellHeight' so we can dynamically size table
		Size fontDimensions = PPStringUtils.stringSizeWithFont("Mj", theme.fontForKey("Feeds.List.Font", textFontSize), new Size(32767, 32767)); 
		// "Mj" pairs a tall capital with a descender to measure the full line height in the list
		// font, and the row gets 40% extra, e.g. a measured height of 20 gives rows 28 high.
		cellHeight = fontDimensions.height*1.4f;
	}
	
	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
		
		layoutSubviews();
		
		// Track the view appears
		KGAnalyticsManager.sharedInstance().trackViewWillAppear(this);		
	}
	
	private void layoutSubviews(){
		PPTheme theme = PPTheme.currentTheme();

		// Measures the title's line height the same way, with the label's own font.
		float titleHeight = PPStringUtils.stringSizeWithLabel("Mj", titleLabel, new Size(32767, 32767)).height;
		float bottomMargin = theme.scaleToDisplayDensity(80);
		// Gap between the title and the table: half a row, e.g. 14 when rows are 28.
		float margin = cellHeight*.5f;

		// At most four rows are shown, e.g. six feeds give a table four rows tall with its
		// scrollbar enabled so the other two can be reached.
		int rows = feeds.size();
		// won't fit, turn on scrolling
		if(rows > 4) {
			rows = 4;
			feedListView.setVerticalScrollBarEnabled(true);
		}
		
		float tableWidth = theme.scaleToDisplayDensity(240);
		float tableHeight = cellHeight*rows;

		Rect f = PPViewUtils.getViewFrame(view);
        PPViewUtils.setViewFrame(backgroundImage, new Rect(0, 0, f.size.width, f.size.height));
        setBackground(Application.orientation());
        
		// Centres the table horizontally and lifts its bottom edge bottomMargin above the view's
		// bottom, e.g. a width of 800 and a table 240 wide put its left edge at 280.
		PPViewUtils.setViewFrame(feedListView, new Rect((f.size.width-tableWidth)/2, f.size.height-bottomMargin-tableHeight, tableWidth, tableHeight));
    	// Reads the table's frame just set above, so the table must be placed first; the title
    	// spans the full width and ends margin above the table's top.
    	PPViewUtils.setViewFrame(titleLabel, new Rect(0, PPViewUtils.getViewFrame(feedListView).origin.y-margin-titleHeight, f.size.width, titleHeight));
	}
	
	@Override
	public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath) {
		return cellHeight;
	}
	
	@Override
	public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
		// Returning the index unchanged lets every row be selected.
		return indexPath;
	}
	
	@Override
	public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
		appDelegate.resetActiveEndpoint((String) ((Dictionary)feeds.get(indexPath)).objectForKey("URL"));
	}
	
	@Override
	public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
		// The background image is swapped before rotation, while relayout waits for
		// didRotateFromInterfaceOrientation once the new size is known.
		setBackground(toInterfaceOrientation);
		
		super.willRotateToInterfaceOrientation(toInterfaceOrientation);
	}
	
	@Override
	public void didRotateFromInterfaceOrientation(int fromOrientation) {
		super.didRotateFromInterfaceOrientation(fromOrientation);
		
		layoutSubviews();
	}
	
    private void setBackground(int orientation) {
    	PPTheme theme = PPTheme.currentTheme();

    	// Any orientation other than portrait uses the landscape key, and a resource id of 0 means
    	// the theme has no image, so the current image is left in place.
    	int backgroundImageRes = theme.imageForKey(orientation == Configuration.ORIENTATION_PORTRAIT ?  "Feeds.BackgroundImage.Portrait" : "Feeds.BackgroundImage.Landscape");
    	if (backgroundImageRes != 0) {
    		backgroundImage.setImageResource(backgroundImageRes);
    	}
    }
	
	@Override
	public int tableViewNumberOfRowsInSection(TableView tableView, int section) {
		return feeds.size();
	}
	
	@Override
	public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath) {
		String cellIdentifier = "FeedCell";
		// Only a newly built cell gets a label added; a reused cell already holds one tagged with
		// cellLabelId.
		ViewGroup cell = tableView.dequeueReusableCellWithIdentifier(cellIdentifier);
		
		Label textLabel;
		if (cell == null) {
    		PPTheme theme = PPTheme.currentTheme();
			cell = tableView.cellWithIdentifier(cellIdentifier);
			cell.setBackgroundColor(Color.TRANSPARENT);
			((RelativeLayout)cell).setGravity(Gravity.CENTER);
			
			textLabel = new Label(FeedPickerViewController.this);
			textLabel.setTextColor(theme.colorForKey("Feeds.List.TextColor"));
			textLabel.setFont(theme.fontForKey("Feeds.List.Font", textFontSize));
			textLabel.setGravity(Gravity.CENTER);
			textLabel.setTag(cellLabelId);
			textLabel.setMaxLines(1);
			textLabel.setEllipsize(TextUtils.TruncateAt.END);
			
			((RelativeLayout)cell).addView(textLabel);
		}
		else {
			textLabel = (Label) cell.findViewWithTag(cellLabelId);
		}
		
		// The name is set on both new and reused cells, so a reused cell never shows its previous
		// feed's text.
		textLabel.setText((String) ((Dictionary)feeds.get(indexPath.intValue())).objectForKey("Name"));
		
		return cell;
	}
	
	@Override
	public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath) {
		
	}
	
	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
		
		// Track the view disappears
		KGAnalyticsManager.sharedInstance().trackViewWillDisappear(this);		
	}
}
