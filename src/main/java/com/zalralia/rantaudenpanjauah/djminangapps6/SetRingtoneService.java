package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an asset track to the public folder for its kind of sound, enters it in the MediaStore
 * and makes it the system's default sound of that kind. RINGTONE_SET or ERROR is broadcast
 * locally when done.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.zalralia.rantaudenpanjauah.djminangapps6.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.zalralia.rantaudenpanjauah.djminangapps6.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String action = "com.zalralia.rantaudenpanjauah.djminangapps6.SetRingtoneService.ERROR";
		try {
			if (setSound(item, folder, type))
				action = "com.zalralia.rantaudenpanjauah.djminangapps6.SetRingtoneService.RINGTONE_SET";
		} catch (IOException | SecurityException e) {
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * False when the MediaStore takes no entry; an earlier entry for the same file is replaced.
	 */
	private boolean setSound(AudioItem item, String folder, int type) throws IOException
	{
		String directory;
		String column;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				column = MediaStore.Audio.Media.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				column = MediaStore.Audio.Media.IS_ALARM;
				break;
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				column = MediaStore.Audio.Media.IS_RINGTONE;
				break;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		File file = new File(dir, new File(item.uri).getName());
		copyAsset(folder + "/" + item.uri, file);

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
		values.put(column, true);
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri soundUri = getContentResolver().insert(contentUri, values);
		if (soundUri == null)
			return false;
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		return true;
	}

	private void copyAsset(String assetPath, File file) throws IOException
	{
		try (InputStream in = getAssets().open(assetPath); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}
	}
}
