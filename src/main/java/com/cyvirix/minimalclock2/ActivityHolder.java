package com.cyvirix.minimalclock2;

import android.graphics.drawable.Drawable;

import java.util.Date;

/**
 * One app that a tap on the widget can open. Sorted by label, ignoring case.
 */
public class ActivityHolder implements Comparable<ActivityHolder> {

	private String packageName;
	private Drawable icon;
	private String label;
	private String version;
	private Date updated;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	@Override
	public int compareTo(ActivityHolder other) {
		// A label that could not be read sorts by the package name instead.
		String mine = (label != null) ? label : packageName;
		String theirs = (other.label != null) ? other.label : other.packageName;
		return mine.compareToIgnoreCase(theirs);
	}
}
