/*
 * Lets the user pick event participants from a group's members and subgroups, add people from
 * outside the group by email address or phone number, and hand the picks back to the calling
 * screen. initUI reads its setup from the launching intent's extras. When there are none, it
 * builds the same bundle from the current group and runs in standalone mode, where rows show no
 * check marks and Add New opens the invite screen. The member and subgroup adapters keep each
 * other in step, so ticking a subgroup ticks its members and member changes adjust each subgroup's
 * count. Added outsiders become member rows with temporary ids, and Save splits them back out as
 * addresses.
 */
package com.selrero.airsetlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.yelp.android.webimageview.WebImageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Runs in one of two modes. In embedded mode the caller passes member data and a chosen set and
 * reads the result back. In standalone mode (no extras) the screen shows the current group's
 * roster, and a group change or refresh broadcast rebuilds it.
 */
public class CalSelectMembers extends CalEventBase {
	/**
	 * Request codes passed to startActivityForResult and dispatched in onActivityResult; the
	 * contact picker and the invite screen each return under their own code.
	 */
	protected final static int PICK_CONTACT = 0;
	protected final static int INVITE_MEMBERS = 1;

	View calEventView;
	Button mBackButton;
	Button mSaveButton;
	Button mAddNewButton;
	
	/**
	 * Filled as a side effect of genSubGroupMap or genSubGroupMapHashMap, holding subgroup ids in
	 * cursor order. It must be set before the SelectSubGroupListAdapter is built in initUI, which
	 * reads it.
	 */
	CharSequence[] subgIds = null;
	/**
	 * Subgroup id to the ids of its users; subgroups whose member query returned no usable ids
	 * have no entry.
	 */
	HashMap<String, HashSet<String>> map_subid_users = null;
	
	/**
	 * Set to true in initUI only when the intent carried no extras. redrawUI gives a
	 * non-standalone intent fresh extras, so once the flag is set nothing in this class clears it.
	 */
	boolean isStandalone     = false;
	
	/**
	 * These flags come from the bundle on the first initUI call only. Later calls keep whatever
	 * the radio group or earlier setup left. forEmail switches validation, prompts and the contact
	 * picker type between email and mobile.
	 */
	boolean showingMembers   = true;
	boolean allowAddNew      = true;
	boolean enableAddNew     = true;
	boolean forEmail         = true;
	String  showingGroupName = null;
	/**
	 * Group id that the current lists were built for; compared with getGroupId() after the invite
	 * screen returns to detect a group switch.
	 */
	String  shownGroupId     = null;
	
	/**
	 * Outsider addresses exactly as entered, plus a lowercase copy used for case-insensitive
	 * duplicate checks. map_outsider maps each outsider row's temporary member id to its address.
	 * Save uses that map to tell outsider rows from real members.
	 */
	ArrayList<String> outsiderSet         = new ArrayList<String>();
	ArrayList<String> outsiderLowerCaseSet= new ArrayList<String>();
	private HashMap<String, String> map_outsider = new HashMap<String, String>();
	
	AlertDialog inviteDialog = null;
	
	/**
	 * Rebuilds the lists whenever the database refresh broadcast arrives; registered in onStart
	 * and unregistered in onStop, so updates are only handled while the screen is visible.
	 */
	private BroadcastReceiver mHandleRefreshReceiver = new BroadcastReceiver() {
	   @Override
	   public void onReceive(Context context, Intent intent) {
	      redrawUI();
	   }
	};
	private OnClickListener evTapBackButton = new OnClickListener() {
	    public void onClick(View v) {
	    	closingAction();
	    }
	};
	private OnClickListener evTapSaveButton = new OnClickListener() {
	    public void onClick(View v) {
	    	HashSet<String> chosenMember = collectSelectedMembers();
	    	if (chosenMember == null) {
	    		chosenMember = new HashSet<String>();
	    	}
	    	//set outsider here
	    	outsiderSet         = new ArrayList<String>();
	    	if (map_outsider != null && map_outsider.size() > 0) {
	    		Set<String> keys = map_outsider.keySet();
		    	for (String outtmpId : keys) {
		    		// remove returns true only when the temporary id was in the ticked set, which
		    		// both strips the id from the member result and tells whether to keep that
		    		// outsider.
		    		boolean chosenOutsider = chosenMember.remove(outtmpId);  //ensure outsider is not part of chosenMember
		    		if (chosenOutsider) {
			    		String id = map_outsider.get(outtmpId);
		    			outsiderSet.add(id);
		    		}
		    	}
	    	}
	    	Intent resultIntent = new Intent();
	    	resultIntent.putExtra("upd", true);
	    	resultIntent.putExtra("chosenMember", chosenMember);
	    	resultIntent.putExtra("outsider",  outsiderSet);
	    	// opKind tells the caller which kind of selection this result carries; upd=true marks
	    	// a real save, unlike closingAction's empty result.
	    	resultIntent.putExtra("opKind"      , CalEventBase.SelectOperation.Members);
	    	context.setResult(Activity.RESULT_OK, resultIntent);
	    	context.finish();
	    }
	};
	private OnClickListener evTapAddNewButton = new OnClickListener() {
	    public void onClick(View v) {
	    	showAddNewChoiceDialog();
	    }
	};
	/**
	 * One toggle drives both lists. The subgroup adapter's updateAll resets each subgroup's count
	 * to its full size or to zero, so its labels stay consistent with the members just changed.
	 */
	private OnClickListener evTapAllButton = new OnClickListener() {
	    public void onClick(View v) {
	    	boolean checkAll = ((ToggleButton)v).isChecked();
	    	
	    	SelectMemberListAdapter slA    = getMemberListAdapter();
	    	slA.updateAll(checkAll);
	    	SelectSubGroupListAdapter glA  = getSubGroupListAdapter();
	    	glA.updateAll(checkAll); 
	    }
	};
	/**
	 * Toggles the tapped member, which also updates subgroup counts through the adapter, then
	 * syncs the All toggle with whether every member row is now ticked.
	 */
	private OnItemClickListener evMemberItemClick = new OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    	SelectMemberListAdapter rlA    = getMemberListAdapter();
	    	rlA.updateChoice(position);
	    	boolean allchecked = rlA.checkedAll();
	    	setAllButtonChecked(allchecked);
	    }
	};
	/**
	 * A subgroup tap changes member rows too, so the All toggle is recomputed from the member
	 * adapter, which is the state the toggle reflects.
	 */
	private OnItemClickListener evSubGroupItemClick = new OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    	SelectSubGroupListAdapter rlA   = getSubGroupListAdapter();
	    	rlA.updateChoice(position);
	    	SelectMemberListAdapter   mlA    = getMemberListAdapter();
	    	boolean allchecked = mlA.checkedAll();
	    	setAllButtonChecked(allchecked);
	    }
	};
	/**
	 * Shows exactly one of the two lists, matching the radio button picked, and records the choice
	 * so the search hint names the list in view.
	 */
	private OnCheckedChangeListener evTapSelectList = new OnCheckedChangeListener() {
		   public void onCheckedChanged(RadioGroup group, int checkedId) {
			   int i = View.GONE;
			   ListView memlvSection = getMemberListView();
			   ListView sublvSection = getSubGroupListView();
			   if (memlvSection != null) {
				   memlvSection.setVisibility(checkedId==R.id.sel_showingGroup_members ? View.VISIBLE : View.GONE);
			   }
			   if (sublvSection != null) {
				   sublvSection.setVisibility(checkedId==R.id.sel_showingGroup_sub_groups ? View.VISIBLE : i);
			   }
			   showingMembers = checkedId==R.id.sel_showingGroup_members ? true : false;
			   updateSearchFieldHintText();
		   }
	};

	/**
	 * Display names for outsiders, keyed by the exact address string; only filled when a contact
	 * name was known, and read by redrawOutsider to build the row label.
	 */
	public HashMap<String, String>	map_outId_outName = new HashMap<String, String>();	//out email id => contact name
    /**
     * Positive button of the typed-entry dialog, kept so the text watcher can enable it; cleared
     * when either dialog button is pressed, after which updateSaveButtonState does nothing.
     */
    Button svBtn = null;

    @Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		switch(reqCode) {
		case(PICK_CONTACT):
			if (resultCode == Activity.RESULT_OK) {
				// values and types are parallel lists from the picker. types must have at least as
				// many entries as values, and each entry must parse as an int, or the loop throws.
				ArrayList<String> values = data.getStringArrayListExtra("values");
                ArrayList<String> types = data.getStringArrayListExtra("types");
				String name = data.getStringExtra("name");
                ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
                Iterator<String> iTypes = types.iterator();
				for(String value : values){
                    int type = Integer.parseInt(iTypes.next());
					// A value the mobile-number validator accepts becomes a PhoneInfo; anything
					// else is treated as an email. The choice only affects how the label's type
					// text is worded.
					if (Utils.validateMobileNumber(value) != null){
                        items.add(new PhoneInfo(value, type, null));
                    }
                    else {
                        items.add(new EmailInfo(value, type, null));
                    }
                }
				// With no values the items list is empty too, so the user gets the no-data toast
				// instead of the chooser.
				if(Var.notEmpty(values))
					makeUserChoose(items, name);
				else
					Toast.makeText(context, R.string.inviteNoData, Toast.LENGTH_LONG).show();
			}
			break;
		case(INVITE_MEMBERS):
			// The invite screen can change the current group. When it has, the lists are rebuilt
			// before the result is handled so they don't show the old group's roster.
			if (!Var.safeEquals(shownGroupId, getGroupId())) {
				//any snapshot loaded here should be discarded, especially so if we where a standalone calendar to a 
				//different group
				initUI(false);
			}
			// On success the invites-sent message is shown, with any extra text from the invite
			// screen after a blank line, and the database refresh is started.
			if (resultCode == Activity.RESULT_OK) {
				String inviteMembersResult = getString(R.string.invitesSent);
				String moreText = data.getStringExtra("moreText");
				if (Var.notEmpty(moreText)) { 
					inviteMembersResult += "\n\n" + moreText;
				}
				
				alert(inviteMembersResult);
				SelreRoActivity.getAdb().refresh(context);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void alert(String s) {
    	new AlertDialog.Builder(context)
		.setMessage(s)
		.setPositiveButton(getString(R.string.ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {}
		})
		.show();	
	}

    @Override
    public void onBackPressed() {
    	closingAction();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = getLayoutInflater();
		calEventView = inflater.inflate(R.layout.cal_select_members, null);
		setContentView(calEventView);
		// Touching the screen background clears the search and hides the keyboard, see
		// evTouchScreen.
		calEventView.setOnTouchListener(evTouchScreen);
		((SelreRoLinearLayout)calEventView).setParent(this);
		context = this;

		mBackButton      = (Button)findViewById(R.id.backButton);
		mBackButton.setOnClickListener(evTapBackButton);
		mSaveButton      = (Button)findViewById(R.id.doneButton);
		mSaveButton.setOnClickListener(evTapSaveButton);
		mAddNewButton    = (Button)findViewById(R.id.addNewButton);
		mAddNewButton.setOnClickListener(evTapAddNewButton);

		initUI(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		registerReceiver(mHandleRefreshReceiver,
			new IntentFilter("com.selrero.airsetlib.REFRESH_AFTER_DB_UPDATE"));
	}

	@Override
	public void onStop() {
		context.unregisterReceiver(mHandleRefreshReceiver);
		super.onStop();
	}
	
    /**
     * For an embedded screen, swaps the intent extras for ones built from current database data
     * but keeps the caller's chosen set. buildStandaloneBundle empties outsiderSet, so the list is
     * saved first and put back afterwards. initUI then rebuilds from the new extras.
     */
    private void redrawUI() {
    	if (!isStandalone) {
    		Intent i = getIntent();
	    	Bundle b = i.getExtras();
	    	if (b != null) {
		    	@SuppressWarnings("unchecked")
				HashSet<String> chosenMember = (HashSet<String>)b.get("chosenMember");
				ArrayList<String> keptOutsiders = outsiderSet;
					i.replaceExtras(buildStandaloneBundle());
					i.putExtra("chosenMember", chosenMember);
					outsiderSet = keptOutsiders;
	    	}
    	}

    	initUI(false);
    }
	
	/**
	 * Rebuilds the whole screen from the intent extras: subgroups from the database, both
	 * adapters, search wiring, the Add New button and mode-specific views. It is called on create,
	 * on refresh, after a group switch and after the invite screen.
	 */
	private void initUI(boolean isFirstTime) {
		shownGroupId = getGroupId();
		
		ListView     memlvSection  = (ListView)findViewById(R.id.memberListSection);   //member section list
		ListView     sublvSection  = (ListView)findViewById(R.id.subGroupListSection); //sub group section list

        confirmDatabase();

		Intent i = getIntent();
    	Bundle b = i.getExtras();
		// No extras marks standalone mode; the bundle is then built from the current group, and
		// initStandaloneUI hides the action bar.
		if (b == null) { //standalone calendar
			isStandalone = true;
			b = buildStandaloneBundle();
			initStandaloneUI();
		}

    	CharSequence[] userIds           = (CharSequence[]      )b.getCharSequenceArray("userIds");
    	HashMap<String, String> map_uid_name         = (HashMap<String, String>     )b.get("unameMap");
    	HashMap<String, String> map_uid_avatarParam  = (HashMap<String, String>     )b.get("uavatarParamMap");
    	HashMap<String, Integer>map_uid_preferences  = (HashMap<String, Integer>    )b.get("uPreferencesMap");
    	HashSet<String>         chosenMember         = (HashSet<String>             )b.get("chosenMember");
    	String groupId                               =  b.getString("groupId"       );
    	// A standalone screen with no group in its bundle falls back to the personal group's
    	// subgroups.
    	if (isStandalone && groupId == null) {
    		groupId = SelreRoDatabase.getPersonalGroupId(db);
    	}
    	Cursor  roleCursor                           = null;
    	HashMap<String, String> map_subid_name;
    	// One cursor feeds both generators. Each rewinds it to the first row before and after its
    	// pass, and the finally closes it even if a generator throws.
    	try {
	    	roleCursor = SelreRoDatabase.getSubGroupCursorByGroup(db, groupId);
	    	map_subid_name   = genSubGroupMap(roleCursor);
	    	map_subid_users  = genSubGroupMemberMap(roleCursor);
    	} finally {
    		if (roleCursor != null) { roleCursor.close(); roleCursor = null; }
    	}
    	
    	// Only the first call reads the flags and outsider list from the bundle. Later calls keep
    	// the user's radio choice and any outsiders added since.
    	if (isFirstTime) {
        	showingMembers   =  b.getBoolean("showMember"   , true);
        	allowAddNew      =  b.getBoolean("AllowNew"     , true);
        	forEmail         =  b.getBoolean("Email"        , true);
        	showingGroupName =  b.getString("GroupName");
			outsiderSet      =  b.getStringArrayList("outsider");
			if (outsiderSet     == null) { outsiderSet         = new ArrayList<String>(); }
    	}
		// Rebuilt on every call from outsiderSet, skipping empty entries and lowercase duplicates,
		// so addOutsider's duplicate check matches the current list.
		outsiderLowerCaseSet = new ArrayList<String>();
		for (String out : outsiderSet) {
			if (!Var.emptyOrNull(out)) {
				String out_low = out.toLowerCase();
				if (!outsiderLowerCaseSet.contains(out_low)) {
					outsiderLowerCaseSet.add(out_low);
				}
			}
		}
    	searchV          = (TextView)findViewById(R.id.cal_search);
        searchV.addTextChangedListener(twSearchField);
        searchV.setOnFocusChangeListener(evFocusChange);
        searchV.setOnEditorActionListener(evEditorAction);
        updateSearchFieldHintText();
        Button searchBtn = (Button)findViewById(R.id.cal_cancelSearch);
        if (searchBtn != null) {
	        searchBtn.setOnClickListener(evTapCancelSearch);
        }

    	// The shared-group message is shown only when the caller passed a non-empty group name.
    	boolean showingGroupMessage = Var.notEmptyNotNull(showingGroupName);
    	LinearLayout sgl = (LinearLayout)findViewById(R.id.sharedEventMessageSection);
    	sgl.setVisibility(showingGroupMessage ? View.VISIBLE : View.GONE);
    	if (showingGroupMessage) {
    		TextView sgtv = (TextView)findViewById(R.id.sharedEventMessage);
    		sgtv.setText(getString(R.string.EventsTable_S_MESSAGE_PARTICIPANTS_IN_SHARED_GROUP, showingGroupName));
    	}
    	// Visibility and enablement are separate. A standalone user without member-management
    	// rights still sees Add New, drawn disabled, and tapping it shows the invite-disabled
    	// alert.
    	boolean showNewButton = allowAddNew;
    	enableAddNew = allowAddNew;
    	if (isStandalone && !getCanManageMembers(groupId)) {
    		enableAddNew = false;
    	}
		mAddNewButton.setBackgroundResource(enableAddNew ? R.drawable.add_member_selector : R.drawable.add_member_disabled);
    	mAddNewButton.setVisibility(showNewButton ? View.VISIBLE : View.GONE);
    	
    	// Each adapter attaches itself to its ListView in its constructor, so no reference is kept
    	// here; later code gets them back through getAdapter().
    	new SelectMemberListAdapter( context, memlvSection, userIds, map_uid_name, map_uid_avatarParam, map_uid_preferences, chosenMember);
    	new SelectSubGroupListAdapter( context, sublvSection, chosenMember, subgIds, map_subid_name, map_subid_users);
    	
    	memlvSection.setOnItemClickListener(evMemberItemClick);
    	sublvSection.setOnItemClickListener(evSubGroupItemClick);
    	
    	memlvSection.setVisibility(showingMembers ? View.VISIBLE : View.GONE);
    	sublvSection.setVisibility(showingMembers ? View.GONE : View.VISIBLE);
    	
    	// Standalone: the all-groups prompt shows only when no group is selected and the footer
    	// only when one is. Search shows only for a group with more than five users, so 5 hides it
    	// and 6 shows it.
    	if (isStandalone) {
	    	View allGroupsPrompt = findViewById(R.id.cal_allGroupsPrompt);
	    	allGroupsPrompt.setVisibility(getGroupId() == null ? View.VISIBLE : View.GONE);
	    	View footer = findViewById(R.id.selectMember_footer);
	    	footer.setVisibility(getGroupId() == null ? View.GONE : View.VISIBLE);
	    	searchV       .setVisibility(getGroupId() == null || userIds.length <= 5 ? View.GONE : View.VISIBLE);
    	} else {
	    	ToggleButton allBtn = (ToggleButton)findViewById(R.id.selectAllButton);
	        allBtn.setOnClickListener(evTapAllButton);
	        allBtn.setVisibility(View.VISIBLE);
	        allBtn.setChecked(getAllChecked());
	    	
	    	RadioGroup rg = (RadioGroup)findViewById(R.id.sel_showingGroup);
	    	rg.setOnCheckedChangeListener(evTapSelectList);

	    	View v = findViewById(R.id.sel_showingGroup_members);
	    	v.setVisibility(View.VISIBLE);
	    	v = findViewById(R.id.sel_showingGroup_sub_groups);
	    	v.setVisibility(View.VISIBLE);
    	}
    	// The new member adapter has no outsider rows. The old temp-id map is cleared so
    	// redrawOutsider, which skips addresses already mapped, adds a fresh row for every
    	// outsider.
    	map_outsider.clear();
    	redrawOutsider();
	}

	private void initStandaloneUI() {
		findViewById(R.id.selectMember_action).setVisibility(View.GONE);
	}

	/**
	 * Builds the same extras an embedded caller would pass, from the current group's data held by
	 * the base class. The bundle is read back by initUI and by redrawUI.
	 */
	private Bundle buildStandaloneBundle() {
		String groupId = getGroupId();
		collectGroupMemberNames(groupId);
		initTutorial();
		
		HashSet<String>         chosenMember         = new HashSet<String>();
		ArrayList<CharSequence> userIdsAL  = new ArrayList<CharSequence>();
		confirmMyUserId();
		// Puts the user's own id first unless it already is first: [a, me, b] becomes [me, a, b].
		// The "id" extra keeps the original order.
		for (int i = 0; i < userIds.length; ++ i) {
			if (userIds[i].equals(myUserId) && userIdsAL.size() > 0) {
				userIdsAL.add(0, userIds[i]);
			} else {
				userIdsAL.add(userIds[i]);
			}
			
			int ps = 0;
			// A member with no preference entry makes the unboxing throw, which is caught, leaving
			// 0; CalEventUser.isParticipant then decides whether that value counts as chosen.
			try { ps = map_u_p.get(userIds[i].toString()); } catch(Exception e) {}
			boolean included = CalEventUser.isParticipant(ps);
			if (included) {
				chosenMember.add(userIds[i].toString());
			}
		}
		CharSequence[] userIdsCS = userIdsAL.toArray(new CharSequence[userIdsAL.size()]);
		
		// A standalone bundle starts with no outsiders; redrawUI restores any that an embedded
		// screen had.
		outsiderSet         	 = new ArrayList<String>();
		outsiderLowerCaseSet 	 = new ArrayList<String>();
		Intent intent = new Intent();
		intent.putExtra("id"            ,    userIds);
		intent.putExtra("userIds"       ,    userIdsCS);
		intent.putExtra("unameMap"      ,    map_u_name);
		intent.putExtra("uavatarParamMap",   map_u_avatarParam);
		intent.putExtra("uPreferencesMap",   map_u_preferences);
		intent.putExtra("chosenMember",      chosenMember);
		intent.putExtra(      "groupId" ,    groupId);
    	intent.putExtra("showMember"    ,    true);
    	intent.putExtra("AllowNew"      ,    true);
    	intent.putExtra("Email"         ,    true);
		intent.putExtra("outsider"      ,    outsiderSet);
		return intent.getExtras();
	}
	
	/**
	 * Shows the tutorial overlay only for a selected group that is not the personal group and has
	 * at most one user; otherwise it is hidden but keeps its space.
	 */
	public void initTutorial() {
		View t = findViewById(R.id.members_tutorial);
		if (getGroupId() != null && !isOnPersonalGroup() && userIds.length <= 1) {
			t.setVisibility(View.VISIBLE);
			t.bringToFront();
		} else {
			t.setVisibility(View.INVISIBLE);
		}
	}

    /**
     * Needs both ManageMembers and ViewRoster. Example: stored 2048 gives 2048 & 2176 = 2048, not
     * 2176, so false. If the lookup throws, the default already has both bits set and the check
     * passes.
     */
    private boolean getCanManageMembers(String groupId) {
		int adminPermissions = AdminPermissions.ManageMembers + AdminPermissions.ViewRoster;
		Cursor cursor = null;
	    try { 
	    	cursor = SelreRoDatabase.getGroupMemberCursorForGroup(db, groupId);
	     	adminPermissions = cursor.getInt(cursor.getColumnIndexOrThrow("AdminPermissions"));
	    } catch (Throwable tr) {
	        Log.w("SelreRo", "WARNING: Can't get AdminPermissions for "+groupId+", perhaps the group is in the process of being refreshed into existence?");
	    } finally {
	    	if (cursor != null) {
	    		cursor.close();
	    	}
	    }
	    // both ManageMembers and ViewRoster are required
		int required = AdminPermissions.ManageMembers | AdminPermissions.ViewRoster;
		return ((adminPermissions & required) == required);
    }

    /**
     * An empty or missing cursor yields an empty name map and an empty subgIds, so the subgroup
     * adapter builds no rows.
     */
    private HashMap<String, String> genSubGroupMap(Cursor roleCursor) {
    	if (roleCursor == null || roleCursor.getCount() <= 0) {
    		subgIds = new String[0];
        	return new HashMap<String, String>();
    	}
        roleCursor.moveToFirst();
        return genSubGroupMapHashMap(roleCursor);
    }

    private HashMap<String, HashSet<String>> genSubGroupMemberMap(Cursor roleCursor) {	
    	if (roleCursor == null || roleCursor.getCount() <= 0) {
        	return new HashMap<String, HashSet<String>>();
    	}
        roleCursor.moveToFirst();
        return genSubGroupUserMapHashMap(roleCursor);
    }
    
    /**
     * Walks every row, keeping only rows with both an id and a name; subgIds gets the same ids in
     * cursor order. The cursor is rewound at the end so the user-map pass can reuse it.
     */
    private HashMap<String, String> genSubGroupMapHashMap(Cursor roleCursor) {
    	ArrayList<String> subgIdAL = new ArrayList<String>();
        HashMap<String, String> retMap = new HashMap<String, String>();
        
        int rIdIdx = roleCursor.getColumnIndexOrThrow("_id");
        int rNameIdx = roleCursor.getColumnIndexOrThrow("Name");
        boolean haveMore = true;
        do {
        	String rId          = roleCursor.getString(rIdIdx);
        	String rName        = roleCursor.getString(rNameIdx);
        	
        	if (Var.notEmpty(rId) && Var.notEmpty(rName)) {
        		subgIdAL.add(rId);
        		retMap.put(rId, rName);
        	}
            haveMore = roleCursor.moveToNext();
        } while (haveMore);
        roleCursor.moveToFirst();

        subgIds = subgIdAL.toArray(new String[subgIdAL.size()]);
        return retMap;
    }

    /**
     * Runs one member query per subgroup id, collecting non-empty user ids. Subgroups that yield
     * none get no entry. Each inner cursor is closed in its own finally before moving to the next
     * row.
     */
    private HashMap<String, HashSet<String>> genSubGroupUserMapHashMap(Cursor roleCursor) {
    	HashMap<String, HashSet<String>> retMap = new HashMap<String, HashSet<String>>();
        
        int rIdIdx = roleCursor.getColumnIndexOrThrow("_id");
        boolean haveMore = true;
        do {
        	Cursor gmCursor = null;
        	String rId          = roleCursor.getString(rIdIdx);
        	if (Var.notEmpty(rId)) {
            	HashSet<String> uMap = new HashSet<String>();
        		try {
            		gmCursor = SelreRoDatabase.getGroupMembersByRole(db, rId);
            		if (gmCursor != null && gmCursor.getCount() > 0) {
            			gmCursor.moveToFirst();
            			int uididx = gmCursor.getColumnIndexOrThrow("UserId");
            			boolean gmHaveMore = true;
            			do {
            				String uId = gmCursor.getString(uididx);
            				if (Var.notEmpty(uId)) {
            					uMap.add(uId);
            				}
            				gmHaveMore = gmCursor.moveToNext();
            			} while (gmHaveMore);
            			if (uMap != null && uMap.size() > 0) {
                        	retMap.put(rId, uMap);
            			}
            		}
            		
        		} finally {
        			if (gmCursor != null) { gmCursor.close(); gmCursor = null; }
        		}
        	}
    		haveMore = roleCursor.moveToNext();
        } while (haveMore);
        roleCursor.moveToFirst();

        return retMap;
    }
    
    private ListView getMemberListView() {
        return (ListView)findViewById(R.id.memberListSection);             //member section list
    }
    
    /**
     * Returns null instead of throwing when the list or its adapter is missing or of another type;
     * callers that go on to use the result assume initUI has already run.
     */
    private SelectMemberListAdapter getMemberListAdapter() {
        SelectMemberListAdapter adapter = null;
        try {
        	adapter = (SelectMemberListAdapter) getMemberListView().getAdapter();
        } catch (Exception e) {}
        return adapter;
    }
    
    /**
     * False when no member adapter exists yet.
     */
    private boolean getAllChecked() {
    	
    	SelectMemberListAdapter sla = getMemberListAdapter();
    	return sla != null ? sla.checkedAll() : false;
    }

    private ListView getSubGroupListView() {
        return (ListView)findViewById(R.id.subGroupListSection);           //sub group section list
    }
    
    private SelectSubGroupListAdapter getSubGroupListAdapter() {
        SelectSubGroupListAdapter adapter = null;
        try {
        	adapter = (SelectSubGroupListAdapter)getSubGroupListView().getAdapter();
        } catch (Exception e) {}
        return adapter;
    }
    
    /**
     * Null when the adapter is missing; the save handler turns that into an empty set.
     */
    private HashSet<String> collectSelectedMembers() {
    	HashSet<String> set = null;
		try {
			SelectMemberListAdapter slA = getMemberListAdapter();
			set = slA.collectChecked();
		} catch (Exception e) {}
		return set;
    }

	/**
	 * Back and the back button both finish with RESULT_OK but no extras, so the caller sees no upd
	 * flag and no member data.
	 */
	private void closingAction() {
    	Intent resultIntent = new Intent();
    	context.setResult(Activity.RESULT_OK, resultIntent);
    	context.finish();
	}
	
	
	private void setAllButtonChecked(boolean allchecked) {
    	ToggleButton allBtn = (ToggleButton)findViewById(R.id.selectAllButton);
    	if (allBtn != null) {
    		allBtn.setChecked(allchecked);
    	}
	}
	
	private void makeUserChoose(ArrayList<ItemInfo> items, final String contactName) {
		if (items != null && items.size() > 1) {
        	AlertDialog dlg = onCreate_ItemSelectDialog(items, contactName);
        	dlg.show();
		} else if (items == null || items.size() == 0){//none
    		showToast(getString(forEmail ? R.string.Share_S_NO_NUMBER : R.string.Share_S_NO_EMAIL));
		} else {
			try {
				final String emaddress = items.get(0).getId();
				if (Var.notEmpty(emaddress)) {
					String    outName = emaddress.contains(contactName) ? null : contactName;
					addOutsider(emaddress, outName); 
				}
			} catch (Exception e) {}
		}		
	}
	
	private void addOutsider(String outId, String outName) {
		if (!Var.notEmpty(outId)) {
			return;
		}
		
		if (!validateEmailOrNumber(outId)) {
    		showToast(getString(forEmail ? R.string.Share_S_MESSAGE_NOT_VALID_EMAIL : R.string.Share_S_MESSAGE_NOT_VALID_MOBILE));
			return;
		}
		
		boolean alreadyInTheList = outsiderLowerCaseSet.contains(outId.toLowerCase()) || outsiderSet.contains(outId);
		if  (alreadyInTheList) {
    		showToast(getString(forEmail ? R.string.Share_S_MESSAGE_PARTICIPANTS_SAME_EMAIL : R.string.Share_S_MESSAGE_PARTICIPANTS_SAME_NUMBER));
    		return;
		}
		
		outsiderSet.add(outId);
		outsiderLowerCaseSet.add(outId.toLowerCase());
		if (Var.notEmptyNotNull(outName)) {
			map_outId_outName.put(outId, outName);
		}
		redrawOutsider();
	}
	
	/**
	 * Adds a row only for outsiders not yet mapped, so calling this again adds nothing twice. A
	 * stored name gives a label of the name, the via word and the address. The search is reset so
	 * the new row isn't hidden by a filter.
	 */
	private void redrawOutsider() {
		SelectMemberListAdapter smlA = getMemberListAdapter();
		if (outsiderSet != null && outsiderSet.size() > 0) {
			for (String out : outsiderSet) {
				if (!map_outsider.containsValue(out)) {
					String outName = out;
					String storedOutName = map_outId_outName.get(out);
					if (Var.notEmptyNotNull(storedOutName)) {
						outName = storedOutName + " "+getString(R.string.Share_S_LABEL_VIA) + " "+out;
					}
					String tmpId = smlA.addNewMember(outName);
					map_outsider.put(tmpId, out);
				}
			}
		}
		resetSearchField();
	}
	
    /**
     * ids and labels are parallel arrays, so the picked index selects the raw address while the
     * user sees the address with its type label.
     */
    private AlertDialog onCreate_ItemSelectDialog(ArrayList<ItemInfo> itemAL, String contactName) {
        AlertDialog.Builder pBuilder = new AlertDialog.Builder(this);

        int titleResId;
        if (forEmail) {
        	titleResId = R.string.Share_S_SELECT_EMAIL;
        } else {
        	titleResId = R.string.Share_S_SELECT_PHONE;
        }
        
        final CharSequence[] ids   = new CharSequence [itemAL.size()];
        int i = 0;
        CharSequence[] items = new CharSequence [itemAL.size()];
        for (i = 0; i < items.length; ++ i) {
        	ItemInfo item = itemAL.get(i);
        	ids[i  ] = item.getId();
        	items[i] = item.getLabelStr();
        }
		final String cName = contactName;

        pBuilder.setTitle(titleResId);
        pBuilder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	try {
            		String emaddress = ids[which].toString();
            		if (Var.notEmpty(emaddress)) {
            			addOutsider(emaddress, cName); 
            		}
            	} catch (Exception e) {}
            }
        });
        pBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int id) {
    	    }
    	});
        return pBuilder.create();
    }
    
    /**
     * Standalone mode goes straight to the invite screen, or shows an alert when adding is
     * disabled. Embedded mode offers contacts or typed entry.
     */
    private void showAddNewChoiceDialog() {
    	if (isStandalone) {
    		if (enableAddNew) {
    			onCreate_InviteMembers();
    		} else {
    			alert(getString(R.string.inviteDisabled));
    		}
    	} else {
	    	AlertDialog dlg = onCreate_AddNewChoiceDialog();
	    	dlg.show();
    	}
    }

	/**
	 * Index 0 opens the contact picker and index 1 the typed entry dialog; the second label
	 * follows forEmail.
	 */
	private AlertDialog onCreate_AddNewChoiceDialog() {
    	AlertDialog.Builder pBuilder = new AlertDialog.Builder(this);
    	pBuilder.setTitle(R.string.Share_S_TITLE_SELECT_HOW);
    	
    	int i1 = forEmail ? R.string.Share_S_MESSAGE_ENTER_EMAIL         : R.string.Share_S_MESSAGE_ENTER_MOBILE;
    	
    	final CharSequence[] choices = {  getString(R.string.Share_S_MESSAGE_SELECT_CONTACTS  ),
                   						  getString(i1                               )
        							 };

    	pBuilder.setItems(choices, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
    	        switch (which) {
    	        case 0:
    	        	processSelectContact();
    	            break;
    	        case 1:
    	        	processEnterEmailOrMobile();
    	            break;
    	        }
    	    }
    	});

    	pBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int id) {
    	    }
    	});
        return pBuilder.create();
    }
    
    /**
     * The MIME type tells ContactPicker whether to list email or phone entries; its result comes
     * back under PICK_CONTACT.
     */
    private void processSelectContact() {
	    Intent intent = new Intent();
        if (forEmail) {
            intent.setType("vnd.android.cursor.dir/email_v2");
        }
        else{
            intent.setType("vnd.android.cursor.dir/phone_v2");
        }
	    intent.setClass(context, ContactPicker.class);
	    startActivityForResult(intent, PICK_CONTACT);
    }

    private void processEnterEmailOrMobile() {
    	showEnterEmailOrMobileDialog();
    }
    
    /**
     * Needs a network connection; without one the network message is shown through the hosting
     * activity, which this cast requires to be a SelreRoSlidingActivity.
     */
    private void onCreate_InviteMembers() {
      	if (SelreRoActivity.isNetworkAvailable()) {
      	   Intent intent = new Intent();
      	   intent.setClass(context, InviteMembers.class);
      	   context.startActivityForResult(intent, INVITE_MEMBERS );
      	} else {
     		SelreRoSlidingActivity slidingActivity = ((SelreRoSlidingActivity)context);
      		slidingActivity.alert(SelreRoActivity.getNetworkNotAvailableMessage(context, false));
      	}
    }

    /**
     * An AlertDialog's buttons exist only once it is shown, so the Save button is fetched after
     * show() and disabled until the watcher sees valid text.
     */
    private void showEnterEmailOrMobileDialog() {
    	AlertDialog dlg = onCreate_EnterEmailOrMobileDialog();
    	dlg.show();
        svBtn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        if (svBtn != null) {
        	svBtn.setEnabled(false);
        }
    }

    /**
     * The input type follows the mode. Email adds the email-address variation to the text class,
     * while phone replaces the class with TYPE_CLASS_PHONE. Save passes the raw text to
     * addOutsider, which validates it again and reports errors by toast.
     */
    private AlertDialog onCreate_EnterEmailOrMobileDialog() {
    	final FuturaEditText eT = new FuturaEditText(context);
    	
    	AlertDialog.Builder pBuilder = new AlertDialog.Builder(this);
    	int titleresId = 0;
        if (forEmail) {
        	titleresId = R.string.Share_S_MESSAGE_ENTER_EMAIL;
        } else {
        	titleresId = R.string.Share_S_MESSAGE_ENTER_MOBILE;
        }
    	pBuilder.setTitle(titleresId);
    	
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams( 
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		eT.setLayoutParams(layoutParams);
		eT.setSingleLine();
        int inputType = InputType.TYPE_CLASS_TEXT;
        if (forEmail) {
        	inputType += InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else {
        	inputType  = InputType.TYPE_CLASS_PHONE;
        }
        eT.setInputType(inputType);
        eT.addTextChangedListener(twEnterEmail);
    	pBuilder.setView(eT);
    	pBuilder.setPositiveButton(R.string.Share_S_BUTTON_SAVE, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	svBtn = null;
            	String s = null;
            	Editable et = eT.getText();
            	s = et == null ? null : et.toString();
            	addOutsider(s, null);
            }
        });
    	pBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int id) {
            	svBtn = null;
            }
        });
        return pBuilder.create();
    }

    /**
     * Chooses the email or mobile check based on forEmail; both helpers treat a non-empty
     * normalized result from Utils as valid.
     */
    private boolean validateEmailOrNumber(String em) {
        return (forEmail) ? validateEmailLow(em) : validateNumberLow(em);
    }
    
    private boolean validateEmailLow(String em) {
    	String retem = Utils.validateEmailAddress(em);
    	return (retem != null && retem.length() > 0);
    }

    private boolean validateEmailLow_org(String em) {
    	boolean ret = false;
    	if (!Var.isEmptyTrimmed(em)) {
    		String s = em.trim().toLowerCase();
    		if (s.indexOf("@") >= 0 && s.indexOf(".") >= 0 && !s.startsWith("@") && !s.startsWith(".") && !s.endsWith("@") && !s.endsWith(".")) { 
    			char lc = s.charAt(s.length()-1);
    			if (lc >= 'a' && lc <= 'z') {
    				int pos_at = s.indexOf("@");
    				if (pos_at >= 0) {
    					int pos_dot = s.indexOf(".",pos_at);
    					int i = (pos_at+1 < s.length() ? s.indexOf("@", pos_at+1) : 0);
    					if (pos_dot >= 0 && i == -1) {
    						ret = true;
    					}
    				}
    			}
    		}
    	}
    	return ret;
    }
    
    private boolean validateNumberLow(String mn) {
    	String retmn = Utils.validateMobileNumber(mn);
    	return (retmn != null && retmn.length() > 0);
    }

    /**
     * Every edit re-checks the typed value so Save is enabled only while the text validates.
     */
    private TextWatcher twEnterEmail = new TextWatcher() {
    	@Override
	    public void afterTextChanged(Editable s) {}

    	@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateSaveButtonState(s == null ? null : s.toString());
		}
    };


	/**
	 * Does nothing once svBtn has been cleared, since a closed dialog's button needs no update.
	 */
	private void updateSaveButtonState(String em) {
    	if (svBtn != null) { 
        	boolean validEmail = validateEmailOrNumber(em);
        	svBtn.setEnabled(validEmail);
    	}
	}
	
    private boolean curvisible = true;
    /**
     * Focus entering the search field hides the action and footer bars and shows the cancel-search
     * button; losing focus reverses it.
     */
    private OnFocusChangeListener evFocusChange = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			showhideViews(!hasFocus);
		}
    };

	/**
	 * Returns false so the touch is not consumed and child views still get it.
	 */
	protected View.OnTouchListener evTouchScreen    = new View.OnTouchListener() {
		public boolean onTouch(View vx, MotionEvent event) {
		   resetSearchField();
		   return false;
		}
	};

	private OnClickListener evTapCancelSearch = new OnClickListener() {
		public void onClick(View v) {
			resetSearchField();
		}
	};
	
	/**
	 * In standalone mode the bars ignore the argument: the action bar stays hidden and the footer
	 * follows whether a group is selected. The cancel-search button is always the opposite of the
	 * argument.
	 */
	private void showhideViews(boolean showhide) {
		curvisible = showhide;
		boolean isFooterBarShown = showhide;
		boolean isActionBarShown = showhide;
		if (isStandalone) {
			isFooterBarShown = getGroupId() != null;
			isActionBarShown = false;
		}
    	LinearLayout actionBar  = (LinearLayout)findViewById(R.id.selectMember_action);
    	LinearLayout footerBar  = (LinearLayout)findViewById(R.id.selectMember_footer);
    	int actionbarvisible     = isActionBarShown ? View.VISIBLE : View.GONE;
    	int footerbarvisible     = isFooterBarShown ? View.VISIBLE : View.GONE;
    	if (actionBar != null) {
    		actionBar.setVisibility(actionbarvisible);
    	}
    	if (footerBar != null) {
			footerBar.setVisibility(footerbarvisible);
    	}
    	Button btn = (Button)findViewById(R.id.cal_cancelSearch);
    	if (btn != null) {
    		btn.setVisibility(showhide ? View.GONE : View.VISIBLE);
    	}
	}

    /**
     * The hint names the list in view; on the personal group the member list is labelled as the
     * network rather than as members.
     */
    private void updateSearchFieldHintText() {
    	boolean isPcc = isOnPersonalGroup();
    	String defChoice = getString(showingMembers 
    			? isPcc ? R.string.EventsTable_S_LABEL_PARTICIPANTS_NETWORK
    					: R.string.EventsTable_S_LABEL_PARTICIPANTS_MEMBERS
    			: R.string.EventsTable_S_LABEL_PARTICIPANTS_SUB_GROUPS);
    	String hintText = getString(R.string.EventsTable_S_LABEL_PARTICIPANTS_SEARCH, defChoice);
    	if (searchV != null) {
    		searchV.setHint(hintText);
    	}
    }
    
    /**
     * Null-safe id comparison, so with no selected group this depends on whether a personal group
     * id exists.
     */
    public boolean isOnPersonalGroup() {
    	String personalGroupId = SelreRoDatabase.getPersonalGroupId(adb.getDb());
    	return Var.safeEquals(personalGroupId, getGroupId());
    }
    
	/**
	 * Clearing the text also fires twSearchField. The explicit empty filter and focus move make
	 * the reset complete either way. searchV must already be set by initUI.
	 */
	private void resetSearchField() {
		searchV.setText("");
		searchItems("");
		moveFocustoDummySection();
	}

	/**
	 * Parks focus on an empty layout so the search field loses focus, brings the bars back and
	 * hides the soft keyboard.
	 */
	private void moveFocustoDummySection() {
		showhideViews(true);
        LinearLayout dum = (LinearLayout)findViewById(R.id.dummyFocusSection);
        if (dum != null) {
        	dum.requestFocus();
        }
        hideKeyboard();
	}	
	
	private TextWatcher twSearchField = new TextWatcher() {
		public void afterTextChanged(Editable arg0) {}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		// The cancel button shows only while there is text; emptying the field also drops focus.
		// Every change re-filters both lists.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String txt = "";
			if (s != null) {
				txt = s.toString();
			}
			Button btn = (Button)findViewById(R.id.cal_cancelSearch);
			boolean hasdata = Var.notEmptyNotNull(txt);
			if (btn != null) {
				btn.setVisibility(hasdata ? View.VISIBLE : View.GONE);
			}
			if (!hasdata) {
				moveFocustoDummySection();
			}
			searchItems(txt);
		}
	};

	/**
	 * Filters both adapters whatever list is visible, so switching lists keeps the same search.
	 * ArrayAdapter's built-in filter matches item toString() values, which for subgroups is the
	 * name without the count suffix.
	 */
	private void searchItems(String searchStr) {
		ListView    mlV  = getMemberListView ();
		ListView    glV  = getSubGroupListView();
		boolean hasdata = Var.notEmptyNotNull(searchStr);
		
		if (mlV != null) {
			SelectMemberListAdapter smlA = getMemberListAdapter();
			if (hasdata) {
				smlA.getFilter().filter(searchStr);
			} else {
				smlA.getFilter().filter("");
			}
		}
		if (glV != null) {
			SelectSubGroupListAdapter ssglA = getSubGroupListAdapter();
			if (hasdata) {
				ssglA.getFilter().filter(searchStr);
			} else {
				ssglA.getFilter().filter("");
			}
		}
    }
	
    /**
     * Bit flags tested with AND; only ViewRoster and ManageMembers are used here, together, in
     * getCanManageMembers.
     */
    public static final class AdminPermissions {
    	public static final int ViewMobileNumbers =        1;
    	public static final int ViewEmailAddresses =       2;
    	public static final int ViewRoster =             128;
    	public static final int ManageMembers =         2048;
    	public static final int ManageGroup =         262144;
    	public static final int DeleteGroup =        8388608;
    	public static final int ManageRoles =        4194304;
    	public static final int IsOrganizer =          524288;
    }

    @Override
    protected void handleGroupChanged() {
    	super.handleGroupChanged();
    	
    	if (isStandalone) {
    		initUI(false);
    	}
    }

    @Override
    protected void onAppMenuOpening() {
    	findViewById(R.id.members_tutorial).setVisibility(View.INVISIBLE);
    }

    //===================================================================================
    class SelectSubGroupListAdapter extends ArrayAdapter<SubGroupItem> {
        /**
         * sgiAL holds every subgroup in sorted order and is not affected by filtering, so bulk
         * updates reach hidden rows too. map_gid_ctv caches one row view per subgroup id.
         */
        ArrayList<SubGroupItem>   sgiAL = new ArrayList<SubGroupItem>();
        HashMap<String, CheckedTextView> map_gid_ctv = new HashMap<String, CheckedTextView>();
        Context lAcontext;
        ListView listV;

        /**
         * The adapter installs itself on the list. The ListView's own text filter is turned off
         * because filtering is driven by searchItems.
         */
        public SelectSubGroupListAdapter(Context context, ListView listV, HashSet<String> chosenMember, CharSequence[] subgIds, HashMap<String, String>map_subid_name, HashMap<String, HashSet<String>>map_subid_users) {
            super(context, android.R.id.text1);
            setupSelectItems(chosenMember, subgIds, map_subid_name, map_subid_users);
            this.lAcontext = context;
            this.listV     = listV;
            this.listV.setTextFilterEnabled(false);
        	this.listV.setAdapter(this);
        }
        
        /**
         * Builds rows sorted by lowercase name, giving each subgroup its user set. Each pre-chosen
         * member then bumps the count of every subgroup containing it. Example: subgroup {u1, u2}
         * with both chosen reaches 2 of 2 and starts ticked as "Name (2)".
         */
        private void setupSelectItems(HashSet<String> chosenMember, CharSequence[] subgIds, HashMap<String, String>map_subid_name, HashMap<String, HashSet<String>>map_subid_users) {
            if (subgIds == null || subgIds.length <= 0 || map_subid_name == null || map_subid_name.size() <= 0) {
            	return;
            }
            
            Set<SubGroupItem> sgiSet = new TreeSet<SubGroupItem>();
            for (int i = 0; i < subgIds.length; i ++) {
            	String gId    = subgIds[i].toString();
            	String    gn  = map_subid_name.get(gId);
            	if (Var.notEmpty(gn)) {
                	SubGroupItem sgi = new SubGroupItem(gId, gn, false);
                	if (map_subid_users != null && map_subid_users.size() > 0) {
                		sgi.setUsersSet(map_subid_users.get(gId));
                	}
                	sgiSet.add(sgi);
            	}
            }
            for (SubGroupItem sgi : sgiSet) {
                add(sgi);
                sgiAL.add(sgi);
            }
            if (chosenMember != null && chosenMember.size() > 0) {
            	for (String mem : chosenMember) {
            		updSubGroupItems(mem);
            	}
            }
        }

        public void updSubGroupItems(String userId) {
        	if (sgiAL == null || sgiAL.size() <= 0) {
        		return;
        	}
        	for (SubGroupItem sgi : sgiAL) {
        		sgi.incCount(userId);
        	}
        }
        
        /**
         * setChecked resets each count to the full set size or zero. Only rows whose tick actually
         * flips, and that have been drawn, are refreshed here.
         */
        public void updateAll(boolean checkAll) {
        	for (int i = 0; i < sgiAL.size(); ++ i) {
        		SubGroupItem sgi = sgiAL.get(i);
        		boolean ischecked = sgi.isChecked();
        		sgi.setChecked(checkAll);
        		if (checkAll != ischecked) {
        			CheckedTextView eachctv = map_gid_ctv.get(sgi.getItemId());
        			if (eachctv != null) {
        				eachctv.setText(sgi.getSubGroupName());
			            eachctv.setChecked(sgi.isChecked());
				        eachctv.setCheckMarkDrawable(getCheckBoxDrawable(sgi.isChecked()));
        			}
        		}
        	}
        }
        
        /**
         * Ignores convertView and reuses the cached row per subgroup, found as the grandparent of
         * its checked text view, so that row layout nesting must stay as it is. Standalone rows
         * show no check mark.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            SelectItem  sI = (SelectItem  )getItem(position);
            CheckedTextView ctv = map_gid_ctv.get(sI.getItemId());
            LinearLayout rowLayout;
            if (ctv != null) {
            	rowLayout = (LinearLayout)ctv.getParent().getParent();
            } else {
                LayoutInflater inflater = (LayoutInflater)lAcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowLayout = (LinearLayout)inflater.inflate(R.layout.fragment_cal_share_group_item, parent, false);
                ctv = (CheckedTextView)rowLayout.findViewById(R.id.checkedTextView_grp);
                ctv.setPadding(0, 15, 0, 0);
                TextView    descV = (TextView)rowLayout.findViewById(R.id.shareGrpDetails);
        		if (descV != null) {
        			descV.setVisibility(View.GONE);
        		}
                map_gid_ctv.put(sI.getItemId(), ctv);
            }
            ctv.setText(sI.getItemName());
		    if (isStandalone) {
		    	ctv.setCheckMarkDrawable(null);
		    } else {
		    	ctv.setChecked(sI.isChecked());
		    }
            return rowLayout;
        }
            
        /**
         * Flips the subgroup, applies that state to its users, and adjusts other subgroups only
         * for users whose state really changed. Example: A {u1,u2}, B {u2,u3}, none ticked;
         * tapping A ticks u1, u2, so B goes to 1 of 2 and stays unticked.
         */
        public void updateChoice(int position) {
        	SelectItem sI = (SelectItem)getItem(position);
        	CheckedTextView ctv = map_gid_ctv.get(sI.getItemId()); 
        	
        	if (ctv != null) {
    	        boolean ischecked = sI.isChecked() ? false : true;
        		sI.setChecked(ischecked);
    	        ctv.setChecked(ischecked);
                ctv.setCheckMarkDrawable(getCheckBoxDrawable(ischecked));
                if (sI.isSubGroupItem()) {
                	HashSet<String> userSet = ((SubGroupItem)sI).getUsersSet();
                	if (userSet != null && userSet.size() > 0) {
                		SelectMemberListAdapter memlA = getMemberListAdapter();
                		ArrayList<String> updAL = memlA.updateChoice(userSet, ischecked);
                		if (updAL != null && updAL.size() > 0) {
                        	for (int i = 0; i < sgiAL.size(); ++ i) {
                        		if (sgiAL.get(i) != sI) {
                        			SubGroupItem sgi = sgiAL.get(i);
                        			for (String uId : updAL) {
                        				sgi.updCount(uId, ischecked);
                        			}
                        		}
                        	}
                		}
            		}
                }
            }
        	notifyDataSetChanged();
        }    
        
        /**
         * Called when one member is toggled; each subgroup containing that user moves its count up
         * or down and redraws its row if drawn.
         */
        public void updateChoice(String userId, boolean ischecked) {
        	for (int i = 0; i < sgiAL.size(); ++ i) {
        		SubGroupItem sgi = sgiAL.get(i);
        		boolean numupdated = sgi.updCount(userId, ischecked);
        		if (numupdated) {
                	CheckedTextView eachctv = map_gid_ctv.get(sgi.getItemId());
                	if (eachctv != null) {
                		eachctv.setText(sgi.getSubGroupName());
	        	        eachctv.setChecked(sgi.isChecked());
	                	eachctv.setCheckMarkDrawable(getCheckBoxDrawable(sgi.isChecked()));
        			}
        		}
        	}
        	notifyDataSetChanged();
        }

		@Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    //===================================================================================
    private class SelectItem implements Comparable<Object>{
    	/**
    	 * checked is the row's tick state and itemName its visible label; subclasses rewrite both.
    	 */
    	String  itemId;
    	String  itemName;
    	boolean checked   = false;
    	int     itemType  = 0;
    	//0 is member item
    	//1 is subgroup item
    	public SelectItem(String id, String name, boolean checked) {
    		this.itemId   = id;
    		this.itemName = name;
    		this.checked  = checked;
    	}
    	public String getItemId() {
    		return this.itemId;
    	}
    	public String getItemName() {
    		return this.itemName;
    	}
    	public boolean isChecked() {
    		return this.checked;
    	}
    	public void setChecked(boolean checked) {
    		this.checked = checked;
    	}
    	public boolean isMemberItem() {
    		return this.itemType == 0;
    	}
    	public boolean isSubGroupItem() {
    		return this.itemType == 1;
    	}
    	/**
    	 * Used as the row text for the adapter's filter, so members are matched by display name.
    	 */
    	@Override
    	public String toString() {
    		return itemName;
    	}
		/**
		 * Orders by name ignoring case, with null treated as empty; TreeSets built on this order
		 * treat equal names as one element unless the id also decides.
		 */
		public int compareTo(Object that) {
    		String thisName = Var.nullToEmpty(getItemName()).toLowerCase();
    		String thatName = Var.nullToEmpty(((SelectItem)that).getItemName()).toLowerCase();
    		return thisName.compareTo(thatName);
    	}
    }
    /**
     * preferences is a bit set read by the member adapter to choose the alert avatar and the tap
     * toast; avatarParam is appended to the avatar URL.
     */
    private class MemberItem extends SelectItem {
    	private int preferences;
    	private String avatarParam;
    	public MemberItem(String memberId, String memberName, String avatarParam, boolean checkstate, int preferences) {
    		super(memberId, memberName, checkstate);
    		this.itemType      = 0;
    		this.avatarParam   = avatarParam;
    		this.preferences   = preferences;
    	}
    	public String getMemberId() {
    		return itemId;
    	}
    	public String getMemberName() {
    		return itemName;
    	}
    	public String getMemberAvatarParam() {
    		return this.avatarParam;
    	}
    	public int getPreferences() {
    		return preferences;
    	}
    }
    private class SubGroupItem extends SelectItem {
    	/**
    	 * usersSet is the subgroup's user ids, chosenNum how many of them are ticked, and
    	 * itemNameBase the plain name; itemName is the base plus " (count)".
    	 */
    	HashSet<String> usersSet = null;
		int chosenNum = 0;
		String itemNameBase;
		public SubGroupItem(String subgroupId, String subgroupName, boolean checkstate) {
    		super(subgroupId, subgroupName + " (0)", checkstate);
    		this.itemNameBase = subgroupName;
    		this.itemType     = 1;
    	}
    	public String getSubGroupId() {
    		return itemId;
    	}
    	public String getSubGroupName() {
    		return itemName;
    	}
    	/**
    	 * Returns the plain name so search filtering ignores the count suffix.
    	 */
    	public String toString() {
    		return itemNameBase;
    	}
    	@SuppressWarnings("unchecked")
    	public void setUsersSet(HashSet<String> uS) {
    		// Stores a copy, so later changes to the shared map's set don't reach this item; null
    		// becomes an empty set.
    		this.usersSet = (HashSet<String>)(uS == null ? new HashSet<String>() : uS).clone();
    	}
    	public HashSet<String> getUsersSet() {
    		return this.usersSet;
    	}
    	/**
    	 * Ticking counts all users and unticking counts none. With 3 users ticked, the label is
    	 * "Team (3)"; unticked, it is "Team (0)".
    	 */
    	public void setChecked(boolean checked) {
    		this.checked  = checked;
    		this.chosenNum = checked && usersSet != null ? usersSet.size() : 0;
    		this.itemName = this.itemNameBase + " ("+chosenNum+")";
    	}
    	/**
    	 * Returns false when the user isn't in this subgroup. An increment ticks the subgroup once
    	 * the count reaches the set size, and a decrement unticks it unless the count still equals
    	 * that size. Example: size 2, count 1, increment gives 2, ticked.
    	 */
    	public boolean updCount(String userId, boolean inc) {
    		boolean ret = true;
    		if (usersSet != null && usersSet.contains(userId)) {
    			if (inc) {
        			++chosenNum;
        			if (usersSet != null && chosenNum == usersSet.size()) {
        				checked = true;
        			}
        		} else {
        			--chosenNum;
        			if (usersSet == null || chosenNum != usersSet.size()) {
        				checked = false;
        			}
        		}
        		itemName = this.itemNameBase + " ("+chosenNum+")";
    		} else {
    			ret = false;
    		}
    		return ret;
    	}
    	public void incCount(String userId) { updCount(userId, true );}
    	public void decCount(String userId) { updCount(userId, false);}
    }

    //===================================================================================
    class SelectMemberListAdapter extends ArrayAdapter<MemberItem> {
        /**
         * map_gid_ctv caches a row view per member id. map_uid_mem holds every named member plus
         * outsider temp rows and is not narrowed by filtering, so checks and bulk updates cover
         * hidden rows.
         */
        HashMap<String, CheckedTextView> map_gid_ctv   = new HashMap<String, CheckedTextView>();
        HashMap<String, MemberItem     > map_uid_mem   = new HashMap<String, MemberItem>();
        Context lAcontext;
        ListView listV;
		int initialMemberCount = 0;

        public SelectMemberListAdapter(Context context, ListView listV, CharSequence[] userIds, HashMap<String, String>map_uid_name, HashMap<String, String> map_uid_avatarParam, HashMap<String, Integer>map_uid_preferences, HashSet<String> chosenMember) {
            super(context, android.R.id.text1);
            setupSelectItems(userIds, map_uid_name, map_uid_avatarParam, map_uid_preferences, chosenMember);
            this.lAcontext = context;
            this.listV     = listV;
            this.listV.setTextFilterEnabled(false);
        	this.listV.setAdapter(this);
        }
        
        /**
         * Each id must have entries in the preference map, since its value is unboxed to int, and
         * chosenMember must be non-null. The user's own row goes first, the rest follow sorted by
         * name.
         */
        private void setupSelectItems(CharSequence[] userIds, HashMap<String, String>map_uid_name, HashMap<String, String>map_uid_avatarParam, HashMap<String,Integer>map_uid_preferences, HashSet<String> chosenMember) {
        	map_uid_mem              = new HashMap<String, MemberItem>();
            if (userIds == null || userIds.length <= 0 || map_uid_name == null || map_uid_name.size() <= 0) {
                return; //default place holder
            }
            
            // Sorted by lowercase name, with the id breaking ties so members sharing a name each
            // keep a row. map_uid_mem still holds every id with a name.
            Set<MemberItem> memiSet = new TreeSet<MemberItem>(new Comparator<MemberItem>() {
            	public int compare(MemberItem a, MemberItem b) {
            		int c = a.compareTo(b);
            		return c != 0 ? c : Var.nullToEmpty(a.getItemId()).compareTo(Var.nullToEmpty(b.getItemId()));
            	}
            });
            for (int i = 0; i < userIds.length; i ++) {
            	String uId = userIds[i].toString();
            	String    un = map_uid_name.get(uId);
            	String    ua = map_uid_avatarParam.get(uId);
            	int       up = map_uid_preferences.get(uId);
            	boolean chosen = chosenMember.contains(uId);
            	if (Var.notEmpty(un)) {
	            	MemberItem memi = new MemberItem(uId, un, ua, chosen, up);
					map_uid_mem.put(uId, memi);
					memiSet.add(memi);
            	}
            }
            confirmMyUserId();
			MemberItem mymemi = Var.notEmptyNotNull(myUserId) ? map_uid_mem.get(myUserId) : null;
			boolean setmyselftop = false;
			if (mymemi != null) {
				setmyselftop = true;
                add(mymemi);
			}
			for (MemberItem memi : memiSet) {
				if (setmyselftop && memi.getItemId().equals(myUserId)) {
					continue;
				}
                add(memi);
			}
			initialMemberCount = getCount();
        }
        
        public boolean alreadyInList(String uname) {
        	return findMeInOutsider(uname) >= 0;
        }

        public int findMeInOutsider(String uname) {
        	if (Var.notEmptyNotNull(uname) && getCount() > 0) {
            	for (int i = 0; i < getCount(); ++ i) {
            		MemberItem mi = getItem(i);
            		if (mi != null && uname.equals(mi.getMemberName())) {
            			return i;
            		}
                }
        	}
        	return -1;
        }

        /**
         * Outsider rows get a database temporary id, start ticked and carry preferences 0 with no
         * avatar. They are appended after the sorted members rather than inserted in order.
         */
        public String addNewMember(String uname) {
			String   tmpId = SelreRoDatabase.getTempId();
			MemberItem memi = new MemberItem(tmpId, uname, null , true, 0);
			map_uid_mem.put(tmpId, memi);
			add(memi);
			notifyDataSetChanged();
			return tmpId;
        }
        
		@Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Rows are cached per member id as in the subgroup adapter. The avatar is set only when a
         * row is first built. Preference bit 0x8 or 0x800 shows the alert image; otherwise, with
         * avatarParam "p" for id "u1", the URL path is "/services/avatars/u1?w=-87&h=-87&d=p". No
         * image is requested without avatarParam.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
    		SelectItem  sI = (SelectItem  )getItem(position);
    		CheckedTextView ctv = map_gid_ctv.get(sI.getItemId());
    		LinearLayout rowLayout;
    		
    		if (ctv != null) {
    			rowLayout = (LinearLayout)ctv.getParent().getParent();
    		} else {
                LayoutInflater inflater = (LayoutInflater)lAcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowLayout = (LinearLayout)inflater.inflate(R.layout.fragment_cal_share_group_item, parent, false);
                ctv = (CheckedTextView)rowLayout.findViewById(R.id.checkedTextView_grp);
                ctv.setPadding(0, 15, 0, 0);

                map_gid_ctv.put(sI.getItemId(), ctv);

    			TextView    descV = (TextView)rowLayout.findViewById(R.id.shareGrpDetails);
    			if (descV != null) {
    				descV.setVisibility(View.GONE);
    			}
                
        		LinearLayout   rowIconHolder = (LinearLayout) rowLayout.findViewById(R.id.groupItemIconHolder);
            	WebImageView             imageView = (WebImageView      ) rowLayout.findViewById(R.id.groupItemIcon);
            	if (rowIconHolder != null && imageView != null && sI.isMemberItem()) {
            		rowIconHolder.setVisibility(View.VISIBLE);
					imageView.setLoadingDrawable(R.drawable.personal_image);
            		MemberItem mI = (MemberItem)sI;
                	int preferences      = mI.getPreferences();
                	if ((preferences & 0x8) != 0
                			|| (preferences & 0x800) != 0) {
						imageView.setLoadingDrawable(R.drawable.personal_image_alert);
					} else {
						String avatarParam = mI.getMemberAvatarParam();
						String url = "/services/avatars/"+sI.getItemId()+"?w=-87&h=-87";
						if (Var.notEmpty(avatarParam)) {
							url += ("&d="+avatarParam);
							imageView.setImageUrl(MainActivity.getServerPrefix()+url);
						}
					}

        		}
    		}
    		ctv.setText(sI.getItemName());
		    if (isStandalone) {
		    	ctv.setCheckMarkDrawable(null);
		    } else {
		    	ctv.setChecked(sI.isChecked());
		    }
		    
            return rowLayout;
        }

        /**
         * Checks every member including outsiders and filtered-out rows; an empty adapter counts
         * as all ticked.
         */
        public boolean checkedAll() {
	    	Set<String> uids = map_uid_mem.keySet();
	    	for (String uid : uids) {
	    		MemberItem mi = map_uid_mem.get(uid);
	    		if (mi != null && !mi.isChecked()) {
	    			return false;
	    		}
		    }
	    	return true;
        }
        
        /**
         * Model items always change; only rows already drawn are redrawn here, and getView picks
         * up the rest later.
         */
        public void updateAll(boolean checkAll) {
    		if (map_uid_mem == null || map_uid_mem.size() <= 0) {
    			return;
    		}
    		Set<String> uids = map_uid_mem.keySet();
    		for (String uid : uids) {
    				MemberItem mi = map_uid_mem.get(uid);
    				if (mi.isChecked() != checkAll) {
		    			mi.setChecked(checkAll);
	            	    CheckedTextView memctv = map_gid_ctv.get(uid);
		            	if (memctv != null) {
		    		        memctv.setChecked(checkAll);
		    		        memctv.setCheckMarkDrawable(getCheckBoxDrawable(checkAll));
            			}
    				}
    		}
        }

        /**
         * In standalone mode nothing toggles, but a tap still shows the toast for a flagged
         * member. Bit 0x8 takes precedence over 0x800 when both are set.
         */
        public void updateChoice(int position) {
        	SelectItem sI = (SelectItem)getItem(position);
    		
        	CheckedTextView ctv = map_gid_ctv.get(sI.getItemId());
        	if (ctv != null) {
	    		if (!isStandalone) {
		    		boolean z = sI.isChecked() ? false : true;
		    		sI.setChecked(z);
		    		ctv.setChecked(z);
		            ctv.setCheckMarkDrawable(getCheckBoxDrawable(z));
		            SelectSubGroupListAdapter sublA = getSubGroupListAdapter();
		        	if (sublA != null) {
			    		String uId = sI.getItemId();
			    		sublA.updateChoice(uId, z);
	            	}
	    		}
	            int preferences = ((MemberItem)sI).getPreferences();
	            if ((preferences & 0x8) != 0) {
	            	Toast.makeText(lAcontext, getString(R.string.gm_S_INVITED_NOT_ACCEPTED), Toast.LENGTH_LONG).show();
	            } else if((preferences & 0x800) != 0) {
	            	Toast.makeText(lAcontext, getString(R.string.gm_S_PENDING_MEMBER    ), Toast.LENGTH_LONG).show();
	            }
           	}
        }
        
        /**
         * Returns the ids whose tick state actually changed, for the caller to adjust other
         * subgroups. Ids missing from the model are skipped for the model but their cached row is
         * still updated.
         */
        public ArrayList<String> updateChoice(HashSet<String> userSet, boolean ischecked) {
        	ArrayList<String> updAL = new ArrayList<String>();
        	for (String uId : userSet) {
        		MemberItem memi = map_uid_mem.get(uId);
        		if (memi != null) {
        			boolean prevChecked = memi.isChecked();
        			if (prevChecked != ischecked) {
        				updAL.add(uId);        
        			}
        			memi.setChecked(ischecked);
        		}
                CheckedTextView memctv = map_gid_ctv.get(uId);
            	if (memctv != null) {
    		        memctv.setChecked(ischecked);
    		        memctv.setCheckMarkDrawable(getCheckBoxDrawable(ischecked));
            	}
    		}
        	return updAL;
        }
        
        /**
         * Walks map_uid_mem, so rows hidden by a search filter count too. Includes outsider rows,
         * which carry temporary ids. The save handler moves those into the outsider list.
         */
        public HashSet<String> collectChecked() {
    		HashSet<String> chosenMember = new HashSet<String>();
    		for (MemberItem sI : map_uid_mem.values()){
    			if (sI != null && sI.isChecked() && sI.isMemberItem()) {
    				chosenMember.add(sI.getItemId());
    			}
    		}
    		return chosenMember;
        }
    }
    
    //===================================================================================
    private class PhoneInfo extends ItemInfo {
        
        /**
         * Phone entries use the contact type ints from ContactsContract Phone to pick a label.
         */
        public PhoneInfo(String phoneId, int phoneType, String customLabel) {
            super(phoneId, phoneType, customLabel);
        }

        @Override
        public boolean hasData() {
            return Var.notEmpty(itemId);
        }

        public String getPhoneNumber() {
            return itemId;
        }

        public int getPhoneType() {
            return itemType;
        }

        @Override
        public String getTypeString() {
            // Home, mobile and work get fixed labels. Any other type uses the custom label when
            // one was given, else the generic other label.
            int resId = R.string.Share_S_LABEL_OTHER;
            switch (itemType) {
                case Phone.TYPE_HOME:
                    resId = R.string.Share_S_LABEL_HOME;
                    break;

                case Phone.TYPE_MOBILE:
                    resId = R.string.Share_S_LABEL_MOBILE;
                    break;

                case Phone.TYPE_WORK:
                    resId = R.string.Share_S_LABEL_WORK;
                    break;

                default:
                    if (Var.notEmptyNotNull(customLabel)) {
                        resId = -1;
                    }
                    break;
            }
            return resId < 0 ? customLabel : getString(resId);
        }
    }

    /**
     * Email entry for the chooser; its label is the address followed by the type in parentheses
     * when a type label exists.
     */
    private class EmailInfo extends ItemInfo {
        
        public EmailInfo(String emailId, int emailType, String customLabel) {
            super(emailId, emailType, customLabel);
        }
        
        public String getEmail() {
            return itemId;
        }

        public int getEmailType() {
            return itemType;
        }

        @Override
        public boolean isEmaiInfo() {
            return true;
        }

        @Override
        public String getLabelStr() {
            String typeStr = getTypeString();
            String retStr = getEmail();
            if(Var.notEmpty(typeStr))
                retStr += " (" + typeStr + ")";
            return retStr;
        }

        @Override
        public String getTypeString() {
            // Unknown email types fall back to the custom label, or to "" so the chooser shows the
            // bare address.
            int resId = -1;
            switch (itemType) {
                case Email.TYPE_HOME:
                    resId = R.string.Share_S_LABEL_HOME;
                    break;

                case Email.TYPE_MOBILE:
                    resId = R.string.Share_S_LABEL_MOBILE;
                    break;

                case Email.TYPE_WORK:
                    resId = R.string.Share_S_LABEL_WORK;
                    break;
            }
            return resId < 0 ? Var.nullToEmpty(customLabel) : getString(resId);
        }
    }

    /**
     * Base for chooser entries: itemId is the address or number and itemType a contacts type int.
     * customLabel stays "" unless a non-empty one is passed.
     */
    private class ItemInfo{
        String itemId = null;
        int itemType = Email.TYPE_WORK;
        String  customLabel = "";
        
        public ItemInfo(String itemId, int itemType, String customLabel){
            this.itemId = itemId;
            this.itemType = itemType;
            if(Var.notEmptyNotNull(customLabel)){
                this.customLabel = customLabel;
            }
        }

        public boolean hasData() {
            return Var.notEmpty(itemId);
        }

        public String getId(){ return this.itemId;}
        public int getType(){ return this.itemType;}
        public String getTypeString(){ return "";}
        public boolean isEmaiInfo(){ return false;}

        /**
         * The base type string is empty, so a plain ItemInfo shows its id alone; subclasses add "
         * (type)" when they return a label.
         */
        public String getLabelStr(){
            String typeStr = getTypeString();
            String retStr = getId();
            if(Var.notEmpty(typeStr))
                retStr += " (" + typeStr + ")";
            return retStr;
        }
    }

    /**
     * Assigned in initUI; resetSearchField uses it without a null check, so it relies on initUI
     * having run.
     */
    TextView searchV;
}
