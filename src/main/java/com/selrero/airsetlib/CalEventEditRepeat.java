/*
 * Lets the user pick how a calendar event repeats from a nine-row list, then returns the chosen
 * recurrence values to the activity that started it. onCreate reads the recurrence extras and
 * fills in defaults. It maps the stored type to a list row and builds RepeatListsAdapter, which
 * binds itself to the ListView and keeps each row's view in its RepeatItem. Tapping any row except
 * the first moves the check mark and opens CalEventRepeatDetail with request code 4; its result
 * overwrites the interval, instance, weekday mask and until day and redraws the checked row's
 * description. Save derives the type from the checked row, compares five values with the snapshot
 * taken at the end of onCreate, and returns them only if one differs.
 */
package com.selrero.airsetlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

public class CalEventEditRepeat extends CalEventBase {
	
    /**
     * Root of the inflated layout; it also receives the screen touch listener.
     */
    View calEventView;
    Button mBackButton;
    Button mSaveButton;

    /**
     * Back returns RESULT_OK with no "upd" extra, so the caller sees no update request and the
     * edits are dropped.
     */
    private View.OnClickListener evTapBackButton =
    	new View.OnClickListener() {
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                context.setResult(Activity.RESULT_OK, resultIntent);
                context.finish();
            }
    	};	
    	
    private View.OnClickListener evTapSaveButton =
    	new View.OnClickListener() {
            public void onClick(View v) {
            	// The type is recomputed from the checked row before the dirty check, so the
            	// comparison sees the current selection and not the type read in onCreate; with no
            	// adapter it falls back to type 0.
            	rType = getRtypeNum();
            	Intent resultIntent = new Intent();
            	isDirty = updateCheck();
            	// When nothing changed the intent stays empty, but the result code is still
            	// RESULT_OK.
            	if (isDirty) {
            		// Return db update request back to the calling activity
            		resultIntent.putExtra("upd", true);
            		// Return the new repeat values back to the calling activity
                    resultIntent.putExtra("id", eventId);
                    resultIntent.putExtra("dayNum", dayNum);
                    resultIntent.putExtra("rType", rType);
                    resultIntent.putExtra("rInterval", rInterval);
                    resultIntent.putExtra("rInstance", rInstance);
                    resultIntent.putExtra("rDayofWeekMask", rDayofWeekMask);
                    resultIntent.putExtra("rUntilDay", rUntilDay);                    	
            	}
                context.setResult(Activity.RESULT_OK, resultIntent);
                context.finish();
            }
    	};	
    	    	
    
    /**
     * Row 0 only moves the check mark; every other row also opens the detail screen. curIdx is the
     * index the adapter kept, which stays the previous one if either row had no view yet.
     */
    private AdapterView.OnItemClickListener evItemClick =
    	new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	RepeatListsAdapter rlA = (RepeatListsAdapter) ((ListView)parent).getAdapter();
                int curIdx = rlA.updateChoice(position);
                if (position != 0) {
                	openRepeatDetailSettings(curIdx);
                }
            }
    	};

    /**
     * Activity result handler
     * Get the repeat details data and update the listview with the new info
     * 
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 4 is the one openRepeatDetailSettings uses; a result without "upd" set to
    	// true leaves the current values untouched.
    	if (requestCode == 4 && resultCode == RESULT_OK) {
    		boolean evupdated = data.getBooleanExtra("upd", false);
    		if (evupdated) {
    			getRepeatDetails(data);
    		}
    	}
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Inflate the view
    	inflater = getLayoutInflater();
    	calEventView = inflater.inflate(R.layout.cal_event_edit_repeat, null);
        setContentView(calEventView);
                
        // Set the touch listener on the main view
        calEventView.setOnTouchListener(evTouchScreen);

        // Keep a reference to this activity
        context = this;
        
        mBackButton = (Button)findViewById(R.id.backButton);
        mBackButton.setOnClickListener(evTapBackButton);
        mSaveButton = (Button)findViewById(R.id.doneButton);
        mSaveButton.setOnClickListener(evTapSaveButton);
        ListView lvSection = (ListView)findViewById(R.id.repeatListSection);
        // get the values passed in from the underlying intent
        Intent i = getIntent();
        // The starting intent must carry extras. Absent int keys come back as 0 and absent strings
        // as null, and the defaults below rely on that.
        Bundle b = i.getExtras();
        eventId = b.getString("id");
        dayNum = b.getInt("dayNum");
        rType = b.getInt("rType");
        rInterval = b.getInt("rInterval");
        rInstance = b.getInt("rInstance");
        rDayofWeekMask = b.getInt("rDayofWeekMask");
        rUntilDay = b.getInt("rUntilDay");
        rStartDay = b.getInt("rStartDay");
        rEndDay = b.getInt("rEndDay");
        rFlags = b.getInt("rFlags");
        rParentId = b.getInt("rParentId");
        rOccurrenceDays = b.getString("rOccurrenceDays");
        // Set some defaults if they were never set
        if (rStartDay == 0) {
        	// A zero start day means the recurrence starts on the event's own day.
        	rStartDay = dayNum;
        }
        if (rInterval == 0) {
        	// An interval of 0 is treated as every single period.
        	rInterval = 1;
        }
        // Pooled calendar set to the start day; it is read here and released below, and must not
        // be used after release.
        Calendar c = CalendarPool.getNuetralCalendar(rStartDay);
        startMonth = c.get(Calendar.MONTH);
        int startDay = c.get(Calendar.DAY_OF_MONTH);
        // dow - our Day of Week is sunday at an index of zero
        startDow = (c.get(Calendar.DAY_OF_WEEK) + 6) % 7;
        if ((rType == 0) && (rDayofWeekMask == 0)){
	        // Only for type 0 with no mask: one bit for the start weekday. A Wednesday start gives
	        // startDow 3 and mask 2^3 = 8.
	        rDayofWeekMask = (int)Math.pow(2,startDow);  // This is our Google like day of Week bitmapped range
        }
        if (rInstance == 0) {
	        // Defaults the week-of-month instance from the start date.
	        rInstance = c.get(Calendar.WEEK_OF_MONTH);  // 0-6
        }
        // Release the pool calendar object
        CalendarPool.release(c);
        // The row depends on type, interval and mask together, because one type can map to either
        // of two rows.
        int checkedIndex = getIndexFromRType(rType, rInterval, rDayofWeekMask);
        // The adapter attaches itself to lvSection in its constructor; later code reaches it
        // through the ListView.
        new RepeatListsAdapter(context, lvSection, startMonth, startDay, startDow, checkedIndex);
        lvSection.setOnItemClickListener(evItemClick);
        // The snapshot is taken after the defaults above, so defaulted values alone never mark the
        // event dirty. For example, an incoming interval of 0 becomes 1 in both rInterval and
        // org_rInterval.
        org_rType = rType;
        org_rInterval = rInterval;
        org_rInstance = rInstance;
        org_rDayofWeekMask = rDayofWeekMask;
        org_rUntilDay = rUntilDay;
	}

	/**
	 * Maps a stored type to a list row. Daily with interval 3 gives row 5 and daily every day
	 * gives row 1. Weekly every week on one day gives row 2, but weekly on mask 0x22 (two days)
	 * gives row 6. A type with no case stays at row 0.
	 */
	private int getIndexFromRType(int rT, int rInt, int rDow) {
		int checkedIndex = 0;
		switch(rT) {
		case 0:   // Never
			checkedIndex = 0;
			break;
		case 1:   // Daily
			 checkedIndex = (rInt > 1) ? 5 : 1;
			break;
		case 2:   // Weekly
			 checkedIndex = ((rInt > 1) || !onlyOneWeekDay(rDow)) ? 6 : 2;
			break;
		case 3 :  // Monthly by Date
			checkedIndex = 3;
			break;
		case 5:   // Annually by date
			checkedIndex = 4;
			break;
		case 4 : // Monthly by weekday 
			checkedIndex = 7;
			break;
		case 6 : // Annually by weekday
			checkedIndex = 8;
			break;	
		}		
		return checkedIndex;
	}

	/**
	 * Counts the set bits among the low seven weekday bits and returns true only for exactly one,
	 * so masks 0 and 0x22 both give false.
	 */
	private boolean onlyOneWeekDay(int rDow) {
		int numdays = 0;
		for(int i=0; i<7; i++){
			if ((rDow>>i)%2 > 0) {
				numdays++;
			}
		}
		return (numdays != 1) ? false : true;
	}

	/**
	 * Inverse of getIndexFromRType. Rows 1 and 5 share type 1 and rows 2 and 6 share type 2. Row 4
	 * maps to 5 and row 7 to 4, so row order and type numbers differ. Any index outside 1 to 8
	 * gives 0.
	 */
	private int getRtypeNum(int index) {
		int i;
		switch(index) {
		case 1:
		case 5:
			i = 1;
			break;
		case 2:
		case 6:
			i = 2;
			break;
		case 3:
			i = 3;
			break;
		case 4:
			i = 5;  // Annually by date
			break;
		case 7:
			i = 4;     // This is our type using the weekday name
			break;
		case 8:
			i = 6;
			break;			
		case 0:
		default:
			i = 0;
			break;		
		}
		return i;
	}

	/**
	 * Holds one row's label and, once getView has built it, the row's view; rowLayout stays null
	 * until that row has been created.
	 */
	private class RepeatItem {

		public String name;
		LinearLayout rowLayout;

		public RepeatItem(String name) {
			this.name = name;
		}
		
		public LinearLayout getRowLayout() {
			return rowLayout;
		}
		
		public void setRowLayout(LinearLayout parent) {
			rowLayout = parent;
		}
	}
	
	/**
	 * Each row is inflated once and kept in its RepeatItem, so later calls can reach a row to
	 * change its check mark or description directly; checkedIndex is the single selected row.
	 */
	public class RepeatListsAdapter extends ArrayAdapter<RepeatItem> {
				
		private final Context lAcontext;
		/**
		 * One view id per row position, so the list can hold at most nine items.
		 */
		private final int[] repIds = {R.id.rep0,
		        R.id.rep1,
		        R.id.rep2,
		        R.id.rep3,
		        R.id.rep4,
		        R.id.rep5,
		        R.id.rep6,
		        R.id.rep7,
		        R.id.rep8};
		private int checkedIndex = 0;
		ListView listV;
			
		public RepeatListsAdapter(Context context, ListView listV,
				int month, int day, int dow, int chkIndex) {
			// The resource argument is not used for drawing rows, because getView is overridden.
			super(context, android.R.id.text1);
			lAcontext = context;
			this.listV = listV;
			checkedIndex = chkIndex;
			loadItems(month, day, dow);
			listV.setAdapter(this);
		}

		/**
		 * convertView is ignored. The first call for a position inflates and fills the row, and
		 * later calls return the cached row unchanged. After that, updateChoice and
		 * updateRepeatDescription keep its check state and description current.
		 */
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			
			LinearLayout rowLayout = getRowItem(position);
			if (rowLayout == null) {
			LayoutInflater inflater = (LayoutInflater) lAcontext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowLayout = (LinearLayout) inflater.inflate(
					R.layout.fragment_cal_event_repeat_item, parent, false);
			// A position beyond 8 would run past the end of repIds.
			rowLayout.setId(repIds[position]);
		    CheckedTextView ctv = (CheckedTextView)rowLayout.findViewById(R.id.checkedTextView_rep);
		    RepeatItem rI = getItem(position); 
			rI.setRowLayout(rowLayout);
		    ctv.setText(rI.name);
		    ctv.setChecked(position == checkedIndex);
		    TextView descV = (TextView)rowLayout.findViewById(R.id.repeatDetails);
		    // Load up the detailed description
		    if (checkedIndex != 0 && position == checkedIndex) {
		    	// Only a checked row other than row 0 shows a description when it is first built.
		    	String desc = getRepeatDescriptionRef(checkedIndex);
		    	descV.setText(desc);
		    	descV.setVisibility(TextView.VISIBLE);
		    } else {
		    	descV.setVisibility(TextView.GONE);
		    }
			}
	
		    return rowLayout;
	    }

		/**
		 * Items are added in string-array order, so array index equals list position, and both
		 * row/type mappings depend on this. Items 2, 3 and 4 are format templates filled with the
		 * start weekday name, the ordinal day and "month day", for example the month name followed
		 * by " 5" for the fifth.
		 */
		public void loadItems(int month, int day, int dow) {

			String[] repItems=getResources().getStringArray(R.array.EventsTable_S_LABEL_REPEATS);
			String monthRef = CalUtils.monthNames[month];
			String dayRef = new StringBuilder().append(day).toString();
			String dowRef = CalUtils.weekdayNames[dow];
	        repItems[2] = String.format(repItems[2], dowRef);
			String ordinalDayRef = CalUtils.rthString(day);
			if (ordinalDayRef != null && ordinalDayRef.startsWith("0")) {
				ordinalDayRef = ordinalDayRef.substring(1);
			}
	        repItems[3] = String.format(repItems[3], ordinalDayRef);
			String dateRef = new StringBuilder().append(monthRef).append(" ").append(dayRef).toString();
	        repItems[4] = String.format(repItems[4], dateRef);
			
			for(int i=0;i<repItems.length;i++) {
				add(new RepeatItem(repItems[i]));
			}
		}
		
		/**
		 * Descriptions are switched first, then the old row is unchecked and the new one checked.
		 * checkedIndex changes only if both rows already have views; otherwise the old index is
		 * kept and returned.
		 */
		public int updateChoice(int newCheckedIndex) {
			if (checkedIndex == newCheckedIndex) {
				return checkedIndex;
			}
			switchVisibility(newCheckedIndex);
			boolean result = setItemChecked(checkedIndex, false);			
			result &= setItemChecked(newCheckedIndex, true);
			if (true == result) {
				checkedIndex = newCheckedIndex;
			}
			return checkedIndex;
		}
		
		/**
		 * Returns false when the row has not been inflated or has no CheckedTextView; updateChoice
		 * uses this to decide whether to commit the new index.
		 */
		private boolean setItemChecked(int position, boolean chk) {
			// Find the row that we're on
			LinearLayout rowLayout = getRowItem(position);
			if (rowLayout != null) {
				// Code to set/reset the checkbox here
				CheckedTextView ctv = (CheckedTextView)rowLayout.findViewById(R.id.checkedTextView_rep);
				if (ctv != null) {
				    ctv.setChecked(chk);
					ctv.setCheckMarkDrawable(getCheckBoxDrawable(chk));
					return true;
				}
			}		
			return false;
		}
		
		/**
		 * Returns null until getView has created the row at that position.
		 */
		private LinearLayout getRowItem(int position) {
			
			RepeatItem rI = getItem(position);
			return rI.getRowLayout();
		}
		
		/**
		 * Row 0 has no description, so it is neither hidden when left nor shown when chosen.
		 */
		private void switchVisibility(int newCheckedIndex) {
			// Make changes only if the selection actually changed
			if (checkedIndex == newCheckedIndex) {
				return;
			}
			// Hide the description of the previously selected element
			if (checkedIndex != 0) {
				TextView oldV = getItemDescriptionView(checkedIndex);
				// The previously selected row might not have a view yet
	    		if (oldV != null) {
	    			oldV.setVisibility(TextView.GONE);
	    		}
			}
			// Show the description of the newly selected element
			if (newCheckedIndex != 0) {
				updateRepeatDescription(newCheckedIndex);
			}
		}
	
		/**
		 * Redraws the checked row after the detail screen changes values; getRepeatDetails calls
		 * this.
		 */
		private void updateRepeatDescription() {
			updateRepeatDescription(checkedIndex);
		}

		private void updateRepeatDescription(int position) {
        	String desc = getRepeatDescriptionRef(position);
        	// Update the TextView
        	TextView newV = getItemDescriptionView(position);
        	// The selected row might not have a view yet
    		if (newV != null) {
            	newV.setText(desc);
            	newV.setVisibility(TextView.VISIBLE);
    		}
		}

		private TextView getItemDescriptionView(int position) {
			TextView descV = null;
			// Find the row that we're on
			LinearLayout rowLayout = getRowItem(position);
			if (rowLayout != null) {
				descV = (TextView)rowLayout.findViewById(R.id.repeatDetails);
			}		
			return descV;
		}
		
	    /**
	     * Builds a row's text from the current recurrence fields. It makes a weekday phrase from
	     * the mask, then picks an interval phrase and a template pair by the row's type. Finally
	     * it fills one of the two templates with seven arguments.
	     */
	    private String getRepeatDescriptionRef(int newCheckedIndex) {
    		int[] theTemplates = null;
    		String pluralInterval = "";
	    	int rDoW = rDayofWeekMask;
	    	String allDow = "";
	    	int dow=0;
	    	// Bit 0 is Sunday: 0x7F is all seven days, 0x3E is bits 1 to 5 (Monday to Friday), and
	    	// 0x41 is bits 0 and 6.
	    	if (rDoW == 0x7F) {
	    		allDow = getString(R.string.EventsTable_S_DESC_DAY);
	    	} else if (rDoW == 0x3E) {
	    		allDow = getString(R.string.EventsTable_S_DESC_WEEKDAY);
	    	}else if (rDoW == 0x41) {
	    		allDow = getString(R.string.EventsTable_S_DESC_WEEKEND_DAY);
	    	} else {
	        	// Names are joined in bit order, with " and " before the highest set bit. Mask
	        	// 0x15 (bits 0, 2, 4) gives weekdayNames[0], then ", " plus weekdayNames[2], then
	        	// " and " plus weekdayNames[4].
	        	while(rDoW!=0){
	        		if((rDoW&(1))!=0){
	        			if (allDow != "") {
		        			if (rDoW == 1) {
		        				allDow += " and " + CalUtils.weekdayNames[dow];
		        			} else {
		        				allDow += ", " + CalUtils.weekdayNames[dow];
		        			}
	        			} else {
	        				allDow = CalUtils.weekdayNames[dow];
	        			}
	        		}
	        		dow++;
	        		rDoW = rDoW>>1;
	        	}
	    	}
	    	String theMonth = null;
	    	String nthInstance = null;
	    	String dayOfMonth = null;
	    	String formattedStart = null, formattedRUntil = null;
    		// The row's type, not the saved rType, selects the wording, so a newly tapped row is
    		// described before anything is saved.
    		int temprType = getRtypeNum(newCheckedIndex);
    		switch(temprType) {
    		case 1:  // Daily
        		pluralInterval = CalUtils.everyRthString(CalEventEditRepeat.this.context, rInterval, getString(R.string.EventsTable_S_DESC_DAY), getString(R.string.EventsTable_S_DESC_DAYS));
     			theTemplates = new int[] {R.string.EventsTable_S_RDAILY_FOREVER_DESC, R.string.EventsTable_S_RDAILY_DESC};
        		break;
    		case 2: // Weekly   
        		pluralInterval = CalUtils.everyRthString(CalEventEditRepeat.this.context, rInterval, getString(R.string.EventsTable_S_DESC_WEEK), getString(R.string.EventsTable_S_DESC_WEEKS));
    		 	theTemplates = new int[] {R.string.EventsTable_S_RWEEKLY_FOREVER_DESC, R.string.EventsTable_S_RWEEKLY_DESC};
        		break;
    		case 3: // Monthly by Date
    			pluralInterval = CalUtils.everyRthString(CalEventEditRepeat.this.context, rInterval, getString(R.string.EventsTable_S_DESC_MONTH), getString(R.string.EventsTable_S_DESC_MONTHS));
    			theTemplates = new int[] {R.string.EventsTable_S_RMONTH_DATE_FOREVER_DESC, R.string.EventsTable_S_RMONTH_DATE_DESC};
        		break;
    		case 4: // Monthly relative to a day of the week
    			pluralInterval = CalUtils.everyRthString(CalEventEditRepeat.this.context, rInterval, getString(R.string.EventsTable_S_DESC_MONTH), getString(R.string.EventsTable_S_DESC_MONTHS));
    			theTemplates = new int[] {R.string.EventsTable_S_RMONTH_NTH_DAY_OF_WEEK_FOREVER_DESC, R.string.EventsTable_S_RMONTH_NTH_DAY_OF_WEEK_DESC};
        		break;
    		case 5: // Annually
       			pluralInterval = CalUtils.everyRthString(CalEventEditRepeat.this.context, rInterval, getString(R.string.EventsTable_S_DESC_YEAR), getString(R.string.EventsTable_S_DESC_YEARS));
    		 	theTemplates = new int[] {R.string.EventsTable_S_RYEAR_DATE_FOREVER_DESC, R.string.EventsTable_S_RYEAR_DATE_DESC};
    			break;
    		case 6: // Annually (using month/week of month/day of week)
       			pluralInterval = CalUtils.everyRthString(CalEventEditRepeat.this.context, rInterval, getString(R.string.EventsTable_S_DESC_YEAR), getString(R.string.EventsTable_S_DESC_YEARS));
    			theTemplates = new int[] {R.string.EventsTable_S_RYEAR_MONTH_NTH_DAY_OF_WEEK_FOREVER_DESC, R.string.EventsTable_S_RYEAR_MONTH_NTH_DAY_OF_WEEK_DESC};
    			break;
    		case -2:
    			return ("Not Implemented: Custom Occurrences");
    		case 0:
    			return "";
    		default:
    			break;
    		}
    		String returnStr = null;
    		if (theTemplates != null) {
	    		Calendar gmtC = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	    		// Make sure to use gmt get a time from a saved dayNumber
	        	gmtC.setTime(CalUtils.fromDayNumber(rStartDay));
	    		formattedStart = CalUtils.getMonthShortDateYear(gmtC);
	    		theMonth = CalUtils.monthNames[gmtC.get(Calendar.MONTH)];
	    		// daysOfMonth is indexed from 0, hence the -1 on DAY_OF_MONTH.
	    		dayOfMonth = CalUtils.daysOfMonth[gmtC.get(Calendar.DAY_OF_MONTH)-1];
	    		nthInstance = CalUtils.rthWeekString(CalEventEditRepeat.this.context, rInstance);
	    		if (rUntilDay != 0) {
	    			gmtC.setTime(CalUtils.fromDayNumber(rUntilDay));
	    			formattedRUntil = CalUtils.getMonthShortDateYear(gmtC);
	    		}
	    		// With no until day the first, open-ended template is used and formattedRUntil
	    		// stays null; otherwise the second template receives the formatted end date.
	    		int template = theTemplates[rUntilDay != 0 ? 1 : 0];          	
	    		// The templates receive these seven values in this order, from the interval phrase
	    		// first to the end date last.
	    		String[] args = {pluralInterval, allDow,
	    				nthInstance,
	    				theMonth,
	    				dayOfMonth, formattedStart, formattedRUntil};
	    		returnStr = getString(template, (Object[])args);
    		}
    		return returnStr;
	    }
	}

	/**
	 * Sends the current values and the checked row's type to CalEventRepeatDetail; request code 4
	 * routes the answer back through onActivityResult.
	 */
	private void openRepeatDetailSettings(int curIdx) {
		rType = getRtypeNum();
        Intent intent = new Intent();
        intent.putExtra("dayNum",dayNum);
        intent.putExtra("curIdx",curIdx);
        intent.putExtra("startMonth",startMonth);
        intent.putExtra("startDow",startDow);
        intent.putExtra("rType",rType);
        intent.putExtra("rStartDay",rStartDay);
        intent.putExtra("rInterval",rInterval);
        intent.putExtra("rInstance",rInstance);
        intent.putExtra("rDayofWeekMask",rDayofWeekMask);
        intent.putExtra("rUntilDay",rUntilDay);
        intent.setClass(context, CalEventRepeatDetail.class);
        context.startActivityForResult(intent, 4);
	}
	
	/**
	 * Get the repeat details from the passed in intent and update the adapter viewer
	 * @param data : incoming Intent that contains the repeat details
	 */
	private void getRepeatDetails(Intent data) {

        // Absent extras fall back to -1 for dayNum, 1 for the interval and 0 for the rest. rType
        // is not read back, because it follows the checked row.
        dayNum = data.getIntExtra("dayNum", -1);
        rInterval = data.getIntExtra("rInterval", 1);
        rInstance = data.getIntExtra("rInstance", 0);
        rDayofWeekMask = data.getIntExtra("rDayofWeekMask", 0);
        rUntilDay = data.getIntExtra("rUntilDay", 0);
		// Any exception, such as no adapter being found, is swallowed; the new values stay stored
		// but the description is not redrawn.
		try {
			getMyListAdapter().updateRepeatDescription();
		} catch (Exception e) {
		}
	}
	
	private ListView getMyListView() {
		return (ListView) findViewById(R.id.repeatListSection);
	}

	/**
	 * Returns null when the list or its adapter is absent or is not a RepeatListsAdapter, since
	 * the exception is caught.
	 */
	private RepeatListsAdapter getMyListAdapter() {
		RepeatListsAdapter adapter = null;
		try {
			adapter = (RepeatListsAdapter)getMyListView().getAdapter();
		} catch (Exception e) {
		}
		return adapter;
	}

	/**
	 * With no adapter the null access is caught and index 0 is used, which maps to type 0.
	 */
	private int getRtypeNum() {
		int idx = 0;
		try {
			idx = getMyListAdapter().checkedIndex;
		} catch (Exception e) {
		}
		return getRtypeNum(idx);
	}

	/**
	 * Check if any of the repeat details values changed
	 * @return true if an update is necessary
	 */
	private boolean updateCheck() {
		// dayNum and eventId are not compared, so a change to dayNum alone does not request an
		// update.
		return (this.rType != org_rType
			|| this.rInterval != org_rInterval
			|| this.rInstance != org_rInstance
			|| this.rDayofWeekMask != org_rDayofWeekMask
			|| this.rUntilDay != org_rUntilDay);
	}

	/**
	 * Month and weekday (0 = Sunday) of rStartDay, computed once in onCreate and passed to the
	 * detail screen.
	 */
	int startMonth;
	int startDow;
	int dayNum;
	int rInstance;
	int rDayofWeekMask;
	int rDow;
	int rUntilDay;
	String eventId;
	boolean isDirty;
	/**
	 * Values as they stood after onCreate's defaults; updateCheck compares the current values
	 * against them.
	 */
	int org_rDayofWeekMask;
	int org_rInterval;
	int org_rInstance;
	int org_rUntilDay;
	int org_rType;
	/**
	 * Recurrence type from 0 to 6, as getRtypeNum returns it; refreshed from the checked row
	 * before saving and before opening the detail screen.
	 */
	int rType;
	int rInterval;
	/**
	 * Day number of the recurrence start; it defaults to dayNum when zero.
	 */
	int rStartDay;
	int rEndDay;
	int rFlags;
	int rParentId;
	String rOccurrenceDays;

}
