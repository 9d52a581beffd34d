package com.zalralia.rantaudenpanjauah.djminangapps6;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	/**
	 * The list is attached before its first layout, at width 0, so the count comes from the
	 * layout that follows.
	 */
	private Activity activity;
	private RecyclerView list;

	private int columnsWhenShown()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new RecyclerView(activity);
		ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
		list.setLayoutManager(grid);
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getWindow().getDecorView().getWidth(), list.getWidth());
		return grid.getSpanCount();
	}

	@Test
	public void keepsItsColumnsAtTheReferenceWidth()
	{
		assertEquals(3, columnsWhenShown());
	}

	/**
	 * 470 pixels against a reference of 320: a column of 320 / 3 fits best four times, also when
	 * the list is shown again.
	 */
	@Test
	@Config(qualifiers = "land")
	public void addsColumnsWhenWider()
	{
		assertEquals(4, columnsWhenShown());
		activity.setContentView(new View(activity));
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, ((ColumnGridLayoutManager)list.getLayoutManager()).getSpanCount());
	}
}
