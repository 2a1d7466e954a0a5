/*
 * Lists the languages the server offers and lets the user download or open one. The constructor
 * shows a spinner while an AsyncTask fetches the list off the main thread. When the fetch ends it
 * adds one LanguageItem row per language, or a message if the fetch failed. Each row shows a
 * download offer, a progress pane or an open icon, and a click acts on whichever is visible.
 * Downloads run in the LanguageDownloader service, and while the page is attached a receiver
 * applies that service's broadcasts for this client to the matching row.
 */
package com.ixviria.view;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixviria.R;
import com.ixviria.io.LanguageDownloader;
import com.ixviria.model.Language;
import com.ixviria.widget.AbstractPage;
import com.ixviria.widget.ProgressView;

import java.text.DecimalFormat;
import java.util.List;

public class LanguagePage extends AbstractPage {

    private LanguageReceiver languageReceiver;

    public LanguagePage(Context context) {
        super(context);

        addView(createToolbar(getText("page-title-languages")));

        final FrameLayout progressPanel = new FrameLayout(context);
        ProgressBar progress = new ProgressBar(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        progressPanel.addView(progress, params);
        addView(progressPanel, createFillParams());

        // onPostExecute runs on the main thread, so it may change the views. It removes the
        // spinner in both outcomes.
        new AsyncTask<Void, Void, List<Language>>() {

            protected void onPostExecute(List<Language> result) {
                removeView(progressPanel);
                if (result != null) {
                    downloaded(result);
                } else {
                    String text = getResources().getString(R.string.nolang);
                    TextView textView = createTextView(text, 16);
                    textView.setGravity(Gravity.CENTER);
                    addView(textView, createFillParams());
                }
            }

            protected List<Language> doInBackground(Void... params) {
                List<Language> langs = null;
                // Any Throwable is printed and turns into a null result, which onPostExecute shows
                // as the no-language message.
                try {
                    langs = Language.getLanguages(getApp().getServerUrl(), getContext(), getClientId());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return langs;
            }
        }.execute((Void[]) null);
    }

    /**
     * A running LanguageDownloader service means a download is already under way. If one is found,
     * every row is built with all its controls hidden until the service's broadcasts update them.
     */
    private void downloaded(List<Language> langs) {
        boolean downloading = false;

        ActivityManager manager = (ActivityManager) getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (LanguageDownloader.class.getName().equals(
                    info.service.getClassName())) {
                downloading = true;
                break;
            }
        }

        for (Language language : langs) {
            addView(new LanguageItem(getContext(), language, downloading));
        }
    }

    @Override
    public void onAttached(boolean added) {
        languageReceiver = new LanguageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixviria.PROGRESS");
        filter.addAction("com.ixviria.FINISHED");
        getContext().registerReceiver(languageReceiver, filter);
    }

    @Override
    public void onDetached(boolean removed) {
        // a page under another one was detached already and is removed later
        if (languageReceiver != null)
            getContext().unregisterReceiver(languageReceiver);
        languageReceiver = null;
    }

    private class LanguageReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixviria.PROGRESS".equals(action)) {
                // Only broadcasts whose client extra equals getClientId(), the value onClick sends
                // to the service, are handled. A missing extra reads as -1.
                int clientId = intent.getIntExtra("client", -1);
                if (clientId == getClientId()) {
                    int langId = intent.getIntExtra("language", -1);
                    int progress = intent.getIntExtra("percent", -1);
                    long count = intent.getLongExtra("count", -1);
                    long length = intent.getLongExtra("length", -1);
                    // A language id with no row, including the -1 default, finds no item, and the
                    // update is dropped.
                    LanguageItem item = getItem(langId);
                    if (item != null) {
                        item.setProgress(progress, count, length);
                    }
                }
            } else if ("com.ixviria.FINISHED".equals(action)) {
                int clientId = intent.getIntExtra("client", -1);
                if (clientId == getClientId()) {
                    int langId = intent.getIntExtra("language", -1);
                    // exc holds an error text, or null when the download succeeded.
                    String text = intent.getStringExtra("exc");
                    // the rows that hideAll emptied offer again what they did before
                    for (int i = 0; i < getChildCount(); i++) {
                        if (getChildAt(i) instanceof LanguageItem) {
                            LanguageItem row = (LanguageItem) getChildAt(i);
                            row.setVisible(row.language.isDownloadRequired(), false,
                                    !row.language.isDownloadRequired());
                        }
                    }
                    // The finished row is updated last, so its outcome overrides the state just
                    // restored from isDownloadRequired.
                    LanguageItem item = getItem(langId);
                    if (item != null) {
                        item.setFinished(text);
                    }
                    // On success the downloaded language is selected at once.
                    if (text == null) {
                        getApp().selectLanguage(langId);
                    }
                }
            }
        }
    }

    /**
     * Searches the children in order and returns the first LanguageItem whose language id matches.
     * Other views such as the toolbar are skipped, and null is returned if nothing matches.
     */
    private LanguageItem getItem(int langId) {
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View view = getChildAt(i);
            if (view instanceof LanguageItem) {
                LanguageItem item = (LanguageItem) view;
                if (item.language.getId() == langId) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Hides every control of every row while a download starts. Because onClick acts only on a
     * visible control, clicks on any row then do nothing.
     */
    private void hideAll() {
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View view = getChildAt(i);
            if (view instanceof LanguageItem) {
                LanguageItem item = (LanguageItem) view;
                item.setVisible(false, false, false);
            }
        }
    }

    /**
     * One language row: a title, a download icon and label, a progress pane with a bar and size
     * text, and an open icon. setVisible shows a subset of these.
     */
    private class LanguageItem extends LinearLayout implements OnClickListener {

        private Language language;
        private TextView titleView;
        private ImageView downloadIcon;
        private TextView downloadLabel;
        private ImageView selectView;
        private LinearLayout progressPane;
        private ProgressView progressView;
        private TextView progressText;

        public LanguageItem(Context context, Language language,
                boolean downloading) {
            super(context);

            this.language = language;

            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setBackgroundResource(android.R.drawable.list_selector_background);
            int padding = scale(12);
            setPadding(padding, padding, padding, padding);
            setFocusable(true);
            setOnClickListener(this);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
            titleView = createTextView(language.getTitle(), 18);
            addView(titleView, param);
            titleView.setPadding(0, 0, padding, 0);

            downloadIcon = createImageView(R.drawable.lang_download);
            addView(downloadIcon);

            downloadLabel = createTextView(language.getDownloadTitle(), 14);
            addView(downloadLabel);
            downloadLabel.setPadding(padding, 0, 0, 0);
            downloadLabel.setMinWidth(scale(140));

            progressPane = new LinearLayout(context);
            progressPane.setOrientation(VERTICAL);
            progressView = new ProgressView(getContext(), R.drawable.lang_progress, R.drawable.lang_progressline);
            progressPane.addView(progressView);
            progressText = createTextView(" ", 14);
            progressPane.addView(progressText);
            progressText.setPadding(padding, 0, 0, 0);
            progressText.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(progressPane, param);

            selectView = createImageView(R.drawable.lang_open);
            addView(selectView);
            
            setFont(this);

            // With no download running, a language that needs downloading shows the download
            // offer, and one that does not shows the open icon. While any download runs, both are
            // hidden and only the title remains.
            setVisible(!downloading && language.isDownloadRequired(), false,
                    !(downloading || language.isDownloadRequired()));
        }

        /**
         * Any progress broadcast switches the row to show only its progress pane, so a row that
         * was built hidden because of a running download becomes visible here.
         */
        public void setProgress(int percent, long count, long length) {
            setVisible(false, true, false);
            progressView.setValue(percent);
            progressText.setText(getSize(count) + " / " + getSize(length));
        }

        /**
         * Below 1 MiB the size is whole KB by integer division: 524288 gives "512 KB" and 1000
         * gives "0 KB". From 1 MiB up it is MB with at most one decimal: 1572864 gives "1.5 MB".
         */
        private String getSize(long bytes) {
            if (bytes < 1024 * 1024) {
                return bytes / 1024 + " KB";
            }
            DecimalFormat format = new DecimalFormat("#0.#");
            return format.format(bytes / (1024f * 1024f)) + " MB";
        }

        public void setFinished(String exceptionText) {
            // A non-null text means failure: the row offers the download again and shows the text
            // as a long toast. A null text shows the open icon.
            setVisible(exceptionText != null, false, exceptionText == null);
            if (exceptionText != null) {
                Toast.makeText(getContext(), exceptionText, Toast.LENGTH_LONG)
                        .show();
            }
        }

        public void onClick(View view) {
            // The visible control decides the action: the open icon selects the language, and the
            // download offer starts the service. A row showing neither ignores the click.
            if (selectView.getVisibility() == VISIBLE) {
                getApp().selectLanguage(language.getId());
            } else if (downloadLabel.getVisibility() == VISIBLE) {
                // All rows are hidden first, so nothing else can be started before the service's
                // broadcasts arrive.
                hideAll();

                Intent downloadIntent = new Intent(getContext(),
                        LanguageDownloader.class);
                // The URL depends on the server, this client and whether any language has been
                // downloaded yet. The receiver later matches broadcasts by the same language and
                // client extras.
                downloadIntent.putExtra("url", language.getDownloadUrl(
                        getApp().getServerUrl(), getClientId(), !Language.hasDownloadedLanguage(getContext())));
                downloadIntent.putExtra("language", language.getId());
                downloadIntent.putExtra("client", getClientId());
                downloadIntent.putExtra("audio", getApp().downloadAudio());
                getContext().startService(downloadIntent);
            }
        }

        private void setVisible(boolean download, boolean progress,
                boolean select) {
            // GONE rather than INVISIBLE, so hidden controls take no room in the row.
            downloadIcon.setVisibility(download ? VISIBLE : GONE);
            downloadLabel.setVisibility(download ? VISIBLE : GONE);
            progressPane.setVisibility(progress ? VISIBLE : GONE);
            selectView.setVisibility(select ? VISIBLE : GONE);
        }
    }

    /**
     * Shared by the rows and the no-language message, all in the row title colour.
     */
    private TextView createTextView(String text, float size) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(getResources().getColor(R.color.rowtitle));
        textView.setTextSize(size);
        return textView;
    }
}
