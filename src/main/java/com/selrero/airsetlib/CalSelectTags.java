/*
 * Lets the user tick tags for one event in a searchable list, queue new tag names, and hand the
 * choice back to the calling activity. initUI reads the launching intent's extras (id, tagOrder,
 * tagnameMap, chosenTags, groupId, AllowNew, tmpTags), builds a SelectTagListAdapter over the list
 * view and draws the queued names. A REFRESH_AFTER_DB_UPDATE broadcast, received only between
 * onStart and onStop, rebuilds those extras from the database and runs initUI again. Check state
 * lives in TagItem objects inside the adapter's map_tid_tag, while names from the add dialog live
 * in newTagSet until their label is tapped and the removal confirmed. Save returns the checked tag
 * ids and newTagSet; Back returns no selection.
 */
package com.selrero.airsetlib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CalSelectTags extends CalEventBase {
    
    View calEventView;
  
    //layer 1
    Button mBackButton;
    Button mSaveButton;
    Button mAddNewButton;

    TextView searchV;
    
    boolean allowAddNew = true;
    
    //raw data
    String eventId = null;
    /**
     * Names typed in the add dialog, not tag ids; they are returned as newTags on save. addNewTag
     * ignores names already present, so each name appears at most once. A refresh carries them
     * over as tmpTags.
     */
    ArrayList<String> newTagSet = new ArrayList<String>();

    //calEvent
    HashMap<String, Integer> tagColorMap;
    
    //existing tag names
    Collection<String> tagNameSet;
    
    private BroadcastReceiver mHandleRefreshReceiver = new BroadcastReceiver() {  
          @Override
         public void onReceive(Context context, Intent intent) {
        	  // Rebuilds the whole screen, so check marks changed but not saved are replaced by
        	  // the chosen tags in the rebuilt bundle.
        	  redrawUI();
          }
       };
    
    @Override
    public void onStart(){super.onStart(); 
    	// Paired with the unregister in onStop, so refreshes only reach the screen while it is
    	// started.
    	registerReceiver(mHandleRefreshReceiver, new IntentFilter("com.selrero.airsetlib.REFRESH_AFTER_DB_UPDATE"));
      }
    @Override
    public void onStop(){ context.unregisterReceiver(mHandleRefreshReceiver);
    super.onStop(); }

    
    /**
     * Produces the same extras the launching intent carries. The event is read only when eventId
     * is set and is not CalEvent.NULL_ID; otherwise getTagsRef gets a null cursor. The finally
     * block closes the cursor even if getTagsRef throws. AllowNew is false here, so after a
     * refresh the add button is hidden, while tmpTags passes the current newTagSet along so queued
     * names survive.
     */
    private Bundle buildStandaloneBundle(){
    	//build the local bundle to data, eventId, etc.
    	String groupId = getGroupId();
    	confirmDatabase();
    	Cursor cursor = null;
    	try{
    		if(Var.notEmptyNotNull(eventId) && !eventId.equals(CalEvent.NULL_ID)){
    			cursor = CalEvent.getEventCursor(db, eventId);
    		}
    		getTagsRef(db, groupId, cursor);
    	}finally{
    		if (cursor != null) cursor.close();
    	}
    	
    	Intent intent = new Intent();
    	intent.putExtra("id", eventId);
    	intent.putExtra("tagOrder", tagOrder);  
    	intent.putExtra("tagnameMap", map_t_name);
    	intent.putExtra("chosenTags", tag_list);
    	intent.putExtra("groupId", groupId);
    	intent.putExtra("AllowNew", false);
    	intent.putExtra("tmpTags", newTagSet);
    	
    	return intent.getExtras();
    	
    }

 
    @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
        
          inflater = getLayoutInflater();
          
          // The member-selection layout is reused; initUI hides its sub-group list, radio group
          // and footer, which this screen does not use.
          calEventView = inflater.inflate(R.layout.cal_select_members, null);
          setContentView(calEventView);
        
		  calEventView.setOnTouchListener(evTouchScreen);
		  ((SelreRoLinearLayout)calEventView).setParent(this);
		  
		  // Must be set before initUI, because the adapter, the new-tag labels and the Back and
		  // Save handlers all use context.
		  context = this;

          mBackButton = (Button) findViewById(R.id.backButton);
          mBackButton.setOnClickListener(evTapBackButton);
          mSaveButton = (Button) findViewById(R.id.doneButton);
          mSaveButton.setOnClickListener(evTapSaveButton);
         
          mAddNewButton = (Button) findViewById(R.id.addNewButton);
          mAddNewButton.setOnClickListener(evTapAddNewButton);
        
      	initUI();
          
       }
    
    private void redrawUI(){
    	Intent i = getIntent();
    	// replaceExtras lets initUI read the rebuilt data exactly as it reads the launch extras.
    	i.replaceExtras(buildStandaloneBundle());
    	initUI();
    }
    
 
    /**
     * Can run more than once, from onCreate and from each refresh. Each run builds a new adapter,
     * so check marks always start from the bundle's chosenTags.
     */
    private void initUI(){

    	//(sec - layer 2), sections
    	ListView taglvSection = (ListView)findViewById(R.id.memberListSection);
        ListView sublvSection = (ListView)findViewById(R.id.subGroupListSection);
        
        //  get eventId, tag order, tids to names, chosen tags, and new tags from intent

    	confirmDatabase();
          
        //basic data
        Intent i = getIntent();
        Bundle b = i.getExtras();
        eventId = b.getString("id");
        tagOrder = b.getStringArrayList("tagOrder");  
        HashMap<String, String> map_tid_name = (HashMap<String, String>)b.get("tagnameMap");
        HashSet<String> chosenTags = (HashSet<String>)b.get("chosenTags");
        String groupId = b.getString("groupId");
        // Defaults to true, so a launch without the AllowNew extra shows the add button.
        allowAddNew = b.getBoolean("AllowNew", true);
        newTagSet = b.getStringArrayList("tmpTags");
        
        // tagNameSet is replaced only when the map has names. With an empty or missing map it
        // keeps its earlier value, or stays null, in which case validateTagName accepts any
        // non-empty name.
        if ((map_tid_name != null) && map_tid_name.size() > 0){
        	tagNameSet = map_tid_name.values();
        }
        if (newTagSet == null){newTagSet = new ArrayList<String>();}
        
        //tag color
        tagColorMap = CalTab.getTagColorMap(db, groupId);
        

        //search fields
        searchV = (TextView) findViewById(R.id.cal_search);
		 searchV.addTextChangedListener(twSearchField);
		 searchV.setOnFocusChangeListener(evFocusChange);
		 searchV.setOnEditorActionListener(evEditorAction);
		 updateSearchFieldHintText();
         Button searchBtn = (Button) findViewById(R.id.cal_cancelSearch);
         if (searchBtn != null){
        	searchBtn.setOnClickListener(evTapCancelSearch);
         }
         
         
        //update buttons
        mAddNewButton.setVisibility(allowAddNew?View.VISIBLE:View.GONE);
        
        //init first two sections
        new SelectTagListAdapter(context, taglvSection, tagOrder, map_tid_name, chosenTags);
        // The adapter constructor attaches itself to taglvSection, so the new object needs no
        // variable here.
        taglvSection.setVisibility(View.VISIBLE);
        sublvSection.setVisibility(View.GONE);
        taglvSection.setOnItemClickListener(evTagItemClick);
        
        //init the check-all button
        ToggleButton allBtn = (ToggleButton)findViewById(R.id.selectAllButton);
        allBtn.setOnClickListener(evTapAllButton);
        // checkedAll is true when there are no tags, so on an empty list the toggle starts
        // checked.
        allBtn.setChecked(getAllChecked());
        
        //init third section
        RadioGroup showGrp = (RadioGroup)findViewById(R.id.sel_showingGroup);
        showGrp.setVisibility(View.GONE);
        LinearLayout footer = (LinearLayout)findViewById(R.id.selectMember_footer);
        footer.setVisibility(View.GONE);
        
        //add/del newTagView
        redrawNewTags();
        
    }

   

    
    //simple getters
    private ListView getTagListView(){
    	return (ListView)findViewById(R.id.memberListSection);
    }
    /**
     * Returns null when the list has no adapter or holds another kind, since the cast failure is
     * swallowed. getAllChecked treats null as unchecked.
     */
    private SelectTagListAdapter getTagListAdapter(){
    	SelectTagListAdapter adapter = null;
    	try{
    		adapter = (SelectTagListAdapter) getTagListView().getAdapter();
    	}catch(Exception e){
    	}
    	return adapter;
    }
    private boolean getAllChecked(){
    	SelectTagListAdapter sla = getTagListAdapter();
    	return (sla != null)?sla.checkedAll():false;
    }
    /**
     * Null when there is no adapter; the Save handler turns null into an empty set.
     */
    private HashSet<String> collectSelectedTags(){
    	HashSet<String> set = null;
    	try{
    		SelectTagListAdapter slA = getTagListAdapter();
    		set = slA.collectChecked();
    	}catch(Exception e){	
    	}
    	return set;
    }
    
    //color setter
    private void setTagColor(View v, String tid){
    	Integer bgColor = getTagColor(tid);
    	if (bgColor != null && v != null){
			ShapeDrawable bubble = new ShapeDrawable();
			OvalShape o = new OvalShape();
			Paint p = bubble.getPaint();

			// Adding Color.BLACK (0xFF000000) sets the alpha byte. For example, a stored 0x3366CC
			// becomes 0xFF3366CC, a fully opaque colour.
			int cv = (int) (Color.BLACK + bgColor);
			p.setColor(cv);
			bubble.setShape(o);
			// Insets of 10 pixels at the top and right, so the oval sits lower and further left
			// than the view's bounds.
			InsetDrawable insetBubble = new InsetDrawable(bubble, 0, 10, 10, 0);

			v.setBackgroundDrawable(insetBubble);
    	}
		
	}
    /**
     * Null for a tag with no entry in the map; setTagColor then leaves the view's background
     * unchanged.
     */
    private Integer getTagColor(String tid){
    	return tagColorMap.get(tid);
    }
    private void setAllButtonChecked(boolean allchecked){
    	ToggleButton allBtn = ((ToggleButton)findViewById(R.id.selectAllButton));
        // Looks the toggle up each time and does nothing if the layout has none.
        if (allBtn != null){allBtn.setChecked(allchecked);}
    }
    
    
    //add/del a new Tag
    private void addNewTag(String outId){

		// Empty names and names already queued are skipped, so the labels are redrawn only when
		// the list really grows.
		if (Var.notEmpty(outId) && !newTagSet.contains(outId)){
			newTagSet.add(outId);
			redrawNewTags(); 	
		}
    }


    private void delNewTag(String outId){

		// Redraws only when the name was actually queued.
		if (Var.notEmpty(outId) && newTagSet.contains(outId)){
			newTagSet.remove(outId);
			redrawNewTags(); 	
		}
    }
    

    /**
     * Clears and rebuilds the labels on every call, one per queued name in insertion order. The
     * title and message are shown only when at least one name is queued.
     */
    private void redrawNewTags(){

    	LinearLayout newTagSection = (LinearLayout) findViewById(R.id.outsiderSection);
    	if (newTagSection != null){
    		newTagSection.removeAllViews();
    		if ((newTagSet != null) && newTagSet.size() > 0){

    			for (String out : newTagSet){
    				TextView tV = addNewTagView(out);
    				newTagSection.addView(tV);
    			}
    		}
    	}
    	
    	//title
    	TextView titleTV = (TextView)findViewById(R.id.outsiderSectionTitle);
    	if (titleTV != null){
    		boolean seeme = ((newTagSet != null) && newTagSet.size() > 0);
    		titleTV.setVisibility((seeme)?View.VISIBLE:View.GONE);
    	}
    	
    	//message
    	TextView msgTV = (TextView)findViewById(R.id.outsiderSectionMessage);
    	if (msgTV != null){
    		boolean seeme = ((newTagSet != null) && newTagSet.size() > 0);
    		msgTV.setVisibility((seeme)?View.VISIBLE:View.GONE);
    	}
    	
    }
    
	private TextView addNewTagView(String emlabel){
		
		 TextView tV = new AgendaTextView(context);

	        // Set some of the properties of the new tag label
	        tV.setTextColor(getResources().getColor(R.color.content_text));
	        tV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	        // The label's text is the tag name itself, and the click handler passes it on, so the
	        // text doubles as the key for deletion.
	        tV.setText(emlabel);
	        tV.setOnClickListener(new OnClickListener(){
	        	@Override
	        	   public void onClick(View v){ 
	        		TextView tv = (TextView)v;
	        		try{
	        			deleteConfirmationDialog(tv.getText().toString());	
	        		}catch(Exception e){}
	        	}  
	        });
	        return tV;
	}

 
	
	/**
	 * Asks before removing a queued name. Only the delete button calls delNewTag; cancel just
	 * closes the dialog.
	 */
	private void deleteConfirmationDialog(String itemId){

		final String delId = itemId;
		String warnStr = getString(R.string.Share_S_DELETE_OUTSIDER, itemId);
		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
                CalSelectTags.this.delNewTag(delId);
		    }
		 };
		 DialogInterface.OnClickListener noClick = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    }
		 };
		 
		 showAlertDialog(warnStr, null, getString(R.string.EventsTable_S_LABEL_DELETE), 
				 okClick, getString(R.string.cancel), noClick);
	  }

	
	// Tag add dialog
	Button svBtn = null;
	/**
	 * The positive button is fetched after show(), because AlertDialog creates its buttons only
	 * when shown. It starts disabled so nothing can be saved until twEnterTag sees a valid name.
	 */
	private void showAddNewTagDialog(){
		AlertDialog dlg = onCreate_EnterTagDialog();
		dlg.show();
		svBtn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		if (svBtn != null){svBtn.setEnabled(false);} //default is disabled
	}
	
	/**
	 * Does nothing once either dialog button has cleared svBtn.
	 */
	private void updateSaveButtonState(String em){
		if (svBtn != null){
			boolean validTagName = validateTagName(em);
			svBtn.setEnabled(validTagName);
		}
	}

	/**
	 * Compares with equals, so it is case-sensitive. With existing names {"Work", "Home"}, "Work"
	 * is rejected and "work" is accepted. Names already queued in newTagSet are not checked here;
	 * addNewTag drops them instead.
	 */
	private boolean validateTagName(String tn){
		//must not be empty and must not exist already
		boolean retbl = false;
		if (Var.notEmptyNotNull(tn) && ((tagNameSet == null) || !tagNameSet.contains(tn))) {
			retbl = true;
		}
		return retbl;
	}  
	  
	private AlertDialog onCreate_EnterTagDialog(){

		AlertDialog.Builder pBuilder =  new AlertDialog.Builder(this);
        pBuilder.setTitle(R.string.Share_S_MESSAGE_ENTER_NEW_TAG);

        final FuturaEditText eT = new FuturaEditText(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        eT.setLayoutParams(layoutParams);
        eT.setSingleLine();
        eT.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        eT.addTextChangedListener(twEnterTag);
        pBuilder.setView(eT);
          
        pBuilder.setPositiveButton(R.string.Share_S_BUTTON_SAVE, new DialogInterface.OnClickListener() {
       	 	public void onClick(DialogInterface dialog, int which) {
       	 		String tagname = null;
       	 		// Clearing svBtn keeps later text events from touching the closed dialog's button.
       	 		svBtn = null;
       	 		Editable et = eT.getText();
       	 		if (et != null){tagname = et.toString();}
       	 		// A null or empty name is ignored by addNewTag.
       	 		addNewTag(tagname);
       	 	}
       	 });

      	 pBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { 
      		 public void onClick(DialogInterface dialog, int whichButton) {
      			svBtn = null;
      		 }
      	 });

      	 return pBuilder.create();
         
    }
	
    //listener - layer 1
    
    //listener - BACK
    private OnClickListener evTapBackButton = new OnClickListener(){
  		@Override
  		public void onClick(View v) {
  		 	// Back also reports RESULT_OK, but the result carries no "upd", chosenTags or newTags
  		 	// extras.
  		 	Intent resultIntent = new Intent();
  		 	context.setResult(RESULT_OK, resultIntent);
  		 	context.finish();
  		}
  	};

  	//listener - SAVE
	private OnClickListener evTapSaveButton = new OnClickListener(){
  		@Override
  		public void onClick(View v) {
  			updateNewTags();
  			HashSet<String> chosenTags = collectSelectedTags();
  			// Makes sure the caller always gets non-null chosenTags and newTags extras.
  			if (chosenTags == null){chosenTags = new HashSet<String>();}
  			if (newTagSet == null){newTagSet = new ArrayList<String>();}
  			
  		 	Intent resultIntent = new Intent();
  		 	resultIntent.putExtra("upd", true);
  		 	resultIntent.putExtra("chosenTags", chosenTags);
  		 	resultIntent.putExtra("newTags", newTagSet);
  		 	// Marks the result as coming from a tag selection.
  		 	resultIntent.putExtra("opKind", SelectOperation.Tags);
  		 				
  		 	context.setResult(RESULT_OK, resultIntent);
  		 	context.finish();
  		}
  	};

  	//listener - ADD NEW TAG
  	private OnClickListener evTapAddNewButton = new OnClickListener(){
  		@Override
  		public void onClick(View v) {
  			showAddNewTagDialog();
		}
  	};
  	private void updateNewTags(){
  		
  	}
    
  	
  	//listener - ALL CHECKBOX
  	private OnClickListener evTapAllButton = new OnClickListener(){
  		@Override
  		public void onClick(View v) {
   			// onClick runs after the toggle has flipped, so isChecked is the new state to apply to
   			// every tag.
   			boolean checkAll = ((ToggleButton)v).isChecked();
  			SelectTagListAdapter slA = getTagListAdapter();
  			slA.updateAll(checkAll);
  		}
  	};	
	
  	// listener - EACH TAG ITEM
	   private OnItemClickListener evTagItemClick = new OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	     	   
	     	  SelectTagListAdapter rlA = getTagListAdapter();
	     	  // position refers to the adapter's current list, which may be filtered; getItem maps
	     	  // it to the matching TagItem.
	     	  rlA.updateChoice(position);

	        }
	   };

	   
	   
	   
	   private OnFocusChangeListener evFocusChange = new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While the search field has focus, the action bar is hidden and the cancel button
				// shown; losing focus reverses this.
				showhideViews(!hasFocus);
				
			} };
	
	
	
	// editor change for search
    private boolean curvisible = true;
    protected OnTouchListener evTouchScreen = new OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Any touch on the root view clears the search. Returning false lets the touch go on
			// to other handlers.
			resetSearchField();
			return false;
		} 	
	};
	private void showhideViews(boolean showhide) {

		curvisible = showhide;

		LinearLayout actionBar = (LinearLayout)findViewById(R.id.selectMember_action);
		int barvisible = (showhide)?View.VISIBLE:View.GONE;

		if (actionBar != null) {actionBar.setVisibility(barvisible);}
		Button btn = (Button) findViewById(R.id.cal_cancelSearch);
		// The cancel button is always shown in the opposite state to the action bar.
		if (btn != null){btn.setVisibility(((showhide)?View.GONE:View.VISIBLE));}
	}
	
	private void updateSearchFieldHintText(){
		    	
		  
		    //set the hint text for tag search
	    	String defChoice = getString(R.string.EventsTable_S_LABEL_PARTICIPANTS_TAGS);
	    
		    String hintText = getString(R.string.EventsTable_S_LABEL_PARTICIPANTS_SEARCH, defChoice);
		    
		    if (searchV != null) searchV.setHint(hintText);
			
	}
	
	private void resetSearchField(){
		
		searchV.setText("");
		searchItems("");
		moveFocustoDummySection();
		
	}
	private OnClickListener evTapCancelSearch = new OnClickListener(){
		@Override
		public void onClick(View v) {
			resetSearchField();
		} };
		
	private void moveFocustoDummySection(){
		
		showhideViews(true);
		// Moving focus to the dummy section takes it from the search field, which through
		// evFocusChange brings the action bar back.
		LinearLayout dum = (LinearLayout)findViewById(R.id.dummyFocusSection);
		if (dum != null){dum.requestFocus();}
		hideKeyboard();
	}
	
	/**
	 * ArrayAdapter's filter matches on each TagItem's toString, the tag name, and an empty string
	 * brings back the full list. The list view's own text filter is off, so only this call filters
	 * the list.
	 */
	private void searchItems(String searchStr){
		 ListView mlV = getTagListView();
		 boolean hasdata = Var.notEmptyNotNull(searchStr);
		 SelectTagListAdapter stlA =  getTagListAdapter();
		 
		 if (mlV != null){
			 if (hasdata){
				 stlA.getFilter().filter(searchStr);
			     
			 }else{
				 stlA.getFilter().filter("");
			 }
		 }
		   	
	 }
	
	//listener - ENTER TAG
	private TextWatcher twEnterTag = new TextWatcher(){
		 @Override public void afterTextChanged(Editable s){}
		 @Override public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		 @Override public void onTextChanged(CharSequence s, int start, int before, int count){
			 // Re-validates on every keystroke in the add dialog, enabling or disabling its save
			 // button.
			 updateSaveButtonState((s != null)?s.toString():null);
		 }
	 };
	
	//listener - Search fields
	 private TextWatcher twSearchField = new TextWatcher(){
		 @Override public void afterTextChanged(Editable s){}
		 @Override public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		 @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			 String txt = (s != null)?s.toString():"";
			 
			 //1. turn on/off cancelbtn
			 Button btn = (Button) findViewById(R.id.cal_cancelSearch);
			 boolean hasdata = Var.notEmptyNotNull(txt);
			 if (btn != null){btn.setVisibility((hasdata?View.VISIBLE:View.GONE));}
			 // An emptied field hides the cancel button and drops focus from the search field.
			 if (!hasdata){moveFocustoDummySection();}
			 //2. show filtered adapter
			 searchItems(txt);
		 }
	 };
	 
	 ////layer 3 -  SelectTagListAdapter - list of tags
	  private class TagItem {
	  	    int itemType = 0;
	  		String itemId;
	  	    String itemName;
	  	    /**
	  	     * The check state the adapter reads; the row views only mirror it.
	  	     */
	  	    boolean checked = false;
	  	    
	  	    public TagItem(String id, String name, boolean checked){
	  	    	this.itemId  = id;
	  	    	this.itemName = name;
	  	    	this.checked = checked;
	  	    }

	  	  public String getItemId() { return itemId;}
	  	  public String getTagName() { return itemName;}
	  	  public boolean isChecked() { return checked;}
	  	  public void setChecked(boolean checked) { this.checked = checked;}
	  	  @Override
	  	  public String toString() {
	  		  // Returns the name because ArrayAdapter's filter matches items by toString.
	  		  return itemName;
	  	  }
	 }
	  
	 //Tag list adapter - show defined tags
	 class SelectTagListAdapter extends ArrayAdapter<TagItem>{
			/**
			 * The adapter keeps every tag in map_tid_tag by id, separate from the filtered list
			 * that ArrayAdapter shows. It also keeps one row view per tag, so checkedAll,
			 * updateAll and collectChecked cover tags hidden by a search.
			 */
			ListView listV;
			
			Context lAcontext;
			
			/**
			 * One CheckedTextView per tag id, created the first time the tag is drawn and reused
			 * after that. Only tags already drawn have an entry, so updateAll and updateChoice
			 * change views only for those.
			 */
			HashMap<String, CheckedTextView> map_gid_ctv = new HashMap<String, CheckedTextView>();
			HashMap<String, TagItem> map_tid_tag = new HashMap<String, TagItem>();
			
			public SelectTagListAdapter(Context context, ListView listV, ArrayList<String> tagOrder, 
					HashMap<String, String> map_tid_name, HashSet<String> chosenTags){
				
				// getView is overridden, so rows are not inflated from the resource id given here.
				super(context, android.R.id.text1);
				setupSelectItems(tagOrder, map_tid_name, chosenTags);
				
				lAcontext = context;

				this.listV = listV;
				this.listV.setTextFilterEnabled(false); //for search
				this.listV.setAdapter(this);
				
			}

			private void setupSelectItems(ArrayList<String> tagOrder, HashMap<String, String> map_tid_name,
					HashSet<String> chosenTags){
				// Adds items in tagOrder order and skips ids whose name is empty or missing. A
				// repeated id is listed twice, but map_tid_tag keeps only its last TagItem.
				map_tid_tag = new HashMap<String, TagItem>();
				if ((tagOrder != null) && (tagOrder.size() > 0)){
					if ((map_tid_name != null) && (map_tid_name.size() > 0)){

						for (int i = 0; i < tagOrder.size(); i++){
							String tId = tagOrder.get(i);
							String tn = map_tid_name.get(tId);
							// chosenTags must be non-null whenever tagOrder and map_tid_name are
							// both non-empty.
							boolean chosen = chosenTags.contains(tId);
							if (Var.notEmpty(tn)){
								TagItem tagi = new TagItem(tId, tn, chosen);
								map_tid_tag.put(tId, tagi);
								add(tagi);
							}
						}
					}
				}					
			}

			@Override
		  	  public View getView(int position, View convertView, ViewGroup parent) {
				 
				
				 TagItem sI = getItem(position);
				
				 // convertView is ignored. Each tag keeps its own row, reached through its cached
				 // CheckedTextView, whose grandparent is the row layout in this item layout. The
				 // row therefore stays with the same tag across scrolling and filtering.
				 CheckedTextView ctv = map_gid_ctv.get(sI.getItemId());
				 LinearLayout rowLayout;
				 
				 if (ctv != null){
					 rowLayout = (LinearLayout)ctv.getParent().getParent();
				 }else{
					 LayoutInflater inflater = (LayoutInflater) lAcontext.
							 getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					 
					 rowLayout = (LinearLayout) inflater.inflate(R.layout.fragment_cal_share_group_item, 
					     parent, false);
					 
					ctv = (CheckedTextView) rowLayout.findViewById(R.id.checkedTextView_grp);
					// 14 pixels of top padding on the check text.
					ctv.setPadding(0, 14, 0, 0);
					map_gid_ctv.put(sI.getItemId(), ctv);
					
					TextView descV = (TextView)rowLayout.findViewById(R.id.shareGrpDetails);
					if (descV != null) descV.setVisibility(View.GONE);
					
					View colorV = rowLayout.findViewById(R.id.tagcolorBubble);
					if (colorV != null) {
						colorV.setVisibility(View.VISIBLE);
						// The colour bubble is set only when the row is created, not on reuse.
						setTagColor(colorV, sI.getItemId());
					}
				 }
				 // Text and check state are set on every call, so a reused row matches its
				 // TagItem.
				 ctv.setText(sI.getTagName());
				 ctv.setChecked(sI.isChecked());
				 
				 return rowLayout;
			}
			
			
				//simple api
				public boolean checkedAll(){
					// Starts true and stops at the first unchecked tag. With no tags it returns
					// true; with A checked and B unchecked it returns false once it reaches B.
					boolean retbl = true;

					Set<String> tids = map_tid_tag.keySet();
					for (String tid : tids){
						TagItem ti = map_tid_tag.get(tid);
						if (ti != null&& !ti.isChecked()){
							retbl = false;break;
						}
					}
					return retbl;
				}
				
				public void updateAll(boolean checkAll){
					
					if ((map_tid_tag != null) && (map_tid_tag.size() > 0)){
						Set<String> tids = map_tid_tag.keySet();
						for (String tid : tids){
							TagItem ti = map_tid_tag.get(tid);
							// Only tags whose state differs are touched. For example, checkAll
							// true with A checked and B unchecked changes only B.
							if (ti.isChecked() != checkAll){
								ti.setChecked(checkAll);
								CheckedTextView tagctv = map_gid_ctv.get(tid);
								if (tagctv != null){
									tagctv.setChecked(checkAll);
									tagctv.setCheckMarkDrawable(getCheckBoxDrawable(checkAll));
								}
							}
						}
					}
				}
			
			
			
				public void updateChoice(int position){
					TagItem sI = getItem(position);
					
					CheckedTextView ctv = map_gid_ctv.get(sI.getItemId());
					if (ctv != null){
						 // Flips the tag's state together with its view and check mark. Without a
						 // cached view nothing changes; a tapped row has been drawn, so its view
						 // is normally cached.
						 boolean z = !sI.isChecked();
						 sI.setChecked(z);
						 ctv.setChecked(z);
						 ctv.setCheckMarkDrawable(getCheckBoxDrawable(z));
					 }
				}
				
				
				/**
				 * Walks map_tid_tag, so every checked tag is collected even while a search filter
				 * is active. checkedAll and updateAll also use map_tid_tag and cover every tag.
				 */
				public HashSet<String> collectChecked(){
					
					HashSet<String> chosenTag = new HashSet<String>();
					
					for (TagItem sI : map_tid_tag.values()){
						if (sI != null && sI.isChecked()) {
							chosenTag.add(sI.getItemId());
						}
					}
					return chosenTag;
				}
				
			
				

		}
	 
}
