/*
 * Fetches a language package over HTTP on a worker thread, stages it in a temporary file and
 * unpacks it. The file's database.sql and dictionary.json entries go into the Database and its
 * other entries are written out as media. onStartCommand hands the intent to download and then
 * stops the service with that start id. download calls install only after the whole body is on
 * disk, and it then records the language with the server's Last-Modified time. Any Throwable ends
 * the same way as success: the temporary file is deleted and FINISHED is sent.
 */
package com.ixviria.io;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixviria.model.Database;
import com.ixviria.model.Language;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * Downloads a language build off the main thread and installs it: the media files into the cache,
 * the guide and the language's texts into the Database. Broadcasts com.ixviria.PROGRESS while
 * downloading and com.ixviria.FINISHED at the end, with "exc" when it failed.
 */
public class LanguageDownloader extends Service {

	/**
	 * Binding yields no interface; the service is only ever started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// onStartCommand runs on the main thread, so the network and unzip work moves to its own
		// thread; stopSelf(startId) stops the service only if no later start has come in.
		new Thread() {
			public void run() {
				download(intent);
				stopSelf(startId);
			}
		}.start();
		// If the process is killed, the download is not restarted.
		return START_NOT_STICKY;
	}

	private void download(Intent intent) {
		// A missing client or language extra becomes -1, and both values are echoed on every
		// broadcast so receivers can tell downloads apart.
		int client = intent.getIntExtra("client", -1);
		int language = intent.getIntExtra("language", -1);
		Intent finished = new Intent("com.ixviria.FINISHED");
		finished.putExtra("client", client);
		finished.putExtra("language", language);
		File file = Database.getFile(this, ".download");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("url")).openConnection();
			connection.setUseCaches(false);
			InputStream is = new BufferedInputStream(connection.getInputStream());
			// This is -1 when the server sends no length, and then every progress broadcast
			// reports 0 percent.
			long length = connection.getContentLength();
			long modified = connection.getLastModified();
			OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
			byte[] buffer = new byte[8192];
			long count = 0;
			int percent = -1;
			try {
				for (int n = is.read(buffer); n != -1; n = is.read(buffer)) {
					os.write(buffer, 0, n);
					count += n;
					// one broadcast for each percent reached
					int current = length > 0 ? (int) (100 * count / length) : 0;
					// percent starts at -1, so the first read always broadcasts; with a length of
					// 4000 and a count of 1200, current is 30, and 100 * count is done in long
					// arithmetic.
					if (current != percent) {
						percent = current;
						Intent progress = new Intent("com.ixviria.PROGRESS");
						progress.putExtra("client", client);
						progress.putExtra("language", language);
						progress.putExtra("percent", percent);
						progress.putExtra("count", count);
						progress.putExtra("length", length);
						sendBroadcast(progress);
					}
				}
			} finally {
				// Closing here releases both streams even when a read throws; the exception still
				// reaches the outer catch.
				os.close();
				is.close();
			}
			connection.disconnect();
			// When the audio extra is missing, audio entries are installed.
			install(file, language, intent.getBooleanExtra("audio", true));
			Language.downloaded(this, language, modified);
		} catch (Throwable exc) {
			exc.printStackTrace();
			finished.putExtra("exc", exc.toString());
		}
		file.delete();
		sendBroadcast(finished);
	}

	/**
	 * Adds to the already installed Database when one opens, so a second language merges into it;
	 * save runs only after every entry succeeds.
	 */
	private void install(File file, int language, boolean audio) throws Exception {
		Database database = Database.open(this);
		if (database == null)
			database = new Database();
		ZipFile zip = new ZipFile(file);
		for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
			ZipEntry entry = entries.nextElement();
			String name = entry.getName();
			if (entry.isDirectory()) {
				continue;
			} else if ("database.sql".equals(name)) {
				database.addDatabase(this, zip.getInputStream(entry));
			} else if ("dictionary.json".equals(name)) {
				JSONObject object = new JSONObject(new String(read(zip.getInputStream(entry)), "UTF-8"));
				Map<String, String> dictionary = new HashMap<String, String>();
				for (Iterator<String> keys = object.keys(); keys.hasNext();) {
					String key = keys.next();
					dictionary.put(key, object.getString(key));
				}
				database.addDictionary(language, dictionary);
			} else if (audio || !(name.contains("/audios/") || name.startsWith("musics/"))) {
				// media are kept without their extension, where the pages look for them
				int j = name.lastIndexOf('.');
				// The extension is cut only when the last dot follows the last slash, so a/b.mp3
				// becomes a/b, while x.y/z keeps its name.
				File media = Database.getFile(this, j > name.lastIndexOf('/') ? name.substring(0, j) : name);
				// Parent folders are created here because file entries need not be preceded by
				// directory entries.
				media.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(media);
				os.write(read(zip.getInputStream(entry)));
				os.close();
			}
		}
		zip.close();
		database.save(this);
	}

	/**
	 * Reads the whole stream into memory and then closes it.
	 */
	private static byte[] read(InputStream is) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = is.read(buffer); n != -1; n = is.read(buffer))
			os.write(buffer, 0, n);
		is.close();
		return os.toByteArray();
	}
}
