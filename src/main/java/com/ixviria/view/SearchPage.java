/*
 * Lets the user search exhibitions and pieces by typed text and shows the matches in a list.
 * Pressing the search button or a keyboard action hides the keyboard and reloads the list. Its
 * downloading method then checks every exhibition and each of its pieces for a case-insensitive
 * substring match in the current language. Tapping a result opens the exhibition list or the piece
 * page, and the keyboard is also hidden when the page is hidden or detached.
 */
package com.ixviria.view;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixviria.R;
import com.ixviria.model.Database;
import com.ixviria.model.Exhibition;
import com.ixviria.model.Piece;
import com.ixviria.widget.AbstractPage;
import com.ixviria.widget.ListWidget;

import java.util.ArrayList;
import java.util.List;

public class SearchPage extends AbstractPage implements View.OnClickListener,TextView.OnEditorActionListener {

	private ListWidget<Object> resultList;
	private EditText editText;
	
	public SearchPage(Context context) {
		super(context);
		addView(createToolbar(getResources().getString(R.string.search)));
		
		LinearLayout boxView = new LinearLayout(context);
		boxView.setOrientation(LinearLayout.HORIZONTAL);
		boxView.setGravity(Gravity.CENTER_VERTICAL);
		boxView.setBackgroundResource(R.drawable.search_bg);
		int padding = scale(12);
		boxView.setPadding(padding, padding, padding, padding);
		
		editText = new EditText(context);
		editText.setBackgroundResource(R.drawable.search_field);
		editText.setPadding(padding, 0, padding, 0);
		editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editText.setOnEditorActionListener(this);
		boxView.addView(editText,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1));

		FrameLayout buttonBox = new FrameLayout(context);
		ImageButton buttonView = new ImageButton(context);
		buttonView.setImageResource(R.drawable.search_icon);
		buttonView.setBackgroundResource(R.drawable.search_button);
		buttonView.setPadding(0, 0, 0, 0);
		buttonView.setOnClickListener(this);
		buttonBox.addView(buttonView);
		buttonBox.setPadding(scale(8), 0, 0, 0);
		boxView.addView(buttonBox);
		
		addView(boxView);
		
		// Created with an empty item list and no loading or empty-result texts.
		resultList = new ListWidget<Object>(getContext(),new ArrayList<Object>(),null,null) {
			@Override
			protected List<Object> downloading() throws Exception {
				List<Object> result = new ArrayList<Object>();
				// The query is trimmed and lower-cased once here, while contains lower-cases each
				// field, so " vase " matches "Blue VASE". An empty query gives an empty result
				// rather than everything.
				String name = editText.getText().toString().trim().toLowerCase();
				if (name.length() > 0) {
					Database database = getDatabase();
					int language = getLanguage();
					// Results keep database order, and an exhibition comes before its own matching
					// pieces. A piece is added even when its exhibition did not match.
					for(Exhibition exhibition : database.getExhibitions()) {
						if (contains(exhibition.getTitle(language), name) || contains(exhibition.getText(language),name))
							result.add(exhibition);
						for(Piece piece : exhibition.getPieces())
							if (contains(piece.getTitle(language), name) || 
									contains(piece.getAuthor(language), name) ||
									contains(piece.getDate(language), name) ||
									contains(piece.getText(language), name))
								result.add(piece);
						
					}
				}
				return result;
			}
			@Override
			protected View getItemView(View convertView, Object value) {
				// downloading only adds Exhibition and Piece objects, so any other type is treated
				// as an error.
				if (value instanceof Exhibition)
					convertView = createRow(convertView,((Exhibition)value).getTitle(getLanguage()));
				else if (value instanceof Piece)
					convertView = createRow(convertView,((Piece)value).getTitle(getLanguage()));
				else
					throw new IllegalArgumentException();
				return convertView;
			}
			@Override
			protected void onItemClick(Object value) {
				if (value instanceof Exhibition)
					setPage(new ExhibitionList(getContext(), (Exhibition)value));
				else if (value instanceof Piece)
					setPage(new PiecePage(getContext(), (Piece)value));
				else
					throw new IllegalArgumentException();
			}
		};
		addView(resultList);
	}
	
	/**
	 * A null field, such as a missing author, never matches. The criteria must already be
	 * lower-case, because only the value is lower-cased here.
	 */
	private final boolean contains(String value, String criteria) {
		return value != null && value.toLowerCase().indexOf(criteria) != -1;
	}
	
	/**
	 * Selecting the whole query means the next typing replaces it.
	 */
	public void onClick(View v) {
		hideSoftInput();
		editText.selectAll();
		resultList.reload();
	}
	
	/**
	 * Any editor action, not only the search action, runs the search, and returning true consumes
	 * it.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		onClick(v);
		return true;
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Hides the keyboard whenever the page stops being visible.
		if (visibility != View.VISIBLE)
			hideSoftInput();
		super.setVisibility(visibility);
	}
	
	@Override
	public void onDetached(boolean removed) {
		hideSoftInput();
	}
	
	private void hideSoftInput() {
		InputMethodManager manager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(getWindowToken(), 0);
	}
	
}
