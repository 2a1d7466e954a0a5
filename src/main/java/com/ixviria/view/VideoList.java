/*
 * Lists the videos fetched from the app's server for this client id and language, and plays a
 * tapped one through YouTube.
 */
package com.ixviria.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ixviria.R;
import com.ixviria.model.Video;
import com.ixviria.widget.AbstractPage;
import com.ixviria.widget.ListWidget;

import java.util.List;

public class VideoList extends AbstractPage {

	public VideoList(Context context) {
		super(context);
		addView(createToolbar(getText("page-title-videos")));
		addView(new ListWidget<Video>(context,null,getText("video-loading"),getResources().getString(R.string.novideos)) {
			
			@Override
			protected List<Video> downloading() throws Exception {
				return Video.download(getApp().getServerUrl(), getClientId(), getLanguage());
			}

			@Override
			protected View getItemView(View convertView, Video value) {
				return createRow(convertView,value.getTitle());
			}

			@Override
			protected void onItemClick(Video value) {
				// Tries the YouTube app's own URI scheme first. When no installed activity handles
				// it, the same video hash is opened as a web page instead.
				try {
					getContext().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("vnd.youtube://" + value.getYoutubeHash())));
				} catch(ActivityNotFoundException ex) {
					getContext().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.youtube.com/watch?v=" + value.getYoutubeHash())));
				}
			}
		});
	}
	
}
