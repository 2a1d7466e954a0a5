/*
 * Builds an audio guide screen with a numeric keypad, a playback control bar and a header picture,
 * and plays the audio of an exhibition or piece picked by a typed code or a scanned QR code.
 * Keypad digits collect in dialText. OK looks the number up among the database's exhibitions and
 * their pieces and passes the match to updateHeader, which stores it, shows its title and picture
 * and starts play. play pauses every AudioGuidePage in the app content, creates a new MediaPlayer
 * and calls run, which re-posts itself about once a second to move the progress bar until pause
 * removes it or stop clears player.
 */
package com.ixviria.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixviria.R;
import com.ixviria.model.Exhibition;
import com.ixviria.model.Piece;
import com.ixviria.widget.AbstractPage;
import com.ixviria.widget.PictureView;
import com.ixviria.widget.ProgressView;

/**
 * Acts as its own click listener for every button and key, as the completion listener of each
 * player it creates, and as the Runnable posted for progress updates.
 */
public class AudioGuidePage extends AbstractPage implements View.OnClickListener, MediaPlayer.OnCompletionListener, Runnable
{
	/**
	 * Null whenever no audio is loaded, and every control checks it first; play assigns a new one
	 * and stop releases it and sets it back to null.
	 */
	private MediaPlayer player;
	private ImageButton qrButton;
	private ProgressView progressView;
	private TextView progressText;
	private ImageButton pauseButton;
	private PictureView headerView;
	private TextView titleText;
	private TextView statusText;
	private View dialDel;
	private View dialOk;
    private ImageButton exhibitionButton;
	private ImageButton rewindButton;
	/**
	 * Digits typed on the keypad, or the scanned text. Del and updateHeader reset it to empty, and
	 * OK parses it.
	 */
	private String dialText;
    /**
     * When both piece and exhibition are set, every branch in this class prefers exhibition.
     */
    private Piece piece;
    private Exhibition exhibition;

    public AudioGuidePage(Context context, Exhibition exhibition, Piece piece)
    {
        super(context);

        addView(createToolbar(getText("page-title-audioguide")));

        RelativeLayout content = new RelativeLayout(context);

        GridPanel dialPanel = new GridPanel(context);
        // The ids 94 to 99 are what the RelativeLayout rules below refer to: the control panel
        // sits above 94 and the top panel above 95.
        dialPanel.setId(94);
        dialPanel.setBackgroundResource(R.drawable.audio_dial);
        // GridPanel places children three per row in the order they are added, so these twelve
        // keys form four rows: 1 2 3, 4 5 6, 7 8 9, then Del 0 OK.
        dialPanel.addView(createDialButton("1"));
        dialPanel.addView(createDialButton("2"));
        dialPanel.addView(createDialButton("3"));
        dialPanel.addView(createDialButton("4"));
        dialPanel.addView(createDialButton("5"));
        dialPanel.addView(createDialButton("6"));
        dialPanel.addView(createDialButton("7"));
        dialPanel.addView(createDialButton("8"));
        dialPanel.addView(createDialButton("9"));
        // Del and OK are kept in fields so onClick can tell them apart; a click on any other
        // TextView is treated as a digit key.
        dialDel = createDialButton("Del");
        dialPanel.addView(dialDel);
        dialPanel.addView(createDialButton("0"));
        dialOk = createDialButton("OK");
        dialPanel.addView(dialOk);
        content.addView(dialPanel, createRelativeParams(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE));

        RelativeLayout controlPanel = new RelativeLayout(context);
        controlPanel.setId(95);
        controlPanel.setBackgroundResource(R.drawable.audio_control);
        // From left to right the bar holds QR, exhibition, progress, pause and rewind. Pause is
        // placed left of rewind (99), and the progress column fills the space between exhibition
        // (97) and pause (98).
        qrButton = createControlButton(96, R.drawable.audio_qr);
        controlPanel.addView(qrButton, createRelativeParams(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE));
        exhibitionButton = createControlButton(97, R.drawable.audio_exhibition);
        controlPanel.addView(exhibitionButton, createRelativeParams(RelativeLayout.RIGHT_OF, 96));
        rewindButton = createControlButton(99, R.drawable.audio_rewind);
        controlPanel.addView(rewindButton, createRelativeParams(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE));
        // Starts with the play icon; play and resume switch it to the pause icon, and pause and
        // stop switch it back.
        pauseButton = createControlButton(98, R.drawable.audio_play);
        controlPanel.addView(pauseButton, createRelativeParams(RelativeLayout.LEFT_OF, 99));
        {
            LinearLayout progress = new LinearLayout(context);
            progress.setOrientation(LinearLayout.VERTICAL);

            progressView = new ProgressView(context, R.drawable.audio_progress, R.drawable.audio_progress_sel);
            progress.addView(progressView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            progressText = createTextView(14, true);
            progress.addView(progressText);

            controlPanel.addView(progress, createRelativeParams(RelativeLayout.RIGHT_OF, 97, RelativeLayout.LEFT_OF, 98, RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE));
        }
        content.addView(controlPanel, createRelativeParams(RelativeLayout.ABOVE, 94));

        FrameLayout topPanel = new FrameLayout(context);
        int pad = scale(10);
        topPanel.setPadding(pad, pad, pad, pad);
        headerView = new PictureView(context, R.drawable.header);
        // Tapping the picture does the same as the exhibition button.
        headerView.setOnClickListener(this);
        topPanel.addView(headerView);
        titleText = createTextView(24, true);
        // Translucent black strip behind the title so it stays readable over the picture.
        titleText.setBackgroundColor(0x40000000);
        topPanel.addView(titleText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        statusText = createTextView(14, false);
        statusText.setBackgroundColor(0x40000000);
        topPanel.addView(statusText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        content.addView(topPanel, createRelativeParams(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE, RelativeLayout.ABOVE, 95));

        addView(content);
        // With both arguments null, the status line shows the ask-for-code text. Otherwise the
        // given exhibition or piece is shown, and its audio starts at once if it has any.
        updateHeader(exhibition, piece, getText("audioguide-text-askcode"));
    }

    @Override
    public void onClick(View view)
    {
        if (view == qrButton)
        {
            // Asks the external scanner app for a QR code with request code 0, which
            // onActivityResult checks. If no activity handles the intent, a market search for the
            // scanner package is opened instead. The cast needs the page's context to be an
            // Activity.
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.setPackage("com.google.zxing.client.android");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            try
            {
                ((Activity)getContext()).startActivityForResult(intent, 0);
            }
            catch (ActivityNotFoundException exc)
            {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.google.zxing.client.android")));
            }
        }
        else if ((view == exhibitionButton) || (view == headerView))
        {
            // With neither an exhibition nor a piece set, this click does nothing.
            if (exhibition != null)
            {
                setPage(new ExhibitionList(getContext(), exhibition));
            }
            else if (piece != null)
            {
                setPage(new PiecePage(getContext(), piece));
            }
        }
        else if (view == pauseButton)
        {
            if (player != null)
            {
                if (player.isPlaying())
                {
                    pause();
                }
                else
                {
                    resume();
                }
            }
        }
        else if (view == rewindButton)
        {
            if (player != null)
            {
                // Calling run after seeking makes the bar and the time text show the start
                // straight away, and it also posts the next update.
                player.seekTo(0);
                run();
            }
        }
        else if (view == dialDel)
        {
            // Clears the whole typed code, not just the last digit.
            titleText.setText(dialText = "");
        }
        else if (view == dialOk)
        {
            try
            {
                // An empty or non-numeric code throws NumberFormatException, which falls through
                // to the no-audio message just like an unknown number.
                int id = Integer.parseInt(dialText);
                // Exhibitions and pieces share one number space: each exhibition is checked before
                // its own pieces, in database order, and the first match ends the search.
                for (Exhibition exhi : getDatabase().getExhibitions())
                {
                    if (exhi.getId() == id)
                    {
                        updateHeader(exhi, null, null);
                        return;
                    }
                    for (Piece item : exhi.getPieces())
                    {
                        if (item.getId() == id)
                        {
                            updateHeader(null, item, null);
                            return;
                        }
                    }
                }
            }
            catch (NumberFormatException exc)
            {
            }
            // Reached only when parsing failed or nothing matched; it clears exhibition and piece
            // and shows the no-audio text.
            updateHeader(null, null, getText("audioguide-text-noaudio"));
        }
        else
        {
            // The key's label is appended, so pressing 1 and then 2 shows "12". Typing hides the
            // status text.
            titleText.setText(dialText += ((TextView)view).getText());
            titleText.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the current selection and resets dialText. With neither exhi nor item set, only the
     * status text is shown. Otherwise the title, picture and audio come from exhi if it is set and
     * from item if not, each looked up for getLanguage().
     */
    private void updateHeader(Exhibition exhi, Piece item, String text)
    {
        exhibition = exhi;
        piece = item;
        dialText = "";
        if ((exhi == null) && (item == null))
        {
            titleText.setText(null);
            titleText.setVisibility(View.GONE);
            statusText.setText(text);
            statusText.setVisibility(View.VISIBLE);
        }
        else
        {
            String audio = (exhi != null) ? exhi.getAudioFile(getLanguage()) : item.getAudioFile(getLanguage());
            String title = (exhi != null) ? exhi.getTitle(getLanguage()) : item.getTitle(getLanguage());
            // An exhibition's image is named after its own id, a piece's after its default image
            // id.
            String picture = (exhi != null) ? ("exhibitions/images/" + exhi.getId() + ".png") : ("exhibition/images/" + item.getDefaultImageId() + ".png");
            headerView.setPicture(getBitmap(picture));
            // A right-pointing single angle quote follows the title, marking the header as a link
            // to the detail page that opens on tap.
            titleText.setText(title + " \u203a");
            titleText.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            // Without an audio file for this language, only the header changes.
            if (audio != null)
            {
                // The path is built from the folder, the language and the file name. For example,
                // an exhibition with language "de" and file "a.mp3" gives
                // "exhibitions/audios/de/a.mp3".
                play((exhibition != null ? "exhibitions" : "exhibition") + "/audios/" + getLanguage() + "/" + audio);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // At the end of playback the player is released and the display reset, so pause and rewind
        // do nothing until a new code loads audio.
        stop();
    }

    @Override
    public void onAttached(boolean added)
    {
        // On reattach, a page that still holds a player resumes it, even if the user or another
        // page's play had paused it.
        if (player != null)
        {
            resume();
        }
    }

    @Override
    public void onDetached(boolean removing)
    {
        // Only a page that is being removed releases its player; one that is only detached keeps
        // it for onAttached.
        if (removing)
        {
            stop();
        }
    }

    private void play(String audioFile)
    {
        // Only one audio guide page may play at a time.
        FrameLayout content = getApp().getContent();
        // Every child of the app's content frame is checked, this page included, so earlier
        // playback on this page is paused as well, and then released, before the new player is
        // created.
        for (int index = content.getChildCount() - 1; index >= 0; --index)
        {
            View view = content.getChildAt(index);
            if (view instanceof AudioGuidePage)
            {
                ((AudioGuidePage)view).pauseMusic();
            }
        }
        stop();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try
        {
            // prepare runs synchronously, so it blocks until the source is ready. A failure here is
            // printed and the new player released, so no audio stays loaded.
            player.setDataSource(getResource(audioFile));
            player.prepare();
            player.start();
            run();
            pauseButton.setImageResource(R.drawable.audio_pause);
        }
        catch (Throwable exc)
        {
            exc.printStackTrace();
            stop();
        }
    }

    /**
     * Does nothing when no player is loaded. Callbacks already posted stop on their own, because
     * run checks player.
     */
    private void stop()
    {
        if (player != null)
        {
            player.release();
            player = null;
            progressView.setValue(0);
            progressText.setText(null);
            pauseButton.setImageResource(R.drawable.audio_play);
        }
    }

    /**
     * Public so that another page's play can silence this one. Unlike pause, it first checks that
     * a player is loaded and playing.
     */
    public void pauseMusic()
    {
        if ((player != null) && player.isPlaying())
        {
            pause();
        }
    }

    /**
     * Requires a non-null player. Removing the posted callback stops the progress loop while
     * playback is paused.
     */
    private void pause()
    {
        player.pause();
        getHandler().removeCallbacks(this);
        pauseButton.setImageResource(R.drawable.audio_play);
    }

    /**
     * Requires a non-null player, and restarts the progress loop through run.
     */
    private void resume()
    {
        player.start();
        run();
        pauseButton.setImageResource(R.drawable.audio_pause);
    }

    @Override
    public void run()
    {
        if (player != null)
        {
            int current = player.getCurrentPosition();
            int length = player.getDuration();
            // Integer percent: 45000 ms of 180000 ms gives 100 * 45000 / 180000 = 25.
            progressView.setValue(100 * current / length);
            progressText.setText(getTime(current) + " / " + getTime(length));
            // For example, at 45300 ms the next update comes after 1000 - 300 = 700 ms, at 46000.
            Handler handler = getHandler();
            if (handler == null)
            {
                handler = new Handler();
            }
            // Next update at the start of the next full second.
            handler.postDelayed(this, 1000 - (current % 1000));
        }
    }

    /**
     * Formats milliseconds as minutes and zero-padded seconds and drops the leftover milliseconds:
     * 65432 gives "1:05", and 600000 gives "10:00". Minutes are never turned into hours.
     */
    private String getTime(int msec)
    {
        int sec = msec / 1000;
        return (sec / 60) + ((sec % 60 < 10) ? ":0" : ":") + (sec % 60);
    }

    /**
     * Request code 0 belongs to the QR button. The scanned text becomes the typed code and OK is
     * simulated, so the scan goes through the same lookup and ends in the no-audio message if the
     * text is not a number.
     */
    @Override
    public void onActivityResult(int rc, int ret, Intent intent)
    {
        if ((rc == 0) && (ret == Activity.RESULT_OK))
        {
            titleText.setText(dialText = intent.getStringExtra("SCAN_RESULT"));
            onClick(dialOk);
        }
    }

    /**
     * With single set, long text stays on one line and ends in an ellipsis. All text is bold and
     * centred, with a black shadow of radius scale(4).
     */
    private TextView createTextView(float size, boolean single)
    {
        TextView text = new TextView(getContext());
        if (single)
        {
            text.setSingleLine();
            text.setEllipsize(TextUtils.TruncateAt.END);
        }
        text.setTextColor(getResources().getColor(R.color.audiotext));
        text.setShadowLayer(scale(4), 0, 0, 0xFF000000);
        text.setTextSize(size);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setGravity(Gravity.CENTER);
        return text;
    }

    /**
     * The id is what the RelativeLayout rules refer to, and every button reports to this page's
     * onClick.
     */
    private ImageButton createControlButton(int id, int src)
    {
        ImageButton button = new ImageButton(getContext());
        button.setId(id);
        button.setBackgroundResource(R.drawable.audio_button);
        button.setPadding(0, 0, 0, 0);
        button.setImageResource(src);
        button.setFocusable(true);
        button.setOnClickListener(this);
        return button;
    }

    /**
     * The label is both what the key shows and what onClick appends, so digit keys must be
     * labelled with the digits themselves.
     */
    private View createDialButton(String key)
    {
        TextView view = new TextView(getContext());
        view.setBackgroundResource(R.drawable.audio_number);
        view.setText(key);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(getResources().getColor(R.color.audiodial));
        view.setTextSize(18);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setFocusable(true);
        view.setOnClickListener(this);
        return view;
    }

    /**
     * A fixed grid of three columns. Each cell gets a third of the width, and the rows share the
     * background's minimum height.
     */
    private class GridPanel extends ViewGroup
    {
        public GridPanel(Context context)
        {
            super(context);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec)
        {
            int nc = 3;
            int ne = getChildCount();
            // Ceiling division: 12 children give (12 + 2) / 3 = 4 rows, and 10 children also give
            // 4.
            int nr = (ne + nc - 1) / nc;
            int w = MeasureSpec.getSize(widthSpec);
            // The height comes from the background drawable and not from the height spec, so a
            // background must be set before measuring.
            int h = getBackground().getMinimumHeight();
            widthSpec = MeasureSpec.makeMeasureSpec(w / nc, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(h / nr, MeasureSpec.EXACTLY);

            for (int index = 0; index < ne; ++index)
            {
                getChildAt(index).measure(widthSpec, heightSpec);
            }
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            int ne = getChildCount();
            int nc = 3;
            int nr = (ne + nc - 1) / nc;
            // Uses the size actually given at layout. Leftover pixels stay empty: a width of 320
            // gives three cells of 106, filling 318.
            int w = (r - l) / nc;
            int h = (b - t) / nr;

            for (int index = 0; index < ne; ++index)
            {
                // Child 10, the 0 key, goes to column 10 % 3 = 1 and row 10 / 3 = 3.
                getChildAt(index).layout((index % nc) * w, (index / nc) * h, ((index % nc) + 1) * w, ((index / nc) + 1) * h);
            }
        }
    }
}
