/*
 * A checkbox preference that behaves like the library one, except that its title text can wrap
 * over several lines instead of being kept to one.
 */
package com.welsaria.bangezi;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attributeSet,
			int defStyle) {
		super(context, attributeSet, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attributeSet,
			int defStyleAttr, int defStyleRes) {
		super(context, attributeSet, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		
		// The title is looked up by the platform title id after the superclass has bound the row;
		// a layout without that view is left unchanged.
		TextView titleView = (TextView) holder.findViewById(android.R.id.title);
		if (titleView != null)
			titleView.setSingleLine(false);
	}
}
