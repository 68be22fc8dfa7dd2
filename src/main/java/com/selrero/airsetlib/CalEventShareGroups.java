/*
 * Runs the screen where a user picks which groups a calendar event is shared with, and whether its
 * details are hidden behind a share-as subject and note. initUI reads all its inputs from the
 * launching intent's extras, builds the checkable group list and fills the fields. When a refresh
 * broadcast arrives, buildStandaloneBundle rebuilds those same extras from the database and initUI
 * runs again. Each row tap, checkbox tap or debounced text edit calls updateButtonLabels, which
 * enables Save and turns Back into Cancel only while something differs from the loaded values.
 * Save returns the new share set and share-as fields as result extras, flagged with upd, only when
 * it finds a change.
 */
package com.selrero.airsetlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.yelp.android.webimageview.WebImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class CalEventShareGroups extends CalEventBase {
	
	View calEventView;
	Button mBackButton, mSaveButton;
	/**
	 * Set by checkIsDirty; drives whether Save is enabled and whether the back button reads Back
	 * or Cancel.
	 */
	boolean isDirty;
	String eventId;
	/**
	 * Group ids the event was shared with when the screen loaded; Save compares the checked rows
	 * against this set.
	 */
	HashSet<String> origShare;
	/**
	 * Copy of hideDetailsFlag taken in initUI, so a toggle of the hide-details box counts as a
	 * change.
	 */
	boolean org_hideDetailsFlag;
	
	/**
	 * Rebuilds the screen from the database on each refresh broadcast; it is registered only
	 * between onStart and onStop.
	 */
	private BroadcastReceiver mHandleRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    redrawUI();
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		registerReceiver(mHandleRefreshReceiver, new IntentFilter("com.selrero.airsetlib.REFRESH_AFTER_DB_UPDATE"));
	}
	
	@Override
	public void onStop() {
		// Unregisters through context, which onCreate sets to this activity, pairing with the
		// registration in onStart.
		context.unregisterReceiver(mHandleRefreshReceiver);
		super.onStop();
	}
	
/**
 * Produces a bundle with the keys initUI reads, built from the database instead of the caller, and
 * relies on eventId already set by an earlier initUI. When eventId is empty or the null id, the
 * event lookup is skipped, so origGid stays the current group and isPrivate stays false.
 */
private Bundle buildStandaloneBundle() {
		
		String curgroupId = getGroupId();
		String groupId = getGroupId();
		boolean isPrivate = false;
		
		confirmDatabase();
		Cursor cursor = null;
		try {

			if (Var.notEmptyNotNull(eventId) && !eventId.equals(CalEvent.NULL_ID)) {
				cursor = CalEvent.getEventCursor(db, eventId);	
				if (cursor != null) {
					
					CalEvent.ShareAsInfo shareAsInfo = CalEvent.getEventShareAsInfo(db, cursor, curgroupId);
					// find out if the event is private to me
					int priv = cursor.getInt(cursor.getColumnIndexOrThrow("IsPrivate"));
					// if this is private, and not shared, to me.
					if (priv>0 && shareAsInfo==null) {
						isPrivate = true;
					} else {
						isPrivate = false;
					}
					
					// get original gid and original groupname
					groupId = cursor.getString(cursor.getColumnIndexOrThrow("GroupId"));
					String groupNameStr = null;
					Cursor groupCursor = null;
					try {
						groupCursor = SelreRoDatabase.getGroupCursor(db, groupId);
						if (groupCursor!=null) {
							groupNameStr = SelreRoDatabase.getGroupNameOrAlias(db, groupCursor);
						}
					} finally {
						// Closed in finally even if the name lookup throws; the event cursor is
						// closed the same way below.
						if (groupCursor!=null) {
							groupCursor.close();
						}
					}
					
					// A group with no row or an empty name falls back to the generic
					// shared-from-other label.
					if (Var.emptyOrNull(groupNameStr)) {
						groupNameStr = getString(R.string.EventsTable_S_LABEL_SHARED_FROM_OTHER);
					}
					
					// gather info
					getShareDetails(cursor, groupNameStr);
				}
			}
			
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
		}
		clearCaches();
		confirmGroupNames();
		
		HashSet<String> shareGids = collectSharedGroups(eventId);
		// The Intent serves only as a builder; its extras become the bundle that redrawUI puts on
		// the current intent.
		Intent intent = new Intent();
		intent.putExtra("id", eventId);
		intent.putExtra("gids", groupIds);
		intent.putExtra("gnmap", map_g_name);
		intent.putExtra("gapmap", map_g_avatarParam);
		intent.putExtra("shared", shareGids);
		intent.putExtra("origGid", groupId);
		intent.putExtra("saSubject", shareSubject);
		intent.putExtra("saNote", shareNote);
		intent.putExtra("hideDetail", hideDetailsFlag);
		intent.putExtra("isPrivate", isPrivate);
		return intent.getExtras();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		inflater = this.getLayoutInflater();
		calEventView = inflater.inflate(R.layout.cal_event_share_group,null);
		setContentView(calEventView);
		calEventView.setOnTouchListener(evTouchScreen);
		((SelreRoLinearLayout)calEventView).setParent(this);
		
		// Must be set before initUI, which hands it to GroupListAdapter for inflating rows; the
		// button handlers also finish through it.
		context = this;
		
		mBackButton  = (Button)this.findViewById(R.id.backButton);
		mBackButton.setOnClickListener(evTapBackButton);
		
		mSaveButton = (Button)this.findViewById(R.id.doneButton);
		mSaveButton.setOnClickListener(evTapSaveButton);
		// Save starts disabled; after load only updateButtonLabels enables it, once checkIsDirty
		// finds a change.
		mSaveButton.setEnabled(false);		
		
		initUI();
		
	}
	
	/**
	 * Replaces the intent's extras and reruns initUI, so everything initUI reads, including the
	 * baselines origShare and org_hideDetailsFlag, is reset to the database state.
	 */
	private void redrawUI() {
		Intent i = getIntent();
		@SuppressWarnings("unused")
		Bundle b = i.getExtras();
		i.replaceExtras(buildStandaloneBundle());
		initUI();
	}
	
	/**
	 * Reads all screen state from the current intent's extras, so it serves both first launch and
	 * refresh. The share-as options need CalEvent.canEditEvent to allow this user: otherwise the
	 * hide-details box is disabled and greyed, and the subject and note section stays hidden even
	 * when details are hidden.
	 */
	private void initUI() {
	
		ListView lvSection = (ListView)this.findViewById(R.id.shareGrpListSection);
			
		Intent i = this.getIntent();
		Bundle b = i.getExtras();
		eventId = b.getString("id");
		CharSequence[] gids = (CharSequence[])b.get("gids");
		HashMap<String, String> map_gid_gn = (HashMap<String, String>)b.get("gnmap");
		HashMap<String, String> map_gid_gap = (HashMap<String, String>)b.get("gapmap");
		origShare = (HashSet<String>)b.get("shared");
		String origGid = b.getString("origGid");
		shareSubject = b.getString("saSubject");
		shareNote = b.getString("saNote");
		hideDetailsFlag = b.getBoolean("hideDetail");
		boolean isPrivate = b.getBoolean("isPrivate", false);
		
		confirmDatabase();
		confirmMyUserId();
		boolean canEditShareAsInfo = CalEvent.canEditEvent(db, eventId, myUserId);
		
		org_hideDetailsFlag = hideDetailsFlag;
		
		LinearLayout messageSection = (LinearLayout)findViewById(R.id.shareGroupMessageSection);
		if (messageSection!=null) {
			messageSection.setVisibility(View.VISIBLE);
			if (isPrivate) {
				TextView msg_private = (TextView)findViewById(R.id.shareGroupMessage2);
				if (msg_private!=null) {
					msg_private.setVisibility(View.VISIBLE);
				}
			}
		}
		
		// The adapter attaches itself to lvSection in its constructor; getMyListAdapter later
		// fetches it back from the list view.
		new GroupListAdapter(context, lvSection, gids, map_gid_gn, map_gid_gap, origShare, origGid);
		
		lvSection.setOnItemClickListener(evItemClick);
		
		CheckedTextView hideDetailsView = (CheckedTextView)this.findViewById(R.id.checkedTextView_hideDetails);
		hideDetailsView.setChecked(hideDetailsFlag);
		
		hideDetailsView.setEnabled(canEditShareAsInfo);
		hideDetailsView.setTextColor(getResources().getColor(canEditShareAsInfo==true?R.color.content_text:R.color.content_text_light));
		
		LinearLayout shareAsSection = (LinearLayout)findViewById(R.id.shareAsSection);		
		shareAsSection.setVisibility(hideDetailsFlag && canEditShareAsInfo?View.VISIBLE:View.GONE);
		
		hideDetailsView.setOnClickListener(evCheckHideDetails);
		
		EditText subjectV = (EditText)findViewById(R.id.shareSubject);
		// Fields are filled only with non-empty text, and the watchers are attached afterwards, so
		// on first load filling them schedules no label update.
		if (Var.notEmpty(shareSubject)) {
			subjectV.setText(shareSubject);
		}
		EditText notesV = (EditText)findViewById(R.id.shareNotes);
		if (Var.notEmpty(shareNote)) {
			notesV.setText(shareNote);
		}
		
		
		subjectV.addTextChangedListener(evTextWatcher);
		notesV.addTextChangedListener(evTextWatcher);
		
	}
	
	private ListView getMyListView() {
		return (ListView)this.findViewById(R.id.shareGrpListSection);
	}
	
	/**
	 * Returns null when the list's adapter cannot be cast to GroupListAdapter.
	 */
	private GroupListAdapter getMyListAdapter() {
		GroupListAdapter adapter = null;
		try {
			adapter = (GroupListAdapter)getMyListView().getAdapter();	
		} catch (Exception e) {
			// ignore				
		}
		return adapter;
	}
	
	/**
	 * Stores the checkbox state as hideDetailsFlag, the value Save returns, and shows the subject
	 * and note section only while it is true.
	 */
	private void showShareAsSection(boolean showFlag) {
		hideDetailsFlag = showFlag;
		LinearLayout shareAsSection = (LinearLayout)findViewById(R.id.shareAsSection);
		shareAsSection.setVisibility(hideDetailsFlag?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Treats null as empty on both sides: a null loaded subject and an empty field count as
	 * unchanged, while loaded "Lunch" against typed "Lunch " counts as changed.
	 */
	private boolean updateCheckWithShareDetails(String newSub, String newNote) {
		
		String compShareSubject = shareSubject==null?"":shareSubject;
		String compShareNote = shareNote==null?"":shareNote;
		
		newNote = (newNote==null?"":newNote);
		newSub = (newSub==null?"":newSub);
		
		return (!newSub.equals(compShareSubject) || !newNote.equals(compShareNote));
		
	}
	
	/**
	 * Differing sizes mean a change; with equal sizes, any new id missing from origShare means a
	 * change. For example {a, b} against {a, c} returns true, and {a, b} against {b, a} returns
	 * false.
	 */
	private boolean updateCheck(HashSet<String> origShare, HashSet<String> newShare) {
		
		if (origShare.size() != newShare.size()) {
			return true;
		}
		
		for (String newS: newShare) {
			if (!origShare.contains(newS)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Combines three tests: the hide-details box against its loaded value, any row whose check
	 * state differs from its loaded state, and the subject or note text. Unlike Save, the row test
	 * uses the per-item updated flags, not a comparison of id sets.
	 */
	private void checkIsDirty() {

		GroupListAdapter glA = getMyListAdapter();
		boolean isupdated = glA.updateCheck();
		
		EditText subjectV = (EditText)findViewById(R.id.shareSubject);
		EditText notesV = (EditText)findViewById(R.id.shareNotes);		
		String newSub = "";
		try {
			// Concatenating with an empty string turns the Editable into a String; if reading the
			// field throws, the value stays empty.
			newSub = newSub + subjectV.getText();
		} catch (Exception e) {
		}
		String newNote = "";
		try {
			newNote = newNote + notesV.getText();
		} catch (Exception e) {			
		}
		isDirty = (hideDetailsFlag != org_hideDetailsFlag)
			|| isupdated 
			|| updateCheckWithShareDetails(newSub, newNote);
		
	}
	
	public void updateButtonLabels() {
		checkIsDirty();
		mSaveButton.setEnabled(isDirty);
		mBackButton.setText(isDirty?R.string.EventsTable_S_LABEL_CANCEL:R.string.EventsTable_S_LABEL_BACK);
	}
	
	/**
	 * Returns RESULT_OK with no extras, the same shape Save returns when nothing changed, so only
	 * the upd extra tells the caller a change was made.
	 */
	private View.OnClickListener evTapBackButton = new View.OnClickListener() {
		public void onClick(View v) {
			  Intent resultIntent = new Intent();
	          context.setResult(RESULT_OK, resultIntent);
	          context.finish();
		}
	};
	
	/**
	 * Recomputes the change test by comparing sets of checked ids instead of reading isDirty.
	 */
	private View.OnClickListener evTapSaveButton = new View.OnClickListener() {
		public void onClick(View v) {
			
			GroupListAdapter glA = getMyListAdapter();
			// collectChecked leaves out the event's original group, whose row is always shown
			// checked and cannot be toggled.
			HashSet<String> newShare = glA.collectChecked();
			
			// Null sets become empty ones so updateCheck can compare sizes.
			if (origShare==null) {
				origShare = new HashSet<String>();
			}
			if (newShare==null) {
				newShare = new HashSet<String>();
			}
			
			EditText subjectV = (EditText)findViewById(R.id.shareSubject);
			EditText notesV = (EditText)findViewById(R.id.shareNotes);		
			String newSub = "";
			try {
				newSub = newSub + subjectV.getText();
			} catch (Exception e) {
			}
			String newNote = "";
			try {
				newNote = newNote + notesV.getText();
			} catch (Exception e) {			
			}
			
			boolean isUpdated = (hideDetailsFlag != org_hideDetailsFlag)
			|| updateCheck(origShare, newShare)
			|| updateCheckWithShareDetails(newSub, newNote);
			
			Intent resultIntent = new Intent();
		
			// Without a change no extras are added at all, so upd is absent rather than false.
			if (isUpdated) {
				resultIntent.putExtra("upd", true);
				resultIntent.putExtra("shareAction", ShareGroup);
				resultIntent.putExtra("id", eventId);
				resultIntent.putExtra("shared", newShare);
				resultIntent.putExtra("saSubject", newSub);
				resultIntent.putExtra("saNote", newNote);
				resultIntent.putExtra("hideDetail", hideDetailsFlag);
			}
			
			context.setResult(RESULT_OK, resultIntent);
			context.finish();
		}
	};
	
	/**
	 * A CheckedTextView does not toggle on click, so the handler flips the state itself and swaps
	 * the drawable before recomputing the buttons.
	 */
	private View.OnClickListener evCheckHideDetails = new View.OnClickListener() {
		public void onClick(final View v) {
			final CheckedTextView ctv = (CheckedTextView)v;
			boolean isChecked = ctv.isChecked()?false:true;
			ctv.setChecked(isChecked);
			ctv.setCompoundDrawablesWithIntrinsicBounds(getCheckBoxDrawable(isChecked), null, null, null);
			showShareAsSection(isChecked);
			updateButtonLabels();
		}
	};
	
	/**
	 * Row taps update the buttons at once; only text edits go through the one-second delay.
	 */
	private AdapterView.OnItemClickListener evItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(final AdapterView<?> parent, View v, final int position, long id) {
             GroupListAdapter rlA = (GroupListAdapter)((ListView)parent).getAdapter();
             rlA.updateChoice(position);
             hideKeyboard();
             updateButtonLabels();
		}
        
    };
    
    /**
     * Each change cancels the pending task and its timer and schedules a fresh one 1000 ms ahead.
     * For example, three characters typed 300 ms apart trigger a single update about 1000 ms after
     * the third.
     */
    private TextWatcher evTextWatcher = new TextWatcher() {
    	public void afterTextChanged(Editable s) {}
    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    	public void onTextChanged(CharSequence s, int start, int before, int count) {
    		try {
    			if (timerTask!=null) {
    				timerTask.cancel();
    			}
    			if (textChangedTimer!=null) {
    				try {
    					textChangedTimer.cancel();
    					textChangedTimer.purge();
    				} catch (Exception e) {}
    			}
    			// A cancelled Timer cannot schedule further tasks, so a new one is made each time.
    			textChangedTimer = new Timer();
    			timerTask = new TextChangedTimerTask();    			
    			textChangedTimer.schedule(timerTask, 1000);
    		} catch (Exception e) {}
    	}
    };
    
    Timer textChangedTimer = null;
    TimerTask timerTask = null;
	
    
    /**
     * 
     * Adapter to handle the GROUP list.
     * 
     * 
     */
	class GroupListAdapter extends ArrayAdapter<ShareGroupItem> {
		
		Context lAcontext;
		ListView listV;
		/**
		 * One CheckedTextView per group id, created when its row is first drawn; updateChoice
		 * finds rows here and changes nothing for a group whose row has not been drawn.
		 */
		HashMap<String, CheckedTextView> map_gid_ctv;
		/**
		 * The event's own group: its row is drawn checked and disabled, and collectChecked skips
		 * it.
		 */
		String origGid;
		
		/**
		 * Builds the items, then sets itself as listV's adapter, so constructing it is enough to
		 * fill the list.
		 */
		public GroupListAdapter(Context context, ListView listV, CharSequence[] gids, HashMap<String, String> map_gid_gn, HashMap<String, String> map_gid_gap, HashSet<String> sharedGP, String originalGid) {
			
			super(context, android.R.id.text1);
			
			map_gid_ctv = new HashMap<String, CheckedTextView>();
			
			// load the items
			setupShareGroupItems(gids, map_gid_gn, map_gid_gap, sharedGP);
			
			lAcontext = context;
			this.listV = listV;
			this.origGid = originalGid;
			
			// Assign adapter to ListView
			this.listV.setAdapter(this);
			
		}
		
		/**
		 * Adds items in gids order and skips ids with no or an empty name; an item starts checked
		 * when sharedGP contains its id. An empty gids adds nothing.
		 */
		private void setupShareGroupItems(CharSequence[] gids, HashMap<String, String> map_gid_gn, HashMap<String, String> map_gid_gap, HashSet<String> sharedGP) {
			
			if (!Var.isEmpty(gids)) {
				for (int i=0;i<gids.length;i++) {
					String gid = gids[i].toString();
					String gn = map_gid_gn.get(gid);
					String gap = map_gid_gap.get(gid);
					boolean shared = sharedGP.contains(gid);
					
					if (Var.notEmpty(gn)) {
						this.add(new ShareGroupItem(gid, gn, gap, shared));	
					}
				}
			} 
		}
		
		/**
		 * Keeps one row per group id instead of reusing convertView: the cached CheckedTextView's
		 * grandparent is taken as the row layout, so the item layout must keep that nesting. Icons
		 * are set only when a row is first built.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ShareGroupItem gI = getItem(position);
			LinearLayout rowLayout;
			CheckedTextView ctv = map_gid_ctv.get(gI.getGroupId());
			
			if (ctv!=null) {
				rowLayout = (LinearLayout)ctv.getParent().getParent();
			} else {
				LayoutInflater inflater = (LayoutInflater)lAcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowLayout = (LinearLayout)inflater.inflate(R.layout.fragment_cal_share_group_item, parent, false);
				ctv = (CheckedTextView)rowLayout.findViewById(R.id.checkedTextView_grp);
				
				LinearLayout rowIconHolder = (LinearLayout)rowLayout.findViewById(R.id.groupItemIconHolder);
				final WebImageView imageView = (WebImageView)rowLayout.findViewById(R.id.groupItemIcon);
				if (rowIconHolder!=null && imageView!=null) {
					rowIconHolder.setVisibility(View.VISIBLE);
					
					// The personal group uses the personal image and every other group the group
					// image, as the placeholder while a remote avatar loads, or as the image
					// itself when there is no avatar parameter.
					final boolean isPcc = gI.getGroupId().equals(SelreRoDatabase.personalGroupId);
					final int defaultImageId = R.drawable.group_image;
					final int defaultImageIdPermission = R.drawable.personal_image;
					
					if (Var.notEmpty(gI.getAvatarParam())) {
						if (isPcc) {
							imageView.setLoadingDrawable(defaultImageIdPermission);
						} else {
							imageView.setLoadingDrawable(defaultImageId);
						}
						// A relative path built from the group id and avatar parameter, prefixed
						// with the server address before loading.
						final String url = "/services/images/group/" + gI.getGroupId() + "?w=-87&h=-87&d=" + gI.getAvatarParam();
						imageView.setImageUrl( MainActivity.getServerPrefix() + url );
					} else {
						if (isPcc) {
							imageView.setImageResource(defaultImageIdPermission);
						} else {
							imageView.setImageResource(defaultImageId);
						}
					}
				}
				
				this.map_gid_ctv.put(gI.getGroupId(), ctv);
			}
			
			// The origin group's row is forced checked and disabled whatever its item state, and
			// only that row shows the details text.
			boolean thisisOrigGid = gI.getGroupId().equals(origGid);
			
			ctv.setText(gI.getGroupName());
			ctv.setChecked(gI.isChecked() || thisisOrigGid);
			ctv.setEnabled(!thisisOrigGid);
			
			TextView descV = (TextView)rowLayout.findViewById(R.id.shareGrpDetails);
			if (descV!=null) {
				descV.setVisibility(thisisOrigGid ? View.VISIBLE : View.GONE);
			}
			
			return rowLayout;
		}
		
		/**
		 * Flips the item and its check view together; setChecked also flips the item's updated
		 * flag.
		 */
		public void updateChoice(int position) {
			ShareGroupItem gI;
			gI = getItem(position);
			CheckedTextView ctv = this.map_gid_ctv.get(gI.getGroupId());
			if (ctv!=null) {
				boolean z = gI.isChecked() ? false : true;
				gI.setChecked(z);
				ctv.setChecked(z);
				ctv.setCheckMarkDrawable(getCheckBoxDrawable(z));
			}
		}
		
		/**
		 * Returns ids of checked rows other than the origin group; the set may be empty.
		 */
		public HashSet<String> collectChecked() {
			ShareGroupItem gI;
			
			HashSet<String> tobeshared = new HashSet<String>();
			for (int i=0;i<getCount();i++) {
				gI = getItem(i);
				if (gI!=null && gI.isChecked() && !gI.getGroupId().equals(origGid)) {
					tobeshared.add(gI.getGroupId());
				}
			}
			
			return tobeshared;
		}
		
		public boolean updateCheck() {
		
			// any updated?
			ShareGroupItem gI;
			for (int i=0;i<getCount();i++) {
				gI = getItem(i);
				if (gI.isUpdated()) {
					return true;
				}
			}
		
			return false;
		}
		
	}
	
	/**
	 * 
	 * Each row of the GROUP list
	 * 
	 *
	 */
	private class ShareGroupItem {
		
		String groupId;
		String groupName;
		String avatarParam;
		boolean checked = false;
		boolean updated = false;
		
		public ShareGroupItem(String groupId, String groupName, String avatarParam, boolean checked) {
			this.groupId = groupId;
			this.groupName = groupName;
			this.avatarParam = avatarParam;
			this.checked = checked;
		}
		
		public String getGroupId() { return groupId; }
		
		public String getGroupName() { return groupName;	}    
		
		public String getAvatarParam() { return avatarParam; }
		
		public boolean isChecked() { return checked; }
		
		public void setChecked(boolean checked) { 
			this.checked = checked;
			// Each call is a toggle from updateChoice, so flipping updated keeps it true exactly
			// while checked differs from its loaded value: an unchecked row tapped twice gives
			// updated true, then false.
			this.updated = this.updated ? false : true;
		}
		
		public boolean isUpdated() { return updated; }
	}
	
	
	/**
	 * Scheduled by evTextWatcher one second after the latest edit; any exception while posting is
	 * swallowed.
	 */
	class TextChangedTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				// call a runnable on the UI thread because we can't trigger UI updates from a timer thread.
				CalEventShareGroups.this.runOnUiThread(new Runnable() {
					public void run() {
						updateButtonLabels(); 
					}
			   });
			} catch (Exception e) {}
		}
	}
}
