/*
 * Lists an exhibition's pieces, each row showing a thumbnail beside the title, author and date,
 * and opens a PiecePage for the piece that is tapped.
 */
package com.ixviria.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixviria.model.Exhibition;
import com.ixviria.model.Piece;
import com.ixviria.widget.AbstractPage;
import com.ixviria.widget.ListWidget;

public class PieceList extends AbstractPage {
	public PieceList(Context context, Exhibition exhibition) {
		super(context);
		addView(createToolbar(exhibition.getTitle(getLanguage())));
		addView(new ListWidget<Piece>(context, exhibition.getPieces(), null, null) {
			@Override protected View getItemView(View view, Piece piece) {
				// Only a null view builds a row; reused rows keep their layout and get new content
				// below by child index, as title, author, and then the date in a title-styled
				// view.
				if (view==null) {
					LinearLayout contentView = createRow();
					ImageView imageView = new ImageView(getContext());
					contentView.addView(imageView);
					LinearLayout textsView = createColumn();
					textsView.addView(createTitleView());
					textsView.addView(createTextView());
					textsView.addView(createTitleView());
					contentView.addView(textsView);
					view = contentView;
				}
				// The thumbnail is loaded again by the piece's default image id each time a row is
				// bound, since a reused row still shows the previous piece's image.
				LinearLayout contentView = (LinearLayout)view;
				LinearLayout textsView = (LinearLayout)contentView.getChildAt(1);
				((ImageView)contentView.getChildAt(0)).setImageBitmap(getBitmap("exhibition/thumbnails/"+piece.getDefaultImageId()+".png"));
				((TextView)textsView.getChildAt(0)).setText(piece.getTitle(getLanguage()));
				((TextView)textsView.getChildAt(1)).setText(piece.getAuthor(getLanguage()));
				((TextView)textsView.getChildAt(2)).setText(piece.getDate(getLanguage()));
				return view;
			}
			@Override protected void onItemClick(Piece piece) {
				setPage(new PiecePage(getContext(),piece));
			}
		});
	}
}
