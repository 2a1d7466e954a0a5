/*
 * Lists music tracks and plays them one at a time through a single MediaPlayer. Tapping the track
 * in play pauses or resumes it; tapping another track releases the current player and starts the
 * new one. The player is released when a track ends or the page is detached, and each change
 * refreshes the list so the rows show the right icon.
 */
package com.ixviria.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixviria.R;
import com.ixviria.model.Music;
import com.ixviria.widget.AbstractPage;
import com.ixviria.widget.ListWidget;

public class MusicList extends AbstractPage implements MediaPlayer.OnCompletionListener {
	private ListWidget<Music> listView;
	private MediaPlayer player;
	/**
	 * Track owned by player; it is non-null only while player is, which lets getItemView call
	 * player.isPlaying() once playing==music has been checked.
	 */
	private Music playing;
	
	public MusicList(Context context) {
		super(context);
		addView(createToolbar(getText("page-title-musics")));
		listView = new ListWidget<Music>(context, getDatabase().getMusics(), null, null) {
			@Override protected View getItemView(View view, Music music) {
				if (view==null) {
					LinearLayout contentView = createRow();
					contentView.addView(createTitleView(),createFillParam());
					contentView.addView(MusicList.this.createImageView(R.drawable.music_play));
					contentView.addView(MusicList.this.createImageView(R.drawable.music_pause));
					view = contentView;
				}
				LinearLayout contentView = (LinearLayout)view;
				((TextView)contentView.getChildAt(0)).setText(music.getTitle(getLanguage()));
				// Child 1 shows while this track plays and child 2 while it is paused; other rows
				// hide both.
				contentView.getChildAt(1).setVisibility(playing==music && player.isPlaying() ? View.VISIBLE : View.GONE);
				contentView.getChildAt(2).setVisibility(playing==music && !player.isPlaying() ? View.VISIBLE : View.GONE);
				return view;
			}
			@Override protected void onItemClick(Music music) {
				play(music);
			}
		};
		addView(listView);
	}

	private void play(Music music) {
		if (playing==music) {
			if (player.isPlaying())
				player.pause();
			else player.start();
			listView.notifyDataSetChanged();
			return;
		}
		// Releases the previous track's player through the same path as a natural finish.
		if (playing!=null) onCompletion(null);
		try {
			player = new MediaPlayer();
			player.setDataSource(getResource("musics/"+music.getAudioFile()));
			player.prepare();
			player.setOnCompletionListener(this);
			player.start();
			playing = music;
			listView.notifyDataSetChanged();
		} catch (Throwable exc) {
			if (player!=null) player.release();
			player = null;
			playing = null;
			exc.printStackTrace();
		}
	}

	@Override public void onCompletion(MediaPlayer mp) {
		if (player!=null) {
			player.release();
			player = null;
			playing = null;
			listView.notifyDataSetChanged();
		}
	}
	
	@Override public void onDetached(boolean removed) {
		onCompletion(null);
	}
}
