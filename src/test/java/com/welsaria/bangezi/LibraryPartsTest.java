/*
 * Tests two library widgets under Robolectric. ColumnGridLayoutManager's column count is measured
 * by columnsAtWidth at a given width after one or more attachments to a window.
 * CustomCheckboxPreference's bound title must allow more than one line.
 */
package com.welsaria.bangezi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

	/**
	 * Lays out a RecyclerView of the given width with a manager based on two columns, attached to
	 * the window the given number of times.
	 */
	private static int columnsAtWidth(final int widthPixels, final int attachments) {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final RecyclerView recyclerView = new RecyclerView(activity);
		final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		recyclerView.setLayoutManager(manager);
		for (int i = 0; i < attachments; i++) {
			// Swapping in a plain view first detaches the RecyclerView, so each pass attaches it
			// to the window anew.
			activity.setContentView(new View(activity));
			// The height is fixed and only the width varies.
			activity.setContentView(recyclerView, new FrameLayout.LayoutParams(widthPixels, 400));
			// Runs the posted layout passes before the span count is read.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return manager.getSpanCount();
	}

	@Test
	public void columnCountFollowsTheRecyclerViewsWidth() {
		final int screenWidth = DisplayUtils.getScreenWidth(RuntimeEnvironment.getApplication());
		// Two columns on the screen's width set the target cell width at half of it.
		assertEquals(4, columnsAtWidth(screenWidth * 2, 1));
		// At exactly the screen's width, the two columns the manager was built with fit.
		assertEquals(2, columnsAtWidth(screenWidth, 1));
		// Three attachments at double width must still give 4, not a count that changes with each
		// reattach.
		assertEquals("attached again", 4, columnsAtWidth(screenWidth * 2, 3));
	}

	@Test
	public void checkboxPreferenceTitleWrapsOverSeveralLines() {
		final android.content.Context context = RuntimeEnvironment.getApplication();
		final LinearLayout row = new LinearLayout(context);
		final TextView title = new TextView(context);
		title.setId(android.R.id.title);
		// Starts single-line, so the test shows that binding lifts the limit.
		title.setSingleLine(true);
		final CheckBox checkBox = new CheckBox(context);
		checkBox.setId(android.R.id.checkbox);
		row.addView(title);
		row.addView(checkBox);
		final CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("A title long enough to need a second line");

		// Binds through a holder made around the hand-built row, which carries the title and
		// checkbox ids.
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

		assertTrue(title.getMaxLines() > 1);
	}
}
