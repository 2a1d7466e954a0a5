/*
 * Builds the screen for one exhibition piece. It has a toolbar with the title and a scrolling
 * body: the default picture beside a column of date, author, exhibition and map lines, then
 * optional buttons and the HTML text. A bottom bar holds previous, next and share. setContent can
 * run again on the same page, since it clears and rebuilds every view, and that is how previous
 * and next move through an exhibition. The page is the click listener for its controls, and
 * onClick tells them apart by reference, then either replaces the page or opens a share chooser.
 */
package com.ixviria.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixviria.R;
import com.ixviria.model.Exhibition;
import com.ixviria.model.Maps;
import com.ixviria.model.Piece;
import com.ixviria.widget.AbstractPage;
import com.ixviria.widget.PictureView;

import java.util.List;

public class PiecePage extends AbstractPage implements View.OnClickListener {

	private Piece piece;
	private View exhibitionButton;
	private View mapButton;
	private View audioButton;
	private Button shareButton;
	private ImageView nextButton;
	private ImageView prevButton;
	
	public PiecePage(Context context, Piece piece) {
		super(context);
		setContent(context,piece);
	}
	/**
	 * Clears the page first because onClick also calls this for previous and next; without
	 * removeAllViews the new toolbar and body would be added below the old ones. The exhibition
	 * and map point looked up here decide which info lines and buttons appear.
	 */
	private void setContent(Context context, Piece piece) {
		removeAllViews();
		this.piece = piece;
		Exhibition exhibition = getDatabase().getExhibition(piece);
		Maps.Poi poi = getDatabase().getMapPoi(piece.getId());
		addView(createToolbar(piece.getTitle(getLanguage())));
		
		ScrollView scrollView = new ScrollView(getContext());
		
		LinearLayout contentView = new LinearLayout(getContext());
		contentView.setOrientation(LinearLayout.VERTICAL);
		int padding = scale(12);
		contentView.setPadding(padding, padding, padding, padding);
		
		padding = scale(8);
		RelativeLayout boxView = new RelativeLayout(context);
		boxView.setPadding(0,0,0,padding);
		// The text column gets a fixed id so the picture can be laid out LEFT_OF it inside the
		// RelativeLayout.
		final int textId = 99;
		LinearLayout textView = new LinearLayout(getContext());
		textView.setId(textId);
		textView.setOrientation(LinearLayout.VERTICAL);
		textView.setPadding(padding, 0, 0, 0);
		String text = piece.getDate(getLanguage());
		if (text != null)
			textView.addView(createTextView(R.drawable.piece_date, text));
		text = piece.getAuthor(getLanguage());
		if (text != null)
			textView.addView(createTextView(R.drawable.piece_name, text));
		if (exhibition != null) {
			textView.addView(createTextView(R.drawable.piece_exhibition, exhibition.getTitle(getLanguage())));
		}
		if (poi != null)
			textView.addView(createTextView(R.drawable.piece_map, poi.getMap().getTitle(getLanguage())));
		// The column is pinned to the right edge, and the picture below fills the space between
		// the parent's left edge and the column.
		boxView.addView(textView, createRelativeParams(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE));
		
		// The path comes from the default image id, so id 7 gives exhibition/images/7.png; a click
		// on the picture falls through to the last branch of onClick.
		PictureView imageView = new PictureView(context,getBitmap("exhibition/images/"+piece.getDefaultImageId()+".png"));
		imageView.setOnClickListener(this);
		boxView.addView(imageView,createRelativeParams(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE,RelativeLayout.LEFT_OF,textId));
		
		contentView.addView(boxView);
		contentView.addView(createImageView(R.drawable.separator));
		
		LinearLayout buttonView = new LinearLayout(context);
		buttonView.setOrientation(LinearLayout.HORIZONTAL);
		buttonView.setPadding(0, padding, 0, padding);
		
		if (exhibition != null) {
			exhibitionButton = createButton(R.drawable.piece_exhibitionicon);
			buttonView.addView(exhibitionButton);
		}
		
		// The audio button appears only when the piece has an audio file in the current language.
		text = piece.getAudioFile(getLanguage());
		if (text != null) {
			audioButton = createButton(R.drawable.piece_audioicon);
			buttonView.addView(audioButton);
		}
		if (poi != null) {
			mapButton = createButton(R.drawable.piece_mapicon);
			buttonView.addView(mapButton);
		}
		contentView.addView(buttonView);
		
		contentView.addView(createImageView(R.drawable.separator));
		
		text = piece.getText(getLanguage());
		if (text != null)
			contentView.addView(createTextArea(Html.fromHtml(text)));
		
		scrollView.addView(contentView);
		addView(scrollView,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,1));
		
		LinearLayout navView = new LinearLayout(context);
		navView.setOrientation(LinearLayout.HORIZONTAL);
		navView.setBackgroundResource(R.drawable.piece_nav);
		prevButton = new ImageView(getContext());
		prevButton.setImageResource(R.drawable.piece_prev);
		prevButton.setOnClickListener(this);
		navView.addView(prevButton);
		nextButton = new ImageView(getContext());
		nextButton.setImageResource(R.drawable.piece_next);
		nextButton.setOnClickListener(this);
		navView.addView(nextButton);
		// This empty weighted view pushes the share button to the right end, while previous and
		// next stay at the left.
		navView.addView(new View(context),new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,1));
		shareButton = new Button(context);
		shareButton.setBackgroundResource(R.drawable.piece_share);
		shareButton.setText(R.string.share);
		setFont(shareButton);
		shareButton.setTextColor(getResources().getColor(R.color.detailstext));
		shareButton.setOnClickListener(this);
		navView.addView(shareButton);
		addView(navView);
	}
	
	/**
	 * Each branch compares the clicked view by identity with a field set in setContent. The
	 * picture is the only other view registered with this listener, so the final else opens its
	 * gallery.
	 */
	public void onClick(View v) {
		if (v == exhibitionButton) {
			setPage(new ExhibitionList(getContext(),getDatabase().getExhibition(piece)));
		} else if (v == audioButton) {
			setPage(new AudioGuidePage(getContext(),null,piece));
		} else if (v == mapButton) {
			// The map button exists only when this same lookup returned a point in setContent.
			Maps.Poi poi = getDatabase().getMapPoi(piece.getId());
			setPage(new MapPage(getContext(),poi.getMap(),poi));
		} else if (v == prevButton || v == nextButton) {
			// Finds the first exhibition whose list holds this exact piece object, compared by
			// reference, and its index there; once the loop breaks, count is that list's size.
			int count = 0;
			int position = 0;
			Exhibition exhibition = null;
			for(Exhibition ex : getDatabase().getExhibitions()) {
				List<Piece> pieces = ex.getPieces();
				count = pieces.size();
				for(int i=0;i<count;i++) {
					if (pieces.get(i) == piece) {
						exhibition = ex;
						position = i;
						break;
					}
				}
				if (exhibition != null)
					break;
			}
			// step through the pieces of the exhibition, wrapping around at both ends
			if (v == prevButton) {
				// With 5 pieces, previous from index 0 gives 4, and next from 4 gives 0.
				if (position > 0) position--;
				else position = count-1;
			} else {
				if (position < count-1) position++;
				else position = 0;
			}
			// Exhibition stays null if no exhibition contains this piece: there is nothing to step to.
			if (exhibition != null)
				setContent(getContext(), exhibition.getPieces().get(position));
		} else if (v == shareButton) {
			// The title and, when present, a newline and the text are joined, then Html.fromHtml
			// strips the markup so plain text is shared.
			String text = piece.getText(getLanguage());
			String str = piece.getTitle(getLanguage())+(text != null ? "\n"+text : "");
			str = Html.fromHtml(str).toString();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.sharetitle));
			intent.putExtra(Intent.EXTRA_TEXT, str);
			getContext().startActivity(Intent.createChooser(intent,getResources().getString(R.string.share)));
		} else {
			setPage(new GalleryView(getContext()));
		}
	}
	
	/**
	 * A full page showing every image of the piece in a horizontal Gallery, read from the outer
	 * piece field.
	 */
	private class GalleryView extends AbstractPage {
		
		public GalleryView(Context context) {
			super(context);
			addView(createToolbar(piece.getTitle(getLanguage())));
			Gallery gallery = new Gallery(context);
			gallery.setSpacing(scale(24));
			gallery.setHorizontalFadingEdgeEnabled(false);
			gallery.setAdapter(new GalleryAdapter());
			addView(gallery,createFillParams());
		}
		
		private class GalleryAdapter extends BaseAdapter {

			/**
			 * Reuses a recycled view when one is given. Otherwise it makes an ImageView whose
			 * onMeasure takes the full size the gallery offers, so each image fills its cell
			 * instead of sizing to the bitmap.
			 */
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = new ImageView(getContext()) {
						@Override
						protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
							setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),MeasureSpec.getSize(heightMeasureSpec));
						}
					};
				}
				((ImageView)convertView).setImageBitmap(getBitmap("exhibition/images/"+piece.getImages().get(position)+".png"));
				convertView.setLayoutParams(new Gallery.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
				return convertView;
			}

			public long getItemId(int position) {
				return position;
			}

			public Object getItem(int position) {
				return null;
			}
			
			/**
			 * One cell for each image id of the piece; a piece with no images gives an empty
			 * gallery.
			 */
			public int getCount() {
				return piece.getImages().size();
			}
			
		}
		
	}
	
	private TextView createTextArea(CharSequence text) {
		TextView textView = new TextView(getContext());
		textView.setTextColor(getResources().getColor(R.color.detailstext));
		textView.setTextSize(16);
		textView.setText(text);
		return textView;
	}
	
	/**
	 * Places an icon before the text by appending "x " and covering its first character with an
	 * ImageSpan, which leaves the space as a gap. Bounds are set to the icon's minimum size
	 * because the span draws the drawable within its bounds. The single line is cut with an
	 * ellipsis at a scaled width of 120.
	 */
	private TextView createTextView(int drawableId, CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append("x ");
		Drawable icon = getResources().getDrawable(drawableId);
		icon.setBounds(0,0,icon.getMinimumWidth(),icon.getMinimumHeight());
		builder.setSpan(new ImageSpan(icon),0,1,0);
		builder.append(text);
		TextView textView = new TextView(getContext());
		textView.setText(builder);
		textView.setTextColor(getResources().getColor(R.color.detailstext));
		textView.setTextSize(14);
		textView.setSingleLine();
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setMaxWidth(scale(120));
		textView.setPadding(0, 0, 0, scale(8));
		setFont(textView);
		return textView;
	}
	
	/**
	 * Registers this page as listener, which onClick relies on to tell the buttons apart.
	 */
	private ImageView createButton(int drawableId) {
		ImageView button = new ImageView(getContext());
		button.setImageResource(drawableId);
		button.setOnClickListener(this);
		button.setPadding(0, 0, scale(12), 0);
		return button;
	}
	
}
