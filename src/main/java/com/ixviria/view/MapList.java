/*
 * Shows the database's maps as a list under a toolbar, with one row per Maps entry titled in the
 * current language; tapping a row opens that entry in a MapPage.
 */
package com.ixviria.view;

import android.content.Context;
import android.view.View;

import com.ixviria.model.Maps;
import com.ixviria.widget.AbstractPage;
import com.ixviria.widget.ListWidget;

public class MapList extends AbstractPage {

    public MapList(Context context) {
        super(context);

        addView(createToolbar(getText("page-title-maps")));

        ListWidget<Maps> listWidget = new ListWidget<Maps>(context,
                getDatabase().getMaps(), null, null) {
            // convertView is passed on to createRow so that the list can reuse an existing row
            // view.
            protected View getItemView(View convertView, Maps maps) {
                String title = maps.getTitle(getLanguage());
                return createRow(convertView, title);
            }

            protected void onItemClick(Maps maps) {
                setPage(new MapPage(getContext(), maps, null));
            }
        };
        addView(listWidget);
    }
}
