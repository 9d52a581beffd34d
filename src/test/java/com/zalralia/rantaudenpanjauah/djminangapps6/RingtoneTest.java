/*
 * Tests setting a track of the first soundboard as ringtone, notification or alarm sound from its
 * context menu. A fake MediaStore registered under the "media" authority records the inserted
 * rows, can be told to refuse inserts, and removes rows on delete, so tests can see what
 * SetRingtoneService wrote. Per test, the WRITE_SETTINGS app op and the storage permission are
 * granted or withheld. Without them, a choice goes through a settings dialog and a permission
 * request before the service runs. The service's RINGTONE_SET and ERROR broadcasts are recorded by
 * name.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4_PlaylistManager.getCurrent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A track set as ringtone, notification or alarm sound from its context menu (groups 1-3).
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	/** A MediaStore that takes a file's path, as for targetSdkVersion 28. */
	public static class Store extends ContentProvider
	{
		/**
		 * Rows in insert order; a row's position in this list, counted from 1, is the id in the
		 * URI its insert returned.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();
		/**
		 * When set, every insert returns null, as a store that refuses the row would.
		 */
		boolean refuse;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public Uri insert(Uri u, ContentValues v) { return refuse || !rows.add(v) ? null : ContentUris.withAppendedId(u, rows.size()); }
		/**
		 * Takes the column name from the selection text before its first "=", and drops every row
		 * whose value in that column equals the first argument.
		 */
		@Override public int delete(Uri u, String s, String[] a) { rows.removeIf(r -> r.getAsString(s.split("=")[0]).equals(a[0])); return 0; }
	}

	/**
	 * Class name plus a dot, to which RINGTONE_SET and ERROR are appended to form the service's
	 * actions.
	 */
	private static final String SERVICE = SetRingtoneService.class.getName() + ".";
	private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private final Host host = new Host();
	private final List<String> received = new ArrayList<String>();
	private Audioplayer_1593234926_012a5ff1b4 activity;
	private Store store;

	@Before
	public void launch() throws Exception
	{
		store = Robolectric.setupContentProvider(Store.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = host.launch();
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent.getAction().replace(SERVICE, ""));
			}
		}, filter);
	}

	private void grant(boolean writeSettings, boolean storage)
	{
		// Sets the WRITE_SETTINGS app op for this uid and package to allowed or errored.
		host.app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				host.app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		if (storage)
			shadowOf(host.app).grantPermissions(STORAGE);
		else
			shadowOf(host.app).denyPermissions(STORAGE);
	}

	/** Long press on a row, then its item of the group. */
	private ContextMenuBuilder choose(int row, int group)
	{
		// A real menu is built and the activity's own handlers are called, which a long press
		// would otherwise reach.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateTrackContextMenu(menu, row);
		// Selects every item in the wanted group, then returns the menu so tests can count its
		// items.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group)
				activity.onContextItemSelected(menu.getItem(i));
		}
		host.settle();
		return menu;
	}

	private ShadowActivity.IntentForResult okToSettings()
	{
		// button1 is the positive button of the latest dialog; pressing it is expected to start
		// the settings screen for a result.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		host.settle();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void eachChoiceBecomesTheDefaultSoundOfItsType() throws Exception
	{
		grant(true, true);
		String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM };
		for (int type = 1; type <= 3; type++) {
			// Four items: ringtone, notification, alarm and share; row 3 is chime_1.
			assertEquals(4, choose(3, type).size());
			ContentValues row = store.rows.get(store.rows.size() - 1);
			// The copy goes into the public directory for this type and keeps the asset's file
			// name.
			File file = new File(Environment.getExternalStoragePublicDirectory(dirs[type - 1]), "chime_1.wav");
			assertEquals(file.getAbsolutePath(), row.getAsString(Media.DATA));
			assertEquals("chime_1", row.getAsString(Media.TITLE));
			assertEquals(true, row.getAsBoolean(flags[type - 1]));
			// Groups 1, 2 are TYPE_RINGTONE, _NOTIFICATION; 3 is TYPE_ALARM (4).
			assertEquals(Uri.parse("content://media/internal/audio/media/" + store.rows.size()),
					getActualDefaultRingtoneUri(host.app, type == 3 ? TYPE_ALARM : type));
			// The copy must match the asset byte for byte; the asset path is the current
			// playlist's folder plus "/chimes/chime_1.wav".
			assertArrayEquals(host.app.getAssets().open(getCurrent().folder + "/chimes/chime_1.wav").readAllBytes(),
					Files.readAllBytes(file.toPath()));
		}
		choose(3, 2);
		// The second notification choice writes to the same path, so its earlier row is deleted
		// before the insert and the count stays at three, while a fourth RINGTONE_SET is still
		// sent.
		assertEquals("the file's earlier entry is replaced", 3, store.rows.size());
		assertEquals(Collections.nCopies(4, "RINGTONE_SET"), received);
	}

	@Test
	public void aTrackThatCannotBeCopiedOrEnteredSetsNothing() throws Exception
	{
		grant(true, true);
		// The first item now points at an asset that does not exist, so the copy fails and ERROR
		// is sent.
		getCurrent().getItem(0).uri = "missing.wav";
		choose(0, 3);
		// Row 1 copies, but the refused insert also ends in ERROR, so no row is stored.
		store.refuse = true;
		choose(1, 3);
		assertEquals(List.of("ERROR", "ERROR"), received);
		assertEquals(0, store.rows.size());
	}

	@Test
	public void missingGrantsAreAskedForAndTheChoiceGoesOnOnlyAfterThem() throws Exception
	{
		grant(false, false);
		choose(0, 2);
		ShadowActivity.IntentForResult settings = okToSettings();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The dialog's OK starts the write-settings screen with request code 50.
		assertEquals(50, settings.requestCode);
		grant(true, false);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// Once write access is granted, the storage request follows; the test answers with the
		// chosen group number, 2, as its request code.
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		grant(true, true);
		activity.onRequestPermissionsResult(2, STORAGE, new int[] { 0 });
		host.settle();
		assertEquals(List.of("RINGTONE_SET"), received);

		// Refused: no write grant from settings, or storage denied.
		grant(false, false);
		choose(1, 3);
		shadowOf(activity).receiveResult(okToSettings().intent, Activity.RESULT_CANCELED, null);
		// A cancelled settings result makes no new request, so the last one is still the one with
		// code 2.
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		grant(true, false);
		choose(1, 3);
		// The storage denial for the group 3 choice ends it, and the settings result for code 50
		// that follows has nothing left to continue.
		activity.onRequestPermissionsResult(3, STORAGE, new int[] { -1 });
		activity.onActivityResult(50, Activity.RESULT_OK, null);
		host.settle();
		assertEquals(List.of("RINGTONE_SET"), received);
	}

	@Test
	public void refusedChoicesShowATextAndStartNothing() throws Exception
	{
		grant(true, true);
		// With external storage unmounted, the choice is refused with a toast that names the
		// sound's type.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(0, 2);
		assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A stream item cannot be set, whatever the type chosen.
		getCurrent().getItem(0).type = AudioItem.Type.STREAM;
		choose(0, 3);
		assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());

		// Without a phone the ringtone item is left out, leaving three items.
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(3, choose(1, 1).size()); // no ringtone item
		// Selecting group 1, item 1 directly still gets a refusal toast, so nothing reaches the
		// service.
		activity.onContextItemSelected(new ContextMenuBuilder(activity).add(1, 1, 0, ""));
		assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
		host.settle();
		assertEquals(0, store.rows.size());
		assertEquals(List.of(), received);
	}
}
