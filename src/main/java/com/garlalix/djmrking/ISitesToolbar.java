/*
 * Keeps static references to the browser activity's bottom toolbars and their tabs, and routes
 * touches on them to that activity. setup must run first: it looks up every view, stores it in
 * static fields and attaches the touch listeners, and the highlight, width and visibility methods
 * read those fields, so calling them earlier throws NullPointerException. The icon listeners open
 * a page when the finger lifts, unless getCurrentTab already returns that page's id. The article
 * bar's text tabs act as soon as the finger touches down. The other methods switch backgrounds,
 * menu icons, tab widths and bar visibility, and remember the last choice so that a repeated call
 * changes nothing.
 */
package com.garlalix.djmrking;

import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ISitesToolbar {

	private final String TAG = ISitesToolbar.class.getName();
	
	/**
	 * Shared by all listeners and static methods; each call to setup replaces it, so only the most
	 * recently set up activity receives the tab actions.
	 */
	private static BrowserActivity mActivity;
	
	private static LinearLayout sHomeIcon;
	
	private static LinearLayout sCategoriesIcon;
	
	private static LinearLayout sSearchIcon;
	
	private static LinearLayout sMoreIcon;
	
	private static LinearLayout sShoutsIcon;
	
	private static LinearLayout sArticleTableLayout;
	
	private static LinearLayout sMainTableLayout;
	
	private static LinearLayout sShoutsTableLayout;
	
	private static TextView sShareIcon;
	
	private static TextView sComments;
	
	private static TextView sArticleFavTab;
	
	private static TextView sNextTab;
	
	private static TextView sPrevTab;
	
	private static ImageView sImgCat;
	
	private static ImageView sImgHome;
	
	private static ImageView sImgMore;
	
	private static ImageView sImgSearch;
	
	private static ImageView sImgShouts;
	
	/**
	 * Last item passed to setFocus(MenuItem), compared only by identity so that a repeated call is
	 * skipped.
	 */
	private static MenuItem sFocusedItem;
	
	/**
	 * Last item whose icon removeFocus reset; a second call with the same item returns early, even
	 * if its icon was changed in between.
	 */
	private static MenuItem sUnfocusedItem;
	
	/**
	 * Index of the highlighted main tab, 0 to 4; because it starts at 0, a first setNewFocus(0)
	 * changes no background.
	 */
	private static int sSelectedTab = 0;
	
	/**
	 * Same role for the shouts sub-tabs, 0 to 2; because it starts at 0, a first
	 * setShoutsNewFocus(0) does nothing.
	 */
	private static int sSshoutSelectedTab = 0;
	
	public static void setup(BrowserActivity inBrowseActivity)
	{
		mActivity=inBrowseActivity;
		
		// findViewById searches the activity's current content view, so setContentView must have
		// run before setup.
		sMainTableLayout = (LinearLayout) inBrowseActivity.findViewById(R.id.maintoolbar);
		sArticleTableLayout = (LinearLayout) inBrowseActivity.findViewById(R.id.articletoolbar);
		sShoutsTableLayout = (LinearLayout)  inBrowseActivity.findViewById(R.id.shoutstoolbar);
		sHomeIcon = (LinearLayout) inBrowseActivity.findViewById(R.id.hometab);
		sImgHome = (ImageView) mActivity.findViewById(R.id.imghome);
		sMoreIcon =  (LinearLayout) inBrowseActivity.findViewById(R.id.settingstab);
		sImgMore = (ImageView) mActivity.findViewById(R.id.imgsettings);
		sSearchIcon = (LinearLayout) inBrowseActivity.findViewById(R.id.searchtab);
		sImgSearch = (ImageView) mActivity.findViewById(R.id.imgsearch);
		sShoutsIcon  = (LinearLayout) inBrowseActivity.findViewById(R.id.shouttab);
		sImgShouts = (ImageView) mActivity.findViewById(R.id.imgshout);
		sCategoriesIcon = (LinearLayout) inBrowseActivity.findViewById(R.id.categoriestab);
		sImgCat = (ImageView) mActivity.findViewById(R.id.imgcat);
		
		sShareIcon= (TextView) inBrowseActivity.findViewById(R.id.text1);
		sComments = (TextView) inBrowseActivity.findViewById(R.id.text2);
		sArticleFavTab = (TextView) inBrowseActivity.findViewById(R.id.text3);
		sNextTab = (TextView) inBrowseActivity.findViewById(R.id.text4);
		sPrevTab = (TextView) inBrowseActivity.findViewById(R.id.text5);
		
		// Only ACTION_UP acts. Returning true for every event, ACTION_DOWN included, keeps the
		// rest of the gesture coming to this listener and stops the view's own click handling.
		sHomeIcon.setOnTouchListener(new View.OnTouchListener() {  

		 	public boolean onTouch(View v, MotionEvent event)   {  
		 		 				
		 		switch(event.getAction()) {
		        case MotionEvent.ACTION_UP: {
		        	// 2 is the same id that removeFocus maps to the home icon; when getCurrentTab
		        	// already returns it, the tap does nothing.
		        	if(mActivity.getCurrentTab() !=2)
		        		mActivity.displayHomePage();
		 			break;
		        }
		 		}
	        return true;

	 		} 
	 	});
	 
		sCategoriesIcon.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				Log.d("mCategoriesIcon.setOnTouchListener", ""+event.getAction());
				switch (event.getAction()) {

				case MotionEvent.ACTION_UP: {
					// inside the categories tab but away from the list: step back in history
					if(mActivity.getCurrentTab()==3 && !mActivity.mWebViewLayout.getMCurrentURL().contains("categories.aspx"))
						mActivity.mWebViewLayout.goBackInHistory();
					// The two conditions exclude each other: on tab 3 a tap can only go back in
					// history, and on any other tab it opens the categories page.
					if(mActivity.getCurrentTab() !=3)
						mActivity.displayCategoriesPage();
					break;
				}
				}
				return true;

			}
		});

		sSearchIcon.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {

				case MotionEvent.ACTION_UP: {
					if (mActivity.getCurrentTab() != 27)
						mActivity.displaySearchPage();
					break;
				}
				}
				return true;

			}
		});
		
		
		sShoutsIcon.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {

				case MotionEvent.ACTION_UP: {
					// The top shouts sub-tab (id 2) is marked before the shouts page is shown, so
					// the page opens with that sub-tab highlighted.
					if (mActivity.getCurrentTab() != 38)
					{
						setShoutsNewFocus(mActivity, 2);
						mActivity.displayShoutsPage();
					}
					break;
				}
				}
				return true;

			}
		});
		
		
		sMoreIcon.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {

				case MotionEvent.ACTION_UP: {
					if (mActivity.getCurrentTab() != 5)
						mActivity.displayMorePage();
					break;
				}
				}
				return true;

			}
		});

		
		sComments.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// The article bar's text tabs fire on ACTION_DOWN, so a long press or a drag
				// triggers only once; the later events fall through the switch.
				case MotionEvent.ACTION_DOWN: {
					mActivity.comments();
					break;
				}
				}
				return true;
			}
		});

		sPrevTab.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					mActivity.previous();
					break;
				}
				}
				return true;
			}
		});

		sArticleFavTab.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					mActivity.addToFavorites();
					break;
				}
				}
				return true;
			}
		});

		sNextTab.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					mActivity.next();
					break;
				}
				}
				return true;
			}
		});
	}

	
	/**
	 * Highlights one shouts sub-tab on the activity: 2 is the top icon, 0 tweets and 1 buzz, and
	 * the other two get the rounded border. Example: with 0 stored, a call with 2 marks the top
	 * icon and resets tweets and buzz. An id outside 0 to 2 clears all three and is still stored.
	 */
	public static void setShoutsNewFocus(BrowserActivity inBrowseActivity,int iniTABID)
	{
		
		if(sSshoutSelectedTab!=iniTABID)
		{
			sSshoutSelectedTab=iniTABID;
			
			if(iniTABID==2)
				inBrowseActivity.mShoutsTopIcon.setBackgroundResource(R.drawable.selectedshouts);
			else 
				inBrowseActivity.mShoutsTopIcon.setBackgroundResource(R.drawable.rounded_border);
			
			if(iniTABID==0)
				inBrowseActivity.mTweetsIcon.setBackgroundResource(R.drawable.selectedshouts);
			else 
				inBrowseActivity.mTweetsIcon.setBackgroundResource(R.drawable.rounded_border);
			
			if(iniTABID==1)
				inBrowseActivity.mBuzzIcon.setBackgroundResource(R.drawable.selectedshouts);
			else 
				inBrowseActivity.mBuzzIcon.setBackgroundResource(R.drawable.rounded_border);

			
		}
		
	}
	
	
	/**
	 * Same scheme for the main bar, using the light yellow and light grey backgrounds: 0 home, 1
	 * categories, 2 search, 3 the settings tab held in sMoreIcon, 4 shouts. These indices differ
	 * from the getCurrentTab values the listeners test, and nothing here converts between them.
	 */
	public static void setNewFocus(int iniTABID)
	{
		
		if(sSelectedTab!=iniTABID)
		{
			sSelectedTab=iniTABID;
			
			if(iniTABID==0)
				sHomeIcon.setBackgroundResource(R.drawable.lightyellow);
			else 
				sHomeIcon.setBackgroundResource(R.drawable.lightgrey);
			
			if(iniTABID==1)
				sCategoriesIcon.setBackgroundResource(R.drawable.lightyellow);
			else 
				sCategoriesIcon.setBackgroundResource(R.drawable.lightgrey);
			
			if(iniTABID==2)
				sSearchIcon.setBackgroundResource(R.drawable.lightyellow);
			else 
				sSearchIcon.setBackgroundResource(R.drawable.lightgrey);
			
			if(iniTABID==3)
				sMoreIcon.setBackgroundResource(R.drawable.lightyellow);
			else 
				sMoreIcon.setBackgroundResource(R.drawable.lightgrey);

			if(iniTABID==4)
				sShoutsIcon.setBackgroundResource(R.drawable.lightyellow);
			else 
				sShoutsIcon.setBackgroundResource(R.drawable.lightgrey);
			
			
		}
		
	}
	
	/**
	 * Only records the item; no icon is changed here.
	 */
	public static void setFocus(MenuItem item) {

		if (sFocusedItem != item) {

			sFocusedItem = item;
			item.getItemId();
		}

	}

	/**
	 * Restores the normal icon for item ids 2, 3, 27, 38 and 5, the same values the listeners
	 * compare with getCurrentTab; any other id is logged and its icon left as it is.
	 */
	public static void removeFocus(MenuItem item) {
		
		if (sUnfocusedItem != item) {

			sUnfocusedItem = item;
			int id = item.getItemId();
			
			Log.d("ITEM", ""+item.getItemId());
			if (id == 2) {
				item.setIcon(R.drawable.home);
			} else if (id == 3) {

				item.setIcon(R.drawable.categories);
			} else if (id == 27) {
				item.setIcon(R.drawable.search);

			} else if (id == 38) {
				item.setIcon(R.drawable.shoutstab);
			} else if (id == 5) {
				item.setIcon(R.drawable.settings);
			}
		}

	}
	
	
	/**
	 * Gives each article-bar text tab an equal share of the width: five shares including the
	 * favorites tab when flag is true, four without it, leaving the favorites tab's params
	 * untouched. Example: a width of 482 gives 96 pixels each, or 120 each, with 2 pixels lost to
	 * integer division either way. Plain ViewGroup.LayoutParams replace any weights or margins set
	 * in the layout.
	 */
	public static void setWidth(boolean flag, int width) {
		
		if (flag) {
			int div = width / 5;

			sShareIcon.setLayoutParams(new ViewGroup.LayoutParams(div,	ViewGroup.LayoutParams.FILL_PARENT));
			sComments.setLayoutParams(new ViewGroup.LayoutParams(div,	ViewGroup.LayoutParams.FILL_PARENT));
			sArticleFavTab.setLayoutParams(new ViewGroup.LayoutParams(div, ViewGroup.LayoutParams.FILL_PARENT));
			sPrevTab.setLayoutParams(new ViewGroup.LayoutParams(div,ViewGroup.LayoutParams.FILL_PARENT));
			sNextTab.setLayoutParams(new ViewGroup.LayoutParams(div, ViewGroup.LayoutParams.FILL_PARENT));
			
		} else {
			
			int div = width / 4;

			sShareIcon.setLayoutParams(new ViewGroup.LayoutParams(div,ViewGroup.LayoutParams.FILL_PARENT));
			sComments.setLayoutParams(new ViewGroup.LayoutParams(div,ViewGroup.LayoutParams.FILL_PARENT));
			sPrevTab.setLayoutParams(new ViewGroup.LayoutParams(div,ViewGroup.LayoutParams.FILL_PARENT));
			sNextTab.setLayoutParams(new ViewGroup.LayoutParams(div,ViewGroup.LayoutParams.FILL_PARENT));	

			Log.d("width", div + "");
		}
	}

	
	public static void setFocus(boolean flag) {
		
		
		if(flag==true)
		sArticleTableLayout.setGravity(Gravity.CENTER);
		else
		sArticleTableLayout.setGravity(Gravity.CENTER);
				
	}
	
	/**
	 * 1 shows the main bar and hides the article bar, 2 does the reverse, 0 hides both, and any
	 * other id does nothing. Cases 1 and 2 act only when the bar to show is GONE. If that bar is
	 * already shown, or is merely INVISIBLE, neither bar changes.
	 */
	public static void enableToolbar(int iniTabID)
	{
		if ((iniTabID == 1)&&(sMainTableLayout.getVisibility() == View.GONE)) {
			sArticleTableLayout.setVisibility(View.GONE);
			sMainTableLayout.setVisibility(View.VISIBLE);
		} else if ((iniTabID == 2)&&(sArticleTableLayout.getVisibility() == View.GONE)) {
			sArticleTableLayout.setVisibility(View.VISIBLE);
			sMainTableLayout.setVisibility(View.GONE);
		} else if(iniTabID==0)
		{
			// Each bar is hidden only if it is fully VISIBLE; an INVISIBLE bar keeps its state.
			if (sMainTableLayout.getVisibility() == View.VISIBLE) {
				sMainTableLayout.setVisibility(View.GONE);
			}
			if (sArticleTableLayout.getVisibility() == View.VISIBLE) {
				sArticleTableLayout.setVisibility(View.GONE);
			}
		}
	}
	
	
	public static void enableShoutsToolbar(int iniTabID)
	{
		// Any id other than 1 hides the shouts bar if shown; id 1 makes it visible.
		if ((iniTabID != 1)&&(sShoutsTableLayout.getVisibility() != View.GONE)) {
			sShoutsTableLayout.setVisibility(View.GONE);
		} else if (iniTabID == 1) {
			sShoutsTableLayout.setVisibility(View.VISIBLE);
		} 
	}
}
