/*
 * Classifies integer participant status codes, held in the nested ParticipantStatus constants,
 * with mostly static predicates.
 */
package com.selrero.airsetlib;

public class CalEventUser {

	
	
	/**
	 * Involved, uncertain and accepted count as busy, with or without unavailable; penciled in,
	 * tentative and invited do not.
	 */
	public static boolean busy(int ps) {
		return (ps == ParticipantStatus.INVOLVED
				|| ps == ParticipantStatus.INVOLVED_UNAVAILABLE
				|| ps == ParticipantStatus.UNCERTAIN
				|| ps == ParticipantStatus.ACCEPTED
				|| ps == ParticipantStatus.ACCEPTED_UNAVAILABLE);
	}

	public boolean penciledIn(int ps) {
		return (ps == ParticipantStatus.PENCILED_IN);
	}

	/**
	 * Relies on code order: every status from INVOLVED (1) up counts, including INVITED and
	 * TENTATIVE.
	 */
	public static boolean isIncluded(int status) {
		return (status >= ParticipantStatus.INVOLVED);
	}

	/**
	 * The only RSVP status below INVOLVED is DECLINED, so this is true for any status of 1 or more
	 * and for -1.
	 */
	public static boolean isParticipant(int status) {
		return (isIncluded(status) || isRSVPRelated(status));
	}
	
	public static boolean isRSVPRelated(int status) {
		return (status == ParticipantStatus.DECLINED
				|| status == ParticipantStatus.INVITED
				|| status == ParticipantStatus.ACCEPTED
				|| status == ParticipantStatus.UNCERTAIN
				|| status == ParticipantStatus.PENCILED_IN
				|| status == ParticipantStatus.ACCEPTED_UNAVAILABLE);
	}
	
	public static final class ParticipantStatus {
		public static final int DECLINED = -1;
		public static final int NONE = 0;
		public static final int INVOLVED = 1;
		public static final int PENCILED_IN = 2;
		public static final int UNCERTAIN = 3;
		public static final int ACCEPTED = 4;
		public static final int INVITED = 5;
		public static final int INVOLVED_UNAVAILABLE = 6;
		public static final int TENTATIVE = 7;
		public static final int ACCEPTED_UNAVAILABLE = 8;

		public static final int EXCLUDED = -2;
		
	}
	
}
