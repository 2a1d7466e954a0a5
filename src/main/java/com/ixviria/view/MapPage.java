/*
 * Shows a map image in a scrolling pane with a marker drawn for each point of interest, and lets
 * the user tap near a marker to see that point's title in a popup. On touch up, onTouch picks the
 * point whose anchor is nearest the touch and passes it to showPopup, which stores it in the poi
 * field and places the popup in root-view coordinates. Tapping the popup opens the piece linked to
 * the stored point. The popup closes on the next touch down, two seconds after a tap opens it,
 * when it is clicked, or when the page is detached.
 */
package com.ixviria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixviria.R;
import com.ixviria.model.Maps;
import com.ixviria.model.Piece;
import com.ixviria.widget.AbstractPage;
import com.ixviria.widget.ScrollPane;

public class MapPage extends AbstractPage implements View.OnTouchListener, View.OnClickListener, Runnable {
	private Maps map;
	/**
	 * Point whose popup was shown last; onClick reads it, so it only has a value after showPopup
	 * has run.
	 */
	private Maps.Poi poi;
	/**
	 * Popup on screen, or null; closePopup dismisses it and clears this field, so a repeated close
	 * does nothing.
	 */
	private PopupWindow popup;
	
	public MapPage(Context context, Maps map, Maps.Poi poi) {
		super(context);
		this.map = map;
		addView(createToolbar(map.getTitle(getLanguage())));
		ScrollPane scrollView = new ScrollPane(context);
		MapView imageView = new MapView(context,getScaledBitmap("maps/"+map.getId()+".png",1), getScaledBitmap("icons/1@2x.png",2));
		imageView.setOnTouchListener(this);
		scrollView.addView(imageView);
		addView(scrollView);
		if (poi!=null) {
			final Maps.Poi selected = poi;
			// shown once the page is laid out in its window, so that the popup has a size and a place
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override public void onGlobalLayout() {
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
					// Passing false means a popup for a point given to the constructor stays until
					// the next touch down or detach, with no two-second timer.
					showPopup(selected,false);
				}
			});
		}
	}

	@Override public boolean onTouch(View view, MotionEvent me) {
		if (me.getAction()==MotionEvent.ACTION_DOWN) closePopup();
		else if (me.getAction()==MotionEvent.ACTION_UP) {
			int mx = (int) me.getX();
			int my = (int) me.getY();
			Maps.Poi nearby = null;
			// Squared distances rank points the same way true distances would, so no square root
			// is needed; nearby stays null only when the map has no points.
			int distance = Integer.MAX_VALUE;
			for (Maps.Poi poi : map.getPois()) {
				// The anchor is the marker's drawn top-left coordinate, shifted by 12 and 43
				// before scaling; for a point at (100, 200) the touch is compared with
				// (scale(112), scale(243)).
				int dx = scale(poi.getCoordX()+12)-mx;
				int dy = scale(poi.getCoordY()+43)-my;
				int d = dx*dx+dy*dy;
				if (d<distance) {
					nearby = poi;
					distance = d;
				}
			}
			if (nearby!=null) showPopup(nearby,true);
		}
		// Returning true consumes every event, including the down event, which Android requires
		// before this listener receives the matching up event.
		return true;
	}

	private void showPopup(Maps.Poi poi, boolean autohide) {
		this.poi = poi;
		TextView textView = new TextView(getContext());
		textView.setText(poi.getTitle());
		textView.setTextSize(16);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setTextColor(getResources().getColor(R.color.maptext));
		textView.setGravity(Gravity.CENTER);
		textView.setBackgroundResource(R.drawable.map_popup);
		textView.setOnClickListener(this);
		setFont(textView);
		popup = new PopupWindow(getContext());
		popup.setContentView(textView);
		popup.setBackgroundDrawable(null);
		// AT_MOST lets the label wrap within the page's width and height, and the measured result
		// becomes the popup's size.
		textView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
		int w = textView.getMeasuredWidth();
		int h = textView.getMeasuredHeight();
		popup.setWidth(w);
		popup.setHeight(h);
		// The popup's bottom-right corner sits at the scaled anchor less 108 and 77, up and to the
		// left of the marker; for a width of 80, x = scale(coordX - 96) - 80 before the offsets
		// below are added.
		int x = scale(poi.getCoordX()+12-108)-w;
		int y = scale(poi.getCoordY()+43-77)-h;
		View root = getRootView();
		// Adds the left and top of this page and of each ancestor up to the root, which turns page
		// coordinates into the root-view coordinates that showAtLocation expects.
		for (View iview=this; iview!=root; iview = (View)iview.getParent()) {
			x += iview.getLeft();
			y += iview.getTop();
		}
		popup.showAtLocation(this, Gravity.TOP | Gravity.LEFT, x, y);
		if (autohide) {
			// Removing a pending close first restarts the two-second timer, so an earlier popup's
			// timer cannot close a newer popup too soon.
			getHandler().removeCallbacks(this);
			getHandler().postDelayed(this, 2000);
		}
	}

	@Override public void run() {
		closePopup();
	}

	@Override public void onClick(View view) {
		closePopup();
		// When the stored point's item id matches no piece, the exhibition list opens instead.
		Piece piece = getDatabase().getPiece(poi.getTypeItemId());
		if (piece!=null) {
			setPage(new PiecePage(getContext(),piece));
		} else {
			setPage(new ExhibitionList(getContext(),null));
		}
	}
	
	@Override public void onDetached(boolean removed) {
		closePopup();
	}

	private void closePopup() {
		if (popup!=null) {
			popup.dismiss();
			popup = null;
		}
	}
	
	private Bitmap getScaledBitmap(String path, int scale) {
		Bitmap bitmap = getBitmap(path);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The source is recycled after scaling, unless scaling returned it as it is, so callers
		// must not keep the bitmap from getBitmap.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scale(w)/scale, scale(h)/scale, true);
		if (scaled != bitmap) bitmap.recycle();
		return scaled;
	}
	
	private class MapView extends View {
		private Bitmap mapbg;
		private Bitmap marker;

		public MapView(Context context, Bitmap bitmap, Bitmap marker) {
			super(context);
			mapbg = bitmap;
			this.marker = marker;
		}
		
		/**
		 * Sizing the view to the map bitmap lets the scroll pane scroll across the whole map.
		 */
		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(mapbg.getWidth(), mapbg.getHeight());
		}

		@Override protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(mapbg,0,0,null);
			for (Maps.Poi poi : map.getPois()) {
				int dx = scale(poi.getCoordX());
				int dy = scale(poi.getCoordY());
				canvas.drawBitmap(marker,dx,dy,null);
			}
		}
	}
}
