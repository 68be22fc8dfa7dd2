/*
 * Base activity for calendar-event screens: it builds titled section rows and styled text views,
 * loads groups, members, participants, tags and extra attributes from the local SQLite database,
 * and turns them into display strings. The group caches (map_g_name, map_g_avatarParam, groupIds,
 * groupNames) are static and shared by every instance; collectGroupNames fills them and
 * clearCaches drops them. Participant text needs a set order of calls: collectEventUserInformation
 * fills puidAL and the status maps, collectGroupMemberNames and then
 * collectAdditionalGroupMemberNames fill the name maps, and collectParticipantsNames merges them
 * into pnames and numIncluded. removeEventShareAction queues a change RPC and mirrors the unshare
 * in local tables, while the reminder, keyboard and menu helpers support the subclasses' UIs.
 */
package com.selrero.airsetlib;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrero.lib.json.JSONException;
import com.selrero.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * As the list scroll listener it hides the soft keyboard whenever a registered list changes scroll
 * state; onScroll itself does nothing.
 */
public class CalEventBase extends SelreRoSlidingActivity implements 
	AbsListView.OnScrollListener {
	
	/**
	 * Two int codes that tell a member selection (0) apart from a tag selection (1).
	 */
	static final class SelectOperation {
		public static int Members = 0;
		public static int Tags = 1;
	}
	
	/**
	 * Number of names written out in full in pnames before collectParticipantsNames adds an "and
	 * more" label for the rest.
	 */
	private static final int MAX_SHOWING_PARTICIPANTS = 2;
	
	static final int ShareGroup = 0;
	static final int SendEmail = 1;
	static final int SendText = 2;
	static final int Post = 3;
	static final int ReminderUpdate = 10;
	
	static final int Default_Notes_Lines = 4;
	
	/**
	 * Static handle shared by all instances; confirmDatabase re-reads it from getAdb() at the
	 * start of each query method.
	 */
	protected static SQLiteDatabase db;
	
	/**
	 * Parallel arrays rebuilt by collectGroupNames: index i of groupIds and groupNames name the
	 * same group, with the user's personal group at index 0 when it passes the filters.
	 */
	protected static CharSequence[] groupIds;
	protected static CharSequence[] groupNames;
	
	/**
	 * Static maps from group id to display name and to avatar parameter; they persist across
	 * instances until clearCaches sets them to null.
	 */
	protected static HashMap<String, String> map_g_name = new HashMap<String, String>();
	protected static HashMap<String, String> map_g_avatarParam = new HashMap<String, String>();
	public static long callEvent = 0;

	/**
	 * Context for the views, dialogs, adapters and gesture detector built here; this class never
	 * assigns it, so it must be set before onStart and before any helper that creates views.
	 */
	protected SelreRoActivity context;
	
	/**
	 * Tag id to tag name for the event's group, filled through getTagsMap by confirmTags or
	 * getTagsRef.
	 */
	protected HashMap<String, String> map_t_name = new HashMap<String, String>();
	
	/**
	 * Subject and note used when the event is shared with details hidden; getShareDetails sets
	 * them and removeEventShareAction sends them and stores them as extra attributes.
	 */
	protected String shareSubject;
	protected String shareNote;
	/**
	 * Tag ids in the order CalEvent.getTagsMapWithOrder returns; removeEventShareAction walks this
	 * list so the tagIds string follows that order rather than HashSet order.
	 */
	protected ArrayList<String> tagOrder = new ArrayList<String>();
	
	/**
	 * tag_list is the working tag selection and org_tag_list the selection as loaded by
	 * getTagsRef; both are replaced on every getTagsRef call.
	 */
	protected HashSet<String> tag_list = new HashSet<String>();
	protected HashSet<String> prev_tag_list = null;
	protected HashSet<String> org_tag_list = new HashSet<String>();
	
	/**
	 * Pairs parsed from the ExtraAttr column; once a parse succeeds, hasloadedExtraAttr stops
	 * loadExtraAttr from reparsing and overwriting values set through setExtraAttr.
	 */
	protected HashMap<String, String> map_extraAttr = new HashMap<String,String>();
	protected boolean hasloadedExtraAttr = false;
 
	protected LayoutInflater inflater;
	protected boolean showElapsedTime = false;
	protected long startdrawing = 0;

	/**
	 * Built in onStart, so evEventScrollView throws a NullPointerException if it receives a touch
	 * before onStart has run.
	 */
	private GestureDetector gestureDetector;
	boolean isPortrait = true;
	/**
	 * Only a fling has an effect: it hides the keyboard. Each callback returns false, so the
	 * listener never claims the gesture and the touched view keeps its normal handling.
	 */
	GestureDetector.OnGestureListener gestureListener = 
			new GestureDetector.OnGestureListener() {

				@Override
				public boolean onDown(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					hideKeyboard();
					return false;
				}

				@Override
				public void onLongPress(MotionEvent e) {
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					return false;
				}

				@Override
				public void onShowPress(MotionEvent e) {
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return false;
				}
			};

	/**
	 * Outputs of collectParticipantsNames: the number of names collected and the short
	 * comma-joined summary of the first ones.
	 */
	int numIncluded = 0;
	String pnames = "";
	
	/**
	 * Set to true when any loaded event-user status is RSVP-related; collectEventUserInformation
	 * never sets it back to false.
	 */
	boolean isRSVP = false;
	
	/**
	 * puidAL lists every user id found for the event, in cursor order; the two included lists are
	 * rebuilt on every collectParticipantsNames call.
	 */
	ArrayList<String> puidAL = new ArrayList<String>();
	ArrayList<String> includedParticipantsAL = new ArrayList<String>();
	ArrayList<String> includedParticipantsAL_shared = new ArrayList<String>();
	
	/**
	 * User id to participant status: map_u_p_org holds the loaded values, map_u_p_prev a clone of
	 * them, and map_u_p is the working map that collectParticipantsNames may change to -2 for
	 * dropped outsiders.
	 */
	HashMap<String, Integer> map_u_p = new HashMap<String, Integer>();
	HashMap<String, Integer> map_u_p_org = new HashMap<String, Integer>();
	HashMap<String, Integer> map_u_p_prev = new HashMap<String, Integer>();
	/**
	 * Name, avatar parameter and Preferences value per member of the main group, filled by
	 * collectGroupMemberNames.
	 */
	HashMap<String, String> map_u_name = new HashMap<String, String>();
	HashMap<String, String> map_u_avatarParam = new HashMap<String, String>();
	HashMap<String, Integer> map_u_preferences = new HashMap<String, Integer>();
	
	/**
	 * Outsider address, or name when no address exists, per user id; kept as original, previous
	 * and working copies like the status maps.
	 */
	HashMap<String, String> map_out_addrs = new HashMap<String, String>();
	HashMap<String, String> map_out_addrs_org = new HashMap<String, String>();
	HashMap<String, String> map_out_addrs_prev = new HashMap<String, String>();

	/**
	 * Additional names that matched no listed participant, rebuilt by each
	 * collectParticipantsNames call.
	 */
	ArrayList<String> outsiderAL = new ArrayList<String>();

	String myUserId = null;
	
	/**
	 * Ids of named main-group members, in HashMap iteration order, so their order is not stable.
	 */
	String[] userIds = new String[0];
	
	/**
	 * Member data of a second group from collectAdditionalGroupMemberNames; these names are listed
	 * after all others in pnames.
	 */
	HashMap<String, String> map_u_name_share = new HashMap<String, String>();
	HashMap<String, String> map_u_avatarParam_share = new HashMap<String, String>();
	HashMap<String, Integer> map_u_preferences_share = new HashMap<String, Integer>();
	
	String[] userIds_share = new String[0];
	
	/**
	 * Copy of the share-as bit of evFlag, set by getShareDetails and sent as shareAs.
	 */
	protected boolean hideDetailsFlag = false;
	int evFlag = 0;
	
	/**
	 * Index into remUnits and remUnits_forOne; -1 until a screen sets it, and only 2 to 5 hold
	 * real string ids, so other values make reminderLists_Every return null.
	 */
	int remViewIndex = -1;
	
	boolean keyboardShown;
	
	static final int NullAction = -1;
	/**
	 * remMin has eight entries, one per label from genReminderLists; remUnits gives, per
	 * remViewIndex, the string resource used to format the "every N" labels, with -1 at indices 0
	 * and 1.
	 */
	int[] remMin = {0, 1, 5, 15, 30, 60, 24*60, -2};
	int[] remUnits = {-1, -1, R.string.EventsTable_S_LABEL_REMINDER_HOURS, 
			R.string.EventsTable_S_LABEL_REMINDER_DAYS, 
			R.string.EventsTable_S_LABEL_REMINDER_WEEKS, 
			R.string.EventsTable_S_LABEL_REMINDER_MONTHS};
	int[] remEv = {-1, 1, 2, 3, 4, 5, 6};
	/**
	 * Cache for reminderLists: filled on first use and reused after that.
	 */
	CharSequence[] remLists;

	@Override
	protected void onStart() {
		super.onStart();
		// A new detector is made on every start, bound to context, which must already be set.
		gestureDetector = new GestureDetector(context, gestureListener);

		showCurrentElapsedTime();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		showCurrentElapsedTime();
		
		super.onCreate(savedInstanceState);
		
		// Orientation is fixed once from pixel size: 720 by 1280 gives portrait, and equal width
		// and height count as landscape; onConfigurationChanged does not update isPortrait.
		Display display = getWindowManager().getDefaultDisplay();
		int scrwidth = display.getWidth();
		int scrheight = display.getHeight();
		isPortrait = (scrheight > scrwidth);
	}
	
	protected static SQLiteDatabase confirmDatabase(){
		db = getAdb().getDb();
		return db;
	}
	
	/**
	 * Overload chain that supplies defaults (no id as -1, horizontal, no click listener,
	 * titleWidth -1 for natural width) and ends in the six-argument addSection.
	 */
	protected LinearLayout addSection(LinearLayout parent, String title){
		return addSection(parent, title, -1, false);
	}
	
	protected LinearLayout addSection(LinearLayout parent, String title, int sectionId) {
		return addSection(parent, title, sectionId, false);
	}
	
	protected LinearLayout addSection(LinearLayout parent, String title, int sectionId,
			boolean isVertical) {
		return addSection(parent, title, sectionId, isVertical, null);
	}
	
	protected LinearLayout addSection(LinearLayout parent, String title, int sectionId,
			boolean isVertical, int titleWidth) {
		return addSection(parent, title, sectionId, isVertical, null, titleWidth);
	}
	
	protected LinearLayout addSection(LinearLayout parent, String title, int sectionId,
			boolean isVertical, View.OnClickListener evClick){
		return addSection(parent, title, sectionId, isVertical, evClick, -1);
	}
	
	/**
	 * Inflates a section, appends it to parent, configures the inner R.id.section view and returns
	 * the R.id.value container where callers add content. titleWidth is in sp: 100 at density 2
	 * and font scale 1 gives a 200 pixel title column.
	 */
	protected LinearLayout addSection(LinearLayout parent, String title, int sectionId, 
			boolean isVertical, View.OnClickListener evClick, int titleWidth) {
		
		// With a null root the layout root's own XML layout attributes are dropped, and
		// parent.addView gives it the LinearLayout's default params.
		ViewGroup f = (ViewGroup) inflater.inflate(R.layout.fragment_cal_event_view_section, null);
		parent.addView(f);

		LinearLayout section = (LinearLayout)f.findViewById(R.id.section);
		if(isVertical){
			section.setOrientation(LinearLayout.VERTICAL);	
		}
		else{
			// Horizontal sections get 10 pixels of top and bottom padding and no left or right
			// padding.
			section.setPadding(0, 10, 0, 10);
		}
		// Only ids of 0 or more are applied, so -1 keeps the id from the layout file.
		if (sectionId > -1){
			section.setId(sectionId);
		}
		if (evClick != null){
			section.setOnClickListener(evClick);
		}
		// The title column width is set only when titleWidth is positive and the layout has a
		// sectionLayout view; otherwise it keeps its XML size.
		if (titleWidth > 0){
			LinearLayout sectionLayout = (LinearLayout)section.findViewById(R.id.sectionLayout);
			if (sectionLayout != null){
				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, titleWidth, getResources().getDisplayMetrics());
				sectionLayout.setLayoutParams(new LinearLayout.LayoutParams(px, 
						ViewPager.LayoutParams.WRAP_CONTENT));
			}
		}
			
		TextView t = (TextView)f.findViewById(R.id.title);
		t.setText(title);
		
		LinearLayout v = (LinearLayout)f.findViewById(R.id.value);
		// In vertical sections the value container's left padding becomes 0 while the other three
		// sides keep their values.
		if(isVertical){
			v.setPadding(0, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
		}

		return v;
	}
	
	/**
	 * Same setup as addSection but on a section already in the view tree: nothing is inflated and
	 * no id is set.
	 */
	protected LinearLayout setupLinearLayout(LinearLayout section, String title, boolean isVertical){
		return setupLinearLayout(section, title, isVertical, null, -1);
	}
	
	protected LinearLayout setupLinearLayout(LinearLayout section, String title){
		return setupLinearLayout(section, title, false, null, -1);
	}
	
	/**
	 * section must contain R.id.title and R.id.value views, or setText or setPadding fails with a
	 * NullPointerException.
	 */
	protected LinearLayout setupLinearLayout(LinearLayout section, String title, boolean isVertical,
			View.OnClickListener evClick, int titleWidth) {
		if (isVertical){
			section.setOrientation(LinearLayout.VERTICAL);
		}
		else {
			section.setPadding(0, 10, 0, 10);
		}
		if (evClick != null){
			section.setOnClickListener(evClick);
		}
		if (titleWidth > 0){
			LinearLayout sectionLayout = (LinearLayout)section.findViewById(R.id.sectionLayout);
			if (sectionLayout != null){
				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, titleWidth, getResources().getDisplayMetrics());
				sectionLayout.setLayoutParams(new LinearLayout.LayoutParams(px, 
						ViewPager.LayoutParams.WRAP_CONTENT));
			}
		}
		TextView t = (TextView)section.findViewById(R.id.title);
		t.setText(title);
		
		LinearLayout v = (LinearLayout)section.findViewById(R.id.value);
		if(isVertical){
			v.setPadding(0, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
		}

		return v;
	}

	/**
	 * Builds a FuturaTextView at 18sp in the content_text color with wrap-content size;
	 * FontFactory then applies the plain typeface after the size is set.
	 */
	protected TextView getTextView(String s){
		TextView t = new FuturaTextView(context);
		t.setText(s);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		t.setTextColor(getResources().getColor(R.color.content_text));
		
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.width = ViewPager.LayoutParams.WRAP_CONTENT;
        params.height = ViewPager.LayoutParams.WRAP_CONTENT;
        t.setLayoutParams(params);
        
		FontFactory.initFont(context, t, FontFactory.Typefaces.PLAIN);
		return t;
	}
	
	/**
	 * Text and hint are applied only when Var.notEmpty accepts them; the field fills its parent's
	 * width and wraps its height.
	 */
	protected EditText getEditText(String s, String hinttxt){
		EditText t = new FuturaEditText(context);
		
		if(Var.notEmpty(s)){
			t.setText(s);
		}
		
		if(Var.notEmpty(hinttxt)){
			t.setHint(hinttxt);
		}
		
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		t.setTextColor(getResources().getColor(R.color.content_text));
		
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.width = ViewPager.LayoutParams.FILL_PARENT;
        params.height = ViewPager.LayoutParams.WRAP_CONTENT;
        t.setLayoutParams(params);
        
		FontFactory.initFont(context, t, FontFactory.Typefaces.PLAIN);
		return t;
	}
	
	/* The following methods help manipulate data from cursors */
	protected String getStringFromCursor(Cursor cursor, String key){
		// Reads the cursor's current row; getColumnIndexOrThrow throws IllegalArgumentException
		// for an unknown column instead of reading index -1.
		return cursor.getString(cursor.getColumnIndexOrThrow(key));
	}
	
	protected int getIntFromCursor(Cursor cursor, String key){
		return cursor.getInt(cursor.getColumnIndexOrThrow(key));
	}
	
	protected boolean isNullInCursor(Cursor cursor, String key){
		return cursor.isNull(cursor.getColumnIndexOrThrow(key));
	}

	/**
	 * Returns the static cache when it has entries; a null or empty cache runs the full
	 * collectGroupNames query, which also rebuilds groupIds and groupNames.
	 */
	protected HashMap<String, String> confirmGroupNames(){
		if (map_g_name != null && map_g_name.size() > 0){
			return map_g_name;
		}
		return collectGroupNames();
	}

	/**
	 * The static caches are set to null only when map_g_name passes Var.notEmpty;
	 * confirmGroupNames treats null as empty and reloads.
	 */
	public static void clearCaches(){
		if (Var.notEmpty(map_g_name)){
			map_g_name = null;
			map_g_avatarParam = null;
			groupIds = null;
			groupNames = null;
		}
	}
	
	/**
	 * Walks the current user's membership rows and keeps each group that passes every filter. The
	 * personal group goes first; the others follow in the TreeSet's order, set by how GroupItem
	 * compares items built with each group's GroupOrder. The static maps are replaced at the
	 * start, so they hold only the groups found by this call.
	 */
	protected static HashMap<String, String> collectGroupNames(){
		confirmDatabase();
		
		map_g_name = new HashMap<String, String>();
		map_g_avatarParam = new HashMap<String, String>();
		
		ArrayList<CharSequence> gidAL = new ArrayList<CharSequence>();
		ArrayList<CharSequence> gnAL = new ArrayList<CharSequence>();
		
		HashMap<String, Integer> gOrderMap = new HashMap<String, Integer>();
		
		Set<GroupItem> giTS = new TreeSet<GroupItem>();
		
		final String userId = SelreRoDatabase.getUserId(db);
		
		Cursor gmCursor = null;
		try {
			gmCursor = SelreRoDatabase.getGroupMemberCursorsByUserId(db, userId);
			if (gmCursor != null && gmCursor.getCount() > 0){
				final int cGroupId = gmCursor.getColumnIndexOrThrow("GroupId");
				final int cAlias = gmCursor.getColumnIndexOrThrow("Alias");
				final int cGroupOrder = gmCursor.getColumnIndexOrThrow("GroupOrder");
				final int cgmDeleted = gmCursor.getColumnIndexOrThrow("WhenDeleted");
				final int cPrefs = gmCursor.getColumnIndexOrThrow("Preferences");
				final String myPGid = SelreRoDatabase.getPersonalGroupId(db);
				
				String gId;
				String gn;
				int gOrder;
				boolean isGmDeleted;
				
				int prefs;
				
				// The count check above guarantees a first row; the loop then advances until
				// moveToNext returns false, and every early continue must advance the cursor
				// itself.
				gmCursor.moveToFirst();
				boolean haveMore = true;
				while (haveMore){
					gId = gmCursor.getString(cGroupId);
					gn = gmCursor.getString(cAlias);
					gOrder = gmCursor.getInt(cGroupOrder);
					
					// A non-null WhenDeleted marks the membership row as deleted.
					isGmDeleted = (gmCursor.isNull(cgmDeleted) ? false : true);
					
					prefs = gmCursor.getInt(cPrefs);
					
					// Rows that are deleted, or whose Preferences share any bit with the 0xa08
					// mask, are skipped before a group cursor is opened.
					if (isGmDeleted || (prefs & 0xa08) != 0){
						// Deleted!
						haveMore = gmCursor.moveToNext();
						continue;
					}
					
					// One group cursor per membership row, closed in finally even when the loop
					// continues early.
					Cursor gc = null;
					try{
						gc = SelreRoDatabase.getGroupCursor(db, gId);
						
						boolean isDeleted = false;
						// Any exception, including a null group cursor, leaves isDeleted false, so
						// the group is judged by the other checks.
						try{
							final int cDeleted = gc.getColumnIndexOrThrow("WhenDeleted");
							isDeleted = (gc.isNull(cDeleted) ? false : true);
						}
						catch(Exception ex){
							isDeleted = false;
						}

						boolean myPersonal = gId.equals(myPGid);
						// The "other user's personal group" test runs only for groups other than
						// the user's own personal group.
						boolean isOtherPersonal = myPersonal ? false : 
							SelreRoDatabase.isOtherPersonalGroup(db, gc); 
						
						boolean isModel = SelreRoDatabase.getIsModel(db, gc);
						boolean isHidden = SelreRoDatabase.getIsHidden(db, gc);
						boolean isPending = SelreRoDatabase.getIsPendingMember(db, gmCursor);
						
						boolean canAuthor = CalEvent.canAuthor(gmCursor);
		    			
		    			// The avatar parameter comes from attribute "if", with "iu" used when that
		    			// is empty; it is read even for groups that the next check drops.
		    			String avatarParam = SelreRoDatabase.getAttr(db, gc, "if", null);
		    			if(Var.isEmpty(avatarParam)){
		    				avatarParam = SelreRoDatabase.getAttr(db, gc, "iu", null);
		    			}
						
						// A group is dropped when it is deleted, the user cannot author in it, it
						// is another user's personal group, a model, hidden, or the membership is
						// pending.
						if (isDeleted || !canAuthor || 
								isOtherPersonal || isModel || isHidden || 
								isPending){
							haveMore = gmCursor.moveToNext();
							continue;
						}
						
						// An empty alias falls back to the group's own Name column.
						if (Var.isEmpty(gn) && gc != null){
							gn = gc.getString(gc.getColumnIndexOrThrow("Name"));
						}
						
						if(Var.notEmptyNotNull(gId) && Var.notEmptyNotNull(gn)){
							map_g_name.put(gId, gn);
					    	map_g_avatarParam.put(gId, avatarParam);
							// The personal group is inserted at index 0 of both lists, so it leads
							// them whatever its GroupOrder; other groups wait in gOrderMap for
							// sorting.
							if (myPersonal){
								gidAL.add(0, gId);
								gnAL.add(0, gn);
							}
							else{
								gOrderMap.put(gId, gOrder);
							}								
						}
					}
					finally{
						if (gc != null){
							gc.close();
						}
					}

					haveMore = gmCursor.moveToNext();
				}
			}
			
			if (gOrderMap.size() > 0){
				Set<String> gKeys = gOrderMap.keySet();
				for (String gId : gKeys){
					String gn = map_g_name.get(gId);
					int gOrder = 0;
					// A failed unboxing falls back to order 0.
					try{
						gOrder = gOrderMap.get(gId);
					}
					catch(Exception ex){
						gOrder = 0;
					}
					
					giTS.add(new GroupItem(gId, gn, false, null, false, false, gOrder));
				}
			}
			
			if(giTS.size() > 0){
				for (GroupItem gi : giTS){
					gidAL.add(gi.groupId);
					gnAL.add(gi.name);
				}
			}

		} finally{
			if (gmCursor != null){
				gmCursor.close();
			}
		}
		
    	// Both arrays are rebuilt on every call and are empty when no group passed the filters.
    	groupIds = gidAL.toArray(new CharSequence[gidAL.size()]);
    	groupNames = gnAL.toArray(new CharSequence[gnAL.size()]);
    	
    	return map_g_name;
	}
	
	/**
	 * Returns the ids of groups the event appears in: active event-share rows not marked
	 * IsRemoved, plus active share rows published by the event's own group. The HashSet keeps each
	 * id once.
	 */
	protected HashSet<String> collectSharedGroups(String id){
		confirmDatabase();
		
		HashSet<String> retSet = new HashSet<String>();
		Cursor esCursor = null;
		try {
			esCursor = CalEvent.getEventShareCursorByEventId(db, id);
			if (esCursor != null && esCursor.getCount() > 0){
				esCursor.moveToFirst();
				
				boolean haveMore = true;
				String gid;
				Long whenDeleted;
				int shareMode;
				while(haveMore){
					// An SQLite cursor gives 0 for a NULL column here, so NULL and 0 both count as
					// not deleted.
					whenDeleted = esCursor.getLong(esCursor.getColumnIndexOrThrow("WhenDeleted"));
					if (Var.isNullOrZero(whenDeleted)){
						shareMode = esCursor.getInt(esCursor.getColumnIndexOrThrow("ShareMode"));
						if(shareMode != CalEvent.ShareModes.IsRemoved){
							final int cGID = esCursor.getColumnIndexOrThrow(
									"SubscribingGroupId");
							gid = esCursor.getString(cGID);
							if (!retSet.contains(gid)){
	    						retSet.add(gid);
	    					}
						}
					}
					haveMore = esCursor.moveToNext();
				}
			}
		} finally {			
			if (esCursor != null){
				esCursor.close();
			}
		}
		
		// Also include the groups the event's own group is shared to
		Cursor cursor = null;
		String evgid = null;
		try{
			// Reads the event's own GroupId, which the second lookup needs; when the event row is
			// missing, only the event-share ids are returned.
			cursor = CalEvent.getEventCursor(db, id);
			if(cursor != null && cursor.getCount() > 0){
				evgid = cursor.getString(cursor.getColumnIndexOrThrow("GroupId"));
			}
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}
		
		if (evgid != null){
			// Check shares collection
			Cursor shCursor = null;
			try{
				shCursor = CalEvent.getShareCursorByPublishingGroup(db, evgid);
				if (shCursor != null && shCursor.getCount() > 0){
					
					final int sGID = shCursor.getColumnIndexOrThrow(
							"SubscribingGroupId");
					
					shCursor.moveToFirst();
					boolean haveMore = true;
					Long whenDeleted;
					String gid;
					while(haveMore){
						whenDeleted = shCursor.getLong(shCursor.getColumnIndexOrThrow("WhenDeleted"));
						if (Var.isNullOrZero(whenDeleted)){
							gid = shCursor.getString(sGID);
							if (!retSet.contains(gid)){
	    						retSet.add(gid);
	    					}
						}
						haveMore = shCursor.moveToNext();
					}
				}
			}
			finally{
				if (shCursor != null){
					shCursor.close();
				}
			}
		}

		return retSet;
	}
	
	/**
	 * The event counts as shared into curgroupId when its own GroupId differs from it; a null
	 * curgroupId, a missing column or a null GroupId all give false.
	 */
	protected boolean checkEventSharedStatus(Cursor cursor, String curgroupId){
		boolean retShared = false;
		
		String evgId;
		try{
			final int gidx = cursor.getColumnIndexOrThrow("GroupId");
			evgId = cursor.getString(gidx);
			if(curgroupId != null && !evgId.equals(curgroupId)){
				retShared = true;
			}
		}
		catch(Exception ex){
			
		}
		
		return retShared;
	}
	
	protected void collectParticipantsNames(){
		collectParticipantsNames(null);	
	}
	
	/**
	 * Builds pnames and numIncluded from the maps loaded earlier. Order: current user, then other
	 * included users with a main-group name in puidAL order, then kept outsiders, then new
	 * additional names, then shared-group names. With five names the result is "Me, Ann" plus a
	 * space and the AND_MORE_WITH_NUMBER label formatted with "3".
	 */
	protected void collectParticipantsNames(ArrayList<String> additionalNames){
		pnames = "";
		ArrayList<String> pnameAL = new ArrayList<String>();
		ArrayList<String> pnameLowerCaseAL = new ArrayList<String>();
		
		ArrayList<String> pnameAL_shared = new ArrayList<String>();
		
		includedParticipantsAL = new ArrayList<String>();
		includedParticipantsAL_shared = new ArrayList<String>();
		
		confirmMyUserId();
		
		ArrayList<String> outLowerCaseAL = new ArrayList<String>();
		
		// Participant names come only from puidAL, filled by collectEventUserInformation; when it
		// is empty, only additionalNames can add names.
		if (puidAL.size() > 0){
			
			// The current user is listed only when isIncluded accepts their status and the main
			// group has a name for them.
			String pname = getPName(myUserId);
			if(Var.notEmpty(pname)){
				pnameAL.add(pname);
				pnameLowerCaseAL.add(pname.toLowerCase());
				
				includedParticipantsAL.add(myUserId);
			}
			
			// A user with names in both groups is listed under the main-group name; the shared
			// name is added only when the main lookup failed, though the id still goes into the
			// shared list.
			pname = getPName_shared(myUserId);
			if (Var.notEmpty(pname)){
				if (!includedParticipantsAL.contains(myUserId)){
					pnameAL_shared.add(pname);
				}
				
				includedParticipantsAL_shared.add(myUserId);
			}

			
			// The current user's outsider name only goes into outLowerCaseAL, so an equal
			// additional name is not listed a second time.
			final String outname = checkOutSiderName(myUserId);
			if (Var.notEmptyNotNull(outname)){
				outLowerCaseAL.add(outname.toLowerCase());
			}
			
			ArrayList<String> outAL = new ArrayList<String>();
			ArrayList<String> outIdAL = new ArrayList<String>();
			for (String puid : puidAL){
				// outer stays true only when neither group has a name for this included user; the
				// outsider map is then the last source of a name.
				boolean outer = true;
				if (puid.equals(myUserId)){
					continue;
				}
				
				if(!isIncluded(puid)){
					continue;
				}

				pname = getPName(puid);
				if(Var.notEmpty(pname)){
					
					outer = false;
					
					pnameAL.add(pname);
					pnameLowerCaseAL.add(pname.toLowerCase());
					
					includedParticipantsAL.add(puid);
				}
				
				pname = getPName_shared(puid);
				if (Var.notEmpty(pname)){
					
					outer = false;
					
					if(!includedParticipantsAL.contains(puid)){
						pnameAL_shared.add(pname);
					}
					
					includedParticipantsAL_shared.add(puid);
				}
				
				if (outer){
					pname = checkOutSiderName(puid);
					if (Var.notEmpty(pname)){
						outAL.add(pname);
						outIdAL.add(puid);
						includedParticipantsAL.add(puid);
						
						outLowerCaseAL.add(pname.toLowerCase());
					}
				}
				else{
					pname = checkOutSiderName(puid);
					if (Var.notEmptyNotNull(pname)){
						outLowerCaseAL.add(pname.toLowerCase());
					}
				}
			}
			
			if (outAL != null && outAL.size() > 0){
				for(int i = 0; i < outAL.size(); i++){
					String outsider = outAL.get(i);
					if (!Var.emptyOrNull(outsider)){
						// When additionalNames is given, an outsider whose name is missing from
						// it, both exactly and in lower case, gets status -2 in map_u_p and is not
						// listed; with a null list every outsider is listed.
						if(additionalNames != null 
								&& (!additionalNames.contains(outsider) &&
								!additionalNames.contains(outsider.toLowerCase()))){ // remove the non-shared
							map_u_p.put(outIdAL.get(i), -2);
						}
						else{
							pnameAL.add(outsider);
							pnameLowerCaseAL.add(outsider.toLowerCase());
						}
					}
				}
			}
		}

		// Add additionalNames to array
		outsiderAL = new ArrayList<String>();
		if(additionalNames != null && additionalNames.size() > 0){
			for(int i = 0; i < additionalNames.size(); i++){
				
				final String additionalName = additionalNames.get(i);
				
				// Null or empty additional names count as present and are skipped; others are
				// matched exactly, then case-insensitively against listed names and outsider
				// names, so "ANN" is skipped when "Ann" is listed.
				boolean isAlreadyThere = !Var.notEmptyNotNull(additionalName);
				if (!isAlreadyThere){
					isAlreadyThere = pnameAL.contains(additionalName);
					if (!isAlreadyThere){
						isAlreadyThere = pnameLowerCaseAL.contains(additionalName.toLowerCase());
						if (!isAlreadyThere){
							if (outLowerCaseAL.size() > 0){
								isAlreadyThere = outLowerCaseAL.contains(additionalName.toLowerCase());
							}
						}
					}
				}
				
				if (!isAlreadyThere){
					pnameAL.add(additionalName);
					outsiderAL.add(additionalName);
					
					outLowerCaseAL.add(additionalName.toLowerCase());
				}
			}
		}
		
		// Shared-group names go last, so they are the first hidden behind the "more" label.
		if (pnameAL_shared != null && pnameAL_shared.size() > 0){
			pnameAL.addAll(pnameAL_shared);
		}
		
		// Example with MAX_SHOWING_PARTICIPANTS 2: names Me, Ann, Bob give numIncluded 3 and "Me,
		// Ann, " followed by the AND_MORE_WITH_NAME label formatted with "Bob".
		numIncluded = pnameAL.size();
		if (pnameAL.size() > 0){
			int i;
			for(i = 0; i < pnameAL.size() && i < MAX_SHOWING_PARTICIPANTS; i++){
				if(pnames.length() > 0){
					pnames += ", ";
				}
				pnames += pnameAL.get(i);
			}
			
			if (pnameAL.size() > MAX_SHOWING_PARTICIPANTS){
				int morepts = pnameAL.size() - MAX_SHOWING_PARTICIPANTS;
				if (morepts == 1){
					String pname = pnameAL.get(MAX_SHOWING_PARTICIPANTS);
					if (Var.notEmpty(pname)){
						if(pnames.length() > 0){
							pnames += ", ";
						}
						pnames += getString(R.string.EventsTable_S_LABEL_PARTICIPANTS_AND_MORE_WITH_NAME, pname);
					}
				} else {
					pnames += " " + getString(R.string.EventsTable_S_LABEL_PARTICIPANTS_AND_MORE_WITH_NUMBER, morepts + "");
				}
			}
		}
	}
	
	/**
	 * The user id is looked up only on the first call and reused after that; only that first
	 * lookup also refreshes db.
	 */
	protected void confirmMyUserId(){
		if (myUserId == null){
			myUserId = SelreRoDatabase.getUserId(confirmDatabase());
		}
	}


	/**
	 * Any exception, such as unboxing null when uId has no entry in map_u_p, gives false, so users
	 * without a status are never included.
	 */
	protected boolean isIncluded(String uId){
		boolean z = false;
		
		try{
			final int pstat = map_u_p.get(uId);
			z = CalEventUser.isParticipant(pstat);
		}
		catch(Exception ex){
			z = false;
		}
		
		return z;
	}
	
	/**
	 * Gives a main-group name only for an included user with a non-empty entry, otherwise null;
	 * getPName_shared applies the same rule to the shared-group map.
	 */
	protected String getPName(String puid){
		try{
			if (isIncluded(puid)){
				final String s = map_u_name.get(puid);
				if(Var.notEmpty(s)){
					return s;
				}
			}
		}
		catch(Exception ex){
			
		}
		
		return null;
	}
	
	protected String getPName_shared(String puid){
		try{
			if (isIncluded(puid)){
				final String s = map_u_name_share.get(puid);
				if(Var.notEmpty(s)){
					return s;
				}
			}
		}
		catch(Exception ex){
			
		}
		
		return null;
	}
	
	/**
	 * Returns the outsider value for an included user when the map has entries; that value may
	 * itself be null or empty, so callers check it again.
	 */
	protected String checkOutSiderName(String uId){
		try{
			if (isIncluded(uId)){
				if (map_out_addrs != null && map_out_addrs.size() > 0){
					return map_out_addrs.get(uId);
				}
			}
		}
		catch(Exception ex){
			
		}
		
		return null;
	}
	
	/**
	 * Resets the participant state, then for each row whose EventId equals eId stores the status
	 * in map_u_p and map_u_p_org and appends the user to puidAL. A user id on two rows appears
	 * twice in puidAL, while the map keeps the later status. The cursor is closed here, so callers
	 * must not use it afterwards.
	 */
	protected HashMap<String, Integer> collectEventUserInformation(Cursor euCur, String eId){
		numIncluded = 0;
		
		puidAL = new ArrayList<String>();
		map_u_p = new HashMap<String, Integer>();
		map_u_p_org = new HashMap<String, Integer>();
		
		map_out_addrs = new HashMap<String, String>();
		map_out_addrs_org = new HashMap<String, String>();
		
		if (euCur != null && euCur.getCount() > 0){
			final int cEvent = euCur.getColumnIndexOrThrow("EventId");
			final int cUserId = euCur.getColumnIndexOrThrow("UserId");
			final int cPStatus = euCur.getColumnIndexOrThrow("PStatus");
			final int cAPAddress = euCur.getColumnIndexOrThrow(
					"APAddress");
			final int cAPName = euCur.getColumnIndexOrThrow("APName");
			
			String eventId;
			String userId;
			int pStatus;
			String apAddress;
			String apName;
			
			euCur.moveToFirst();
			boolean hasMore = true;
			while (hasMore){
				eventId = euCur.getString(cEvent);
				userId = euCur.getString(cUserId);
				pStatus = euCur.getInt(cPStatus);
				apAddress = euCur.getString(cAPAddress);
				apName = euCur.getString(cAPName);
				
				// Rows for other events are skipped; eId must not be null once there are rows.
				if (eId.equals(eventId)){
					map_u_p.put(userId, pStatus);
					map_u_p_org.put(userId, pStatus);
					
					puidAL.add(userId);
					
					if (!isRSVP && CalEventUser.isRSVPRelated(pStatus)){
						isRSVP = true;
					}
					
					// APAddress is preferred; APName is stored only when the address is empty.
					if (Var.notEmptyNotNull(apAddress)){
						map_out_addrs_org.put(userId, apAddress);
					}
					else if(Var.notEmptyNotNull(apName)){
						map_out_addrs_org.put(userId, apName);
					}
				}
				
				hasMore = euCur.moveToNext();
			}
		}
		
		if (euCur != null){
			euCur.close();
		}

		// clone() copies each map shallowly; the Integer and String values cannot change, so later
		// edits to the working maps leave _org and _prev unchanged.
		map_u_p_prev = (HashMap<String, Integer>) map_u_p_org.clone();
		map_out_addrs_prev = (HashMap<String, String>) map_out_addrs_org.clone();
		
		map_out_addrs = (HashMap<String, String>) map_out_addrs_org.clone();

		return map_u_p;
	}
	
	/**
	 * Resets the main and shared member maps and loads one group's members, so
	 * collectAdditionalGroupMemberNames must run after this, not before. Members with no name are
	 * left out of map_u_name and userIds but can still get avatar and Preferences entries.
	 */
	protected HashMap<String, String> collectGroupMemberNames(String groupId){
		confirmDatabase();
		
		map_u_name = new HashMap<String, String>();
		map_u_avatarParam = new HashMap<String, String>();
		map_u_preferences = new HashMap<String, Integer>();
		
		map_u_name_share = new HashMap<String, String>();
		map_u_avatarParam_share = new HashMap<String, String>();
		userIds_share = new String[0];
		
		Cursor gmCursor = null;
		try {
			gmCursor = SelreRoDatabase.getGroupMemberCursorsByGroupId(db, groupId);
			if (gmCursor != null && gmCursor.getCount() > 0){
				
				final int cUserId = gmCursor.getColumnIndexOrThrow("UserId");
				final int cName = gmCursor.getColumnIndexOrThrow("Name");
				final int cAvatarParam = gmCursor.getColumnIndexOrThrow("AvatarParam");
				final int cPreferences = gmCursor.getColumnIndexOrThrow("Preferences");
				
				String userId;
				String userName;
				String userAvatarParam;
				int userPreferences;
				
				gmCursor.moveToFirst();
				boolean haveMore = true;
				while(haveMore){
					userId = gmCursor.getString(cUserId);
					userName = gmCursor.getString(cName);
					userAvatarParam = gmCursor.getString(cAvatarParam);
					userPreferences = gmCursor.getInt(cPreferences);
					
					if(Var.notEmpty(userId) && Var.notEmpty(userName)){
						map_u_name.put(userId, userName);
					}
					if(Var.notEmpty(userId) && Var.notEmpty(userAvatarParam)){
						map_u_avatarParam.put(userId, userAvatarParam);
					}
					
					if (Var.notEmpty(userId)){
						map_u_preferences.put(userId, userPreferences);
					}
					
					haveMore = gmCursor.moveToNext();
				}
			}
		} finally{
			if (gmCursor != null){
				gmCursor.close();
			}
		}
		
		userIds = map_u_name.keySet().toArray(new String[map_u_name.size()]);

		return map_u_name;
	}
	
	/**
	 * Loads a second group's members into the share maps; the share name and avatar maps are
	 * replaced, while map_u_preferences_share keeps entries from earlier calls.
	 */
	protected HashMap<String, String> collectAdditionalGroupMemberNames(String groupId){
		confirmDatabase();

		map_u_name_share = new HashMap<String, String>();
		map_u_avatarParam_share = new HashMap<String, String>();
		
		Cursor gmCursor = null;
		try {
			gmCursor = SelreRoDatabase.getGroupMemberCursorsByGroupId(db, groupId);
			if (gmCursor != null && gmCursor.getCount() > 0){
				
				final int cUserId = gmCursor.getColumnIndexOrThrow("UserId");
				final int cName = gmCursor.getColumnIndexOrThrow("Name");
				final int cAvatarParam = gmCursor.getColumnIndexOrThrow("AvatarParam");
				final int cPreferences = gmCursor.getColumnIndexOrThrow("Preferences");
				
				String userId;
				String userName;
				String userAvatarParam;
				int preferences;
				
				gmCursor.moveToFirst();
				boolean haveMore = true;
				while(haveMore){
					userId = gmCursor.getString(cUserId);
					userName = gmCursor.getString(cName);
					userAvatarParam = gmCursor.getString(cAvatarParam);
					
					preferences = gmCursor.getInt(cPreferences);
					
					if(Var.notEmpty(userId) && Var.notEmpty(userName)){
						map_u_name_share.put(userId, userName);
					}
					if(Var.notEmpty(userId) && Var.notEmpty(userAvatarParam)){
						map_u_avatarParam_share.put(userId, userAvatarParam);
					}
					if (Var.notEmpty(userId)){
						map_u_preferences_share.put(userId, preferences);
					}
					
					haveMore = gmCursor.moveToNext();
				}
			}
		} finally{
			if (gmCursor != null){
				gmCursor.close();
			}
		}
		
		userIds_share = map_u_name_share.keySet().toArray(new String[map_u_name_share.size()]);

		return map_u_name_share;
	}
	
	/**
	 * True when the last loaded second group had at least one named member.
	 */
	public boolean hasAdditionalGroupMembers(){
		return userIds_share != null && userIds_share.length > 0;
	}
	
	/**
	 * Name or alias of the group CalFilter reports as current; null when the group cursor is null.
	 */
	protected String getCurrentGroupName(){
		
		confirmDatabase();
		
		String gname = null;
		
		final String cgid = CalFilter.getGroupId();
		Cursor groupCursor = null;
		try{
			groupCursor = SelreRoDatabase.getGroupCursor(db, cgid); 
			
			if (groupCursor != null){
				gname = SelreRoDatabase.getGroupNameOrAlias(db, groupCursor);
			}
		}
		finally{
			if (groupCursor != null){
				groupCursor.close();
			}
		}
		
		return gname;
	}
	
	/**
	 * Unshares the event from the current filter group. It builds RPC parameters from the event
	 * row (text fields, timing, recurrence, ordered tags, share text, shareAs) and queues a
	 * changeEvent call. It then mirrors the change in local tables: the share row gets ShareMode
	 * 0, or a new one is inserted. In the personal group the user's EventUsersTable row is removed
	 * and UserPStatus zeroed, and CalEvent.handleEventChanged runs last.
	 */
	protected void removeEventShareAction(String id) throws JSONException{
		
		Cursor cursor = null;
		try{
			confirmDatabase();
			
			cursor = CalEvent.getEventCursor(db, id);
			
			if (cursor != null){
				JSONObject params = new JSONObject();
				params.put("id", id);
				final String org_groupId = getStringFromCursor(cursor, "GroupId");
				params.put("primaryGroupId", org_groupId);
				String org_subject = getStringFromCursor(cursor, "Subject");
				if (org_subject != null){
					params.put("subject", org_subject);
				}
				String org_location = getStringFromCursor(cursor, "Location");
				if (org_location != null){
					params.put("location", org_location);
				}
				String org_address = getStringFromCursor(cursor, "Address");
				if (org_address != null){
					params.put("address", org_address);
				}
				String org_note = getStringFromCursor(cursor, "Note");
				if (org_note != null){
					params.put("note", org_note);
				}
				
				final int org_startDay = getIntFromCursor(cursor, "StartDay");
				params.put("startDay", org_startDay + "");
				// A NULL Start marks an all-day event, which sends allDay "1" and no theStart or
				// endDelta; timed events send both values and allDay "0".
				final boolean alldayEvent = isNullInCursor(cursor, "Start");
				if (!alldayEvent){
					params.put("theStart", getIntFromCursor(cursor, "Start") + "");
					params.put("endDelta", getIntFromCursor(cursor, "EndDelta") + "");
				}
				params.put("allDay", alldayEvent ? "1" : "0");
				
				// tagIds follows tagOrder, filtered by org_tag_list: tagOrder [t3, t1, t2] with
				// org {t1, t3} gives "t3,t1". Selected ids missing from tagOrder are left out.
				if (org_tag_list != null && org_tag_list.size() > 0 && tagOrder != null 
						&& tagOrder.size() > 0){
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < tagOrder.size(); i++){
						final String tId = tagOrder.get(i);
						if (org_tag_list.contains(tId)){
							if (sb.length() > 0){
								sb.append(",");
							}
							sb.append(tId);
						}
					}
					if (sb.length() > 0){
						final String tags = sb.toString();
						params.put("tagIds", tags);
						
						setExtraAttr("tagIds", tags);
					}
				}
				
				if (shareSubject != null){
					params.put("saSubject", shareSubject);
					setExtraAttr("saSubject", shareSubject);
				}
				if (shareNote != null){
					params.put("saNote", shareNote);
					setExtraAttr("saNote", shareNote);
				}
				
				getIntFromCursor(cursor, "Flags");
				
				params.put("shareAs", hideDetailsFlag ? 1 : 0);
				
				final String curgid = CalFilter.getGroupId();
				if (Var.notEmptyNotNull(curgid)){
					params.put("unsharedGroupIds", curgid);
				}
				
				// Recurrence fields are always sent; rUntil is added only when RUntilDay is not
				// NULL.
				params.put("rType", getIntFromCursor(cursor, "RType"));
				params.put("rDayOfWeekMask", getIntFromCursor(cursor, "RDayOfWeekMask"));
				params.put("rInterval", getIntFromCursor(cursor, "RInterval"));
				params.put("rInstance", getIntFromCursor(cursor, "RInstance"));
				if (!isNullInCursor(cursor, "RUntilDay")){
					params.put("rUntil", getIntFromCursor(cursor, "RUntilDay"));
				}
				
				// In the user's personal group the user is sent as the only participant, with
				// pstatus "0".
				final boolean isPersonalGroup = (Var.notEmptyNotNull(curgid) && 
						curgid.equals(SelreRoDatabase.getPersonalGroupId(db))) ? 
								true : false;
				
				if (isPersonalGroup){
					if (Var.emptyOrNull(myUserId)){
						myUserId = SelreRoDatabase.getUserId(db);
					}
					
					params.put("participants", myUserId);
					params.put("pstatus__" + myUserId, "0");
				}
				
				SQLiteDatabase dbb = getAdb().getDb();
				getAdb().queueRpc("com.airena.clique.services.db.EventsTable.changeEvent", params.toString());
				
				// we'll do the group-remove manually!
				if (Var.notEmptyNotNull(curgid)){
					// EventSharesTable
					String whereClause = "PublishedEventId=? AND " +
							"SubscribingGroupId=?";
					String[] whereArgs = new String[]{id, curgid};
					
					ContentValues valuesES = new ContentValues();
					valuesES.put("ShareMode", 0);

					// update returns the number of rows changed; 0 means no share row exists yet,
					// so one is inserted with a temporary id, zeroed reminder fields and the user
					// as author.
					int updrownum = dbb.update("EventSharesTable", 
							valuesES, whereClause, whereArgs);
					
					if(updrownum == 0){
						if (Var.emptyOrNull(myUserId)){
							myUserId = SelreRoDatabase.getUserId(dbb);
						}
						
						valuesES.put("_id", SelreRoDatabase.getTempId());
						valuesES.put("PublishedEventId", id);
						valuesES.put("SubscribingGroupId", curgid);
						
						valuesES.put("AuthorId", myUserId);
						
						valuesES.put("RemOne", 0);
						valuesES.put("RemTwo", 0);
						valuesES.put("RemHourly", 0);
						valuesES.put("RemDaily", 0);
						valuesES.put("RemWeekly", 0);
						valuesES.put("RemMonthly", 0);
						
						valuesES.put("DefaultParticipantStatus", 0);
						
						valuesES.put("PublishingUserName", SelreRoDatabase.getUserFullName(dbb));
						
						dbb.insert("EventSharesTable", null, valuesES);
					}
					
					if (isPersonalGroup){
						// EventUsersTable
						final String whereClauseEU = "EventId=? AND " +
								"UserId=?";
						String[] whereArgsEU = new String[]{id, myUserId};
						dbb.delete("EventUsersTable", whereClauseEU, whereArgsEU);
						
						// EventsTable
						final String whereClauseEV = "_id=?";
						String[] whereArgsEV = new String[]{id};
						
						ContentValues valuesEV = new ContentValues();
						valuesEV.put("UserPStatus", 0);
						
						dbb.update("EventsTable", valuesEV, whereClauseEV, whereArgsEV);
					}
					// The database caches are cleared only when local rows were changed for a
					// current group.
					SelreRoDatabase.clearCaches();
				}
				CalEvent.handleEventChanged(dbb, id);
			}
		}
		finally{
			if (cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Loads tags only when the map is null or empty; getTagsRef, by contrast, always reloads them.
	 */
	protected void confirmTags(SQLiteDatabase db, String groupId){
		if (map_t_name == null || map_t_name.size() == 0){
			map_t_name = getTagsMap(db, groupId);
		}
	}
	
	/**
	 * Reloads the tag names and order, then splits the event's tagIds attribute on commas and
	 * rebuilds both tag sets. It returns the known names joined by ", ": "t1,,t9" with t1 named
	 * Work and t9 unknown gives sets {t1, t9} and returns "Work".
	 */
	protected String getTagsRef(SQLiteDatabase db, String groupId, Cursor cursor){
		String tagIds = null;
		
		map_t_name = getTagsMap(db, groupId);
		
		loadExtraAttr(cursor);

		if (cursor != null){
			tagIds = SelreRoDatabase.getAttr(db, cursor, "tagIds", null);
		}

		String tagNames = "";
		this.tag_list = new HashSet<String>();
		this.org_tag_list = new HashSet<String>();
		if (Var.notEmpty(tagIds)){
			final String[] tags = tagIds.split(",");
			StringBuffer tN = new StringBuffer();
			
			String tn;
			for (int i = 0; i < tags.length; i++){
				if (!Var.isEmpty(tags[i])){
					tag_list.add(tags[i]);
					org_tag_list.add(tags[i]);
					
					tn = map_t_name.get(tags[i]);
					if (Var.notEmpty(tn)){
						if (tN.length() > 0){
							tN.append(", ");
						}
						tN.append(tn);
					}
				}
			}
			tagNames = tN.toString();
		}
		return tagNames;		
	}
	
	/**
	 * An empty saSubject is replaced by the hide-details label formatted with groupName; a null
	 * saNote becomes "", but an empty one is kept. hideDetailsFlag is true when evFlag has the
	 * FLAGS_SHARE_AS bit set.
	 */
	protected void getShareDetails(Cursor cursor, String groupName){
		loadExtraAttr(cursor);
		loadFlags(cursor);
		
		String sS = getExtraAttr("saSubject");
		if (Var.isEmpty(sS)){
			sS = getString(R.string.Share_S_HIDE_DETAILS_SUBJECT, groupName);
			setExtraAttr("saSubject", sS);
		}
		
		String sN = getExtraAttr("saNote");
		if (sN == null){
			sN = "";
			setExtraAttr("saNote", sN);
		}
		
		this.shareSubject = sS;
		this.shareNote = sN;
		this.hideDetailsFlag = (evFlag & CalEvent.FLAGS_SHARE_AS) > 0;
	}
	
	/**
	 * The map is reset before the cursor checks, so until a parse succeeds, a null or closed
	 * cursor also discards values stored by setExtraAttr. A failed or odd-count parse leaves
	 * hasloadedExtraAttr false, so the next call tries again.
	 */
	protected void loadExtraAttr(Cursor cursor){	
		if (hasloadedExtraAttr){
			return;
		}
		this.map_extraAttr = new HashMap<String, String>();
		
		if (cursor == null || cursor.isClosed()){
			return;
		}
		
		try{
			final int cExtraAttr = cursor.getColumnIndexOrThrow("ExtraAttr");
			
			String extraAttrStr = cursor.getString(cExtraAttr);
			String[] attrs = null;
			if (extraAttrStr != null && extraAttrStr.length() > 0){
				if (extraAttrStr.endsWith(";")){
					extraAttrStr = extraAttrStr.substring(0, extraAttrStr.length() - 1);
				}
				attrs = extraAttrStr.split(";", -1);
			}
			
			String key;
			String val;
			
			// ExtraAttr is stored as "key;value;key;value;". The final ';' is removed and empty
			// parts are kept, so "a;1;b;;" gives 4 parts and b maps to "". An odd count loads
			// nothing. Keys and values must not
			// contain ';'.
			if (attrs != null && attrs.length % 2 == 0){
				
				// Pair i is attrs[2i] and attrs[2i + 1]; when a key repeats, the later value wins.
				for (int i = 0; i < attrs.length / 2; i++){
					key = attrs[i * 2];
					val = attrs[(i * 2) + 1];
					
					map_extraAttr.put(key, val);
				}
				hasloadedExtraAttr = true;
			}
		}
		catch(Exception ex){
		}
	}
	
	
	/**
	 * Gives null for an empty key or a null or empty map; otherwise the stored value, which can be
	 * "".
	 */
	protected String getExtraAttr(String key){
		if (Var.isEmpty(key) || map_extraAttr == null){
			return null;
		}
		if (map_extraAttr.size() == 0){
			return null;
		}
		
		return map_extraAttr.get(key);
	}
	
	/**
	 * Empty keys are ignored; a null value is stored but getExtraAttr() leaves it out when
	 * serializing.
	 */
	protected void setExtraAttr(String key, String val){
		if (Var.isEmpty(key)){
			return;
		}
		
		if (this.map_extraAttr == null){
			this.map_extraAttr = new HashMap<String, String>();
		}
		
		this.map_extraAttr.put(key, val);
	}
	
	/**
	 * Writes the map back as "key;value;" pairs in HashMap order, skipping empty keys and null
	 * values; an empty map gives "". {saNote: "", tagIds: "t1"} gives, in some order,
	 * "saNote;;tagIds;t1;", which loadExtraAttr parses back into the same pairs.
	 */
	protected String getExtraAttr(){
		String retVal = "";
		if (map_extraAttr != null && map_extraAttr.size() > 0){
			Set<String> keys = map_extraAttr.keySet();
			StringBuffer sb = new StringBuffer();
			String key;
			String val;
			
			for (Iterator<String> it = keys.iterator(); it.hasNext();){
				key = it.next();
				if (Var.isEmpty(key)){
					continue;
				}
				val = map_extraAttr.get(key);
				if(val != null){
					sb.append(key);
					sb.append(";");
					sb.append(val);
					sb.append(";");
				}
			}
			
			retVal = sb.toString();
		}
		return retVal;
	}
	
	/**
	 * The result is accepted only when there are exactly two lists of equal size, ids first and
	 * names second; otherwise both the map and tagOrder are empty. tagOrder then refers to the
	 * returned id list itself.
	 */
	protected HashMap<String, String> getTagsMap(SQLiteDatabase db, String groupId){
		ArrayList<String>[] tALs = CalEvent.getTagsMapWithOrder(db, groupId);
		HashMap<String, String> map = new HashMap<String, String>();
		
		this.tagOrder = new ArrayList<String>();
		
		if (tALs != null && tALs.length == 2 && tALs[0] != null && tALs[1] != null
				&& tALs[0].size() == tALs[1].size()){
			this.tagOrder = tALs[0];
			for (int i = 0; i < tagOrder.size(); i++){
				String tN = tALs[1].get(i);
				map.put(tagOrder.get(i), tN);
			}
		}

		return map;
	}
	
	/**
	 * False for an empty selection or an empty id, otherwise whether the working selection holds
	 * the id.
	 */
	protected boolean isChosenTag(String tagId){
		if (tag_list == null || tag_list.size() == 0){
			return false;
		}

		if (Var.isEmpty(tagId)){
			return false;
		}
		
		return tag_list.contains(tagId);
	}
	
	/**
	 * Unlike loadExtraAttr, a cursor without a Flags column throws here instead of being ignored.
	 */
	protected void loadFlags(Cursor cursor){
		if (cursor == null || cursor.isClosed()){
			return;
		}
		
		final int cFlags = cursor.getColumnIndexOrThrow("Flags");
		evFlag = cursor.getInt(cFlags);
	}

	/**
	 * -16777216 is 0xFF000000, so adding it to an RGB value from 0 to 0xFFFFFF gives an opaque
	 * ARGB color: 0x3366CC becomes 0xFF3366CC. A null color clears the background.
	 */
	protected void setColorBubble(View v, Integer bgColor){
		if (bgColor != null && v != null){
			ShapeDrawable bubble = new ShapeDrawable();
			OvalShape o = new OvalShape();
			
			Paint p = bubble.getPaint();
			p.setColor(-16777216 + bgColor);
			bubble.setShape(o);
			
			InsetDrawable insetBubble = new InsetDrawable(bubble, 0, 0, 0, 0);
			v.setBackgroundDrawable(insetBubble);
		}
		else if (v != null){
			v.setBackgroundDrawable(null);
		}
	}
	
	/**
	 * Same opaque-color rule, drawn as a rectangle with 6 pixel radii (eight values, an x and a y
	 * per corner); a null color leaves the current background in place.
	 */
	protected void setColorRoundRect(View v, Integer bgColor){
		if (bgColor != null && v != null){
			ShapeDrawable bubble = new ShapeDrawable();
			float r = 6f;
			RoundRectShape o = new RoundRectShape(new float[]{r, r, r, r, r, r, r, r}, null, null);
			
			Paint p = bubble.getPaint();
			p.setColor(-16777216 + bgColor);
			bubble.setShape(o);
			
			InsetDrawable insetBubble = new InsetDrawable(bubble, 0, 0, 0, 0);
			v.setBackgroundDrawable(insetBubble);
		}
	}
	
	/**
	 * mon is zero-based: mon 11 and day 3 give dow followed by " 12/03/" and the year.
	 */
	protected String genDateRef(int mon, int day, int yr, String dow){
		return dow + " " + fixDateNum(mon + 1) + "/" + fixDateNum(day) + "/" + yr;
	}
	
	/**
	 * Pads to two characters: 7 gives "07", while 12 and a negative value such as -5 stay as they
	 * are.
	 */
	protected String fixDateNum(int datenum){
		String retval = datenum + "";
		if (retval.length() < 2){
			for(int i = 0; i < (2 - retval.length()); i++){
				retval = "0" + retval;
			}
			return retval;
		}
		return retval;
	}
	
	/**
	 * Built once and then served from remLists, so the labels keep the resources in effect at the
	 * first call.
	 */
	protected CharSequence[] reminderLists(){
		if (this.remLists != null && this.remLists.length > 0){
			return this.remLists;
		}
		
		String[] rL = genReminderLists();
		if (rL == null){
			return null;
		}
		
		this.remLists = new CharSequence[rL.length];
		
		for (int i = 0; i < rL.length; i++){
			this.remLists[i] = rL[i];
		}
		
		return this.remLists;
	}
	
	/**
	 * Eight labels in a fixed order whose positions line up with the eight entries of remMin.
	 */
	protected String[] genReminderLists(){
		ArrayList<String> strAL = new ArrayList<String>();
		
		strAL.add(getString(R.string.EventsTable_S_LABEL_REMINDER_NONE));
		strAL.add(getString(R.string.EventsTable_S_LABEL_REMINDER_0));
		strAL.add(getString(R.string.EventsTable_S_LABEL_REMINDER_MINS, "5"));
		strAL.add(getString(R.string.EventsTable_S_LABEL_REMINDER_MINS, "15"));
		strAL.add(getString(R.string.EventsTable_S_LABEL_REMINDER_MINS, "30"));
		strAL.add(getString(R.string.EventsTable_S_LABEL_REMINDER_ONE_HOUR));
		strAL.add(getString(R.string.EventsTable_S_LABEL_REMINDER_ONE_DAY));
		strAL.add(getString(R.string.EventsTable_S_LABEL_REMINDER_CUSTOM));
		
		return strAL.toArray(new String[strAL.size()]);
	}
	
	/**
	 * Rebuilt on every call because the labels depend on remViewIndex; an index without a valid
	 * unit throws inside the helper, and the catch turns that into null.
	 */
	protected CharSequence[] reminderLists_Every(){
		CharSequence[] remListsEv;

		String[] rL = null;
		try{
			rL = genReminderLists_Every(remUnits[remViewIndex]);
		}
		catch(Exception ex){
			rL = null;
		}
		if (rL == null){
			return null;
		}
		
		remListsEv = new CharSequence[rL.length];
		
		for (int i = 0; i < rL.length; i++){
			remListsEv[i] = rL[i];
		}
		
		return remListsEv;
	}
	
	/**
	 * Returns seven labels: none, the "one unit" label for remViewIndex, then keyUnit formatted
	 * with 2 to 6; their positions line up with remEv's values -1 and 1 to 6.
	 */
	protected String[] genReminderLists_Every(int keyUnit){
		ArrayList<String> strAL = new ArrayList<String>();
		
		strAL.add(getString(R.string.EventsTable_S_LABEL_REMINDER_NONE));
		
		int[] remUnits_forOne = {-1, -1, R.string.EventsTable_S_LABEL_REMINDER_ONE_HOUR, 
				R.string.EventsTable_S_LABEL_REMINDER_ONE_DAY, 
				R.string.EventsTable_S_LABEL_REMINDER_ONE_WEEK, 
				R.string.EventsTable_S_LABEL_REMINDER_ONE_MONTH};
		strAL.add(getString(remUnits_forOne[remViewIndex]));
		for (int i = 2; i <= 6; i++){
			strAL.add(getString(keyUnit, i + ""));
		}
		
		return strAL.toArray(new String[strAL.size()]);
	}
	
	/**
	 * Position chosen in the unit spinner, 0 to 3; it drives getCoefficient and the choices in the
	 * number spinner.
	 */
	int selectedCustomReminderIndex = 0;
	
	protected ArrayAdapter<CharSequence> getUnitSpinnerAdapter(){
		ArrayAdapter<CharSequence> adapter =
			ArrayAdapter.createFromResource(
				context, 
				R.array.EventsTable_S_LABEL_REMINDER_CUSTOM_UNITS, 
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		return adapter;
	}
	
	Spinner num_spinner = null;
	
	/**
	 * A fresh adapter each call, filled for the current selectedCustomReminderIndex.
	 */
	protected ArrayAdapter<CharSequence> getNumSpinnerAdapter(){
		ArrayAdapter<CharSequence> adapter =
			new ArrayAdapter<CharSequence>(	
				context, 
				R.layout.editable_simple_spinner_item);
		
		getNumListsForCustomReminder(adapter);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		return adapter;
	}
	
	/**
	 * Multiplier for the chosen unit position: 1, 60, 24*60 or 7*24*60, else 0; position 2 with
	 * number 3 gives 3 × 1440 = 4320.
	 */
	protected int getCoefficient(){
		int i = 0;
		switch(selectedCustomReminderIndex){
		case 0:
			i = 1;
			break;
		case 1:
			i = 60;
			break;
		case 2:
			i = 24*60;
			break;
		case 3:
			i = 7*24*60;
			break;
		default:
			i = 0;
		}
		return i;
	}
	
	/**
	 * Position 0 offers 5, 10 up to 55 (i from 1 to 11), 1 offers 1 to 12, 2 offers 1 to 14, 3
	 * offers 1 to 6; any other position leaves the adapter empty.
	 */
	protected void getNumListsForCustomReminder(ArrayAdapter<CharSequence> adapter){
		switch(selectedCustomReminderIndex){
		case 0:
			for (int i = 1; i < 12; i++){
				adapter.add("" + (i * 5));
			}
			break;
		case 1:
			for (int i = 1; i <= 12; i++){
				adapter.add("" + i);
			}
			break;
		case 2:
			for (int i = 1; i <= 14; i++){
				adapter.add("" + i);
			}
			break;
		case 3:
			for (int i = 1; i <= 6; i++){
				adapter.add("" + i);
			}
			break;
		default:
			break;
		}
	}
	
		/**
		 * On a unit change the position is stored and the number spinner gets a new adapter so its
		 * choices match the unit; nothing is rebuilt unless num_spinner has been assigned.
		 */
		protected AdapterView.OnItemSelectedListener unit_spinnerItemSelectedListener = 
				new AdapterView.OnItemSelectedListener() {
			
					@Override
					public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
						selectedCustomReminderIndex = pos;
						if (num_spinner != null){
							num_spinner.setAdapter(
									getNumSpinnerAdapter());
						}
						
						try {
							String[] remLabels = getResources().getStringArray(
									R.array.EventsTable_S_LABEL_REMINDER_CUSTOM_UNITS);
							String s = remLabels[pos];
						} catch (Exception e) {
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
		};
		
	/**
	 * Element idx of a string-array resource, or null when the resource or index is missing. A
	 * call such as getString(id, 2) matches this int overload, not Context's format version, which
	 * calls with a String argument still reach.
	 */
	protected String getString(int resId, int idx){
		try {
			String[] strarray = getResources().getStringArray(resId);
			return strarray[idx];
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Title, message and each button are added only when their text is non-empty, so a dialog with
	 * no labels has no buttons; the dialog is shown at once on context.
	 */
	protected void showAlertDialog(final String title, final String message,
			final String okLabel, final DialogInterface.OnClickListener okClick,
			final String noLabel, final DialogInterface.OnClickListener noClick){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		if (Var.notEmpty(title)){
			builder.setTitle(title);
		}

		if (Var.notEmpty(message)){
			builder.setMessage(message);
		}
		
		if (Var.notEmpty(okLabel)){
			builder.setPositiveButton(okLabel, okClick);
		}
		
		if (Var.notEmpty(noLabel)){
			builder.setNegativeButton(noLabel, noClick);
		}
		
		builder.setIcon(android.R.drawable.ic_dialog_info);
		AlertDialog alertDialog = builder.create();
        alertDialog.show();		
	}
	
	/**
	 * Passes no negative label, so the dialog has only a close button that just dismisses it.
	 */
	protected void showOperationNotSupportedDialog(){
		
		final String title = getString(R.string.EventsTable_S_NOT_SUPPORTED_TITLE);
		final String message = getString(R.string.EventsTable_S_NOT_SUPPORTED_MESSAGE);
		final String okLabel = getString(R.string.EventsTable_S_LABEL_CLOSE);
		final DialogInterface.OnClickListener evClick = 
			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
		};
		showAlertDialog(title, message, okLabel, evClick, null, null);
	}
	
	/**
	 * Any failure, such as getCurrentFocus() returning null when nothing has focus, is swallowed;
	 * the same holds for showKeyboard.
	 */
	protected void hideKeyboard(){
		try{
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		catch (Exception ex){
		}
	}
	
	protected void showKeyboard(){
		try{
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(getCurrentFocus(), 0);
		}
		catch (Exception ex){
		}
	}

	/**
	 * Returns false so the touched view still handles the event after the keyboard is hidden.
	 */
	protected View.OnTouchListener evTouchScreen = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			hideKeyboard();

			return false;
		}
	};	
	
	/**
	 * Only the search action hides the keyboard; returning false lets the default editor handling
	 * run too.
	 */
	protected TextView.OnEditorActionListener evEditorAction = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
					InputMethodManager imm = (InputMethodManager) 
						context.getSystemService(
								Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			return false;
	    }
	};
	
	/**
	 * Stored for onPrepareOptionsMenu, which shows the hide-keyboard item only while this is true.
	 */
	protected void keyboardShownHandler(boolean kst){
		this.keyboardShown = kst;
	}

	/**
	 * Passes each touch to the gesture detector and returns its result; gestureDetector is null
	 * until onStart.
	 */
	protected View.OnTouchListener evEventScrollView = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    };

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		hideKeyboard();
	}
	
	/**
	 * Default handlers only log a warning; handleGroupChanged also calls showContent.
	 */
	protected void handleAppChanged(){
		Log.w("SelreRo", "WARNING: handleAppChanged(), not handled by " + getClass().getName());
	}
	
	protected void handleGroupChanged(){
		Log.w("SelreRo", "WARNING: handleGroupChanged(), not handled by " + getClass().getName());
		showContent();
	}
	
	/**
	 * loggedOut is ignored; the title bar call always gets false.
	 */
	public void hideTitleBarIfNeeded(boolean loggedOut){
		hideTitleBarLow(false);
	}
	
	/**
	 * getIdentifier returns 0 for an unknown name, so getResourceIDByName returns 0 and
	 * getStringResourceByName then throws Resources.NotFoundException from getString(0).
	 */
	protected int getResourceIDByName(String aString){
		final String packageName = getPackageName();
		final int resId = getResources().getIdentifier(
				aString, "id", packageName);
		return resId;
	}
	
	protected String getStringResourceByName(String aString) {
		final String packageName = getPackageName();
        final int resId = getResources().getIdentifier(
				aString, "string", packageName);
        return getString(resId);
    }
	
	/**
	 * Matches product names equal to "sdk" or containing "_sdk" or "sdk_", so "x_sdk" counts; a
	 * null product gives false.
	 */
	public static boolean isAndroidEmulator() {
		String product = android.os.Build.PRODUCT;

		boolean isEmulator = false;
		if (product != null) {
			isEmulator = product.equals("sdk") || product.contains("_sdk") ||
					product.contains("sdk_");
		}

		return isEmulator;
	}
	
	/**
	 * True only when getApplicationInfo finds the package; a missing package or any other
	 * exception gives false.
	 */
	public boolean isGoogleMapsInstalled() {
	    boolean result = false;
	    try {
	        context.getPackageManager().getApplicationInfo(
	        		"com.google.android.apps.maps", 0);
	        result = true;
	    } catch (PackageManager.NameNotFoundException e) {
	    	result = false;
	    } catch (Exception e) {
	    	result = false;
	    }

	    return result;
	}
	
	protected long previousCheckedTime = 0;
		
    /**
     * The menu resource is added, while the return value still comes from the superclass.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu1) {
		boolean retbl = super.onCreateOptionsMenu(menu1);

		MenuInflater mInflater = this.getMenuInflater();
		mInflater.inflate(R.menu.cal_event_option_menu, menu1);

		return retbl;
	}
	
	/**
	 * The hide-keyboard item follows keyboardShown; returning true always lets the menu show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem mi = menu.findItem(R.id.eventOptionHideKeyboard);
		if (mi != null){
			mi.setVisible(this.keyboardShown);
		}
		
		return true;
	}
	
	/**
	 * Returns true for every item, so all selections count as handled, including items other than
	 * hide-keyboard.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int mid = item.getItemId();
		
		if (mid == R.id.eventOptionHideKeyboard){
			hideKeyboard();
		}
		
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {	
	    super.onConfigurationChanged(newConfig); 
	}
	
	/**
	 * Resolves the theme's multiple-choice indicator and casts it to StateListDrawable, which
	 * throws when the theme supplies another drawable type; the negated attribute sets the
	 * unchecked state.
	 */
	protected Drawable getCheckBoxDrawable(boolean ischecked) {

    	TypedValue value = new TypedValue();
    	context.getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, value, true);

		StateListDrawable d = (StateListDrawable) context.getResources().getDrawable(value.resourceId);
		d.setState(ischecked ? new int[]{android.R.attr.state_checked} : new int[]{-android.R.attr.state_checked});
		return d;
    }
	
	/**
	 * Depth-first search that checks the view before its children, matching the full class name
	 * from getName; a view that is not a ViewGroup makes the cast throw, caught as "no match
	 * here". The first match in child order wins.
	 */
	protected static View findViewByClass(View rt, String className){
		String myname = rt.getClass().getName();
		if (!Var.notEmptyNotNull(myname) || !myname.equals(className)){
			try{
				for (int i = 0; i < ((ViewGroup)rt).getChildCount(); i++){
					View v = ((ViewGroup)rt).getChildAt(i);
					if (v != null){
						View retv = findViewByClass(v, className);
						if (retv != null){
							return retv;
						}
					}
				}
			}
			catch(Exception ex){
			}
			
			return null;
		}
		
		return rt;
	}
	
	/**
	 * Collects every match in depth-first order, including rt itself and matches nested under
	 * other matches; returns null, not an empty list, when nothing matches.
	 */
	protected static ArrayList<View> findViewsByClass(View rt, String className){
		ArrayList<View> retAL = new ArrayList<View>();
		String myname = rt.getClass().getName();
		if (Var.notEmptyNotNull(myname) && myname.equals(className)){
			retAL.add(rt);
		}
		
		try{
			for (int i = 0; i < ((ViewGroup)rt).getChildCount(); i++){
				View v = ((ViewGroup)rt).getChildAt(i);
				if (v != null){
					ArrayList<View> retvAL = findViewsByClass(v, className);
					if (retvAL != null && retvAL.size() > 0){
						retAL.addAll(retvAL);
					}
				}
			}
		}
		catch(Exception ex){
		}
		
		if (retAL.size() <= 0){
			retAL = null;
		}

		return retAL;
	}

	/**
	 * Empty hook called from onCreate and onStart; the one-argument form does nothing here.
	 */
	protected void showCurrentElapsedTime(){
		showCurrentElapsedTime(null);
	}
	
	protected void showCurrentElapsedTime(String addition){
	}
}
