/*
 * Shows one Information entry as a page: a toolbar titled with its description in the current
 * language, and below it its text in a padded, scrolling TextView.
 */
package com.ixviria.view;

import android.content.Context;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixviria.R;
import com.ixviria.model.Information;
import com.ixviria.widget.AbstractPage;

public class InformationPage extends AbstractPage {

    public InformationPage(Context context, Information information) {
        super(context);
        
        addView(createToolbar(information.getDescription(getLanguage())));
        
        ScrollView scrollView = new ScrollView(context);
        
        TextView textView = new TextView(context);
        textView.setTextColor(getResources().getColor(R.color.detailstext));
        textView.setTextSize(16);
        int padding = scale(12);
        textView.setPadding(padding, padding, padding, padding);
        // Html.fromHtml turns tags in the text into styled spans, so the markup is rendered rather
        // than shown as plain text.
        textView.setText(Html.fromHtml(information.getText(getLanguage())));
        scrollView.addView(textView);
        
        addView(scrollView);
    }
}
