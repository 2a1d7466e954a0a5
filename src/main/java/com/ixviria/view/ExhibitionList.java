/*
 * Shows the exhibitions as a swipeable Gallery of cards under a toolbar, with a strip of dots
 * below that marks the current card. ExhibitionAdapter builds one ExhibitionItem card per
 * exhibition from the database list, and PageView listens to the gallery's selection to move its
 * highlighted dot. Each card places its title, text button, picture and three action buttons
 * itself. Its enabled buttons open a new page: the exhibition's HTML text, the audio guide, an
 * image gallery of all its pieces, or the piece list.
 */
package com.ixviria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixviria.R;
import com.ixviria.model.Exhibition;
import com.ixviria.model.Piece;
import com.ixviria.widget.AbstractPage;
import com.ixviria.widget.PictureView;

import java.util.ArrayList;
import java.util.List;

public class ExhibitionList extends AbstractPage {

    /**
     * selected may be null, and then no selection is forced; otherwise the gallery jumps to that
     * exhibition's index in the database list.
     */
    public ExhibitionList(Context context, Exhibition selected) {
        super(context);

        addView(createToolbar(getText("page-title-exhibition")));

        Gallery gallery = new Gallery(context);
        gallery.setSpacing(0);
        gallery.setUnselectedAlpha(1f);
        gallery.setAdapter(new ExhibitionAdapter());
        // With weight 1 the gallery takes the space that the toolbar and the dot strip leave free.
        addView(gallery, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT, 1));

        if (selected != null) {
            // indexOf relies on Exhibition equality with an entry of the same list; if none
            // matches, position is -1.
            int position = getDatabase().getExhibitions().indexOf(selected);
            gallery.setSelection(position, true);
        }

        // The dot count is fixed from the adapter's count at this moment, so PageView does not
        // follow later changes to the list.
        PageView pageView = new PageView(context,
                gallery.getAdapter().getCount());
        gallery.setOnItemSelectedListener(pageView);
        addView(pageView);
    }

    /**
     * Draws one dot per gallery item and highlights the one at index, which starts at 0 and then
     * follows the gallery's selection callbacks.
     */
    private class PageView extends View implements AdapterView.OnItemSelectedListener {

        private Drawable dotIcon;
        private Drawable selIcon;
        private int index;
        private int count;

        public PageView(Context context, int count) {
            super(context);

            this.count = count;

            dotIcon = getResources().getDrawable(R.drawable.menu_dot);
            selIcon = getResources().getDrawable(R.drawable.menu_dot_sel);

            // Both drawables get the plain dot's minimum size as bounds, so the selected dot is
            // drawn at that same size and each step in onDraw moves by one dot width.
            int width = dotIcon.getMinimumWidth();
            int height = dotIcon.getMinimumHeight();
            dotIcon.setBounds(0, 0, width, height);
            selIcon.setBounds(0, 0, width, height);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height is one dot plus scale(8) of spacing, and the width is whatever size the
            // parent's spec carries, whatever its mode.
            int height = dotIcon.getMinimumHeight() + scale(8);
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = dotIcon.getMinimumWidth();
            // save and restore keep the translations below from carrying over into later drawing
            // on this canvas.
            canvas.save();
            // Shifting by half the unused width centres the row: with a 480 pixel view, 5 dots and
            // a 20 pixel dot, the first dot starts at (480 - 100) / 2 = 190.
            canvas.translate((getWidth() - count * width) / 2, 0);
            for (int i = 0; i < count; i++) {
                if (i == index) {
                    selIcon.draw(canvas);
                } else {
                    dotIcon.draw(canvas);
                }
                canvas.translate(width, 0);
            }
            canvas.restore();
        }

        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            // Storing the position and invalidating makes onDraw draw selIcon at the new index.
            index = position;
            invalidate();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Reads the database's exhibition list on each call, so the gallery sees the current size and
     * entries.
     */
    private class ExhibitionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getDatabase().getExhibitions().size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is never used, so each call builds a fresh card; this fits the
            // one-view-type-per-position scheme below.
            FrameLayout layout = new FrameLayout(getContext());

            int padding = scale(8);
            // There is no bottom padding, so the card reaches the bottom of its gallery cell.
            layout.setPadding(padding, padding, padding, 0);
            layout.setLayoutParams(new Gallery.LayoutParams(
                    Gallery.LayoutParams.FILL_PARENT,
                    Gallery.LayoutParams.FILL_PARENT));

            Exhibition exhibition = getDatabase().getExhibitions().get(
                    position);
            layout.addView(new ExhibitionItem(getContext(), exhibition));

            return layout;
        }
        
        // One view type per position, so items are never recycled
        @Override
        public int getItemViewType(int position) {
            return position;
        }
        
        @Override
        public int getViewTypeCount() {
            return getCount();
        }
    }

    /**
     * A card for one exhibition. It measures its children loosely and then places them itself in
     * onLayout, using mostly their measured heights. It is the click listener for the buttons that
     * createButton enables.
     */
    private class ExhibitionItem extends ViewGroup implements OnClickListener {

        private Exhibition exhibition;
        private TextView titleView;
        private Button textButton;
        private PictureView pictureView;
        private Button audioButton;
        private Button galleryButton;
        private Button itemsButton;

        public ExhibitionItem(Context context, Exhibition exhibition) {
            super(context);

            this.exhibition = exhibition;

            setBackgroundResource(R.drawable.exhibition_bg);

            String title = exhibition.getTitle(getLanguage());
            titleView = createText(title);
            addView(titleView);

            // The text button has no label, only its background drawable, and it is always
            // enabled.
            textButton = createButton(null, R.drawable.exhibition_text, true);
            addView(textButton);

            String url = "exhibitions/images/" + exhibition.getId() + ".png";
            pictureView = new PictureView(context, getBitmap(url));
            addView(pictureView);

            String audio = getText("exhibition-button-audio");
            // Audio is offered only when the exhibition has an audio file for the current
            // language.
            boolean enabled = exhibition.getAudioFile(getLanguage()) != null;
            audioButton = createButton(audio, R.drawable.exhibition_lightbutton, enabled);
            addView(audioButton);

            String gallery = getText("exhibition-button-gallery");
            // The gallery and the item list both need at least one piece, so an exhibition without
            // pieces gets both buttons disabled.
            enabled = !exhibition.getPieces().isEmpty();
            galleryButton = createButton(gallery, R.drawable.exhibition_lightbutton, enabled);
            addView(galleryButton);

            String items = getText("exhibition-button-exhibition-items");
            enabled = !exhibition.getPieces().isEmpty();
            itemsButton = createButton(items, R.drawable.exhibition_darkbutton, enabled);
            addView(itemsButton);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Each child is measured AT_MOST the full card size. The card takes the full size from
            // its specs whatever their mode. onLayout then uses the children's measured heights
            // and the text button's measured width.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width,
                    MeasureSpec.AT_MOST);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height,
                    MeasureSpec.AT_MOST);

            int n = getChildCount();
            for (int i = 0; i < n; i++) {
                getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
            }

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // gap = scale(8) separates all rows and edges. The picture gets the height left after
            // the title row, the audio and gallery row, the items row and five gaps: with height
            // 700, rows of 48, 60 and 60, and gap 8, pictureHeight = 700 - 48 - 60 - 60 - 40 =
            // 492.
            int gap = scale(8);

            int width = r - l;
            int height = b - t;
            int right = width - gap * 2;
            // right is the inner width between the side gaps, and buttonWidth halves what remains
            // after three gaps. With width 480 and gap 8, right = 464 and buttonWidth = 228, so
            // the audio button spans 8 to 236 and the gallery button spans 244 to 472.
            int buttonWidth = (width - gap * 3) / 2;

            int textButtonWidth = textButton.getMeasuredWidth();
            int textButtonHeight = textButton.getMeasuredHeight();

            int audioButtonHeight = audioButton.getMeasuredHeight();
            int itemsButtonHeight = itemsButton.getMeasuredHeight();

            int pictureHeight = height - textButtonHeight - audioButtonHeight
                    - itemsButtonHeight - gap * 5;

            l = gap;
            t = gap;
            // The title runs up to one gap before the text button, so the text button's measured
            // width decides how much room the title gets.
            int titleRight = l + right - textButtonWidth - gap;
            int titleBottom = t + textButtonHeight;
            titleView.layout(l, t, titleRight, titleBottom);

            l = gap + right - textButtonWidth;
            t = gap;
            r = gap + right;
            b = t + textButtonHeight;
            textButton.layout(l, t, r, b);

            l = gap;
            t = gap * 2 + textButtonHeight;
            r = gap + right;
            b = t + pictureHeight;
            pictureView.layout(l, t, r, b);

            l = gap;
            // The lower rows are placed from the bottom up: the items button sits one gap above
            // the bottom, and the audio and gallery pair sits one gap above it. The gallery button
            // takes the audio button's height; its own measured height is not used.
            t = height - gap * 2 - itemsButtonHeight - audioButtonHeight;
            r = gap + buttonWidth;
            b = height - gap * 2 - itemsButtonHeight;
            audioButton.layout(l, t, r, b);

            l = gap + right - buttonWidth;
            t = height - gap * 2 - itemsButtonHeight - audioButtonHeight;
            r = gap + right;
            b = height - gap * 2 - itemsButtonHeight;
            galleryButton.layout(l, t, r, b);

            l = gap;
            t = height - gap - itemsButtonHeight;
            r = gap + right;
            b = height - gap;
            itemsButton.layout(l, t, r, b);
        }

        /**
         * Only enabled buttons carry this listener, so each branch runs only for an action the
         * constructor allowed.
         */
        public void onClick(View view) {
            if (view == textButton) {
                setPage(new ExhibitionText(getContext(), exhibition));
            } else if (view == audioButton) {
                setPage(new AudioGuidePage(getContext(), exhibition, null));
            } else if (view == galleryButton) {
                setPage(new GalleryView(getContext(), exhibition));
            } else if (view == itemsButton) {
                setPage(new PieceList(getContext(), exhibition));
            }
        }

        /**
         * A single line with end ellipsis keeps a long title inside the room onLayout leaves left
         * of the text button.
         */
        private TextView createText(String text) {
            TextView textView = new TextView(getContext());
            textView.setText(text);
            textView.setTextColor(getResources().getColor(R.color.exhibtitle));
            textView.setTextSize(18);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            setFont(textView);
            return textView;
        }

        /**
         * text may be null to leave the button unlabelled. A disabled button gets
         * setEnabled(false) and no click listener, so onClick never sees it.
         */
        private Button createButton(String text, int icon, boolean enabled) {
            Button button = new Button(getContext());

            if (text != null)
                button.setText(text);
            button.setBackgroundResource(icon);

            if (enabled) {
                button.setOnClickListener(this);
            } else {
                button.setEnabled(false);
            }

            int color = getResources().getColor(R.color.exhibtext);
            // Dim the text of disabled buttons by lowering the alpha
            if (!enabled)
                color &= 0x81fffffe;
            button.setTextColor(color);

            button.setTextSize(16);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            setFont(button);
            return button;
        }
    }

    /**
     * A page with the exhibition's text for the current language, parsed as HTML, in a scroll view
     * under a toolbar showing its title.
     */
    private class ExhibitionText extends AbstractPage {

        public ExhibitionText(Context context, Exhibition exhibition) {
            super(context);

            addView(createToolbar(exhibition.getTitle(getLanguage())));

            ScrollView scrollView = new ScrollView(getContext());

            TextView textView = new TextView(getContext());
            textView.setTextColor(getResources().getColor(R.color.detailstext));
            textView.setTextSize(16);
            int padding = scale(12);
            textView.setPadding(padding, padding, padding, padding);
            textView.setText(Html.fromHtml(exhibition.getText(getLanguage())));
            scrollView.addView(textView);

            addView(scrollView);
        }
    }

    private class GalleryView extends AbstractPage {

        /**
         * Image ids of all pieces, in piece order and then image order, filled once in the
         * constructor.
         */
        private List<Integer> images;

        public GalleryView(Context context, Exhibition exhibition) {
            super(context);

            addView(createToolbar(exhibition.getTitle(getLanguage())));

            images = new ArrayList<Integer>();
            for (Piece piece : exhibition.getPieces()) {
                for (Integer image : piece.getImages()) {
                    images.add(image);
                }
            }

            Gallery gallery = new Gallery(context);
            gallery.setSpacing(scale(24));
            gallery.setHorizontalFadingEdgeEnabled(false);
            gallery.setAdapter(new GalleryAdapter());
            addView(gallery, createFillParams());
        }

        /**
         * Reuses convertView as an ImageView when the gallery hands one back. Each call loads the
         * bitmap for the image id at that position and resets the layout params to fill the
         * gallery cell.
         */
        private class GalleryAdapter extends BaseAdapter {

            public int getCount() {
                return images.size();
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView,
                    ViewGroup parent) {
                if (convertView == null) {
                    convertView = new ImageView(getContext());
                }
                ImageView imageView = (ImageView) convertView;
                String url = "exhibition/images/" + images.get(position)
                        + ".png";
                imageView.setImageBitmap(getBitmap(url));
                convertView.setLayoutParams(new Gallery.LayoutParams(
                        Gallery.LayoutParams.FILL_PARENT,
                        Gallery.LayoutParams.FILL_PARENT));
                return convertView;
            }
        }
    }
}
