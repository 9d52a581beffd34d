package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a tap on its icon does, with Robolectric as the device: prints the screen,
 * taps the first track, prints what the player does, and leaves a picture of the screen in
 * target/soundboard.png. Run it with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Host host = new Host();
		Audioplayer_1593234926_012a5ff1b4 screen = host.launch();
		System.out.println("Screen: " + screen.getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("  track " + (i + 1) + ": " + text(list.getChildAt(i)));

		list.getChildAt(0).performClick();
		host.settle();
		AudioService player = host.service(SoundboardService.class);
		System.out.println("Tapped track 1: playing=" + player.isPlaying() + ", now playing: "
				+ player.getNowPlayingText() + ", status line: " + text(screen.findViewById(R.id.track_title)));

		View window = screen.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/soundboard.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/soundboard.png");
	}

	private static String text(View view)
	{
		return view instanceof TextView ? ((TextView)view).getText().toString()
				: text(((android.view.ViewGroup)view).getChildAt(0));
	}
}
