package com.zalralia.rantaudenpanjauah.djminangapps6;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: it starts the launcher activity, binds the
 * services that the app binds, hands every service intent that the app sends to a live service
 * (created on first use, destroyed once it stops itself), and waits until all of that is done.
 * Every media data source plays as a track of one second.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<? extends Activity> controller;
	private final Map<String, Service> services = new HashMap<String, Service>();
	private final List<Service> bound = new ArrayList<Service>();
	/**
	 * Robolectric lists a bind among the started services; the binds that start nothing are
	 * passed over.
	 */
	private final List<Intent> binds = new ArrayList<Intent>();
	private int startId;

	Host()
	{
		forgetReceivers();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SoundboardService player = service(SoundboardService.class);
		binds.add(bindable(new Intent("com.zalralia.rantaudenpanjauah.djminangapps6.soundboard.action.START", null, app, SoundboardService.class)));
		bindable(new Intent(player.getPlayAction(), null, app, SoundboardService.class));
		binds.add(bindable(new Intent(app, AudioCacheService.class)));
	}

	private Intent bindable(Intent intent)
	{
		Service service = service(intent.getComponent().getClassName());
		bound.add(service);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service.onBind(intent));
		return intent;
	}

	/**
	 * Resolves the launcher activity from the manifest and takes it through create, start and
	 * resume, as a tap on its icon does.
	 */
	Audioplayer_1593234926_012a5ff1b4 launch() throws Exception
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(app, launcher.activityInfo.name);
		controller = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup();
		settle();
		return (Audioplayer_1593234926_012a5ff1b4)controller.get();
	}

	<T extends Service> T service(Class<T> type)
	{
		return type.cast(service(type.getName()));
	}

	private Service service(String className)
	{
		Service service = services.get(className);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class))
						.create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, service);
		}
		return service;
	}

	/**
	 * Delivers the started services' intents and runs the main thread and the services' workers
	 * until nothing is left to do.
	 */
	void settle()
	{
		while (step())
			pause(5);
	}

	/**
	 * Runs what is due until the condition holds, while workers and tasks run on their threads.
	 */
	void await(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			step();
			pause(10);
		}
	}

	private static void pause(long millis)
	{
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * One round: runs the main thread, hands out the started intents, and destroys the services
	 * that stopped themselves and have nothing left to do. True while anything is still busy.
	 */
	private boolean step()
	{
		shadowOf(Looper.getMainLooper()).idle();
		boolean busy = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
			if (intent.getComponent() != null && !binds.stream().anyMatch(intent::filterEquals))
				service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
		}
		for (Service service : new ArrayList<Service>(services.values())) {
			boolean working = service instanceof IntentService && !shadowOf(worker((IntentService)service)).isIdle();
			if (!working && shadowOf(service).isStoppedBySelf() && !bound.contains(service)) {
				service.onDestroy();
				services.values().remove(service);
			}
			busy |= working;
		}
		return busy || !shadowOf(Looper.getMainLooper()).isIdle();
	}

	/**
	 * A new device has no receivers yet; Robolectric keeps the local broadcaster of earlier tests.
	 */
	static void forgetReceivers()
	{
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Looper worker(IntentService service)
	{
		try {
			Field looper = IntentService.class.getDeclaredField("mServiceLooper");
			looper.setAccessible(true);
			return (Looper)looper.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
