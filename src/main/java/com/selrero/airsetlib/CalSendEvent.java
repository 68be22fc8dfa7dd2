/*
 * Confirms sharing an event by e-mail, text or post before the caller sends it. onCreate reads the
 * recipient ids, name map, availability set, subject and share mode from the launching intent's
 * extras, then fills the title, subject and recipient note, and for posts builds switch rows.
 * Tapping those rows flips the sendEmail, sendText and isPrivate fields, while the copy-me choice
 * lives only in the CheckedTextView. The done button packs the message, flags and copy-me state
 * into a result intent and finishes; back finishes with an empty result intent.
 */
package com.selrero.airsetlib;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class CalSendEvent extends CalEventBase {
   
    View calEventView;
    Button  mBackButton;
    Button  mSaveButton;
    /**
     * One of SendEmail, SendText or Post; the "shareAction" extra overwrites it and also falls
     * back to SendEmail.
     */
    int shareAction = SendEmail;    
    HashMap<String, String> map_uid_name = new HashMap<String, String>();
    /**
     * Recipient user ids; onlyMe and includedMe compare them with myUserId.
     */
    ArrayList<String> puAL = new ArrayList<String>();
    HashSet<String> avail = new HashSet<String>();
    String myUserId;
    
    /**
     * isPersonal and isPrivateEvent lock isPrivate on; isPrivate is the value handed back to the
     * caller.
     */
    boolean isPersonal = false;
    boolean isPrivateEvent = false;
    boolean sendEmail = true;
    boolean sendText = false;
    boolean isPrivate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = getLayoutInflater();
        calEventView = inflater.inflate(R.layout.cal_send_event, null);
        setContentView(calEventView);
        calEventView.setOnTouchListener(evTouchScreen);
        ((SelreRoLinearLayout) calEventView).setParent(this);

        context = this;

        mBackButton = (Button) findViewById(R.id.backButton);
        mBackButton.setOnClickListener(evTapBackButton);

        mSaveButton = (Button) findViewById(R.id.doneButton);
        mSaveButton.setOnClickListener(evTapSaveButton);

        Intent i = getIntent();
        Bundle b = i.getExtras();
        // A missing key leaves these fields null rather than the empty collections created above,
        // which is why the helpers below catch exceptions.
        map_uid_name = (HashMap<String, String>)b.get("map_puid_name");
        puAL = (ArrayList<String>)b.get("puAL");
        avail = (HashSet<String>)b.get("avail");
        
        String pnames = b.getString("pnames");
        String subject = b.getString("subject");
        shareAction = b.getInt("shareAction", SendEmail);
        myUserId = b.getString("myUserId");
        int showingDay = b.getInt("showingDay", 0);
        
        isPersonal = b.getBoolean("isPersonal", false);
        isPrivateEvent = b.getBoolean("isPrivate", false);
        String gname = b.getString("groupName");
        // Personal or private events force isPrivate on; otherwise it stays false until the user
        // toggles it.
        if (isPersonal || isPrivateEvent) {
            isPrivate = true;
        }
        else if (puAL == null || puAL.size() == 0) {
            isPrivate = false;
        }
        
        String actionTitle = null;
        
        // 1: e-mail, 2: text, 3: post
        switch (shareAction) {
        case SendEmail:
            actionTitle = getString(R.string.Send_S_EMAIL_TITLE);
            break;
        case SendText:
            actionTitle = getString(R.string.Send_S_TEXT_TITLE);
            break;
 
        // The title names the group when one is given; an empty recipient text falls back to the
        // group name, or else a generic group note, so the "for ..." note below is never blank.
        case Post:
            if (Var.notEmptyNotNull(gname))
                actionTitle = getString(R.string.Send_S_POST_TITLE_GROUP, gname);
            else
                actionTitle = getString(R.string.Send_S_POST_TITLE);
            
            if (Var.emptyOrNull(pnames)) {
                if (Var.notEmptyNotNull(gname))
                    pnames = gname;
                else
                    pnames = getString(R.string.Send_S_SEND_MESSAGE_NOTE_GROUP);
            }
            
            mSaveButton.setText(getString(R.string.Send_S_LABEL_BUTTON_POST));
            break;
        }

        TextView titleV = (TextView)findViewById(R.id.actionTitle);
        titleV.setText(actionTitle);
        
        // A blank subject is shown as a placeholder rather than an empty line.
        if (Var.emptyOrNull(subject)) {
            subject = "- no subject -";
        }

        TextView subjectV = (TextView)findViewById(R.id. eventSubject);
        subjectV.setText(subject);
        
        // True only when puAL is exactly one entry equal to myUserId; then the note reads "myself"
        // and copy-me is disabled, since the sender is the sole recipient.
        boolean onlyme = onlyMe();
        
        String sendingMsgNote;
        
        if (onlyme) {
            sendingMsgNote = getString(R.string.Send_S_SEND_MESSAGE_NOTE_MYSELF);
        }
        else {
            sendingMsgNote = getString(R.string.Send_S_SEND_MESSAGE_NOTE_FOR, pnames);
        }
        
        TextView sendToV = (TextView)findViewById(R.id.sendToView);
        sendToV.setText(sendingMsgNote);

        CheckedTextView ctv = (CheckedTextView)findViewById(R.id.checkCopyMe);
        // Starts checked when the sender is among the recipients or in e-mail mode; for example
        // text mode with puAL ["a","me"] and myUserId "me" gives checked. The box is hidden for
        // posts.
        ctv.setChecked(includedMe() || shareAction == SendEmail);
        ctv.setOnClickListener(evCopyMeChecked);
        ctv.setVisibility(shareAction == Post ? View.GONE : View.VISIBLE);
        ctv.setEnabled(! onlyme);

        LinearLayout additionalSection = (LinearLayout)findViewById(R.id.additionalSection);
        // only shown when posting
        additionalSection.setVisibility(shareAction == Post ? View.VISIBLE : View.GONE);

        if (shareAction == Post)
            setupAdditionalSectionForPost(additionalSection);
        
        // showingDay defaults to 0, so only a positive day is written, as a bare number.
        if (showingDay > 0) {
            TextView dateV = (TextView)findViewById(R.id.eventDate);
            if (dateV != null) {
                dateV.setText("" + showingDay);
            }            
        }
        
        // Parks focus on the dummy section and hides the keyboard, so the screen opens with no
        // input focused.
        moveFocustoDummySection();
    }

    /**
     * Always adds the send-e-mail row; the private row appears only for personal or private events
     * or when there are recipients.
     */
    private void setupAdditionalSectionForPost(LinearLayout ll) {
        if (ll != null) {
            addImageView(ll, R.string.Send_S_LABEL_SEND_EMAIL, R.id.post_sendEmail, sendEmail);
            if (isPersonal || isPrivateEvent || puAL != null && puAL.size() > 0) {
                addImageView(ll, R.string.Send_S_LABEL_IS_PRIVATE, R.id.post_isPrivate, isPrivate);
            }
        }
    }
    
    /**
     * addSection builds a labelled row with the given id whose taps go to evTapSwitch; the switch
     * image is appended to it. A locked private row draws gray instead of on.
     */
    private void addImageView(LinearLayout ll, int labelresId, int layoutId, boolean switchState) {
        LinearLayout lv = addSection(ll, getString(labelresId), layoutId, false, evTapSwitch);
        LinearLayout imgLayout = (LinearLayout) inflater.inflate(R.layout.fragment_switch_image, null);
        lv.addView(imgLayout);
        ImageView imgV = (ImageView)imgLayout.findViewById(R.id.switchImage);
        if (imgV != null) {
            int switch_on = R.drawable.switch_on;
            if (layoutId == R.id.post_isPrivate) {
                if (isPersonal || isPrivateEvent)
                    switch_on = R.drawable.switch_gray;
            }

            imgV.setImageResource((switchState ? switch_on : R.drawable.switch_off));
        }            
    }
    
    private OnClickListener evTapSwitch = new OnClickListener() {
        public void onClick(View v) {
           toggleSwitch ((LinearLayout)v);
        }
    };

    /**
     * Picks the field to flip from the row's id, then redraws that row's image from the new value.
     */
    private void toggleSwitch (LinearLayout v) {
        boolean blval = false;
        int vid = v.getId();
        if (vid == R.id.post_sendEmail) {
            blval = sendEmail = !sendEmail;
        }
        else if (vid == R.id.post_sendText) {
            blval = sendText = !sendText;
        }
        else if (vid == R.id.post_isPrivate) {
            // Locked cases show the explanation and return before the redraw, so the gray image
            // set in addImageView stays.
            if (isPersonal || isPrivateEvent) {
                cannotSwitchPrivateDialog();
                isPrivate = true;
                return;
            }
            // With no recipients privacy cannot be turned on; returning early leaves the image
            // unchanged.
            if (puAL == null || puAL.size() == 0) {
                isPrivate = false;
                return;                
            }
            blval = isPrivate = !isPrivate;              
        }
        ImageView imgV = (ImageView)v.findViewById(R.id.switchImage);
        if (imgV != null) {
            imgV.setImageResource((blval ? R.drawable.switch_on : R.drawable.switch_off));
        }
    }

    /**
     * The message explains whether the lock comes from a personal context or from the event itself
     * being private; OK only closes the dialog.
     */
    private void cannotSwitchPrivateDialog() {
        String title = getString(R.string.EventsTable_S_ALERT_DIALOG_TITLE);
        String msg = getString(isPersonal ? R.string.Send_S_MESSAGE_PRIVATE_IN_PERSONAL : R.string.Send_S_MESSAGE_POSTING_PRIVATE_EVENT);
        String okLabel = getString(R.string.ok);
        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
        // do nothing
           }
        };
        
        showAlertDialog(title, msg, okLabel, okClick, null, null);
    }
    
    private void moveFocustoDummySection() {
        LinearLayout dum = (LinearLayout)findViewById(R.id.dummyFocusSection);        
        if (dum != null) {
            dum.requestFocus();
        }
        hideKeyboard();
    }
    
    private OnClickListener evTapBackButton = new OnClickListener() {
        public void onClick(View v) {
            Intent resultIntent = new Intent();
            context.setResult(Activity.RESULT_OK, resultIntent);
            context.finish();        
        }
    };

    /**
     * Returns everything the caller needs to send: "upd" marks a confirmed send, and avail is
     * passed back unchanged.
     */
    private OnClickListener evTapSaveButton = new OnClickListener() {
        public void onClick(View v) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("upd", true);
            resultIntent.putExtra("msg", getMessage());
            resultIntent.putExtra("avail", avail);
            resultIntent.putExtra("copyMe", getCopyMe());
            resultIntent.putExtra("shareAction", shareAction);
            resultIntent.putExtra("sendEmail", sendEmail);
            resultIntent.putExtra("sendText", sendText);
            resultIntent.putExtra("isPrivate", isPrivate);

            context.setResult(Activity.RESULT_OK, resultIntent);
            context.finish();        
        }
    };

    /**
     * CheckedTextView does not toggle itself on click, so the state is flipped here and the
     * check-mark drawable is swapped to match.
     */
    private OnClickListener evCopyMeChecked = new OnClickListener() {
        public void onClick(View v) {
            CheckedTextView ctv = (CheckedTextView)v;
            boolean cb = !ctv.isChecked();
            ctv.setChecked(cb);
            ctv.setCheckMarkDrawable(getCheckBoxDrawable(cb));
        }
    };

    /**
     * A null puAL throws inside the try and yields false.
     */
    private boolean includedMe() {
        boolean ret = false;
        try {
            ret = puAL.contains(myUserId);
        }
        catch (Exception e) {}
        return ret;
    }
    
    /**
     * A null puAL lands in the catch and counts as not only me.
     */
    private boolean onlyMe() {
        try {
            if (puAL.size() == 1 && puAL.contains(myUserId))
                return true;
            return false;
        }
        catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Returns an empty string if the message view cannot be read.
     */
    private String getMessage() {
        String retMsg = "";
        try {
            TextView msgV = (TextView)findViewById(R.id.sendMessage);
            retMsg = msgV.getText().toString();
        }
        catch (Exception e) {}

        return retMsg;
    }

    /**
     * Falls back to "true in e-mail mode" if the checkbox cannot be read; otherwise its state is
     * returned even for posts, where it is hidden and keeps the initial value from includedMe().
     */
    private boolean getCopyMe() {
        boolean retbl = (shareAction == SendEmail);
        try {
            CheckedTextView ctv = (CheckedTextView)findViewById(R.id.checkCopyMe);
            retbl = ctv.isChecked();
        }
        catch (Exception e) {}
        return retbl;
    }

}
