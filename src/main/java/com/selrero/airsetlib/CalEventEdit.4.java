package com.selrero.airsetlib;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Edit screen for a single calendar event. The rep* fields hold the repeat rule as edited, and the
 * org_* fields keep the loaded values so that noOtherThanRepeatIsUpdated() can tell which parts
 * changed.
 */
public class CalEventEdit extends CalEventBase {

    String id_2;
    String groupId;
    String groupNameStr;
    boolean newEvent = false;
    int dayNum = Integer.MIN_VALUE;
    int groupColor = 0;
    boolean isPrivate = false;
    boolean sharedEvent = false; //assume not a shared event

    boolean isDirty = false;
    int repType = 0;
    int repInterval = 0;
    int repInstance = 0;

    int repDayofWeekMask = 0;
    int repUntilDay = 0;
    Date occStartTime;
    int org_repType = 0;
    int org_repInterval = 0;
    int org_repInstance = 0;

    int org_repDayofWeekMask = 0;
    int org_repUntilDay = 0;
    /**
     * The value 2 makes the save result report occ=false; any other value reports occ=true.
     */
    int prefSaveRepeating = 2;
    boolean deletingEvent = false;
    boolean directToParticipants = false;
    ArrayList<String> outsiderSet = null;

    ArrayList<String> tmpNewTags = new ArrayList<>();


    /**
     * Returns 0 for a user with no entry, including when the map is null or empty.
     */
    private int getParticipantStatus(String userId) {
        //returns the current status of the user:
        int pstat = 0;
        if (map_u_p != null && map_u_p.size() > 0) {
            if (map_u_p.containsKey(userId)) {
                pstat = map_u_p.get(userId);
            }
        }
        return pstat;
    }

    private int getOriginalParticipantStatus(String userId) {
        //returns the original status of the participant
        int pstat = 0;
        if (map_u_p_org != null && map_u_p_org.size() > 0) {
            if (map_u_p_org.containsKey(userId)) {
                pstat = map_u_p_org.get(userId);
            }
        }
        return pstat;
    }

    /**
     * Unchecking always stores 0. Checking restores the user's original status if there was one;
     * otherwise it uses 5 for an RSVP event or 1 for a plain one. Either way the user is added to
     * puidAL, at most once.
     */
    private int setParticipantStatus(String userId, boolean checked) {
        //sets the status of the user according to checked:
        //a selected user without original status gets a default status
        int pstat = 0;
        if (checked) {
            pstat = getOriginalParticipantStatus(userId);
            if (pstat == 0) {
                if (isRSVP) {
                    pstat = 5;
                } else {
                    pstat = 1;
                }
            }
        }
        map_u_p.put(userId, pstat);
        if (!puidAL.contains(userId)) {
            puidAL.add(userId);
        }
        return pstat;
    }

    /**
     * Handles the member picker's result. Every user in the list in use (userIds or userIds_share)
     * is rewritten, so anyone not chosen ends with status 0. Missing extras count as an empty
     * selection.
     */
    private void getShareMembers(Intent data) {
        Bundle b = data.getExtras();
        HashSet<String> chosenMember = (HashSet<String>) b.get("chosenMember");
        outsiderSet = (ArrayList<String>) b.get("outsider");
        if (chosenMember == null) chosenMember = new HashSet<>();
        if (outsiderSet == null) outsiderSet = new ArrayList<>();
        if (!sharedEvent) {
            //update participants map
            for (int i = 0; i < userIds.length; i++) {
                String uid = userIds[i];
                setParticipantStatus(uid, (chosenMember.contains(uid)));
            }
        } else {
            for (int i = 0; i < userIds_share.length; i++) {
                String uid = userIds_share[i];
                setParticipantStatus(uid, (chosenMember.contains(uid)));
            }
        }
        // Runs after the statuses are updated so numIncluded reflects the new selection when
        // privacy and RSVP are checked.
        checkPrivacyandRSVPValidity();
        updateBackButtonLabel();

        collectParticipantsNames(outsiderSet);

        TextView participantNamesView = (TextView) findViewById(R.id.participantsNamesSectionView);
        if (pnames.length() > 0) {
            participantNamesView.setText(pnames);
        } else {
            participantNamesView.setText(getString(R.string.EventsTable_S_LABEL_NONE));
        }
        // When the picker was opened straight from the participants view there is no further edit
        // step, so the change is saved at once.
        if (directToParticipants) {
            collectUpdatesAndStore(); //if initiated from participants view -> update & store
        }
    }

    /**
     * Existing tags are listed in tagOrder sequence. New tags come after them and are kept in
     * tmpNewTags, not in tag_list. A tag with no name is still selected but does not appear in the
     * label.
     */
    private void getSelectedTags(Intent data) {
        Bundle b = data.getExtras();
        HashSet<String> chosenTags = (HashSet<String>) b.get("chosenTags");
        ArrayList<String> newTags = (ArrayList<String>) b.getStringArrayList("newTags");
        if (chosenTags == null) chosenTags = new HashSet<>();
        if (newTags == null) newTags = new ArrayList<>();
        tag_list = new HashSet<>();
        String tNs = "";
        for (int i = 0; i < tagOrder.size(); i++) {
            String tag = tagOrder.get(i);
            if (chosenTags.contains(tag)) {
                tag_list.add(tag);
                String tn = map_t_name.get(tag);
                if (Var.notEmptyNotNull(tn)) {
                    if (tNs.length() > 0) tNs += ", ";
                    tNs += tn;
                }
            }
        }
        //new tags:
        tmpNewTags = new ArrayList<>();
        for (int i = 0; i < newTags.size(); i++) {
            String nt = newTags.get(i);
            if (Var.notEmptyNotNull(nt)) {
                tmpNewTags.add(nt);
                if (tNs.length() > 0) tNs += ", ";
                tNs += nt;
            }
        }
        // The previous selection is taken only after tag_list is fully rebuilt, so it matches what
        // is now shown.
        prev_tag_list = (HashSet<String>) tag_list.clone(); //clone selection
        TextView tagView = (TextView) findViewById(R.id.tagsView);
        if (tagView != null) {
            if (Var.notEmpty(tNs)) {
                tagView.setText(tNs);
            } else {
                tagView.setText(getString(R.string.EventsTable_S_LABEL_NONE));
            }
        }
        //retrieve color
        StringBuffer tagsb = new StringBuffer();
        for (String tid: tag_list) {
            if (tagsb.length() > 0) tagsb.append(",");
            tagsb.append(tid);
        }
        String tags = null;
        if (tagsb.length() > 0) tags = tagsb.toString();
        confirmDatabase();
        int tagColor = CalTab.getColor(db, CalFilter.getGroupId(), groupId, tags);
        View tagColorBubble = findViewById(R.id.tagcolorBubble);
        if (tagColorBubble != null) {
            // A tag colour equal to the group colour is not drawn, so the bubble only shows when
            // tags change the colour.
            if (tagColor != groupColor) {
                setColorBubble(tagColorBubble, tagColor);
            } else {
                tagColorBubble.setBackgroundDrawable(null);
            }
        }
        updateBackButtonLabel();
    }

    private void resetTagSelection() {
        tag_list = new HashSet<>();
        TextView tagView = (TextView) findViewById(R.id.tagsView);
        if (tagView != null) {
            tagView.setText(getString(R.string.EventsTable_S_LABEL_NONE));
        }
        View tagColorBubble = findViewById(R.id.tagcolorBubble);
        if (tagColorBubble != null) {
            tagColorBubble.setBackgroundDrawable(null);
        }
    }

    private void proceedBackAction() {
        Intent resultIntent = new Intent();
        context.setResult(Activity.RESULT_OK, resultIntent);
        context.finish();
    }

    /**
     * True only when the only change is to the repeat end day. Any other repeat field that
     * differs, or any other dirty field, makes it false.
     */
    private boolean noOtherThanRepeatIsUpdated() {
        boolean otherDirty = checkIsDirty();
        boolean repDirty = (!otherDirty && repType == org_repType && repInterval == org_repInterval && repInstance == org_repInstance &&
                repDayofWeekMask == org_repDayofWeekMask && repUntilDay != org_repUntilDay);
        return repDirty;
    }

    EditText subjectV;
    /**
     * An empty or missing subject, or any error while reading it, counts as not valid.
     */
    private boolean checkSubject() {
        if (subjectV == null) {
            subjectV = (EditText) findViewById(R.id.subject);
        }
        boolean ok = false;
        try {
            if (subjectV != null && Var.notEmptyNotNull(subjectV.getText().toString())) {
                ok = true;
            }
        } catch (Exception ex) {
            //nothing to do
        }
        return ok;
    }

    private void showSubjectMissingAlertDialog() {
        String title = getString(R.string.EventsTable_S_ALERT_DIALOG_TITLE);
        String message = getString(R.string.EventsTable_S_MESSAGE_SUBJECT_REQUIRED);
        String okLabel = getString(R.string.ok);
        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //nothing to do
            }
        };
        showAlertDialog(title, message, okLabel, okClick, null, null);
    }

    private void confirmCollectUpdatesAndStore(View v) {
        showDialog(7);
    }

    private void doneCollectUpdatesAndStore() {
        if (isDirty) {
            showToast("" + getString(R.string.EventsTable_S_MESSAGE_SAVED));
        }
        finishingUpSaveButtonClick();
    }

    /**
     * An unchanged event returns RESULT_OK with no extras. A changed one sends the id, day number,
     * occurrence start time as a millisecond string, and participant summary. The locals come from
     * the getters, not from the fields with the same names.
     */
    private void finishingUpSaveButtonClick() {
        Intent resultIntent = new Intent();
        if (isDirty) {
            resultIntent.putExtra("upd", true);
            resultIntent.putExtra("occ", (prefSaveRepeating == 2? false : true));
            resultIntent.putExtra("id", id_2);
            int dayNum = getDayNum();
            resultIntent.putExtra("dayNum", dayNum);
            Date occStartTime = getOccStartTime();
            if (occStartTime != null) {
                resultIntent.putExtra("occStartTime", "" + occStartTime.getTime());
            }
            resultIntent.putExtra("numIncluded", numIncluded);
            resultIntent.putExtra("pnames", pnames);
        }
        context.setResult(Activity.RESULT_OK, resultIntent);
        context.finish();
    }

    private void confirmDeleteRecurring(View v) {
        showDialog(8);
    }

    protected void showDeleteConfirmationDialog() {
        int deltitleresId = R.string.EventsTable_S_LABEL_DELETE_EVENT;
        int delmsgresId = R.string.EventsTable_S_MESSAGE_DELETE_EVENT;
        int delbtnresId = R.string.EventsTable_S_LABEL_DELETE;
        String message = getString(delmsgresId);

        if (sharedEvent) {
            deltitleresId = R.string.EventsTable_S_LABEL_REMOVE_SHARE;
            delmsgresId = R.string.EventsTable_S_MESSAGE_REMOVE_SHARE;
            delbtnresId = R.string.EventsTable_S_LABEL_REMOVE;
            String curgname = getCurrentGroupName();
            if (Var.emptyOrNull(curgname)) curgname = groupNameStr;
            message = getString(delmsgresId, curgname);
        }
        String title = getString(deltitleresId);

        String okLabel = getString(delbtnresId);
        String noLabel = getString(R.string.EventsTable_S_LABEL_CANCEL);

        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteEvent();
            }
        };
        DialogInterface.OnClickListener noClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Nothing to do
            }
        };


        showAlertDialog(title, message, okLabel, okClick, noLabel, noClick);

    }


    /**
     * The flag is set before the delete runs. Errors from the delete are ignored, and the toast
     * and finish still happen. A shared event only has its share removed.
     */
    private void deleteEvent() {
        deletingEvent = true;
        try {
            if (sharedEvent) {
                deleteEventShareAction();
            } else {
                deleteEventAction();
            }
        } catch (Exception e) {
        }
        showToast("" +
                (sharedEvent? getString(R.string.EventsTable_S_MESSAGE_REMOVED) : getString(R.string.EventsTable_S_MESSAGE_DELETED)));
        finishingUpDeleteButtonClick();
    }

    /**
     * The caller gets "del" together with the event id.
     */
    private void finishingUpDeleteButtonClick() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("del", true);
        resultIntent.putExtra("id", id_2);
        context.setResult(Activity.RESULT_OK, resultIntent);
        context.finish();
    }

    private void openReminderDialogAfterWarningForShare(View v) {
        String title = getString(R.string.EventsTable_S_ALERT_DIALOG_TITLE);
        String message = getString(R.string.EventsTable_S_MESSAGE_REMINDER_IN_SHARED_GROUP,
                getCurrentGroupName());
        String oklabel = getString(R.string.ok);
        final View fVS = v;
        DialogInterface.OnClickListener okclick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openReminderDialogAction(fVS);
            }
        };
        showAlertDialog(title, message, oklabel, okclick, null, null);
    }

    private boolean shownReminderWarning = false;
    private boolean shownReminderWarningForShare = false;

    /**
     * Marks the share warning as shown. The warning about having no participants appears at most
     * once, and only while no one is included.
     */
    private void openReminderDialogAction(View v) {
        shownReminderWarningForShare = true;
        if (numIncluded <= 0 && !shownReminderWarning) {
            openReminderDialogAfterWarning(v);
        } else {
            openReminderDialog(v);
        }
    }

    private void openReminderDialogAfterWarning(View v) {
        String title = getString(R.string.EventsTable_S_ALERT_DIALOG_TITLE);
        String message = getString(R.string.EventsTable_S_MESSAGE_REMINDER_NEEDS_PARTICIPANTS);
        String oklabel = getString(R.string.ok);
        final View fV = v;
        DialogInterface.OnClickListener okclick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shownReminderWarning = true;
                openReminderDialog(fV);
            }
        };
        showAlertDialog(title, message, oklabel, okclick, null, null);
    }

    TextView remView = null;
    /**
     * Only the second-row layout maps to rem1; any other view falls back to rem0. remViewIndex is
     * then taken from whichever view was picked, and dialog 4 uses it.
     */
    private void openReminderDialog(View v) {
        remView = null;
        int vid = v.getId();
        if (vid == R.id.remTwoLayout) {
            remView = (TextView) findViewById(R.id.rem1);
        }
        if (remView == null) {
            remView = (TextView) findViewById(R.id.rem0);
        }
        remViewIndex = (-1);
        int remId = remView.getId();
        if (remId == R.id.rem0) remViewIndex = 0;
        else if (remId == R.id.rem1) remViewIndex = 1;
        else if (remId == R.id.rem2) remViewIndex = 2;
        else if (remId == R.id.rem3) remViewIndex = 3;
        else if (remId == R.id.rem4) remViewIndex = 4;
        else if (remId == R.id.rem5) remViewIndex = 5;
        showDialog(4);
    }

    /**
     * Builds the member picker's input with the current user moved to the front of the list.
     * map_u_p holds Integer values, so a missing user unboxes null and throws; the catch leaves
     * that user at status 0.
     */
    private void proceedParticipantsAction() {
        //show participants view
        HashSet<String> chosenMember = new HashSet<>();
        ArrayList<CharSequence> userIdsAL = new ArrayList<>();
        confirmMyUserId();
        int i;
        if (!sharedEvent) {
            for (i = 0; i < userIds.length; i++) {
                if (userIds[i].equals(myUserId) && userIdsAL.size() > 0) userIdsAL.add(0, userIds[i]);
                else userIdsAL.add(userIds[i]);
                int ps = 0;
                try {
                    ps = map_u_p.get(userIds[i]);
                } catch (Exception ex) {
                    //Nothing to do
                }
                boolean included = CalEventUser.isParticipant(ps);
                if (included) {
                    chosenMember.add(userIds[i]);
                }
            }
        } else {
            for (i = 0; i < userIds_share.length; i++) {
                if (userIds_share[i].equals(myUserId) && userIdsAL.size() > 0) userIdsAL.add(0, userIds_share[i]);
                else userIdsAL.add(userIds_share[i]);
                int ps = 0;
                try {
                    ps = map_u_p.get(userIds_share[i]);
                } catch (Exception ex) {
                    //Nothing to do
                }
                boolean included = CalEventUser.isParticipant(ps);
                if (included) {
                    chosenMember.add(userIds_share[i]);
                }
            }
        }
        CharSequence[] userIdsCS = (CharSequence[]) userIdsAL.toArray(new CharSequence[userIdsAL.size()]);
        boolean canAddNew = true;
        // Permission to add members is checked only for an event that already exists; a new event
        // always allows it.
        if (!newEvent) {
            canAddNew = CalEvent.canEditEvent(db, id_2, myUserId);
        }
        // The outsider address map is saved before the picker opens so the earlier state is still
        // available afterwards.
        map_out_addrs_prev = (HashMap<String, String>) map_out_addrs.clone();
        //collect outsider email addresses
        outsiderSet = new ArrayList<>();
        if (map_out_addrs != null && map_out_addrs.size() > 0) {
            Set<String> keys = map_out_addrs.keySet();
            for (String key : keys) {
                // An outsider address is sent only if its key is not a listed member, the key is
                // included, and it has an address. outsiderAL entries are then added without
                // duplicates.
                if (!userIdsAL.contains(key) && isIncluded(key)) {
                    String addrs = map_out_addrs.get(key);
                    if (Var.notEmptyNotNull(addrs)) {
                        outsiderSet.add(addrs);
                    }
                }
            }
        }
        if (outsiderAL != null && outsiderAL.size() > 0) {
            for (i = 0; i < outsiderAL.size(); i++) {
                String outsider = outsiderAL.get(i);
                if (!outsiderSet.contains(outsider)) {
                    outsiderSet.add(outsider);
                }
            }
        }

        Intent intent = new Intent();
        intent.putExtra("id", id_2); //event id
        intent.putExtra("userIds", userIdsCS);
        intent.putExtra("unameMap", (sharedEvent ? map_u_name_share : map_u_name));
        intent.putExtra("uavatarParamMap", (sharedEvent? map_u_avatarParam_share : map_u_avatarParam));
        intent.putExtra("uPreferencesMap", (sharedEvent ? map_u_preferences_share : map_u_preferences));
        intent.putExtra("chosenMember", chosenMember);
        // A shared event is shown under the group currently filtered, not the event's own group.
        intent.putExtra("groupId", (sharedEvent? CalFilter.getGroupId() : groupId));
        intent.putExtra("showMember", true);
        intent.putExtra("AllowNew", canAddNew);
        intent.putExtra("Email", true); //always allowed to send email invitations
        if (sharedEvent) {
            String gn = getCurrentGroupName();
            intent.putExtra("GroupName", gn);
        }
        intent.putExtra("outsider", outsiderSet);
        intent.setClass(this.context, CalSelectMembers.class);
        // The picker's result comes back with request code 5.
        this.context.startActivityForResult(intent, 5);
    }

    /**
     * Only matters when no one is included. If both private and RSVP are on, one combined dialog
     * is shown instead of two.
     */
    private void checkPrivacyandRSVPValidity() {
        if (numIncluded <= 0) {
            if (isPrivate || isRSVP) {
                if (isPrivate && isRSVP) {
                    showPrivacyandRSVPAlertDialog();
                } else if (isPrivate) {
                    showPrivacyAlertDialog();
                } else if (isRSVP) {
                    showRSVPAlertDialog();
                }
            }
        }
    }

    private void checkPrivacyValidity() {
        if (isPrivate && numIncluded <= 0) {
            showPrivacyAlertDialog();
        }
    }

    /**
     * Switching private on with no participants opens a warning. Its OK toggles the setting again
     * and so turns it back off.
     */
    private void togglePrivacySetting(LinearLayout v) {
        isPrivate = !isPrivate;
        ImageView imgV = (ImageView) v.findViewById(R.id.switchImage_Private);
        if (imgV != null) {
            imgV.setImageResource(isPrivate? R.drawable.switch_on : R.drawable.switch_off);
        }
        if (isPrivate && numIncluded <= 0) {
            showPrivacyAlertDialog();
        }
    }

    private void showPrivacyandRSVPAlertDialog() {
        String title = getString(R.string.EventsTable_S_ALERT_DIALOG_TITLE);
        String message = getString(R.string.EventsTable_S_MESSAGE_PRIVATE_AND_RSVP_EVENTS);
        String okLabel = getString(R.string.ok);
        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // These dialogs only open while the setting is on, so the toggles here switch
                // private and RSVP off.
                LinearLayout v = (LinearLayout) findViewById(R.id.privateView);
                if (v != null) {
                    togglePrivacySetting(v);
                }
                LinearLayout rv = (LinearLayout) findViewById(R.id.rsvpLayout);
                if (rv != null) {
                    toggleRSVPSetting(rv);
                }
            }
        };
        showAlertDialog(title, message, okLabel, okClick, null, null);
    }

    private void showPrivacyAlertDialog() {
        String title = getString(R.string.EventsTable_S_ALERT_DIALOG_TITLE);
        String message = getString(R.string.EventsTable_S_MESSAGE_PRIVATE_EVENTS);
        String okLabel = getString(R.string.ok);
        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LinearLayout v = (LinearLayout) findViewById(R.id.privateView);
                if (v != null) {
                    togglePrivacySetting(v);
                }
            }
        };
        showAlertDialog(title, message, okLabel, okClick, null, null);
    }

    private void checkRSVPValidity() {
        if (isRSVP && numIncluded <= 0) {
            showRSVPAlertDialog();
        }
    }

    /**
     * Turning RSVP off hides the RSVP message section and closes the keyboard that may be open for
     * it.
     */
    private void toggleRSVPSetting(LinearLayout v) {
        isRSVP = !isRSVP;
        ImageView imgV = (ImageView) v.findViewById(R.id.switchImage_RSVP);
        if (imgV != null) {
            imgV.setImageResource(isRSVP? R.drawable.switch_on : R.drawable.switch_off);
        }
        if (isRSVP && numIncluded <= 0) {
            showRSVPAlertDialog();
        }
        LinearLayout rmlv = (LinearLayout)findViewById(R.id.rsvpMessageSection);
        if (rmlv != null) {
            rmlv.setVisibility(isRSVP ? View.VISIBLE : View.GONE);
            if (!isRSVP) {
                hideKeyboard();
            }
        }
    }

    private void showRSVPAlertDialog() {
        String title = getString(R.string.EventsTable_S_ALERT_DIALOG_TITLE);
        String message = getString(R.string.EventsTable_S_MESSAGE_RSVP_EVENTS);
        String okLabel = getString(R.string.ok);
        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LinearLayout v = (LinearLayout) findViewById(R.id.rsvpLayout);
                if (v != null) {
                    toggleRSVPSetting(v);
                }
            }
        };
        showAlertDialog(title, message, okLabel, okClick, null, null);
    }


}
