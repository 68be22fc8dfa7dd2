/*
 * Builds a list of email addresses and mobile numbers to invite into the current group, then sends
 * the invitations. Entries come from a typed-entry dialog or from a contact picker, pass through
 * addInvitee into a static set, and are shown as a sentence by redrawInvitees. Pressing done
 * starts a worker thread that calls two server RPCs and texts join links. The activity then
 * finishes at once, or waits until smsSentReceiver has counted down every SMS it sent. The invitee
 * set is guarded by inviteeSem, while the worker thread and the receiver share the static counters
 * and message.
 */
package com.selrero.airsetlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selrero.lib.RpcException;

import com.selrero.lib.json.JSONException;
import com.selrero.lib.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Relies on the base activity for adb, the group id and name, showToast, alert, showContent and
 * the group and app change hooks that it overrides at the end.
 */
public class InviteMembers extends SelreRoSlidingActivity
{
	/**
	 * Request code for ContactPicker; onActivityResult handles only this code.
	 */
	private static final int PICK_CONTACT = 0;

	/**
	 * Static so the SMS receiver can read it after processInvitees has returned; it is reset to
	 * null before each send and returned as "moreText" in the OK result.
	 */
	private static String additionalMessage;

	/**
	 * Set to this in onCreate; used for feature checks, setResult and finish, also from the worker
	 * thread and the receiver.
	 */
	private SelreRoActivity context;
	/**
	 * Static, so selections outlive a recreated activity until clearInvitees runs. ItemInfo does
	 * not override equals or hashCode, so the set compares objects, not ids.
	 */
	private static Set<ItemInfo> inviteeSet = new HashSet<ItemInfo>();
	private Object inviteeSem = new Object();
	/**
	 * Positive button of the open entry dialog, or null when no entry dialog is active; the text
	 * watcher enables it only for valid input.
	 */
	Button svBtn = null;
	/**
	 * Mode of the entry dialog, chosen by processInviteEmail or processInviteText; it also picks
	 * which invalid-input toast addInvitee shows.
	 */
	boolean forEmail;
	/**
	 * Group shown when the activity opened; onActivityResult compares it with the current group
	 * after the contact picker returns.
	 */
	private String shownGroupId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (context == null)
			context = this;

		super.onCreate(savedInstanceState);

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.invite_members, null);
		setContentView(view);

		shownGroupId = getGroupId();

		String personalGroupId = SelreRoDatabase.getPersonalGroupId(adb.getDb());
		// True when the group is the user's personal group; this flag switches the title, the
		// default message and, when sending, the email path.
		boolean isPcc = Var.nullToEmpty(personalGroupId).equals(getGroupId());

		// Set text 
		TextView title = (TextView)findViewById(R.id.inviteesTitle);
		title.setText(getString(isPcc ? R.string.inviteDialogTitlePcc : R.string.inviteDialogTitle));

		TextView message = (TextView)findViewById(R.id.inviteDialogMessage);
		// The formatted text in this view is later read back as the invitation message for both
		// email and SMS.
		message.setText(String.format(
		  getString(isPcc ? R.string.inviteDefaultMessagePcc : R.string.inviteDefaultMessage),
		  getGroupName()));

		// Buttons and text fields
		Button backButton = (Button)findViewById(R.id.backButton);
		backButton.setOnClickListener(evTapBackButton);

		Button saveButton = (Button)findViewById(R.id.doneButton);
		saveButton.setOnClickListener(evTapSaveButton);
		
		// Without telephony, text invites are impossible, so the text button is hidden.
		boolean hasSms = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		if (!hasSms)
			((Button)findViewById(R.id.inviteesButtonText)).setVisibility(View.GONE);

		// Touches that reach the root view hide the soft keyboard.
		view.setOnTouchListener(evTouchScreen);
	}

	/**
	 * Number of SMS handed to the carrier and not yet confirmed. The worker thread raises it,
	 * while the receiver and processPermanentError lower it; an OK result that brings it to 0
	 * finishes the activity.
	 */
	private static int smsWaitCount = 0;
	/**
	 * Last progress value shown; the receiver builds its increments on it.
	 */
	private static int progressVal = 0;

	/**
	 * Action used both by the receiver's filter and by every sent-intent, which ties SMS results
	 * to smsSentReceiver.
	 */
	private static final String SMS_SENT = "com.selrero.selrero.SMS_SENT";

	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with the unregister in onStop, so the receiver only gets SMS results while the
		// activity is started.
		registerReceiver(smsSentReceiver, new IntentFilter(SMS_SENT));
	}

	@Override
	public void onStop()
	{
		unregisterReceiver(smsSentReceiver);
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		View done = findViewById(R.id.doneButton);
		synchronized (inviteeSem)
		{
			// Because the set is static it may still hold entries after recreation, so the done
			// button follows its size.
			done.setEnabled(inviteeSet.size() > 0);
		}
	}

	protected void hideKeyboard()
	{
		try 
		{
			InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
			// The catch also covers a null current focus, when no keyboard window is open.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		catch (Exception e) { }
	}
  
	public void processInviteEmail(View v)
	{
	  forEmail = true;
	  showEnterEmailOrMobileDialog();
	}
  
	public void processInviteText(View v)
	{
	  forEmail = false;
	  showEnterEmailOrMobileDialog();
	}
  
	public void processInviteContacts(View v)
	{
		Intent intent = new Intent();
		intent.setClass(context, ContactPicker.class);

		boolean hasSms = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		if (!hasSms)
			intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);

		startActivityForResult(intent, PICK_CONTACT);
	}

	private void showEnterEmailOrMobileDialog()
	{
	  AlertDialog dlg = onCreate_EnterEmailOrMobileDialog();
	  dlg.show();
	  // The button is fetched after show, since the dialog only builds its buttons then. It starts
	  // disabled until the text validates.
	  svBtn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
	  if (svBtn != null)
	  	svBtn.setEnabled(false); 
	}
  
	// clicked Enter Email or Mobile Number
	private AlertDialog onCreate_EnterEmailOrMobileDialog()
	{      
	  AlertDialog.Builder pBuilder = new AlertDialog.Builder(this);
  
	  int titleresId = (forEmail ? R.string.Share_S_MESSAGE_ENTER_EMAIL : R.string.Share_S_MESSAGE_ENTER_MOBILE);
	  
	  pBuilder.setTitle(titleresId);
	  final FuturaEditText eT = new FuturaEditText(context);
	  ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
	          ViewGroup.LayoutParams.WRAP_CONTENT);
	  eT.setLayoutParams(layoutParams);
	  eT.setSingleLine();
	  eT.setInputType(forEmail ? 
	  		(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
	  		: (InputType.TYPE_CLASS_PHONE));
	  eT.addTextChangedListener(twEnterEmail);
	  pBuilder.setView(eT);
	  pBuilder.setPositiveButton
	    (R.string.Share_S_BUTTON_SAVE, 
	     new DialogInterface.OnClickListener() 
	    {
			public void onClick(DialogInterface dialog, int which)
			{
			  // Clearing svBtn makes later text-change callbacks a no-op.
			  svBtn = null;
			 
			  Editable et = eT.getText();
			  String s = et != null ? et.toString() : null;
			  // Whatever was typed is wrapped as a work EmailInfo, even in mobile mode; addInvitee
			  // accepts either a valid email or a valid mobile number.
			  addInvitee(new EmailInfo(null, s, ContactsContract.CommonDataKinds.Email.TYPE_WORK, null));
			}
	    });
	  pBuilder.setNegativeButton
	    (R.string.cancel, 
	     new DialogInterface.OnClickListener() 
	    {
			public void onClick(DialogInterface dialog, int which)
			{
			  svBtn = null;
			}
	    });
	  
	  return(pBuilder.create());
	}
  
	private void clearInvitees()
	{
		synchronized (inviteeSem)
		{
			inviteeSet.clear();
		}
	}
	
	private void addInvitee(ItemInfo outId)
	{
		synchronized (inviteeSem)
		{
			if(outId != null)
			{

			  String em = outId.getId();

			  // Invalid input only shows a toast chosen by forEmail; nothing is added.
			  if (validateEmailOrNumber(em) == false)
			  {
				  showToast(getString(forEmail ? R.string.Share_S_MESSAGE_NOT_VALID_EMAIL
			          : R.string.Share_S_MESSAGE_NOT_VALID_MOBILE));
			  }
			  else
			  {
  				  // Only finds this same object; duplicates by id are caught by the loop below.
  				  boolean foundInInviteeSet = inviteeSet.contains(outId);
        		  ItemInfo oldItemToRemove = null;
        		  if (!foundInInviteeSet)
        		  {
					for(ItemInfo invitee : inviteeSet)
					{
					  if(invitee.itemId.equals(outId.itemId))
					  {
						// An existing entry with the same id but without a name
						// is replaced by the new one
						if(Var.isEmpty(invitee.getName()))
						{
						  oldItemToRemove = invitee;
						  break;
						}
						else
						{
						  // Example: with Ann's address already listed under her name, adding the
						  // same address again is dropped. A nameless entry for it would instead
						  // be swapped for the new one.
						  foundInInviteeSet = true;
						  break;
						}
					  }
					}
				  }

				  if (oldItemToRemove != null)
				  {
				  	inviteeSet.remove(oldItemToRemove);
				  }
				  
				  if (!foundInInviteeSet)
				  {
					  // check if SMS feature is available, and show warning if not
					  if (Utils.validateMobileNumber(outId.getId()) != null)
					  {
						  boolean hasSms = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
						  if (!hasSms)
						  {
							  Toast.makeText(context, R.string.noSmsAvailable, Toast.LENGTH_SHORT).show();
							  foundInInviteeSet = true;
						  }
					  }
				  }
				  
				  if(!foundInInviteeSet)
					inviteeSet.add(outId);

				  // The UI is refreshed when an entry was added or replaced, never for a duplicate
				  // or a rejected entry.
				  if(!foundInInviteeSet || oldItemToRemove != null)
				  {
					View done = findViewById(R.id.doneButton);
					done.setEnabled(true);

					redrawInvitees();
				  }
			  }
			}
		}
	}

	private boolean validateEmailOrNumber(String em)
	{
		// Input counts as valid when either validator returns a non-empty result.
		return(validateEmailLow(em) ||
		       validateNumberLow(em));
	}
	
	private boolean validateEmailLow(String em)
	{
		String retem = Utils.validateEmailAddress(em);
		return((retem != null && retem.length() > 0) ? true : false);
	}
	
	private boolean validateNumberLow(String mn)
	{
		String retmn = Utils.validateMobileNumber(mn);
		return((retmn != null && retmn.length() > 0) ? true : false);
	}
	  
	// text change in enter email 
	private TextWatcher twEnterEmail = 
			  new TextWatcher() 
	{
	  public void afterTextChanged(Editable s)
	  {
	  }
	
	  public void beforeTextChanged(CharSequence s, int start, int count, int after)
	  {
      
	  }
  
	  public void onTextChanged(CharSequence s, int start, int before, int count)
	  {
		// Every keystroke re-validates, so Save turns on and off as the text changes.
		String et = (s != null ? s.toString() : null);
		updateSaveButtonState(et);
	  }
	};
  
	private void updateSaveButtonState(String em)
	{
	  // With no entry dialog open, svBtn is null and nothing happens.
	  if (svBtn != null)
	  {
	  	boolean validEmail = validateEmailOrNumber(em);
	    svBtn.setEnabled(validEmail);
	  }
	}
	
	private void redrawInvitees()
	{
		TextView inviteesView = (TextView)findViewById(R.id.inviteesNamesSectionView);

		StringBuffer sb = new StringBuffer();
		synchronized (inviteeSem)
		{
			if (inviteeSet != null && inviteeSet.size() > 0)
			{
				// Example with A, B, C: A is appended bare, B gets ", " since 1 < 2, and C gets "
				// and " since 2 < 2 fails, giving "A, B and C"; two entries give "A and B".
				int i=0;
				for (ItemInfo invitee : inviteeSet)
				{
					if (sb.length() > 0)
					{
						if (i < inviteeSet.size()-1)
						{
							// comma between all but the last two
							sb.append(", ");
						}
						else
						{
							// add "and" between the last two
							sb.append(' ').append(getString(R.string.inviteDialogAnd)).append(' ');
						}
					}
					
					String inviteeId = invitee.getId();
					// Mobile numbers are shown formatted. A name unequal to the id is prefixed, as
					// in "Ann via (formatted number)".
					if (Utils.validateMobileNumber(inviteeId) != null)
						inviteeId = Utils.formatPhoneNumber(inviteeId);
	
					if (Var.notEmpty(invitee.getName()))
					{
						String inviteeName = invitee.getName();
						if (!inviteeName.equals(inviteeId))
							inviteeId = inviteeName + " " + getString(R.string.Share_S_LABEL_VIA) + " " + inviteeId;
					}
					sb.append(inviteeId);
					i++;
				}
			}
		}
		inviteesView.setText(sb.toString());
	}
  
	/**
	 * Returning false lets the touch continue to normal handling after the keyboard is hidden.
	 */
	protected View.OnTouchListener evTouchScreen = 
	    new View.OnTouchListener() 
	{
  			public boolean onTouch(View v, MotionEvent event)
  			{
  				hideKeyboard();
  				return(false);
  			}
	};
  
	private View.OnClickListener evTapBackButton = new View.OnClickListener()
	{
			public void onClick(View v) {
				cancel();
			}
	};

	private View.OnClickListener evTapSaveButton = new View.OnClickListener()
	{
			public void onClick(View v) 
			{
				// The toast is shown before the worker thread starts, because processInvitees
				// blocks on network RPCs.
				InviteMembers.this.showToast(getString(R.string.inviteProcessing));
				
				// running on a separate thread, so we don't block main user interface
				new Thread(new Runnable()
				{
					public void run()
					{
						processInvitees();
					}
				}).start();
			}
	};

	private void cancel()
	{
		// The set is static, so it is cleared here or it would reappear the next time the activity
		// opens.
		clearInvitees();
		Intent resultIntent = new Intent();
		context.setResult(Activity.RESULT_CANCELED, resultIntent);
		context.finish();
	}
	
	private void processInvitees()
	{
		// Runs on the worker thread started by the done button; UI work goes through alert, which
		// posts to the UI thread.
		progressVal = 0;
		SelreRoDatabase adb = getAdb();
		String groupId = SelreRoActivity.getGroupId();

		TextView tv = (TextView)context.findViewById(R.id.inviteDialogMessage);
		Spannable msg = (Spannable)tv.getText();

		boolean isPcc = Var.nullToEmpty(SelreRoDatabase.getPersonalGroupId(adb.getDb())).equals(groupId);

		String csvInviteeSet = null;
	
		RpcException exp = null;
		JSONException exp2 = null;
	
		JSONObject params = new JSONObject();
		List<String> displayNames = new ArrayList<String>();
		
		showProgress(10);

		// The ids and names are copied under the lock, so edits made during the RPCs do not change
		// what is sent; both lists follow the set's iteration order.
		synchronized (inviteeSem)
		{
			csvInviteeSet = Var.join(inviteeSet, ",");
			for (ItemInfo invitee: inviteeSet)
				displayNames.add(Var.nullToEmpty(invitee.getName()));
		}
	
		try
		{ 
			params.put("gId", groupId);
			params.put("to", csvInviteeSet);
			params.put("isList", false);
			params.put("msg", msg);
			params.put("emailPath",
			  isPcc ? "InviteFriend" : "InviteMember");
			showProgress(20);
			JSONObject [] error = new JSONObject[1];
			// The one-element array receives error details, which are read below when the response
			// is null.
			JSONObject response = SelreRoDatabase.immediateRpc("com.airena.clique.services.MailRpc.sendInvitation", params.toString(), error);
			
			// now update server so that this email is added to the group
			params = new JSONObject();
			params.put("g", groupId);
			params.put("invEmails", csvInviteeSet);
			params.put("invNames", Var.join(displayNames, ","));
			JSONObject [] rpcerror = new JSONObject[1];
			showProgress(30);
			JSONObject response2 = SelreRoDatabase.immediateRpc("com.airena.clique.services.db.GroupsTable.saveEmailInvitees", 
			  params.toString(), rpcerror);
			
			InviteMembers.additionalMessage = null;
			if(response != null)
			{
		  		int nm;
		  		// nm is the count of invitees who were already members. Example: nm = 1 uses the
		  		// singular string, while nm = 3 uses the plural one formatted with 3.
		  		if(response2 != null && (nm = response2.getInt("nm")) > 0)
		  		{
		  			String nmString = getString((nm > 1) ? R.string.inviteSomeWereMembers : R.string.inviteOneWasMember);
		  			InviteMembers.additionalMessage = String.format(nmString, nm);
		  		}
				// Keys are phone numbers and values their join URLs; each SMS carries the message
				// text, a space and the URL.
				JSONObject smsJoinUrls = response.getJSONObject("smsJoinURLs");

				// Stays true only when no SMS was handed to the carrier; otherwise the
				// activity waits for the SMS results.
				boolean canReturn = true;
				if (smsJoinUrls.length() > 0)
				{
					Iterator<String> keys = smsJoinUrls.keys();
					while (keys.hasNext()) 
		    		{
				        String key = keys.next();
				        String joinURL = smsJoinUrls.getString(key);
		    			Intent  sentIntent = new Intent(SMS_SENT);
						sentIntent.putExtra("number", key);
			    		// Its own request code per number: a shared one hands back the first number's PendingIntent.
			    		PendingIntent sentPI = PendingIntent.getBroadcast(context, key.hashCode(), sentIntent, 0);
			            // An SMS that was not handed over is not counted, so nothing waits for it.
			            boolean sent = Utils.sendSMS(context, key, msg + " " + joinURL, sentPI);
			            if (sent)
			            {
			            	smsWaitCount++;
			            	canReturn = false;
			            }
		    		}
				}
				showProgress(40);
				
		    	// Invitees are cleared once sending has been handed off; a number whose SMS fails
		    	// permanently is added back by processPermanentError.
		    	clearInvitees();
		    	
		    	// When SMS are pending, the activity stays open and smsSentReceiver finishes it
		    	// after the last confirmation.
		    	if (canReturn)
		    	{
					hideProgress();
			    	Intent resultIntent = new Intent();
					resultIntent.putExtra("moreText", InviteMembers.additionalMessage);
			    	context.setResult(Activity.RESULT_OK, resultIntent);
			    	context.finish();
		    	}
			}
			else
			{
				hideProgress();
				// Server error codes are mapped to a message by HttpUtils; without error details a
				// generic invite error is shown.
				if (error[0] != null)
				{
					int errorCode = error[0].getInt("errorCode");
					Log.w("Invite", "Error in sendInvitation: " + errorCode);
					int errorResId = HttpUtils.getUploadError(errorCode);
					alert(getString(errorResId));
				}
				else
					alert(getString(R.string.inviteError));
			}
		}
		catch(JSONException je) { exp2 = je; }
		catch(RpcException de) { exp = de; }
		
		// Exceptions are reported after the try so that progress is hidden and a single alert is
		// shown.
		if(exp2 != null)
		{
			hideProgress();
			SelreRoDatabase.e("Invite", "Setting params for sendInvitation()", exp2);
			alert(getString(R.string.inviteError) + ' ' + exp2);
		}
		else if(exp != null)
		{
			hideProgress();
			SelreRoDatabase.e("Invite", "Sending RPC", exp);
			alert(getString(R.string.inviteError) + ' ' + exp);
		}
	}
	
	/* processInvitees alerts from its worker thread: the dialog is made on the UI thread. */
	@Override
	public void alert(final String s)
	{
		runOnUiThread(new Runnable() { public void run() { InviteMembers.super.alert(s); } });
	}

	/* Visually show progress of sending the invitations. */
	private void showProgress(int val)
	{
		adb.setProgress(val);
		// Stored so the receiver's "still trying" case can advance from the current value.
		InviteMembers.progressVal = val;
	}
	
	private void hideProgress()
	{
		SelreRoDatabase.hideProgress(null, null);
		progressVal = 0;
	}
	
	/* Process failure that's unlikely to resolve itself, such as turned-off phone or no service.
	 * 
	 * Remove from sms wait-count and add the number back to the invitees.*/
	private void processPermanentError(String number, int msgId) throws Resources.NotFoundException
	{
		// This lowers the wait count without finishing, so the activity stays open with the failed
		// number back in the list to retry. The UI part is posted to the UI thread.
		smsWaitCount--;
		context.runOnUiThread(new Runnable() {
      	  public void run()
      	  {
      			hideProgress();
      			Toast.makeText(getBaseContext(), msgId, Toast.LENGTH_LONG).show();
      			addInvitee(new PhoneInfo(null, number, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null));
      	  }
        });
	}
	
	private final BroadcastReceiver smsSentReceiver = new BroadcastReceiver()
	{
    	@Override
        public void onReceive(Context receiverContext, Intent intent)
    	{
    		// The result code is the one the SMS stack set on the sent broadcast, and the extra
    		// "number" names the recipient.
    		int resultCode = this.getResultCode();
    		Bundle bundle = intent.getExtras();
    		String number = bundle.getString("number");
    		switch (resultCode)
    		{
    		case Activity.RESULT_OK:
    			// Example: two SMS sent, the first OK leaves 1 and the second leaves 0, which
    			// finishes the activity with RESULT_OK.
    			if (--smsWaitCount == 0)
    			{
    				hideProgress();
	    			Intent resultIntent = new Intent();
	    			resultIntent.putExtra("moreText", InviteMembers.additionalMessage); 
	    			context.setResult(Activity.RESULT_OK, resultIntent);
	    			context.finish();
    			}
    			break;
    		case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
    			processPermanentError(number, R.string.smsGenericFail);
                break;
    		case SmsManager.RESULT_ERROR_RADIO_OFF:
    			processPermanentError(number, R.string.smsPhoneOff);
                break;
    		case SmsManager.RESULT_ERROR_NO_SERVICE:
    			processPermanentError(number, R.string.smsNoService);
                break;
    		// Example: at 40 each such result adds 2, giving 42, while at 82 it adds 10, giving
    		// 92.
    		default:
    			/* Any other result: the carrier may still be retrying,
    			 * so advance the progress until it is done. */
    			showProgress((progressVal > 80) ? (progressVal + 10) : (progressVal + 2));
    			Toast.makeText(getBaseContext(), R.string.smsStillTrying, Toast.LENGTH_LONG).show();
    			break;
    		}
        }
    };
    
    @Override
	public void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		super.onActivityResult(reqCode, resultCode, data);
      
		switch(reqCode)
		{
			case (PICK_CONTACT): {
			  
				// If the group changed while the picker was open, the activity is cancelled rather
				// than adding contacts to another group.
				if (!Var.safeEquals(shownGroupId, getGroupId()))
				{
					cancel();
					return;
				}

				if (resultCode == Activity.RESULT_OK)
				{
					// values and types are parallel lists, and each type is parsed as an int. A
					// value that passes mobile validation becomes a PhoneInfo, and any other value
					// becomes an EmailInfo; all items share the contact's name.
					ArrayList<String> values = data.getStringArrayListExtra("values");
					ArrayList<String> types = data.getStringArrayListExtra("types");
					String name = data.getStringExtra("name");

					List<ItemInfo> items = new ArrayList<ItemInfo>();
					Iterator<String> iTypes = types.iterator();
					for (String value : values)
					{
						final int type = Integer.parseInt(iTypes.next());

						if (Utils.validateMobileNumber(value) != null)
							items.add(new PhoneInfo(name, value, type, null));
						else
							items.add(new EmailInfo(name, value, type, null));
					}

					// The picker returned OK but no values, so only a toast is shown.
					if (Var.notEmpty(values))
					{
						makeUserChoose(items);
					}
					else
					{
						Toast.makeText(context, R.string.inviteNoData, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	private void makeUserChoose(List<ItemInfo> items)
	{
		// Several items open a choice dialog, none shows a toast, and a single item is added
		// directly.
		if (items != null && items.size() > 1)
		{
			AlertDialog dlg = onCreate_ItemSelectDialog(items);
			dlg.show();
		}
		else if (items == null || items.size() == 0)
		{
			Toast.makeText(context, R.string.inviteNoData, Toast.LENGTH_LONG).show();
		}
		else // List has only 1 element, so select that
		{
			try
			{
			  ItemInfo first = items.get(0);
			  String emaddress = first.getId();
			  first.getName();
			  // The single item is added only when its id is non-empty; exceptions are ignored.
			  if (Var.notEmpty(emaddress))
			  	addInvitee(first);
			}
			catch(Exception exp)
			{
			}
		}
	}

	  private AlertDialog onCreate_ItemSelectDialog(final List<ItemInfo> itemAL)
	  {
		  AlertDialog.Builder pBuilder = new AlertDialog.Builder(this);
		  
		  // The ids and labels are indexed like itemAL, so the tapped index maps back to the item.
		  CharSequence[] ids = new CharSequence[itemAL.size()];
		  String[] items = new String[itemAL.size()];
		  String contactName=null;
		  
		  for (int i=0; i < items.length;i++)
		  {
	  		final ItemInfo item = itemAL.get(i);
			ids[i] = item.getId();
   			items[i] = item.getLabelStr();
   			contactName = item.getName();
		  }
	  
		  boolean hasSms = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	
		  // Without telephony, the title asks for an email only.
		  pBuilder.setTitle(hasSms ? R.string.inviteSelectEmailOrPhone : R.string.inviteSelectEmail);
		  pBuilder.setItems(items, new DialogInterface.OnClickListener()
		  {
			  public void onClick(DialogInterface dialog, int which)
			  {
				  try
				  {
					  String emaddress = ids[which].toString();
					  if (Var.notEmpty(emaddress))
					  {
						  addInvitee(itemAL.get(which));
					  }
				  }
				  catch(Exception exp)
				  {
					  Log.e("SelreRo", "Getting email or mobvile", exp);
				  } 
			  }
		  });
		  pBuilder.setNegativeButton
			  (R.string.cancel,
			  new DialogInterface.OnClickListener()
		  {
			  public void onClick(DialogInterface dialog, int which)
			  {
			  }
		  });
	  
		  return(pBuilder.create());
	  }

	  @Override
	  protected void handleGroupChanged()
	  {
		  // A group change discards the selection and returns RESULT_CANCELED, then shows the
		  // content.
		  cancel();
		  showContent();
	  }

	  @Override
	  protected void handleAppChanged()
	  {
		  // An app change discards the invitees and finishes with RESULT_CANCELED.
		  cancel();
	  }  
	  
	  /**
	   * One invitee: an id (an address or number), a contact type code, an optional custom label
	   * and a contact name. toString gives the bare id, and compareTo orders by id.
	   */
	  private class ItemInfo  implements Comparable, Serializable 
	  {
		  String 	itemId = null;
		  int 		itemType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		  String 	customLabel = "";
		  String	contactName;
	
		  public ItemInfo(String contactName, String itemId, int itemType, String customLabel)
		  {
		  	this.itemId = itemId;
		  	this.itemType = itemType;
		  	this.contactName = contactName;
			// The custom label is kept only when non-empty, so it is otherwise the empty string.
			if (Var.notEmptyNotNull(customLabel))
				this.customLabel = customLabel;
		  }
	
		  public boolean hasData()			  { return(Var.notEmpty(itemId)); }
		  public String getId()			      { return(itemId); }
		  public int getType()			      { return(itemType); }
		  public String getName()			  { return(contactName); }

		  public String getTypeString()       { return(""); }

		  public String toString()
		  {
			  return(itemId);
		  }
	
		  public boolean isEmaiInfo()
		  {
		  	return(false);
		  }

		  public String getLabelStr()
		  {
			  return(getId());
		  }
	
	      public int compareTo(Object o)
	      {
	        return(itemId.compareTo(((ItemInfo)o).itemId));
	      }

		  
	  }
	  
	  private class PhoneInfo extends ItemInfo
	  {
		  public PhoneInfo(String contactName, String phoneId, int phoneType, String customLabel)
		  {
			  super(contactName, phoneId, phoneType, customLabel);
		  }
		  
		  @Override
		  public boolean hasData()			 { return(Var.notEmpty(itemId)); }
		  public String getPhoneNumber()               { return(super.itemId); }
		  public int    getPhoneType()                 { return(super.itemType); }
			  
		  @Override
		  public String getTypeString()
		  {
		    // Home, mobile and work phones get fixed labels. Other types use the custom label when
		    // set, which resId -1 selects, and otherwise "Other".
		    int resId = R.string.Share_S_LABEL_OTHER;
		        
			  switch(itemType)
			  {
				case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
					resId = R.string.Share_S_LABEL_HOME;
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
					resId = R.string.Share_S_LABEL_MOBILE;
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
					resId = R.string.Share_S_LABEL_WORK;
					break;
				default:
					if (Var.notEmptyNotNull(customLabel))
						resId = -1;
					break;
			  }

			  return(resId < 0 ? customLabel : getString(resId));
		  }

		  @Override
		  public String getLabelStr()
		  {
		    // Produces a label such as the formatted number followed by " (Mobile)"; with an empty
		    // type string the parentheses are left out.
		    String typeStr = getTypeString();
		    String retStr = getPhoneNumber();
		    if (Utils.validateMobileNumber(retStr) != null)
		    	retStr = Utils.formatPhoneNumber(retStr);
		    if(Var.notEmpty(typeStr))
				retStr += " (" + typeStr + ")";
		    return(retStr);
		  }
	  }
	  
	  private class EmailInfo extends ItemInfo
	  {
		  public EmailInfo(String contactName,String emailId, int emailType, String customLabel)
		  {
				super(contactName, emailId, emailType, customLabel);
		  }
			  
		  public String getEmail()               { return(super.itemId); }
		  public int 	getEmailType()           { return(super.itemType); }

		  public boolean isEmaiInfo()
		  {
		  	return(true);
		  }
		  
		  @Override
		  public String getLabelStr()
		  {
		    String typeStr = getTypeString();
		    String retStr = getEmail();
		    if(Var.notEmpty(typeStr))
		      retStr += " (" + typeStr + ")";
		    
		    return(retStr);
		  }

		  @Override
		  public String getTypeString()
		  {
			  // An email of unknown type with no custom label yields an empty string, so
			  // getLabelStr shows just the address.
			  int resId = -1; 

			  switch(itemType)
			  {
				case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
					resId = R.string.Share_S_LABEL_HOME;
					break;
				case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
					resId = R.string.Share_S_LABEL_WORK;
					break;
				case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
					resId = R.string.Share_S_LABEL_MOBILE;
					break;
			  }

			  return(resId < 0 ? Var.nullToEmpty(customLabel) : getString(resId));
		  }
	  }

}
