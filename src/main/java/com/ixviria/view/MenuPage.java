/*
 * Builds the home page from database data: a carousel of menu buttons along the bottom and a
 * rotating strip of featured pieces above it. Each menu entry becomes a PageButton bound to a
 * page, whose type picks the icon and the destination, or bound to an information record when the
 * page id finds no page; pages of type information are skipped. The buttons are packed four per
 * GridWidget, and each grid is one carousel page. The flipper rotates only while the page is
 * attached, and tapping it opens the piece it is showing.
 */
package com.ixviria.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixviria.R;
import com.ixviria.model.Information;
import com.ixviria.model.MainPageMenuInfo;
import com.ixviria.model.PageType;
import com.ixviria.model.Piece;
import com.ixviria.widget.AbstractPage;
import com.ixviria.widget.CarouselWidget;
import com.ixviria.widget.PictureView;

import java.util.ArrayList;
import java.util.List;

public class MenuPage extends AbstractPage implements View.OnClickListener {
	private ViewFlipper viewFlipper;
	
	public MenuPage(Context context) {
		super(context);
		addView(createToolbar(getText("page-mainpage-title")));
		
		// Parallel to icons, so a type's index picks its icon and both arrays must keep the same
		// order; for example, maps is index 4 and gets menu_maps.
		String[] types = new String[] {
			"audioguide","exhibitions","events","news","maps","music","video"
		};
		int[] icons = new int[] {
			R.drawable.menu_audio,
			R.drawable.menu_exhibition,
			R.drawable.menu_calendar,
			R.drawable.menu_news,
			R.drawable.menu_maps,
			R.drawable.menu_music,
			R.drawable.menu_intro
		};
		List<View> menus = new ArrayList<View>();
		for (MainPageMenuInfo pageMenuInfo : getDatabase().getMainPageMenuInfos()) {
			PageType page = getDatabase().getPage(pageMenuInfo.getPageId());
			// A menu entry whose page id matches no page is handled as an information entry and
			// looked up by its info id.
			if(page == null)
				addInfoToMenu(menus, pageMenuInfo, context);
			else if (!"information".equals(page.getType())) {
				int index = -1;
				for (int i=0; i<types.length; i++)
					if (types[i].equals(page.getType())) {
						index = i;
						break;
					}
				// A page type outside the seven known types stops construction with an exception
				// that names that type.
				if (index==-1) throw new RuntimeException(page.getType());
				menus.add(new PageButton(context,icons[index],page, null));
			}
		}
		
		RelativeLayout content = new RelativeLayout(context);
		
		CarouselWidget carouselView = new CarouselWidget(context, R.drawable.menu_dot, R.drawable.menu_dot_sel);
		ViewGroup group = null;
		int n = menus.size();
		for (int i=0; i<n; i++) {
			// A new grid starts at every fourth button, so ten buttons give grids of 4, 4 and 2;
			// with no buttons the carousel stays empty.
			if (i%4==0) {
				group = new GridWidget(context);
				group.setBackgroundResource(R.drawable.menu_bg);
				carouselView.addView(group,createWrapParams());
			}
			group.addView(menus.get(i));
		}
		
		// This id lets the flipper's ABOVE rule below refer to the carousel, so the flipper fills
		// the space between the top and the carousel.
		carouselView.setId(99);
		content.addView(carouselView,createRelativeParams(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE,RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE));
		
		viewFlipper = new ViewFlipper(context);
		int padding = scale(10);
		viewFlipper.setPadding(padding,padding,padding,padding);
		List<Piece> pieces = getDatabase().getMainPagePieces();
		if (!pieces.isEmpty()) {
			// The click listener is set only when pieces exist, so onClick never indexes an empty
			// list.
			viewFlipper.setOnClickListener(this);
			for (Piece piece : pieces) {
				FrameLayout flipPanel = new FrameLayout(context);
				flipPanel.addView(new PictureView(context,getBitmap("exhibition/images/"+piece.getDefaultImageId()+".png")));
				
				TextView titleText = new TextView(getContext());
				titleText.setTextColor(getResources().getColor(R.color.menutitle));
				titleText.setShadowLayer(scale(4), 0, 0, getResources().getColor(R.color.menushadow));
				titleText.setTextSize(18);
				titleText.setTypeface(Typeface.DEFAULT_BOLD);
				// A translucent black band behind the title keeps it readable over the picture.
				titleText.setBackgroundColor(0x60000000);
				padding = scale(8);
				titleText.setPadding(padding,padding,padding,padding);
				setFont(titleText);
				titleText.setText(piece.getTitle(getLanguage()));
				flipPanel.addView(titleText,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM));
				
				viewFlipper.addView(flipPanel);
			}
			// A single piece needs no interval or fade; with two or more, each panel shows for
			// 2500 ms and fades in and out over 500 ms.
			if (pieces.size()>1) {
				viewFlipper.setFlipInterval(2500);
				AlphaAnimation inAnim = new AlphaAnimation(0,1);
				viewFlipper.setInAnimation(inAnim);
				inAnim.setDuration(500);
				AlphaAnimation outAnim = new AlphaAnimation(1,0);
				viewFlipper.setOutAnimation(outAnim);
				outAnim.setDuration(500);
			}
		} else {
			// With no featured pieces, a default header image fills the flipper's area instead.
			viewFlipper.setBackgroundResource(R.drawable.header_default);
		}
		content.addView(viewFlipper,createRelativeParams(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE,RelativeLayout.ABOVE,99));
		
		addView(content);
	}
	
	/**
	 * Flipping runs only while the page is attached; onDetached stops it.
	 */
	@Override public void onAttached(boolean added) {
		viewFlipper.startFlipping();
	}
	
	@Override public void onClick(View view) {
		// Queries the list again and indexes it by the panel on display, which relies on the
		// database returning the same pieces in the same order as when the panels were built.
		Piece piece = getDatabase().getMainPagePieces().get(viewFlipper.getDisplayedChild());
		setPage(new PiecePage(getContext(),piece));
	}
	
	@Override public void onDetached(boolean removed) {
		viewFlipper.stopFlipping();
	}
	
	private void addInfoToMenu(List<View> menus, MainPageMenuInfo mainPageMenuInfo, Context context) {
		Information info = getDatabase().getInformation(mainPageMenuInfo.getInfoId());
		menus.add(new PageButton(context,R.drawable.menu_info,null, info));
	}

	private class GridWidget extends ViewGroup {
		public GridWidget(Context context) {
			super(context);
		}

		/**
		 * Each child gets half the width and the height divided by the row count, (n+1)/2 for two
		 * columns, so three or four children give two rows. The grid takes its own size from its
		 * background's minimum size, so a background must be set before measuring, as the
		 * constructor loop does.
		 */
		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final int COL = 2;
			int n = getChildCount();
			int iw = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec)/COL,MeasureSpec.EXACTLY);
			int ih = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec)/((n+COL-1)/COL),MeasureSpec.EXACTLY);
			for (int i=0; i<n; i++) 
				getChildAt(i).measure(iw, ih);
			setMeasuredDimension(getBackground().getMinimumWidth(), getBackground().getMinimumHeight());
		}
		/**
		 * Places children row by row in a two-by-two grid; in a 200 by 300 grid each cell is 100
		 * by 150, and child 2 sits at (0, 150).
		 */
		@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
			final int COL = 2;
			int iw = (r-l)/COL;
			int ih = (b-t)/COL;
			int n = getChildCount();
			for (int i=0; i<n; i++) {
				int x = (i%COL)*iw;
				int y = (i/COL)*ih;
				getChildAt(i).layout(x, y, x+iw, y+ih);
			}
		}
	}

	/**
	 * Menu button with an icon above a title; one of page and info is expected to be non-null, and
	 * page wins both for the title and on click.
	 */
	private class PageButton extends LinearLayout implements OnClickListener {
		private PageType page;
		private Information info;
		
		public PageButton(Context context, int iconId, PageType page, Information info) {
			super(context);
			this.page = page;
			this.info = info;
			setOrientation(VERTICAL);
			setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			setGravity(Gravity.CENTER);
			setBackgroundResource(android.R.drawable.list_selector_background);
			setFocusable(true);
			setOnClickListener(this);
			
			ImageView imageView = new ImageView(getContext());
			imageView.setImageResource(iconId);
			addView(imageView);
			
			TextView textView = new TextView(getContext());
			textView.setTextColor(getResources().getColor(R.color.menubutton));
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			textView.setText(page!=null ? page.getTitle(getLanguage()) : info.getTitle(getLanguage()));
			textView.setGravity(Gravity.CENTER);
			setFont(textView);
			addView(textView);
		}
		
		@Override public void onClick(View view) {
			// Page buttons open the screen for their type, using the same type names as the
			// constructor's table; any other type throws.
			if (page!=null) {
				String type = page.getType();
				if ("audioguide".equals(type)) {
					setPage(new AudioGuidePage(getContext(),null,null));
				} else if ("exhibitions".equals(type)) {
					setPage(new ExhibitionList(getContext(),null));
				} else if ("events".equals(type)) {
					setPage(new CalendarPage(getContext()));
				} else if ("news".equals(type)) {
					setPage(new NewsList(getContext()));
				} else if ("maps".equals(type)) {
					setPage(new MapList(getContext()));
				} else if ("music".equals(type)) {
					setPage(new MusicList(getContext()));
				} else if ("video".equals(type)) {
					setPage(new VideoList(getContext()));
				} else {
					throw new RuntimeException(type);
				}
			} else {
				setPage(new InformationPage(getContext(), info));
			}
		}
	}
}
