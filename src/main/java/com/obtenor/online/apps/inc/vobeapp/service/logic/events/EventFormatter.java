/*
 * Turns EventBean objects into localized text: the event name selects a string resource, its
 * parameters fill MessageFormat placeholders, and an optional relative timestamp is prepended.
 * Resources and locale are fixed at construction, so a configuration change needs a new formatter.
 */
package com.obtenor.online.apps.inc.vobeapp.service.logic.events;

import android.content.Context;
import android.content.res.Resources;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventFormatter {
	
	private static final Logger LOGGER = Logger.getLogger(EventFormatter.class);
	
	private Resources resources;
	private Locale locale;
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat weekdayFormat;
	private SimpleDateFormat dateFormat;
	
	public EventFormatter(Context aContext) {
		this(aContext.getResources());
	}
	
	public EventFormatter(Resources aResources) {
		resources = aResources;
		locale = resources.getConfiguration().locale;
		// The three pattern strings must exist as resources, otherwise construction fails in
		// getStringById.
		timeFormat = new  SimpleDateFormat(getStringById("event_timestamp_time"), locale);
		weekdayFormat = new SimpleDateFormat(getStringById("event_timestamp_weekday"), locale);
		dateFormat = new SimpleDateFormat(getStringById("event_timestamp_date"), locale);
	}
	
	private String getStringById(String aResourceName) {
		// Resolves names at run time in the app package; an unknown name gives id 0, and getString
		// then throws Resources.NotFoundException.
		int id = resources.getIdentifier(aResourceName, "string", "com.obtenor.online.apps.inc.vobeapp");
		return resources.getString(id);
	}
	
	public String toLocalString(EventBean aEvent, boolean aPrependTimestamp) {
		String localString = getStringById("event_" + aEvent.getName());
		String[] params = aEvent.getParams();
		if (params != null) {
			// We copy the array to a new one as java does not recognize that this is actually an array of Strings
			Object[] copy = new Object[params.length];
			System.arraycopy(params, 0, copy, 0, params.length);
			localString = MessageFormat.format(localString, copy);
		}
		
		// The prefix is skipped for example polls and for events without a time; the two
		// non-breaking spaces keep the timestamp from being separated from the text at a line
		// wrap.
		if (aPrependTimestamp  && !("new_example_poll".equals(aEvent.getName())) && (aEvent.getTime() != null)) {
			String timestamp = formatTimestamp(aEvent.getTime());
			localString = timestamp + "\u00a0\u00a0" + localString;
		}
		
		return localString;
	}
	
	public String formatTimestamp(Date aTimestamp) {
		return formatTimestampRelative(aTimestamp);
		
	}
	
	/**
	 * Buckets the age by integer division of elapsed milliseconds: under a minute, minutes, hours,
	 * one day plus hours, days, then weeks. Example: 30 hours is 108,000,000 ms, in the
	 * day-plus-hours bucket, giving 1 and (108,000,000 - 86,400,000) / 3,600,000 = 6. A future
	 * time has a negative diff and reads as just now.
	 */
	public String formatTimestampRelative(Date aTimestamp) {
		if (aTimestamp == null) {
			return "";
		}
		long now = System.currentTimeMillis();
		long diff = now - aTimestamp.getTime();

		String result;
		if (diff < 60L * 1000L) {
			result = resources.getString(R.string.timeinterval_just_now);
		} else if (diff < 60L * 60L * 1000L) {
			result = resources.getString(R.string.timeinterval_minutes, diff / (60L * 1000L));
		} else if (diff < 24L * 60L * 60L * 1000L) {
			result = resources.getString(R.string.timeinterval_hours, diff / (60L * 60L * 1000L));
		} else if (diff < 2L * 24L * 60L * 60L * 1000L) {
			result = resources.getString(R.string.timeinterval_days_hours,
				Integer.valueOf(1), (diff - (24L * 60L * 60L * 1000L)) / (60L * 60L * 1000L));
		} else if (diff < 7L * 24L * 60L * 60L * 1000L) {
			result = resources.getString(R.string.timeinterval_days, diff / (24L * 60L * 60L * 1000L));
		} else {
			result = resources.getString(R.string.timeinterval_weeks, diff / (7L * 24L * 60L * 60L * 1000L));
		}

		return result;
	}
	
}
