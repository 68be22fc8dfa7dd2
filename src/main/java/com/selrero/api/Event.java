/*
 * Constants for event requests: RPC method names, extra-attribute keys, a weekday bit mask,
 * recurrence type codes and the local events table name. Recurrence codes can be passed to map,
 * which hands them to the shared enum helper.
 */
package com.selrero.api;

import com.selrero.lib.util.SelreRoEnum;

public interface Event {
	public static final class Rpc {
		public static final String ADD = "event.add";
		public static final String QUICK_ADD = "event.quickAdd";
		public static final String DELETE = "event.delete";
		public static final String UPDATE = "event.update";
		public static final String ADD_PARTICIPANTS = "event.addParticipants";
		public static final String REMOVE_PARTICIPANTS = "event.removeParticipants";
	}

	public static final class ExtraAttrs {
		public static final String OCCURRENCE_IDS = "occIds";
		public static final String EVENT_COLOR = "eventColor";
		public static final String GROUP_COLOR = "gColor";
		public static final String TAG_IDS = "tagIds";
		/**
		 * Included just to share whether or not the note is being shared from forwarded email after
		 * the note receives GSUIDs.
		 */
		public static final String SHARE_AS_NOTE = "saNote";
		public static final String SHARE_AS_SUBJECT = "saSubject";
	}

	/**
	 * Each weekday is one bit from 1 to 64, so days combine with OR; for example MONDAY | FRIDAY
	 * is 2 | 32 = 34, and all seven days together give 127.
	 */
	public static final class DayOfWeekMask extends SelreRoEnum {
		public static final int SUNDAY = 1 << 0;
		public static final int MONDAY = 1 << 1;
		public static final int TUESDAY = 1 << 2;
		public static final int WEDNESDAY = 1 << 3;
		public static final int THURSDAY = 1 << 4;
		public static final int FRIDAY = 1 << 5;
		public static final int SATURDAY = 1 << 6;
	}

	public static final class RecurrenceType extends SelreRoEnum {
		public static final int NONE = 0;
		public static final int DAILY = 1;
		public static final int WEEKLY = 2;
		public static final int MONTH_DATE = 3;
		public static final int MONTH_NTH_DAY_OF_WEEK = 4;
		public static final int YEAR_DATE = 5;
		public static final int YEAR_MONTH_NTH_DAY_OF_WEEK = 6;

		/**
		 * Negative, so it stays outside the 0 to 6 range used by the ordinary recurrence codes
		 * above.
		 */
		public static final int CUSTOM_OCCURENCE = -2;

		/**
		 * Delegates to SelreRoEnum.map, passing RecurrenceType.class along with the value.
		 */
		public static String map(int value) {
			return SelreRoEnum.map(RecurrenceType.class, value);
		}
	}

	public static final class LocalDB {
		public static final String NAME = "EventsTable";

		public static final class Field {
			public static final String ID = "Id";
		}
	}
}
