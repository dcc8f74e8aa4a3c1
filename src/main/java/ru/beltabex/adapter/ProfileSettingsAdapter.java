/*
 * Renders a fixed six-row settings screen as an expandable list whose groups have no children, so
 * every setting lives in a group view. Each row's type picks which prebuilt container in the group
 * layout is shown and which handlers are attached. Notification rows toggle bits in the current
 * user's push and sound flag fields, send the change to the server on a background task and mark
 * the profile as changed. The support row opens a URL from the app's constant dictionary. The
 * delete row asks for confirmation, fades the home screen, calls the server and clears local state
 * on success. Static helpers recolor picker text through reflection, and childViews feeds
 * collapseGroups.
 */
package ru.beltabex.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.ProfileSettingsFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.util.CookieManager;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.Settings;

public class ProfileSettingsAdapter extends BaseExpandableListAdapter {
    /**
     * Bit masks for the two notification rows; a row's bit is set in pushNotifyFlags when its push
     * is on and in pushSoundFlags when sound is on too.
     */
    public static final int  NOTICE_MESSAGES_MASK = 1;
    public static final int  NOTICE_SYMPATHY_MASK = 2;
    private ProfileSettingsAdapter thisAdapter = this;
    public boolean isSoftKeyboardVisible = false;
    public int currentSoftKeyboardHeight = 0;
    private ProfileSettingsFragment parentFragment = null;
    public boolean isScrolling = false;
    /**
     * Sizes ROW_NAMES and ROW_TYPES and is the list's group count, so it must equal the number of
     * row indices declared below.
     */
    public final int GROUP_COUNT = 6;
    private final String[] hoursList = new String[]{"00:00", "01:00", "02:00", "03:00", "04:00", "05:00", "06:00", "07:00", "08:00", "09:00", "10:00", "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00", "19:00", "20:00", "21:00", "22:00", "23:00", "24:00"};
    /**
     * Row positions in the list, used as indices into ROW_NAMES and ROW_TYPES.
     */
    private final int NOTICE_HEADER = 0, NOTICE_MESSAGES = 1, NOTICE_SYMPATHY = 2, HELP_HEADER = 3, SUPPORT_SERVICE = 4, DELETE_ACCOUNT = 5;
    /**
     * A type's number is joined into the view ids container_for_type_N and text_group_N, so every
     * type used in ROW_TYPES needs matching ids in the group layout.
     */
    private final int HEADER_TYPE = 0, NOTICE_TYPE_PUSH_ONLY = 1, SUPPORT_SERVICE_TYPE = 2, DELETE_ACCOUNT_TYPE = 3, DELIVERY_TIME_TYPE = 100;
    private String[] ROW_NAMES = new String[GROUP_COUNT];
    private int[] ROW_TYPES = new int[GROUP_COUNT];
    private Context mContext;
    private int lastFocusedTextView = 0;
    private User user;
    /**
     * While true, notification rows are drawn dimmed with a spinner and get no tap handler; this
     * class never clears it, so the owner must set it false and redraw the list.
     */
    public boolean waitForGettingNotifySettings = true;
    /**
     * Views registered through addChildView and later hidden by collapseGroups.
     */
    private ArrayList<View> childViews = new ArrayList<View>();
    /**
     * Seconds added to the stored push window times before they are shown;
     * setDeliveryTimeTextViewValue reads it.
     */
    private long offsetFromUtc;

    /**
     * Resolves every row label from resources once and captures the account's user, whose flag
     * fields the notification rows read and change later.
     */
    public ProfileSettingsAdapter(Context context, ProfileSettingsFragment parentFragment) {
        mContext = context;
        this.parentFragment = parentFragment;

        ROW_NAMES[NOTICE_HEADER] = context.getResources().getString(R.string.str_my_profile_system_row_names_notice);
        ROW_NAMES[NOTICE_MESSAGES] = context.getResources().getString(R.string.str_my_profile_system_row_names_message);
        ROW_NAMES[NOTICE_SYMPATHY] = context.getResources().getString(R.string.str_my_profile_system_row_names_sympathy);
        ROW_NAMES[HELP_HEADER] = context.getResources().getString(R.string.str_my_profile_system_row_names_help);
        ROW_NAMES[SUPPORT_SERVICE] = context.getResources().getString(R.string.str_my_profile_system_row_names_support_service);
        ROW_NAMES[DELETE_ACCOUNT] = context.getResources().getString(R.string.str_my_profile_system_row_names_delete_account);

        ROW_TYPES[NOTICE_HEADER] = HEADER_TYPE;
        ROW_TYPES[NOTICE_MESSAGES] = NOTICE_TYPE_PUSH_ONLY;
        ROW_TYPES[NOTICE_SYMPATHY] = NOTICE_TYPE_PUSH_ONLY;
        ROW_TYPES[HELP_HEADER] = HEADER_TYPE;
        ROW_TYPES[SUPPORT_SERVICE] = SUPPORT_SERVICE_TYPE;
        ROW_TYPES[DELETE_ACCOUNT] = DELETE_ACCOUNT_TYPE;

        user = ChocoApplication.getInstance().getAccountService().getUser();

    }
    @Override
    public int getGroupCount() {
        return GROUP_COUNT;
    }

    /**
     * No group has children; the settings are drawn entirely by getGroupView.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    /**
     * Ids are the positions themselves, which never change because the row set is fixed.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Inflates a new view on every call and ignores itemView, so handlers are rebound and the
     * loading state is reapplied each time the list redraws a row.
     */
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View itemView, ViewGroup parent) {
        int groupType = ROW_TYPES[groupPosition];

        View layout_group_view = ((LayoutInflater) mContext
                .getSystemService(mContext.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.view_profile_settings_group, null);

        // Shows only the container for this row's type; the other containers stay at their layout
        // visibility.
        int id = ChocoApplication.getInstance().getResources().getIdentifier("container_for_type_" + groupType, "id", ChocoApplication.getInstance().getPackageName());
        layout_group_view.findViewById(id).setVisibility(View.VISIBLE);

        // Not every type's container has to hold a text_group_N view, hence the null check before
        // the label is set.
        TextView textGroup = (TextView) layout_group_view.findViewById(ChocoApplication.getInstance().getResources().getIdentifier("text_group_" + groupType, "id", ChocoApplication.getInstance().getPackageName()));

        if (textGroup != null)
            textGroup.setText(ROW_NAMES[groupPosition]);


        // Header rows swallow touches and hide the soft keyboard instead of reacting as list
        // items.
        if(groupType == HEADER_TYPE){
            layout_group_view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    ChocoApplication.getInstance().hideSoftKeyboard((Activity) mContext, 0);
                    return true;

                }
            });
        }else if(groupType == NOTICE_TYPE_PUSH_ONLY){
            // Maps the row to its bit, e.g. NOTICE_SYMPATHY gives mask 2; any other row would give
            // 0.
            final int curMask = groupPosition == NOTICE_MESSAGES ? NOTICE_MESSAGES_MASK : (groupPosition == NOTICE_SYMPATHY ? NOTICE_SYMPATHY_MASK : 0);

            boolean pushIsActive = (user.pushNotifyFlags & curMask) == curMask;
            boolean soundIsActive = (user.pushSoundFlags & curMask) == curMask;

            final ImageView pushNotifyPic = (ImageView) layout_group_view.findViewById(R.id.push_status);
            setPushStatusImage(pushNotifyPic, curMask);

            // The icon always shows the current state, but taps on it are handled only once
            // settings have loaded.
            if(!waitForGettingNotifySettings) {
                pushNotifyPic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flags are read again at tap time, since they may have changed since this
                        // row was bound.
                        boolean pushIsActive = (user.pushNotifyFlags & curMask) == curMask;
                        boolean soundIsActive = (user.pushSoundFlags & curMask) == curMask;

                        // Cycles: off -> push only -> push with sound -> off
                        if(soundIsActive){
                            pushIsActive = soundIsActive = false;
                        }else if(pushIsActive){
                            soundIsActive = true;
                            pushIsActive = true;
                        }else if (!pushIsActive){
                            soundIsActive = false;
                            pushIsActive = true;
                        }

                        // Sets or clears only this row's bit, e.g. flags 3 with mask 1 turned off
                        // gives ~1 & 3 = 2, leaving the other row's bit intact.
                        user.pushNotifyFlags = pushIsActive ? (user.pushNotifyFlags | curMask) : (~curMask & user.pushNotifyFlags);
                        user.pushSoundFlags = soundIsActive ? (user.pushSoundFlags | curMask) : (~curMask & user.pushSoundFlags);

                        // The local flags are already changed before the request; its result is
                        // ignored, so a failed update is not rolled back here.
                        new LPAsyncTask<Void, Void, ChocoResponse>(null) {

                            @Override
                            protected ChocoResponse doInBackground(Void... voids) {
                                return ChocoApplication.getInstance().getAccountService().updateNotificationSettings();
                            }

                            @Override
                            protected void onPostExecute(ChocoResponse result) {
                                super.onPostExecute(result);
                            }
                        }.executeInThreadPool();

                        // Passes the whole sound bit field to the application after the change.
                        ChocoApplication.getInstance().setNotificationSound(ChocoApplication.getInstance().getAccountService().getUser().pushSoundFlags);
                        ChocoApplication.getInstance().setProfileIsChanged(true);
                        user.settingsBlockIsChanged = true;

                        setPushStatusImage(pushNotifyPic, curMask);
                    }
                });
            }

            // An empty listener makes the row itself consume taps, so only the status icon reacts.
            layout_group_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {}
            });

            // Half opacity and a visible spinner mark the row as not yet usable while settings
            // load.
            layout_group_view.setAlpha(waitForGettingNotifySettings ? 0.5f : 1.0f);
            layout_group_view.findViewById(R.id.notify_loading_round).setVisibility(waitForGettingNotifySettings ? View.VISIBLE : View.INVISIBLE);
        }else if(groupType == SUPPORT_SERVICE_TYPE){
            textGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stays empty when there is no dictionary or no support_url key, which leads
                    // to the error toast below.
                    String supportURL = "";

                    if(ChocoApplication.constantDictionary != null && ChocoApplication.constantDictionary.has("support_url")){
                        supportURL = ChocoApplication.constantDictionary.optString("support_url");
                    }

                    if(!supportURL.isEmpty() && mContext != null){
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(supportURL));

                        mContext.startActivity(browserIntent);
                    }else{
                        ChocoApplication.getInstance().showToast(R.string.str_my_profile_system_row_names_support_service_error);
                    }
                }
            });
        }else if(groupType == DELETE_ACCOUNT_TYPE){
            // Deleting is started only from the button inside the row, not from a tap on the row
            // itself.
            View delAccountBtn = layout_group_view.findViewById(R.id.button_exit);

            delAccountBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is built on the home activity instance and can be dismissed only
                    // through its two buttons.
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance());
                    builder.setMessage(R.string.str_delete_account_warning).setCancelable(
                            false).setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    new LPAsyncTask<Void, Void, ChocoResponse>(mContext){
                                        @Override
                                        protected void onPreExecute() {
                                            setCancelable(false);
                                            super.onPreExecute();

                                            // Pending HTTP requests are cancelled before the
                                            // delete request is sent.
                                            ChocoApplication.getInstance().getAccountService().cancelAllHttpRequests();

                                            Log.e("TEST", "Account DELETE is is STARTED");
                                            ChocoApplication.sendGoogleAnalyticsEvent("event", "application", "Delete account", null);
                                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (UserHomeActivity.getInstance().frame != null) {
                                                        Animation logoutFadeAnimation = AnimationUtils.loadAnimation(UserHomeActivity.getInstance().getBaseContext(), R.anim.fadein);
                                                        // The home frame fades over 1.5 seconds;
                                                        // onAnimationEnd then sets alpha 0 so it stays
                                                        // hidden once the animation finishes.
                                                        logoutFadeAnimation.setDuration(1500);
                                                        logoutFadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                            @Override
                                                            public void onAnimationStart(Animation animation) {
                                                                if (UserHomeActivity.getInstance().getActionBar() != null)
                                                                    UserHomeActivity.getInstance().getActionBar().hide();
                                                            }

                                                            @Override
                                                            public void onAnimationEnd(Animation animation) {
                                                                if (UserHomeActivity.getInstance().frame != null)
                                                                    UserHomeActivity.getInstance().frame.setAlpha(0f);
                                                            }

                                                            @Override
                                                            public void onAnimationRepeat(Animation animation) {
                                                            }
                                                        });
                                                        UserHomeActivity.getInstance().frame.startAnimation(logoutFadeAnimation);
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        protected ChocoResponse doInBackground(Void... voids) {
                                            // Local state, notifications and stored data are
                                            // cleared only after the server has deleted the
                                            // account, so a failed request keeps them.
                                            ChocoResponse response = ChocoApplication.getInstance().getAccountService().deleteAccount(0, "");
                                            if (!response.ok) return response;
                                            ChocoApplication.getInstance().setApplicationStatus(ChocoApplication.APP_STATUS_UNKNOWN);
                                            NotificationManager nMgr = (NotificationManager) UserHomeActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                                            nMgr.cancelAll();
                                            ChocoApplication.clearDBandMaps();

                                            return response;
                                        }

                                        @Override
                                        protected void onPostExecute(ChocoResponse chocoResponse) {
                                            super.onPostExecute(chocoResponse);
                                            // A failed deletion brings the faded home screen back
                                            // and shows the error; the account stays signed in.
                                            if (!chocoResponse.ok) {
                                                if (UserHomeActivity.getInstance().frame != null) {
                                                    UserHomeActivity.getInstance().frame.clearAnimation();
                                                    UserHomeActivity.getInstance().frame.setAlpha(1f);
                                                }
                                                if (UserHomeActivity.getInstance().getActionBar() != null)
                                                    UserHomeActivity.getInstance().getActionBar().show();
                                                ChocoApplication.getInstance().showToast(chocoResponse.strErr.toString(), Toast.LENGTH_SHORT);
                                                return;
                                            }
                                            // Cleared a second time, since data may have been
                                            // written between the first clear and this point.
                                            ChocoApplication.clearDBandMaps();
                                            // On success the app is marked for a first launch, the
                                            // home activity's state and stored cookies are
                                            // cleared, and the home activity is closed.
                                            Settings.setFirstLaunch(true);
                                            UserHomeActivity.getInstance().cleanUp();
                                            CookieManager.getInstance().clearCookiesFromClientsAndPref();
                                            UserHomeActivity.getInstance().finish();
                                        }
                                    }.executeInThreadPool();


                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                // Declining only closes the dialog; nothing has been changed at
                                // this point.
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        return layout_group_view;
    }

    /**
     * Builds a plain child row whose empty click listener consumes taps; the group type it reads
     * does not change the result.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewGroup item = getViewGroup(convertView, parent, groupPosition);

        item.setClickable(true);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        });

        int groupType = ROW_TYPES[groupPosition];

        return item;
    }

    /**
     * Ignores convertView and position's type, and inflates a new child layout each time.
     */
    public ViewGroup getViewGroup(View convertView, ViewGroup parent, int position) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        int groupType = ROW_TYPES[position];
        ViewGroup item = (ViewGroup) inflater.inflate(R.layout.view_profile_settings_system_child, null);

        return item;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Stores the reported height, and saves it as the app-wide keyboard height only when it
     * differs from the saved value and exceeds a fifth of the screen height. For example, on a
     * 1920 px screen the limit is 384, so a report of 300 is kept here but not saved.
     */
    public void onSoftKeyBoardVisibilityChanged(boolean isVisible, int keyBoardHeight){
        if(isVisible){
            currentSoftKeyboardHeight = keyBoardHeight;

            if (ChocoApplication.getInstance().getCurrentKeyboardHeight() != currentSoftKeyboardHeight) {
                DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                int heightOfScreen = dm.heightPixels;

                if(currentSoftKeyboardHeight > (heightOfScreen / 5))
                    ChocoApplication.getInstance().setCurrentKeyboardHeight(currentSoftKeyboardHeight);
            }
        }

        if(!isVisible && (isSoftKeyboardVisible != isVisible)){

        }

        // Recorded last, so the comparison above still sees the previous visibility.
        isSoftKeyboardVisible = isVisible;
    }

    /**
     * Walks four levels of the date picker's children to find each inner picker holding an
     * EditText. It sets that EditText's color and, through reflection on the private field
     * mSelectorWheelPaint, the wheel paint as well. After the first EditText in a picker it breaks
     * to the next picker. Any exception, such as a child that is not a ViewGroup or a missing
     * field, silently ends the whole walk.
     */
    public static boolean setDatePickerTextColor(DatePicker datePicker, int textColor) {
        try {
            int nbrOfChild = datePicker.getChildCount();
            for (int j = 0; j < nbrOfChild; j++) {
                View firstChild = datePicker.getChildAt(j);
                int nbrOfChild2 = ((ViewGroup) firstChild).getChildCount();

                for (int k = 0; k < nbrOfChild2; k++) {
                    View secondChild = ((ViewGroup) firstChild).getChildAt(k);
                    int nbrOfChild3 = ((ViewGroup) secondChild).getChildCount();

                    for (int i = 0; i < nbrOfChild3; i++) {
                        View thirdChild = ((ViewGroup) secondChild).getChildAt(i);
                        int nbrOfChild4 = ((ViewGroup) thirdChild).getChildCount();

                        for (int h = 0; h < nbrOfChild4; h++) {
                            View fourthChild = ((ViewGroup) thirdChild).getChildAt(h);

                            if (fourthChild instanceof EditText) {
                                // The field is looked up on the picker that holds the EditText,
                                // not on the date picker.
                                Field mSelectorWheelPaintField = thirdChild.getClass().getDeclaredField("mSelectorWheelPaint");
                                mSelectorWheelPaintField.setAccessible(true);
                                ((Paint) mSelectorWheelPaintField.get(thirdChild)).setColor(textColor);

                                ((EditText) fourthChild).setTextColor(textColor);
                                thirdChild.invalidate();
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}

        return false;
    }

    /**
     * Recolors the first EditText child and the private wheel paint, and returns true on the first
     * success. It returns false when there is no EditText child or when reflection fails for each
     * one.
     */
    public static boolean setNumberPickerTextColor(NumberPicker number, int theColor) {
        int nbrOfChild = number.getChildCount();
        for (int i = 0; i < nbrOfChild; i++) {
            View selectorWheelPaintField = number.getChildAt(i);

            if (selectorWheelPaintField instanceof EditText) {
                try {
                    Field mSelectorWheelPaintField = number.getClass().getDeclaredField("mSelectorWheelPaint");
                    mSelectorWheelPaintField.setAccessible(true);
                    ((Paint) mSelectorWheelPaintField.get(number)).setColor(theColor);
                    ((EditText) selectorWheelPaintField).setTextColor(theColor);
                    number.invalidate();
                    return true;
                }
                catch (Exception e) {}
            }
        }
        return false;
    }

    /**
     * Shows the push window as local whole hours. Stored times are seconds and are shifted by
     * offsetFromUtc. A stored time that passes a full day after the shift is moved back one day.
     * For example, a start of 82800 with an offset of 10800 gives 93600, which is above 86400, so
     * the start becomes -3600 and then shows as (-3600 + 10800) s = 2 h, "02:00".
     */
    private void setDeliveryTimeTextViewValue(TextView textGroupValue) {
        int start = user.pushReceiveStartTime + (int) offsetFromUtc;
        int end = user.pushReceiveEndTime + (int) offsetFromUtc;
        // The test is strictly greater, so a shifted time of exactly 86400 is not wrapped and
        // shows as "24:00".
        if (start > 3600*24) {
            user.pushReceiveStartTime = user.pushReceiveStartTime - 3600*24;
        }
        if (end > 3600*24) {
            user.pushReceiveEndTime = user.pushReceiveEndTime - 3600 * 24;
        }
        // Converts seconds to milliseconds and then to whole hours, dropping any minutes.
        String pushStartTime = String.format("%02d:00", TimeUnit.MILLISECONDS.toHours((user.pushReceiveStartTime + offsetFromUtc) * 1000l));
        String pushEndTime = String.format("%02d:00", TimeUnit.MILLISECONDS.toHours((user.pushReceiveEndTime + offsetFromUtc) * 1000l));

        textGroupValue.setText(pushStartTime + " - " + pushEndTime);
    }

    /**
     * Picks one of three icons: disabled when neither bit is set, partial when push is on without
     * sound, full when the sound bit is set.
     */
    private void setPushStatusImage(ImageView pushNotifyPic, int curMask){
        boolean pushIsActive = (user.pushNotifyFlags & curMask) == curMask;
        boolean soundIsActive = (user.pushSoundFlags & curMask) == curMask;

        pushNotifyPic.setImageResource(!pushIsActive && !soundIsActive ? R.drawable.img_settings_push_disabled : (!soundIsActive ? R.drawable.img_settings_push_enabled_partially : R.drawable.img_settings_push_enabled_full));
    }

    /**
     * Each registered child is expected to sit directly after its group view inside parentGroup.
     * For each one found, the group's indicator is reset and the child is hidden. A child that is
     * missing from the parent gives index -1, and a child at index 0 has no group before it, so
     * both are skipped.
     */
    public void collapseGroups(ViewGroup parentGroup){
        for(View childView : childViews) {
            int index = parentGroup.indexOfChild(childView);

            if (index - 1 >= 0) {
                View groupView = parentGroup.getChildAt(index - 1);

                ((ImageView) groupView.findViewById(R.id.group_indicator)).setImageResource(R.drawable.img_group_indicator);
                childView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds without checking for duplicates, and nothing here removes entries, so the list keeps
     * every registered view.
     */
    public void addChildView(View childView){
        childViews.add(childView);
    }
}
