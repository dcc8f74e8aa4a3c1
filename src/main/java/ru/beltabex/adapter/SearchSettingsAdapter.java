/*
 * Drives a four-row expandable settings list in which each of gender, age range and height range
 * is a group whose header shows a summary read from the account's User, and whose single child
 * holds the editor that writes straight back into that same User object; the fourth group is a
 * search button. Child editors find their header's summary TextView through a position-based tag
 * set in getGroupView, so a change made in a child refreshes the header on screen. Picker edits
 * set the profile-changed flags after a short delay. collapseGroups only acts on child views
 * registered earlier through addChildView.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.SearchSettingsFragment;

public class SearchSettingsAdapter extends BaseExpandableListAdapter {
    private SearchSettingsAdapter thisAdapter = this;
    public int currentSoftKeyboardHeight = 0;
    private Context mContext;
    private SearchSettingsFragment parentFragment = null;
    public boolean isScrolling = false;

    /**
     * Field initializers run before this body even though they are declared below it, so ROW_NAMES
     * and ROW_TYPES are already allocated when they are filled here. The User fetched at the end
     * is the live object that every editor below mutates.
     */
    public SearchSettingsAdapter(Context context, SearchSettingsFragment parentFragment) {
        mContext = context;
        this.parentFragment = parentFragment;

        ROW_NAMES[SEARCH_SETTINGS_GENDER] = context.getResources().getString(R.string.str_search_settings_gender);
        ROW_NAMES[SEARCH_SETTINGS_AGE] = context.getResources().getString(R.string.str_meetings_search_settings_age);
        ROW_NAMES[SEARCH_SETTINGS_HEIGHT] = context.getResources().getString(R.string.str_search_settings_height);
        ROW_NAMES[START_SEARCH_BUTTON] = "";

        ROW_TYPES[SEARCH_SETTINGS_GENDER] = GENDER_TYPE;
        ROW_TYPES[SEARCH_SETTINGS_AGE] = INTERVAL_TYPE;
        ROW_TYPES[SEARCH_SETTINGS_HEIGHT] = INTERVAL_TYPE;
        ROW_TYPES[START_SEARCH_BUTTON] = SEARCH_BUTTON_TYPE;
        user = ChocoApplication.getInstance().getAccountService().getUser();
    }

    /**
     * Group positions double as indexes into ROW_NAMES and ROW_TYPES, so these constants must stay
     * in 0..GROUP_COUNT-1.
     */
    final public int GROUP_COUNT = 4;
    private final int SEARCH_SETTINGS_GENDER = 0;
    private final int SEARCH_SETTINGS_AGE = 1;
    private final int SEARCH_SETTINGS_HEIGHT = 2;
    private final int START_SEARCH_BUTTON = 3;

    /**
     * Row types pick both the header layout (common or button) and, in getChildView, the child
     * container id built from the type number.
     */
    private final int GENDER_TYPE = 0;
    private final int INTERVAL_TYPE = 1;
    private final int SEARCH_BUTTON_TYPE = 3;

    private String[] ROW_NAMES = new String[GROUP_COUNT];
    private int[] ROW_TYPES = new int[GROUP_COUNT];


    private User user;
    private int lastFocusedTextView = 0;

    @Override
    public int getGroupCount() {
        return GROUP_COUNT;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group, including the search button, reports exactly one child.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions; with a fixed group set this is what makes hasStableIds true.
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

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        final int groupType = ROW_TYPES[groupPosition];
        LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = infalInflater.inflate(R.layout.view_expandable_common_group, null);
        ImageView groupIndicator = (ImageView) view.findViewById(R.id.group_indicator);
        groupIndicator.setImageResource(isExpanded ? R.drawable.img_group_indicator_expanded : R.drawable.img_group_indicator);
        TextView groupName = (TextView) view.findViewById(R.id.group_name);
        final TextView groupValueContainer = (TextView) view.findViewById(R.id.group_value);
        // Tagging with the position, such as "groupValueContainer_2" for height, lets getChildView
        // find this summary through the parent list without holding a reference.
        groupValueContainer.setTag("groupValueContainer_" + groupPosition);

        // The two containers are mutually exclusive, so only the search row shows a button and the
        // other rows show name and value.
        view.findViewById(R.id.common_type).setVisibility((groupType != SEARCH_BUTTON_TYPE) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.button_type).setVisibility((groupType == SEARCH_BUTTON_TYPE) ? View.VISIBLE : View.GONE);

        if (groupName != null)
            groupName.setText(ROW_NAMES[groupPosition]);

        if (groupType == GENDER_TYPE) {
            // Only the exact string "M" shows male; any other value, including null, shows female.
            groupValueContainer.setText("M".equals(user.searchForGender) ? R.string.str_search_settings_gender_male : R.string.str_search_settings_gender_female);
        }

        if (groupType == INTERVAL_TYPE) {
            if (groupPosition == SEARCH_SETTINGS_AGE) {
                // The format string receives two numbers, for example 25 and 40 when the age range
                // is 25 to 40.
                groupValueContainer.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_meetings_search_settings_age_string), user.meetingsSearchForAgeFrom, user.meetingsSearchForAgeTo));
            } else if (groupPosition == SEARCH_SETTINGS_HEIGHT) {
                groupValueContainer.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_search_settings_height_string), user.searchForHeightFrom, user.searchForHeightTo));
            }
        }

        if (groupType == SEARCH_BUTTON_TYPE) {
            Button group_button = (Button) view.findViewById(R.id.group_button);
            group_button.setText(R.string.str_search_settings_search_button);
            group_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fragment's allow flag is cleared after leaving, so a second tap before
                    // the fragment resets it does nothing.
                    if (parentFragment.isAllowItemClick()) {
                        parentFragment.getActivity().onBackPressed();
                        parentFragment.setAllowItemClick(false);
                    }
                }
            });
        }


        // The search button row is last and gets no divider beneath it.
        boolean isLastGroup = (groupPosition == START_SEARCH_BUTTON);

        if (isLastGroup) {
            view.findViewById(R.id.divider).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The child layout contains one container per row type; only the one matching this type is
        // made visible.
        final int groupType = ROW_TYPES[groupPosition];
        LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = infalInflater.inflate(R.layout.view_search_settings_child, null);
        // The container is looked up by a generated name, so INTERVAL_TYPE 1 resolves to the id
        // named "container_for_type_1" in the app package.
        int id = ChocoApplication.getInstance().getResources().getIdentifier("container_for_type_" + groupType, "id", ChocoApplication.getInstance().getPackageName());
        view.findViewById(id).setVisibility(View.VISIBLE);
        // Being clickable with a listener, the child row consumes its own taps instead of passing
        // them on to the list behind it.
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //return true on onTouchListener will do same =)
            }
        });

        // This can be null if the group view is not currently attached to parent. The listeners
        // below then skip the summary, which the group view reads from the user when bound.
        final TextView parentValueContainer = (TextView) parent.findViewWithTag("groupValueContainer_" + groupPosition);

        switch (groupType) {
            case GENDER_TYPE:
                final RadioGroup genderRadioGroup = (RadioGroup) view.findViewById(R.id.radiogrp_gender);
                // The initial check mirrors the header rule: "M" selects male, everything else
                // selects female.
                genderRadioGroup.check("M".equals(user.searchForGender) ? R.id.radio_sex_male : R.id.radio_sex_female);
                genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The checked button's position in the group, not its id, decides the
                        // value, so male must stay the first child of the radio group.
                        View radioButton = group.findViewById(group.getCheckedRadioButtonId());
                        int idx = group.indexOfChild(radioButton);
                        user.searchForGender = (idx == 0) ? "M" : "F";
                        // Gender changes mark the profile changed at once, unlike the pickers
                        // below, which wait half a second and also set settingsBlockIsChanged.
                        ChocoApplication.getInstance().setProfileIsChanged(true);
                        if (parentValueContainer != null)
                            parentValueContainer.setText("M".equals(user.searchForGender) ? R.string.str_search_settings_gender_male : R.string.str_search_settings_gender_female);
                    }
                });
                break;
            case INTERVAL_TYPE:
                final NumberPicker fromPicker = (NumberPicker) view.findViewById(R.id.from_picker);
                final NumberPicker toPicker = (NumberPicker) view.findViewById(R.id.to_picker);
                if (groupPosition == SEARCH_SETTINGS_AGE) {
                    // Age pickers span 18 to 85 and start at the stored value.
                    ChocoApplication.getInstance().initNumberPicker(18, 85, user.meetingsSearchForAgeFrom, fromPicker);
                    fromPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(final NumberPicker picker, int oldVal, int newVal) {
                            // The range is kept ordered by pushing the other end: with from 30 and
                            // to 25 after the change, to becomes 30 and its picker is moved to
                            // match.
                            if (oldVal != newVal) {
                                user.meetingsSearchForAgeFrom = newVal;
                                if (user.meetingsSearchForAgeFrom > user.meetingsSearchForAgeTo) {
                                    user.meetingsSearchForAgeTo = user.meetingsSearchForAgeFrom;
                                    toPicker.setValue(user.meetingsSearchForAgeTo);
                                }
                                // Each change posts its own delayed runnable and none is
                                // cancelled, so scrolling through several values runs several
                                // updates; each reads the User fields at run time and so shows the
                                // latest range.
                                picker.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChocoApplication.getInstance().setProfileIsChanged(true);
                                        user.settingsBlockIsChanged = true;
                                        if (parentValueContainer != null)
                                            parentValueContainer.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_meetings_search_settings_age_string), user.meetingsSearchForAgeFrom, user.meetingsSearchForAgeTo));
                                    }
                                }, 500);
                            }
                        }
                    });
                    ChocoApplication.getInstance().initNumberPicker(18, 85, user.meetingsSearchForAgeTo, toPicker);
                    toPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(final NumberPicker picker, int oldVal, int newVal) {
                            if (oldVal != newVal) {
                                // The mirror rule for the upper bound: a new to of 20 under a from
                                // of 25 pulls from down to 20.
                                user.meetingsSearchForAgeTo = newVal;
                                if (user.meetingsSearchForAgeTo < user.meetingsSearchForAgeFrom) {
                                    user.meetingsSearchForAgeFrom = user.meetingsSearchForAgeTo;
                                    fromPicker.setValue(user.meetingsSearchForAgeFrom);
                                }
                                picker.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChocoApplication.getInstance().setProfileIsChanged(true);
                                        user.settingsBlockIsChanged = true;
                                        if (parentValueContainer != null)
                                            parentValueContainer.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_meetings_search_settings_age_string), user.meetingsSearchForAgeFrom, user.meetingsSearchForAgeTo));
                                    }
                                }, 500);
                            }
                        }
                    });
                } else if (groupPosition == SEARCH_SETTINGS_HEIGHT) {
                    // Height pickers span 139 to 219 and follow the same ordering and
                    // delayed-update rules as the age pickers.
                    ChocoApplication.getInstance().initNumberPicker(139, 219, user.searchForHeightFrom, fromPicker);
                    fromPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(final NumberPicker picker, int oldVal, int newVal) {
                            if (oldVal != newVal) {
                                user.searchForHeightFrom = newVal;
                                if (user.searchForHeightFrom > user.searchForHeightTo) {
                                    user.searchForHeightTo = user.searchForHeightFrom;
                                    toPicker.setValue(user.searchForHeightTo);
                                }
                                picker.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChocoApplication.getInstance().setProfileIsChanged(true);
                                        user.settingsBlockIsChanged = true;
                                        if (parentValueContainer != null)
                                            parentValueContainer.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_search_settings_height_string), user.searchForHeightFrom, user.searchForHeightTo));
                                    }
                                }, 500);
                            }
                        }
                    });
                    ChocoApplication.getInstance().initNumberPicker(139, 219, user.searchForHeightTo, toPicker);
                    toPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(final NumberPicker picker, int oldVal, int newVal) {
                            if (oldVal != newVal) {
                                // Lowering the upper height below the lower one drags the lower
                                // one down with it, keeping from no greater than to.
                                user.searchForHeightTo = newVal;
                                if (user.searchForHeightTo < user.searchForHeightFrom) {
                                    user.searchForHeightFrom = user.searchForHeightTo;
                                    fromPicker.setValue(user.searchForHeightFrom);
                                }
                                picker.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChocoApplication.getInstance().setProfileIsChanged(true);
                                        user.settingsBlockIsChanged = true;
                                        if (parentValueContainer != null)
                                            parentValueContainer.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_search_settings_height_string), user.searchForHeightFrom, user.searchForHeightTo));
                                    }
                                }, 500);
                            }
                        }
                    });
                }
                break;
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Views registered through addChildView; the list only grows and keeps duplicates.
     */
    private ArrayList<View> childViews = new ArrayList<View>();

    /**
     * Each registered child is expected to sit directly after its group header inside parent, so
     * the header is found at the child's index minus one. A child not in parent gives -1 and then
     * -2, and a child at index 0 gives -1; both are skipped. For each match the header arrow is
     * reset to collapsed and the child is hidden.
     */
    public void collapseGroups(ViewGroup parent) {
        for (View child : childViews) {
            int index = parent.indexOfChild(child) - 1;
            if (index >= 0) {
                ((ImageView) parent.getChildAt(index).findViewById(R.id.group_indicator)).setImageResource(R.drawable.img_group_indicator);
                child.setVisibility(View.GONE);
            }
        }
    }

    public void addChildView(View view) {
        childViews.add(view);
    }
}
