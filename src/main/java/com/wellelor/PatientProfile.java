/*
 * Holds a profile's title, subtitle, count, code, description and id as mutable fields; every
 * field can be set, but only the title and description can be read back through this class.
 */
package com.wellelor;

public class PatientProfile {
	private String title;
	private String subtitle;
	private int count;
	private String code;
	private String description;
	private String id;


	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(String id) {
		this.id = id;
	}
}
