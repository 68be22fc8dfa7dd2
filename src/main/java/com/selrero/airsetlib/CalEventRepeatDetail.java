/*
 * Edits the repetition details of a calendar event: it reads the current rule from the launching
 * intent's extras, shows only the controls that fit the chosen pattern index, and returns the
 * edited values as result extras when Save is tapped. onCreate fills the fields and views. The
 * Save listener reads interval, instance and weekday mask back from the views, and keeps each
 * incoming value when a read fails or gives nothing usable. The until date lives in the until*
 * fields and rUntilDay: genUntilDateRef sets them first, and the date picker then updates them
 * through updateUntilDate, which also runs the past-date check that can disable Save. Several
 * listeners move focus to a hidden dummy layout and close the keyboard, while a focus listener on
 * the editable interval item holds focus there until such a move.
 */
package com.selrero.airsetlib;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

public class CalEventRepeatDetail extends CalEventBase
{
	/**
	 * Id passed to showDialog; onCreateDialog and onPrepareDialog both switch on it to pick the
	 * date picker.
	 */
	private static final int CAL_DATEPICKER_DIALOG_ID = 0;

	View            calEventView;
	Button          mBackButton;
	Button          mSaveButton;
	/**
	 * Day number of the event's start, as received in the "dayNum" extra; it is the default until
	 * day when none was set.
	 */
	int             dayNum            = 0;
	/**
	 * Passed through unchanged: read from the extras and written back on save.
	 */
	int             rType             = 0;
	int             rInterval         = 1;
	int             rStartDay         = 0;

	/**
	 * Instance number 1..5, shown as spinner position rInstance - 1.
	 */
	int             rInstance         = 0;
	/**
	 * Seven-bit weekday mask, where bit i stands for weekday index i, the same index used by the
	 * checkboxes and the weekday names.
	 */
	int             rDayofWeekMask    = 0;
	/**
	 * Zero means repeat forever; any other value is a day number on the same scale as dayNum and
	 * rStartDay.
	 */
	int             rUntilDay         = 0;

	// display reference
	RadioGroup      repeatUntil;
	/**
	 * Decides on save whether rUntilDay is forced to 0; the radio and until-date listeners keep it
	 * in step with the radio buttons.
	 */
	boolean         foreverRepeat     = true;
	/**
	 * Chooses where the mask is read on save: true reads the weekday checkboxes, false reads the
	 * day-of-week spinner. onCreate clears it only when the day-of-week section is shown.
	 */
	boolean         rDowFromWeek      = true;

	/**
	 * Pattern index from the "curIdx" extra; the needs* checks map it to the sections that are
	 * shown.
	 */
	int             chosenIndex       = 0;
	int             startMonth;
	int             startDow;
	
	// real untiLDate holder
	String          untilDateRef;
	/**
	 * Kept together with untilYear, untilMonth (zero-based, as in Calendar), untilDay and untilDow
	 * (one-based, as in Calendar.DAY_OF_WEEK) so the date picker can open on the current until
	 * date.
	 */
	String          untilDowRef;
	int             untilYear;
	int             untilMonth;
	int             untilDay;
	int             untilDow;
	

	// for controlling the weird Android soft keyboard : spinner interaction
	private View.OnTouchListener evTouchListener = new View.OnTouchListener()
	{
	  // Fires on any touch of the section root or of a spinner, closing the keyboard before the
	  // touch goes on.
	  @Override
	    public boolean onTouch( android.view.View v, android.view.MotionEvent me )
	    {
	      moveFocusToDummy();
	      // Returning false leaves the event unconsumed, so the spinner still opens its dropdown.
	      return false;  // must return false here to handle it down the track.
	    }        
    }; 
    /**
     * Set by moveFocusToDummy and cleared when the editable item gains focus; while it is false, a
     * focus loss on that item is undone.
     */
    private boolean clearFocusFlag = false;

    /**
     * Attached only to the editable interval item. It shows the soft keyboard when the item gains
     * focus and pulls focus back when the item loses it, unless the loss came from a deliberate
     * move to the dummy layout.
     */
    private View.OnFocusChangeListener evFocusChangeListener = new View.OnFocusChangeListener()
  {
    public void onFocusChange( View v, boolean hasFocus )
    {
      try 
      {
        // Any exception here, such as a failed service lookup, is swallowed, so a focus change
        // never crashes the screen.
        InputMethodManager imm = (InputMethodManager) context.getSystemService( INPUT_METHOD_SERVICE );
        if ( hasFocus )
        {
          clearFocusFlag = false;
          imm.showSoftInput( v, InputMethodManager.SHOW_IMPLICIT );
        }
        else if ( !clearFocusFlag )
          v.requestFocus();
      }
      catch( Exception e )
      { /* Nothing */ }

    }
  };

  /**
   * ENTER on the editable interval item ends editing by moving focus to the dummy layout;
   * returning false still lets the key reach the EditText.
   */
  private View.OnKeyListener evKeyListener = new View.OnKeyListener()
  {
      public boolean onKey( View v, int keyCode, KeyEvent event)
      {
          if( ( event.getAction() == KeyEvent.ACTION_DOWN ) &&
                  ( keyCode == KeyEvent.KEYCODE_ENTER ) )
          {
              //Pressed ENTER

              moveFocusToDummy();

          }
          return false;
      }
  };     
  
  /**
   * The spinner builds its item views on demand, so the listeners can only be attached when the
   * matching EditText is added as a child.
   */
  private ViewGroup.OnHierarchyChangeListener evHierarchyChangeListener = new ViewGroup.OnHierarchyChangeListener()
  {
    @Override
    public void onChildViewRemoved( View parent, View child )
    { }
    @Override
    public void onChildViewAdded( View parent, View child )
    {
      //Wait until an EditText item is added, then assign the focus change listener to it because
      //we want that in our editable spinner, and can't access the code in Android SDK.
      if( ( child instanceof EditText ) && ( ( (EditText) child ).getId() == R.id.editableSimpleSpinnerItem ) )
      {
        //For some reason we have to inject this event listener to the spinner so it gets focus and stays for
        //the spinner.  It'll lose focus eventually when the user moves on.
        child.setOnFocusChangeListener( evFocusChangeListener ); 
        
        //Listen for the user pressing keys - right now just handle pressing ENTER 
        child.setOnKeyListener( evKeyListener );
      }

    }    
  };

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // get layout inflater
        inflater = getLayoutInflater();
        // Inflated with no parent and set as the content view; the touch listener on the root
        // works together with the one on the section root to drop focus when the user touches
        // empty space.
        calEventView = inflater.inflate( R.layout.cal_event_edit_repeat_details, null );
        setContentView( calEventView );
        calEventView.setOnTouchListener( evTouchScreen ); 
        // Set before any adapter is built, because the adapter methods use context.
        context = this;

        //callbacks
        mBackButton = (Button) findViewById( R.id.backButton );
        mBackButton.setOnClickListener( evTapBackButton );
        mSaveButton = (Button) findViewById( R.id.doneButton );
        mSaveButton.setOnClickListener( evTapSaveButton );

        // retrieve information from main view
        Intent i = getIntent();
        Bundle b = i.getExtras();
        // Bundle.getInt returns 0 for a missing key, so an absent rUntilDay reads as "forever" and
        // an absent rInstance gives spinner position -1.
        dayNum = b.getInt( "dayNum" );
        chosenIndex = b.getInt( "curIdx" );
        startMonth = b.getInt( "startMonth" );
        startDow = b.getInt( "startDow" );
        rType = b.getInt( "rType" );
        rStartDay = b.getInt( "rStartDay" );
        rInterval = b.getInt( "rInterval" );
        rInstance = b.getInt( "rInstance" );
        rDayofWeekMask = b.getInt( "rDayofWeekMask" );

        rUntilDay = b.getInt( "rUntilDay" );

        // a listener to blur focus
        View sectionRoot = findViewById( R.id.cal_repeat_section_root );
        sectionRoot.setOnTouchListener( evTouchListener );

        // layout 1 = repeat details section
        LinearLayout layout1 = (LinearLayout) findViewById( R.id.repeatDetailsSection );

        repeatUntil = (RadioGroup) findViewById( R.id.cal_repeat_detail_until );
        repeatUntil.setOnCheckedChangeListener( evRepeatUntilChanged );
        RadioButton rb_Forever = (RadioButton) repeatUntil.findViewById( R.id.cal_repeat_forever );
        RadioButton rb_Until = (RadioButton) repeatUntil.findViewById( R.id.cal_repeat_until );
        rb_Forever.setOnClickListener( evRadioClicked );
        rb_Until.setOnClickListener( evRadioClicked );

        // The radio state and foreverRepeat are set together from rUntilDay so that Save sees the
        // same choice that is displayed.
        if ( rUntilDay == 0 )
        {
            rb_Forever.setChecked( true );
            foreverRepeat = true;
        }
        else
        {
            rb_Until.setChecked( true );
            foreverRepeat = false;
        }

        // When repeating forever, the field still shows a date, the start day, which also seeds
        // the until* fields for the date picker.
        String untilDate = genUntilDateRef( ( rUntilDay > 0 ) ? rUntilDay : dayNum );
        EditText untilTextV = (EditText) findViewById( R.id.untilDate );
        untilTextV.setText( untilDate );
        untilTextV.setOnClickListener( evTapUntilDate );

        //Prevent the keyboard from being shown when our activity starts.
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );
        // Keeps the soft keyboard hidden when the screen opens, even though the interval item can
        // take focus.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
        
        // spinner: where the hierarchy listener is attached
        LinearLayout spinnerSection = (LinearLayout) findViewById( R.id.repeatDetails_Spinner );
        // The interval spinner is shown for indices 3, 5, 6 and 7. Its hierarchy listener attaches
        // the focus and key listeners to the editable item that the adapter creates.
        if ( needsSpinnerSection( chosenIndex ) )
        {
            Spinner intervalSpinner = (Spinner) spinnerSection.findViewById( R.id.repeat_interval_spinner );
            intervalSpinner.setOnHierarchyChangeListener( evHierarchyChangeListener );
            ArrayAdapter<CharSequence> numAdapter = getNumSpinnerAdapter();
            // The adapter holds only "1".."10", so a larger incoming interval is appended as an
            // extra entry to keep it selectable. For example, 14 gives entries 1..10 and 14, and
            // 14 is selected at position 10.
            if ( rInterval > 10 )
                numAdapter.add( "" + rInterval );
            intervalSpinner.setAdapter( numAdapter );
            // the incoming interval is shown, so that saving without a change keeps it
            if ( rInterval >= 1 )
                intervalSpinner.setSelection( numAdapter.getPosition( "" + rInterval ) );
            intervalSpinner.setOnTouchListener( evTouchListener );

            // The unit label follows the pattern index: months for 3 and 7, weeks for 6, days
            // otherwise.
            TextView unitV = (TextView) findViewById( R.id.repeat_interval_spinner_unit );
            unitV.setText( getSpinnerUnit( chosenIndex ) );

            spinnerSection.setVisibility( View.VISIBLE );
        }
        else
        {
            spinnerSection.setVisibility( View.GONE );
        }

        LinearLayout instanceSection = (LinearLayout) findViewById( R.id.repeatDetails_InstanceSpinner );
        // instance of
        if ( needsInstanceSpinnerSection( chosenIndex ) )
        {
            Spinner instanceSpinner = (Spinner) instanceSection.findViewById( R.id.repeat_instance_spinner );
            instanceSpinner.setAdapter( getRInstanceSpinnerAdapter() );
            // Instance 1..5 maps to position 0..4, matching the order of the RTHWEEK labels.
            instanceSpinner.setSelection( rInstance - 1 );
            instanceSection.setVisibility( View.VISIBLE );
            instanceSpinner.setOnTouchListener( evTouchListener );
        }
        else
        {
            instanceSection.setVisibility( View.GONE );
        }

        // day of week spinner
        LinearLayout dowSection = (LinearLayout) findViewById( R.id.repeatDetails_DoWSpinner );
        // For indices 7 and 8 the mask comes from the day-of-week spinner instead of the
        // checkboxes, hence rDowFromWeek is cleared here.
        if ( needsDowSection( chosenIndex ) )
        {
            Spinner dowSpinner = (Spinner) dowSection.findViewById( R.id.repeat_dow_spinner );
            dowSpinner.setAdapter( getDayOfWeekSpinnerAdapter() );
            dowSpinner.setSelection( getSelectIdxOfDowSpinner( rDayofWeekMask ) );
            dowSpinner.setOnTouchListener( evTouchListener );
            dowSection.setVisibility( View.VISIBLE );
            rDowFromWeek = false;
        }
        else
        {
            dowSection.setVisibility( View.GONE );
        }

        // for recurring every nth [month] of [the month]
        LinearLayout monthSection = (LinearLayout) findViewById( R.id.repeatDetails_MonthSpinner );
        if ( needsMonthSection( chosenIndex ) )
        {
            TextView monthView = (TextView) monthSection.findViewById( R.id.repeatDetails_month_view );
            // The label is the "of" text followed by the month name picked by startMonth, for
            // example the resource EventsTable_S_DESC_MONTH_3 when startMonth is 3.
            CharSequence cs_forMonthV = new StringBuilder().append( getString( R.string.EventsTable_S_LABEL_REPEAT_OF ) ).append(
                    getStringResourceByName( "EventsTable_S_DESC_MONTH_" + startMonth ) ).toString();
            monthView.setText( cs_forMonthV );
            monthSection.setVisibility( View.VISIBLE );
        }
        else
        {
            monthSection.setVisibility( View.GONE );
        }

        // for weekday
        LinearLayout weekDaySection = (LinearLayout)findViewById(R.id.repeatDetails_Weekday);
        if( needsWeekdaysSection( chosenIndex ) )
        {
          // The start weekday is always checked and locked; the other boxes follow rDayofWeekMask.
          setWeekDayChecked( startDow, rDayofWeekMask );
          weekDaySection.setVisibility( View.VISIBLE );
        }
        else
        {
          weekDaySection.setVisibility( View.GONE );
        }

        //Set horizontal or vertical layout of "Repeat Until" based on screen width.
        Display display = getWindowManager().getDefaultDisplay();
        // Width in pixels; both layout thresholds below (500 and 550) compare against it.
        int scrwidth = display.getWidth();

        LinearLayout untilDateSection = (LinearLayout) findViewById( R.id.untilLayout );
        if( untilDateSection != null )
        {
          untilDateSection.setOrientation( scrwidth >= 500 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL );
        }
    
        //If we have room for the "Repeat Until ____" horizontally, then indent the warning label too, otherwise 
        //the layout looks weird.
        TextView untilDateWarningView = (TextView) findViewById( R.id.pastUntilDate );
        if( untilDateWarningView != null )
          untilDateWarningView.setPadding( scrwidth >= 500 ? 12 : 0, 0, 0, 0 );
        
        //repeatDetails_InstanceSpinner is for the two-line portion of "Repeat every [] unit [detailed options here]".
        //We only want to start showing the detailed options horizontally when we're "every [] months" and all of our options
        //fit on one line.  Otherwise it's vertical orientation again.  Also padding is adjusted accordingly.
        LinearLayout instanceSectionRoot = (LinearLayout) findViewById( R.id.repeatDetails_InstanceSection );
        // Only index 8 shows the month label beside the instance and weekday spinners, so narrow
        // screens stack them vertically and the month label gets a larger left indent.
        if( ( chosenIndex == 8 ) && ( scrwidth < 550 ) )
        {
          instanceSectionRoot.setOrientation( LinearLayout.VERTICAL );
          monthSection.setPadding( 18, 6, 0, 0 );
        }
        else
        {
          instanceSectionRoot.setOrientation( LinearLayout.HORIZONTAL );
          monthSection.setPadding( 6, 10, 0, 0 ); 
        }

        //Set focus to the dummy control to keep anything from having focus.
        moveFocusToDummy();
    }

    // check utilities
    private boolean needsSpinnerSection(int chosenIndex)
    {
        // Returns true only for indices 3, 5, 6 and 7: 4 is excluded first, then anything below 3
        // or above 7.
        if ( chosenIndex == 4 )
            return false;
        else if ( ( chosenIndex < 3 ) || ( chosenIndex > 7 ) )
            return false;
        else
            return true;
    }

    private boolean needsWeekdaysSection(int chosenIndex)
    {
        return ( chosenIndex == 6 );
    }

    private boolean needsInstanceSpinnerSection(int chosenIndex)
    {
        return ( chosenIndex == 7 || chosenIndex == 8 );
    }

    private boolean needsDowSection(int chosenIndex)
    {
        return ( chosenIndex == 7 || chosenIndex == 8 );
    }

    private boolean needsMonthSection(int chosenIndex)
    {
        return ( chosenIndex == 8 );
    }

    private String getSpinnerUnit(int chosenIndex)
    {
        int rId = R.string.EventsTable_S_DESC_DAYS;
        switch ( chosenIndex )
        {
            case 3:
                rId = R.string.EventsTable_S_DESC_MONTHS;
                break;
            case 6:
                rId = R.string.EventsTable_S_DESC_WEEKS;
                break;
            case 7:
                rId = R.string.EventsTable_S_DESC_MONTHS;
                break;
            default:
                rId = R.string.EventsTable_S_DESC_DAYS;
                break;
        }
        return getString( rId );
    }

    // get utilities
    private int getRInterval()
    {
        // Reads the text typed or selected in the editable spinner item and parses it. A missing
        // spinner, missing item or non-numeric text falls into the catch and yields -1, which Save
        // treats as "keep the old interval".
        int i = -1;
        try
        {
            Spinner intervalSpinner = (Spinner) findViewById( R.id.repeat_interval_spinner );
            EditText etV = (EditText) intervalSpinner.findViewById( R.id.editableSimpleSpinnerItem );
            i = Integer.parseInt( etV.getText().toString() );
        }
        catch ( Exception e )
        {
        }
        return i;
    }

    private int getRInstance()
    {
        // Turns the zero-based spinner position into an instance number 1..5; if the spinner
        // cannot be found the result stays -1 and Save ignores it.
        int i = -1;
        try
        {
            Spinner instanceSpinner = (Spinner) findViewById( R.id.repeat_instance_spinner );
            i = instanceSpinner.getSelectedItemPosition() + 1;
        }
        catch ( Exception e )
        {
        }
        return i;
    }
    
    /**
     * Looks up checkbox ids by resource name, for example "repeatDetails_Week3" for dow 3; a
     * failed lookup or cast returns null.
     */
    private CheckBox getWeekDayCheckbox(int dow)
    {
        CheckBox cb = null;
        try
        {
            String resName = "repeatDetails_Week" + dow;
            int resId = getResourceIDByName( resName );
            cb = (CheckBox) findViewById( resId );
        }
        catch ( Exception e )
        {
        }
        return cb;
    }
    
    private boolean getWeekDayChecked(int dow)
    {
        CheckBox cb = getWeekDayCheckbox( dow );
        // A missing checkbox counts as unchecked.
        return cb != null && cb.isChecked();
    }

    private int getDayofWeekMask()
    {
        // The source depends on which section onCreate showed; see rDowFromWeek.
        return ( rDowFromWeek ) ? getDayofWeekMaskFromWeekCheckboxes() : getDayofWeekMaskFromDowSpinner();
    }

    /**
     * Sets bit i for each checked box i. For example, boxes 1, 3 and 5 checked give 0x2A; with
     * none checked the result is 0, which Save treats as "keep the old mask".
     */
    private int getDayofWeekMaskFromWeekCheckboxes()
    {
        int rDowMask = 0;
        for ( int i = 0; i < 7; i++ )
        {
            if ( getWeekDayChecked( i ) )
                rDowMask |= ( 1 << i );
        }
        return rDowMask;
    }
    
    /**
     * Checks box i when i is the start weekday or bit i is set in the mask, and disables only the
     * start weekday's box. For example, dow 2 with mask 0x09 checks boxes 0, 2 and 3 and locks box
     * 2. A null box throws inside the try and is skipped.
     */
    private void setWeekDayChecked(int dow, int dowMask)
    {
        for ( int i = 0; i < 7; i++ )
        {
          CheckBox cb = getWeekDayCheckbox( i );
          try
          {
            if ( ( i == dow ) || ( ( 1 << i ) & dowMask ) > 0 )
            {
              cb.setChecked( true );
              if ( i == dow )
                cb.setEnabled( false );
            }
            else
              cb.setChecked( false );
          }
          catch ( Exception e )
          {
            // the checkbox may be missing (cb is null); skip it
          }
        }
    }

    /**
     * Maps the spinner position to a mask in the same order as getDayOfWeekSpinnerAdapter.
     * Positions 0..2 give the group masks; position p from 3 up gives the single bit 1 << (p - 3),
     * so position 5 gives 0x04.
     */
    private int getDayofWeekMaskFromDowSpinner()
    {
        Spinner dowSpinner = (Spinner) findViewById( R.id.repeat_dow_spinner );
        int pos = dowSpinner.getSelectedItemPosition();
        int rDow = 0;
        switch ( pos )
        {
            case 0: // day
                // All seven bits, 0..6.
                rDow = 0x7F;
                break;
            case 1: // weekday
                // Bits 1..5.
                rDow = 0x3E;
                break;
            case 2: // weekend day
                // Bits 0 and 6 (1 + 64), the two ends of the seven-bit range.
                rDow = 65;
                break;
            default: // day of week
            {
                rDow = ( 1 << ( pos - 3 ) );
            }
                break;
        }
        return rDow;
    }

    // set DoW spinner
    private int getSelectIdxOfDowSpinner( int rDow )
    {
        // Inverse of getDayofWeekMaskFromDowSpinner. The three group masks map back to positions
        // 0..2. Otherwise the first shift that leaves exactly 1 finds the index of the single bit,
        // so 0x08 gives i = 3 and position 6. A mask with more than one bit that is not a group,
        // such as 0x05, never matches, and the method returns position 0.
        int idx = 0;
        switch ( rDow )
        {
            case 0x7F: // day
                idx = 0;
                break;
            case 0x3E: // weekday
                idx = 1;
                break;
            case 65: // weekend day
                idx = 2;
                break;
            default:
            {
                for ( int i = 0; i < 7; i++ )
                {
                    if ( ( rDow >> i ) == 1 )
                    {
                        idx = i + 3;
                        break;
                    }
                }
            }
                break;
        }
        return idx;
    }

    /**
     * Converts a day number to a calendar date, stores it in the until* fields and returns the
     * formatted text. The calendar is borrowed from CalendarPool and handed back with release
     * after use.
     */
    private String genUntilDateRef(int uday)
    {
        Calendar c = CalendarPool.getNuetralCalendar( uday );
        untilYear = c.get( Calendar.YEAR );
        untilMonth = c.get( Calendar.MONTH );
        untilDay = c.get( Calendar.DATE );
        untilDow = c.get( Calendar.DAY_OF_WEEK );
        // Calendar.DAY_OF_WEEK runs from 1 to 7, hence the -1 when indexing the name array.
        untilDowRef = CalUtils.weekdayNamesShort[untilDow - 1];
        untilDateRef = genDateRef( untilMonth, untilDay, untilYear, untilDowRef );
        CalendarPool.release( c );
        return untilDateRef;
    }
    
    /**
     * Setting clearFocusFlag before requesting focus elsewhere lets the editable interval item
     * give up focus instead of taking it back in its focus listener.
     */
    private void moveFocusToDummy()
    {
        //Move focus away from the other controls to the dummy control.
        clearFocusFlag = true;  //Causes the spinner activity to lose focus if it previously had it.
        LinearLayout dummyLayout = (LinearLayout)findViewById(R.id.repeatDetails_dummyLayout);
        if (dummyLayout != null)
          dummyLayout.requestFocus(); 
        
        // for now always close the soft keyboard and set it to hidden
        hideKeyboard();
    }

    // day of week
    public void onClickDayOfWeek(View v)
    {
      // Public with a View parameter, in the form of an onClick method named in a layout; it only
      // drops focus and closes the keyboard.
      moveFocusToDummy();
    }
    
    /*****************************************************************
     * DATE PICKER HANDLING
     * 
     *****************************************************************/

    private void showDatePicker()
    {
        // Uses the activity's managed dialogs: onCreateDialog builds the picker once, and
        // onPrepareDialog refreshes it before each showing.
        showDialog( CAL_DATEPICKER_DIALOG_ID );
    }

    /**
     * Runs before every display, so the picker always opens on the current until date instead of
     * the date it was built with.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog( id, dialog );
        int iYear, iMonth, iDay, iHour, iMinute;
        iDay = iMonth = iYear = iHour = iMinute = 0;
        switch ( id )
        {
            case CAL_DATEPICKER_DIALOG_ID:
            {
                // The until fields are read only when untilDateRef has text, which onCreate always
                // ensures through genUntilDateRef.
                boolean tmpTest = Var.notEmpty( untilDateRef );
                if ( tmpTest )
                {
                    iDay = untilDay;
                    iMonth = untilMonth;
                    iYear = untilYear;
                }
                DatePickerDialog dateDlg = (DatePickerDialog) dialog;
                dateDlg.updateDate( iYear, iMonth, iDay );
            }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch ( id )
        {
            case CAL_DATEPICKER_DIALOG_ID:
            {
                dialog = onCreate_DatePickerDialog( id );
            }
                break;
        }
        return dialog;
    }

    // date & time
    private Dialog onCreate_DatePickerDialog(int id)
    {

        // The date given to the constructor is only an initial value; onPrepareDialog replaces it
        // before the dialog is seen. Picking a date goes to updateUntilDate.
        DatePickerDialog dateDlg = new DatePickerDialog( this, new DatePickerDialog.OnDateSetListener()
        {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                updateUntilDate( year, monthOfYear, dayOfMonth );
            }
        }, 2013, 0, 1 );

        // text if available
        String d_s_or_e = getString( R.string.EventsTable_S_TITLE_PICK_UNTIL );
        String d_titleSuf = getString( R.string.EventsTable_S_TITLE_PICK_DATE );

        // title
        String d_titleMsg = getString( R.string.EventsTable_S_TITLE_DATETIMEPICK, d_s_or_e, d_titleSuf );

        // set title
        dateDlg.setMessage( d_titleMsg );

        return dateDlg;
    }

    /**
     * update the until date text
     */
    private void updateUntilDate(int y, int m, int d)
    {
        // Builds the picked date on a pooled calendar and turns it into a day number by dividing
        // its epoch milliseconds by CalUtils.DAY_LENGTH; the text, the fields and the past-date
        // warning are then updated to match.
        Calendar c = CalendarPool.getNuetralCalendar();
        c.set( Calendar.YEAR, y );
        c.set( Calendar.MONTH, m );
        c.set( Calendar.DAY_OF_MONTH, d );
      
        Calendar curc = CalendarPool.getNuetralCalendar();

        // updated
        rUntilDay = (int) ( c.getTimeInMillis() / CalUtils.DAY_LENGTH );

        // update internal values
        untilYear = y;
        untilMonth = m;
        untilDay = d;
        untilDow = c.get( Calendar.DAY_OF_WEEK );

        // update reference
        untilDowRef = CalUtils.weekdayNamesShort[untilDow - 1];
        untilDateRef = genDateRef( untilMonth, untilDay, untilYear, untilDowRef );

        // update view
        TextView untilDateV = (TextView) findViewById( R.id.untilDate );
        if ( untilDateV != null )
            untilDateV.setText( untilDateRef );

        // check past date
        checkPastDate();

        // Both pooled calendars are handed back in one release call.
        CalendarPool.release( c, curc );
    }
    
    /**
     * check past date
     */
    private void checkPastDate()
    {
        // An until day earlier than the start day shows the warning and disables Save; an equal
        // day is allowed.
        showPastDateWarning( ( rUntilDay < rStartDay ) );
    }
    
    private void showPastDateWarning(boolean showmsg)
    {
        TextView tv = (TextView)findViewById(R.id.pastUntilDate);
        tv.setVisibility( showmsg ? View.VISIBLE : View.GONE  );
        // Save stays disabled for as long as the warning shows, so a past until date cannot be
        // returned.
        mSaveButton.setEnabled( !showmsg );
    }
    
    /*****************************************************************
     * END DATE PICKER HANDLING
     * 
     *****************************************************************/
    
    /*****************************************************************
     * ADAPTER for presentation of various spinners
     * 
     *****************************************************************/

    @Override
    protected ArrayAdapter<CharSequence> getNumSpinnerAdapter()
    {
        // Uses the editable item layout, whose EditText with id editableSimpleSpinnerItem the
        // hierarchy listener and getRInterval depend on. Entries are the strings "1" to "10", so
        // getPosition in onCreate must look up the same string form.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>( context, R.layout.editable_simple_spinner_item );
        for ( int i = 1; i <= 10; i++ )
        {
            adapter.add( "" + i );
        }
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        return adapter;
    }

    private ArrayAdapter<CharSequence> getRInstanceSpinnerAdapter()
    {
        // Five entries taken from the resources EventsTable_S_DESC_RTHWEEK_1 to _5; their order
        // defines the instance numbers 1..5.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>( context, android.R.layout.simple_spinner_item );
        for ( int i = 1; i <= 5; i++ )
        {
            String srcName = "EventsTable_S_DESC_RTHWEEK_" + i;
            adapter.add( getStringResourceByName( srcName ) );
        }
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        return adapter;
    }

    private ArrayAdapter<CharSequence> getDayOfWeekSpinnerAdapter()
    {
        // Position order matters: three group entries first, then seven single weekdays from index
        // 0 to 6, which both mask mappings rely on.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>( context, android.R.layout.simple_spinner_item );
        // first three
        adapter.add( getString( R.string.EventsTable_S_DESC_DAY ) );
        adapter.add( getString( R.string.EventsTable_S_DESC_WEEKDAY ) );
        adapter.add( getString( R.string.EventsTable_S_DESC_WEEKEND_DAY ) );
        // week day
        for ( int i = 0; i < 7; i++ )
        {
            String srcName = "EventsTable_S_DESC_WEEKDAY_" + i;
            adapter.add( getStringResourceByName( srcName ) );
        }
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        return adapter;
    }

    private ArrayAdapter<CharSequence> getMonthOfYearSpinnerAdapter()
    {
        // Entries are copied from the string array in the order it is stored.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>( context, android.R.layout.simple_spinner_item );
        CharSequence[] texts = getResources().getStringArray( R.array.EventsTable_S_DESC_MONTHS );
        for ( int i = 0; i < texts.length; i++ )
        {
            adapter.add( texts[i] );
        }
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        return adapter;
    }
    /*****************************************************************
     * END ADAPTER for presentation of various spinners
     * 
     *****************************************************************/

    /*****************************************************************
     * BUTTON HANDLING
     *****************************************************************/

    private View.OnClickListener evTapBackButton = new View.OnClickListener()
    {
        // Returns RESULT_OK without the "upd" extra, so the caller can tell "back" apart from
        // "save" only by that extra.
        public void onClick(View v)
        {
            Intent resultIntent = new Intent();
            context.setResult( RESULT_OK, resultIntent );
            context.finish();
        }
    };

    /**
     * Copies the view values into the fields, keeping a field unchanged whenever its reader
     * reports failure (interval below 0, instance 0 or less, mask 0), then returns every field
     * with "upd" set to true.
     */
    private View.OnClickListener evTapSaveButton = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // update
            // until day;
            if ( foreverRepeat )
            {
                // Forever is stored as until day 0, whatever date the picker last set.
                rUntilDay = 0;
            }

            // interval
            int rInt = getRInterval();
            if ( rInt >= 0 )
                rInterval = rInt;

            // for instance
            int rIns = getRInstance();
            if ( rIns > 0 )
                rInstance = rIns;

            // for rDoW
            int rDow = getDayofWeekMask();
            if ( rDow > 0 )
                rDayofWeekMask = rDow;

            Intent resultIntent = new Intent();
            resultIntent.putExtra( "upd", true );
            resultIntent.putExtra( "dayNum", dayNum );
            resultIntent.putExtra( "rType", rType );
            resultIntent.putExtra( "rInterval", rInterval );
            resultIntent.putExtra( "rInstance", rInstance );
            resultIntent.putExtra( "rDayofWeekMask", rDayofWeekMask );
            resultIntent.putExtra( "rUntilDay", rUntilDay );
            context.setResult( RESULT_OK, resultIntent );
            context.finish();
        }
    };

    /**
     * handle radio group event
     */
    private RadioGroup.OnCheckedChangeListener evRepeatUntilChanged = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        { }
    };
    /**
     * Handle event for when the user clicks on the radio button for "forever" or "until date."
     */
    private View.OnClickListener evRadioClicked = new View.OnClickListener() {
        // Sets both buttons by hand so the tapped one is checked and the other is cleared.
        // Choosing forever clears the warning and enables Save. Choosing until falls back to the
        // start day when no until day exists, then runs the past-date check.
        public void onClick( View v )
        {
            moveFocusToDummy();
          
            RadioButton rb = (RadioButton)v;
            int anotherId = ( rb.getId() == R.id.cal_repeat_forever ) ? R.id.cal_repeat_until : R.id.cal_repeat_forever;
            RadioButton anotherrb = (RadioButton)repeatUntil.findViewById( anotherId );
            rb.setChecked( true );
            anotherrb.setChecked( false );

            if( rb.getId() == R.id.cal_repeat_forever )
            {
                // the past-date check may have disabled the save button; forever has no until date,
                // so enable it again
                if( mSaveButton != null )
                    mSaveButton.setEnabled( true );
                showPastDateWarning( false );
                foreverRepeat = true;
            }
            else
            {
                // Matches the date that onCreate shows in the field when the rule was forever.
                if( rUntilDay == 0 )
                    rUntilDay = dayNum;
                checkPastDate();
                foreverRepeat = false;
            }
        }
    };

    /**
     * Tapping the date field also selects "until" before opening the picker; rUntilDay changes
     * only if a date is then picked.
     */
    private View.OnClickListener evTapUntilDate = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            //Move focus away from the other controls to the dummy control.
            moveFocusToDummy();

            RadioButton rb_forever = (RadioButton) repeatUntil.findViewById( R.id.cal_repeat_forever );
            RadioButton rb_until = (RadioButton) repeatUntil.findViewById( R.id.cal_repeat_until );
            rb_forever.setChecked( false );
            rb_until.setChecked( true );
            foreverRepeat = false;

            // show date picker
            // date picker dialog
            showDatePicker();
        }
    };

}// end of CalEventRepeatDetail
