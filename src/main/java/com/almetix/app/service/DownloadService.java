/*
 * Downloads the file named by the intent's "url" extra to a fixed path on external storage.
 * Intents are handled one at a time on the IntentService worker thread. Percent progress goes to
 * the ResultReceiver from the "receiver" extra under code 8344, followed by a final 100 once the
 * copy finishes. A failure prints the exception and returns without sending that final message.
 */
package com.almetix.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String urlToDownload = intent.getStringExtra("url");
		ResultReceiver receiver = intent.getParcelableExtra("receiver");
		InputStream input = null;
		OutputStream output = null;
		try {
			java.net.URL url = new URL(urlToDownload);
			URLConnection connection = url.openConnection();
			connection.connect();
			// this will be useful so that you can show a typical 0-100% progress bar
			int fileLength = connection.getContentLength();

			// download the file
			input = new BufferedInputStream(connection.getInputStream());
			output = new FileOutputStream("/sdcard/BarcodeScanner-debug.apk");

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			// Up to 1024 bytes are read per pass until end of stream, and total holds the bytes
			// copied so far.
			while ((count = input.read(data)) != -1) {
				total += count;
				// publishing the progress, when the server gave the length....
				if (fileLength > 0) {
					Bundle resultData = new Bundle();
					// total is a long, so total * 100 is computed in long arithmetic; for example,
					// 512 of 2048 bytes gives 25.
					resultData.putInt("progress" ,(int) (total * 100 / fileLength));
					receiver.send(8344, resultData);
				}
				output.write(data, 0, count);
			}

			// The streams are closed here on success and again in finally, where closing an
			// already closed stream has no effect.
			output.flush();
			output.close();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed download is not reported as complete.
			return;
		} finally {
			// This runs on both paths, including the early return, so the streams are released
			// after a failure as well.
			try {
				if (output != null) output.close();
				if (input != null) input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// This point is reached only when the whole stream was copied without an exception.
		Bundle resultData = new Bundle();
		resultData.putInt("progress" ,100);
		receiver.send(8344, resultData);
	}
}
