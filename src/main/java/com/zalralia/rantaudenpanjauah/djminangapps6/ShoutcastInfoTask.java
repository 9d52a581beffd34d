package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page (the stream uri plus "/7.html") and parses it.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, DataResult>
{
	public interface Listener
	{
		void onInfoReady(DataResult info);

		void onInfoFailed(String uri);
	}

	private final Listener listener;
	private String uri;

	public ShoutcastInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected DataResult doInBackground(String... params)
	{
		uri = params[0];
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(uri + "/7.html").openConnection();
			// The server answers a player with the stream itself; the page goes to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = in.read(buffer)) != -1) {
					page.write(buffer, 0, count);
				}
				// The line may come wrapped in html tags and with escaped characters.
				return DataResult.parse(Html.fromHtml(page.toString("UTF-8")).toString());
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(DataResult info)
	{
		if (info != null)
			listener.onInfoReady(info);
		else
			listener.onInfoFailed(uri);
	}
}
