/*
 * An immutable, serializable description of one track: its title, location, description and type.
 */
package com.welsaria.bangezi;

import java.io.Serializable;

/**
 * One track: what the player shows and loads, and what a playlist holds.
 */
final class AudioItem implements Serializable {

	/**
	 * A fixed serialVersionUID means added fields do not break existing serialized forms.
	 */
	private static final long serialVersionUID = 1L;

	final String title;

	final String location;

	final String description;

	final String type;

	/**
	 * Description and type default to empty strings.
	 */
	AudioItem(final String title, final String location) {
		this(title, location, "", "");
	}

	AudioItem(final String title, final String location, final String description, final String type) {
		this.title = title;
		this.location = location;
		this.description = description;
		this.type = type;
	}
}
