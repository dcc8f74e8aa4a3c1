/*
 * Builds an expandable list of seven meeting-search settings. Each group row shows a setting's
 * label and its current value, and its single child shows an editor for that value: a gender radio
 * pair, a from/to pair of number pickers, or a radio list filled from a profile dictionary. Every
 * editor writes straight into the User fetched in the constructor and then refreshes the group's
 * value text. The child finds that text by the tag "groupValueContainer_" + position, which
 * getGroupView sets. The last group is a button that, while the fragment allows item clicks,
 * triggers back navigation and then turns item clicks off. collapseGroups hides the child views
 * registered through addChildView and resets the indicator on the row placed just before each one.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.MeetingsSearchSettingsFragment;

public class MeetingsSearchSettingsAdapter extends BaseExpandableListAdapter {
    
    private MeetingsSearchSettingsAdapter thisAdapter = this;
    
    public int currentSoftKeyboardHeight = 0;
    
    private MeetingsSearchSettingsFragment parentFragment = null;
    public boolean isScrolling = false;
    
    private User user;
    
    /**
     * Group count, and the size of ROW_NAMES and ROW_TYPES, so every group position from 0 to 6 is
     * a valid index into both arrays.
     */
    public final int GROUP_COUNT = 7;
    
    /**
     * Group positions. Each is an index into ROW_NAMES and ROW_TYPES, and the view methods compare
     * groupPosition against them to choose which user fields to show and edit.
     */
    private final int SEARCH_SETTINGS_AGE = 0;
    private final int SEARCH_SETTINGS_GENDER = 1;
    private final int SEARCH_SETTINGS_WANTS = 2;
    private final int SEARCH_SETTINGS_HEIGHT = 3;
    private final int SEARCH_SETTINGS_PLACE = 4;
    private final int SEARCH_SETTINGS_CAR = 5;
    private final int START_SEARCH_BUTTON = 6;
    
    /**
     * Row kinds stored in ROW_TYPES. getChildView appends the number to "container_for_type_" to
     * find the container to reveal, so each value in use needs a view with that id name in the
     * child layout. The values are not contiguous, because 2 is not used.
     */
    private final int GENDER_TYPE = 0;
    private final int INTERVAL_TYPE = 1;
    private final int SINGLE_SELECTION_TYPE = 3;
    private final int SEARCH_BUTTON_TYPE = 4;
    
    /**
     * Both arrays are filled in the constructor and indexed by group position.
     */
    private String[] ROW_NAMES = new String[GROUP_COUNT];
    private int[] ROW_TYPES = new int[GROUP_COUNT];
    
    private Context mContext;
    
    private int lastFocusedTextView = 0;
    /**
     * Filled only by addChildView and read by collapseGroups. Nothing in this class removes
     * entries, so the list only grows.
     */
    private ArrayList<View> childViews = new ArrayList<View>();
    
    /**
     * Reads the row labels from the given context's resources and fixes each row's kind. The user
     * is fetched once here and kept, so every view this adapter builds reads and writes that same
     * object.
     */
    public MeetingsSearchSettingsAdapter(Context context, MeetingsSearchSettingsFragment parentFragment) {
        super();
        mContext = context;
        this.parentFragment = parentFragment;
        
        ROW_NAMES[SEARCH_SETTINGS_AGE] = context.getResources().getString(R.string.str_meetings_search_settings_age);
        ROW_NAMES[SEARCH_SETTINGS_GENDER] = context.getResources().getString(R.string.str_search_settings_gender);
        ROW_NAMES[SEARCH_SETTINGS_WANTS] = context.getResources().getString(R.string.str_meetings_search_settings_wants);
        ROW_NAMES[SEARCH_SETTINGS_HEIGHT] = context.getResources().getString(R.string.str_search_settings_height);
        ROW_NAMES[SEARCH_SETTINGS_PLACE] = context.getResources().getString(R.string.str_search_settings_place);
        ROW_NAMES[SEARCH_SETTINGS_CAR] = context.getResources().getString(R.string.str_search_settings_car);
        // The button row gets no label, because getGroupView hides the common row area for it and
        // the visible text comes from the button itself.
        ROW_NAMES[START_SEARCH_BUTTON] = "";
        
        ROW_TYPES[SEARCH_SETTINGS_AGE] = INTERVAL_TYPE;
        ROW_TYPES[SEARCH_SETTINGS_GENDER] = GENDER_TYPE;
        ROW_TYPES[SEARCH_SETTINGS_WANTS] = SINGLE_SELECTION_TYPE;
        ROW_TYPES[SEARCH_SETTINGS_HEIGHT] = INTERVAL_TYPE;
        ROW_TYPES[SEARCH_SETTINGS_PLACE] = SINGLE_SELECTION_TYPE;
        ROW_TYPES[SEARCH_SETTINGS_CAR] = SINGLE_SELECTION_TYPE;
        ROW_TYPES[START_SEARCH_BUTTON] = SEARCH_BUTTON_TYPE;
        
        user = ChocoApplication.getInstance().getAccountService().getUser();
    }

    /**
     * There are no data objects behind the rows. Both the group and child views are built directly
     * from the user's fields.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every group has exactly one child, so this is always 0.
        return childPosition;
    }

    /**
     * Ignores convertView and inflates a fresh child layout on every call. It then reveals the
     * container that matches the group's kind and wires that container's editor to the user.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
        
        final int groupType = ROW_TYPES[groupPosition];
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.view_search_settings_child, null);
        // Builds the container id from its resource name. For example, the age group has
        // INTERVAL_TYPE 1, so it looks up "container_for_type_1" in the app's own package.
        int id = ChocoApplication.getInstance().getResources().getIdentifier("container_for_type_" + groupType, "id", ChocoApplication.getInstance().getPackageName());
        view.findViewById(id).setVisibility(View.VISIBLE);
        
        // swallow clicks so they don't reach the list behind the child
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
            }
        });
        
        // Finds the group's value TextView inside the list by the tag from getGroupView. For
        // example, height at position 3 looks for "groupValueContainer_3". This works only while
        // that group row is a descendant of parent.
        final TextView parentValueContainer = (TextView) parent.findViewWithTag("groupValueContainer_" + groupPosition);
        
        switch(groupType) {
        case GENDER_TYPE:
            final RadioGroup genderRadioGroup = (RadioGroup) view.findViewById(R.id.radiogrp_gender);
            // Any stored value other than "M", including null, starts with the female button
            // checked.
            genderRadioGroup.check("M".equals(user.searchForGender) ? R.id.radio_sex_male : R.id.radio_sex_female);
            genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(RadioGroup grp, int selected) {
                    // Derives the gender from the checked button's position rather than its id.
                    // Index 0 means "M" and any other index means "F", so the male button must
                    // stay first in the layout.
                    user.searchForGender = grp.indexOfChild(grp.findViewById(grp.getCheckedRadioButtonId())) == 0 ? "M" : "F";
                    ChocoApplication.getInstance().setProfileIsChanged(true);
                    // Uses the same "M" test as getGroupView, so the group text stays in step with
                    // what the row shows when it is rebuilt.
                    parentValueContainer.setText(("M".equals(user.searchForGender) ? R.string.str_search_settings_gender_male : R.string.str_search_settings_gender_female));
                }
            });
            break;
        case INTERVAL_TYPE:
            final NumberPicker fromPicker = (NumberPicker)view.findViewById(R.id.from_picker);
            final NumberPicker toPicker = (NumberPicker)view.findViewById(R.id.to_picker);
            
            if(groupPosition == SEARCH_SETTINGS_AGE) {
                // Age runs from 18 to 85, and the picker starts at the stored lower bound.
                ChocoApplication.getInstance().initNumberPicker(18, 85, user.meetingsSearchForAgeFrom, fromPicker);
                fromPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    
                    @Override
                    public void onValueChange(final NumberPicker picker, int oldVal, int newVal) {
                        // Ignores reports where the value did not actually change, so no deferred
                        // update is queued for them.
                        if(oldVal != newVal) {
                            
                            user.meetingsSearchForAgeFrom = newVal;
                            
                            // Keeps from <= to by pushing the upper bound up. For example, with
                            // the range 25–30, moving "from" to 35 sets "to" to 35 as well, and
                            // toPicker is moved to match.
                            if(user.meetingsSearchForAgeFrom > user.meetingsSearchForAgeTo) {
                                user.meetingsSearchForAgeTo = user.meetingsSearchForAgeFrom;
                                toPicker.setValue(user.meetingsSearchForAgeTo);
                            }
                            
                            // Marking the profile as changed and refreshing the summary are
                            // deferred by 500 ms. Each change posts its own runnable, and each
                            // runnable reads the user's fields when it runs, so after a quick
                            // scroll the last one leaves the final pair on screen.
                            picker.postDelayed(new Runnable() {
                                
                                @Override
                                public void run() {
                                    
                                    ChocoApplication.getInstance().setProfileIsChanged(true);
                                    user.settingsBlockIsChanged = true;
                                    
                                    parentValueContainer.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_meetings_search_settings_age_string), user.meetingsSearchForAgeFrom, user.meetingsSearchForAgeTo));
                                    
                                }
                            }, 500);
                        }
                    }
                });
                // The upper-bound picker uses the same 18–85 range. Its listener mirrors the lower
                // one: lowering "to" below "from" pulls "from" down to it.
                ChocoApplication.getInstance().initNumberPicker(18, 85, user.meetingsSearchForAgeTo, toPicker);
                toPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    
                    @Override
                    public void onValueChange(final NumberPicker picker, int oldVal, int newVal) {
                        if(oldVal != newVal) {
                            
                            user.meetingsSearchForAgeTo = newVal;
                            
                            // Example: with 25–30, moving "to" to 20 also sets "from" to 20, so
                            // the range becomes 20–20.
                            if(user.meetingsSearchForAgeTo < user.meetingsSearchForAgeFrom) {
                                user.meetingsSearchForAgeFrom = user.meetingsSearchForAgeTo;
                                fromPicker.setValue(user.meetingsSearchForAgeFrom);
                            }
                            
                            picker.postDelayed(new Runnable() {
                                
                                @Override
                                public void run() {
                                    
                                    ChocoApplication.getInstance().setProfileIsChanged(true);
                                    user.settingsBlockIsChanged = true;
                                    
                                    parentValueContainer.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_meetings_search_settings_age_string), user.meetingsSearchForAgeFrom, user.meetingsSearchForAgeTo));
                                }
                            }, 500);
                            
                        }
                    }
                });
            } else if(groupPosition == SEARCH_SETTINGS_HEIGHT) {
                // Height runs from 139 to 219. The listeners follow the same pattern as age, but
                // on the height fields and with the height format string.
                ChocoApplication.getInstance().initNumberPicker(139, 219, user.searchForHeightFrom, fromPicker);
                fromPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    
                    @Override
                    public void onValueChange(final NumberPicker picker, int oldVal, int newVal) {
                        if(oldVal != newVal) {
                            
                            user.searchForHeightFrom = newVal;
                            
                            // Keeps heightFrom <= heightTo. For example, with 160–170, choosing
                            // 180 as "from" also moves "to" to 180.
                            if(user.searchForHeightFrom > user.searchForHeightTo) {
                                user.searchForHeightTo = user.searchForHeightFrom;
                                toPicker.setValue(user.searchForHeightTo);
                            }
                            
                            picker.postDelayed(new Runnable() {
                                
                                @Override
                                public void run() {
                                    
                                    ChocoApplication.getInstance().setProfileIsChanged(true);
                                    user.settingsBlockIsChanged = true;
                                    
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
                        if(oldVal != newVal) {
                            
                            user.searchForHeightTo = newVal;
                            
                            // Mirror case: lowering "to" below "from" drags "from" down to the
                            // same value.
                            if(user.searchForHeightTo < user.searchForHeightFrom) {
                                user.searchForHeightFrom = user.searchForHeightTo;
                                fromPicker.setValue(user.searchForHeightFrom);
                            }
                            
                            picker.postDelayed(new Runnable() {
                                
                                @Override
                                public void run() {
                                    
                                    ChocoApplication.getInstance().setProfileIsChanged(true);
                                    user.settingsBlockIsChanged = true;
                                    
                                    parentValueContainer.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_search_settings_height_string), user.searchForHeightFrom, user.searchForHeightTo));
                                }
                            }, 500);
                            
                        }
                    }
                });
            }
            break;
        case SINGLE_SELECTION_TYPE:
            // The three single-choice rows share one RadioGroup layout. Only the dictionary name
            // and the user field differ between them.
            final RadioGroup singleChoiceGroup = (RadioGroup) view.findViewById(R.id.radiogrp_single_choice);
            
            if(groupPosition == SEARCH_SETTINGS_WANTS) {
                singleChoiceGroup.setOrientation(LinearLayout.VERTICAL);
                
                // Each dictionary id becomes the view id of its radio button, so the checkedId the
                // group reports is the dictionary id itself, and the listener stores it as is.
                int ids[] = ChocoApplication.getInstance().getProfileDictionaryOptionsIDs("party_about_list");
                singleChoiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        user.meetingsSearchWants = checkedId;
                        // The option name is resolved with the user's own gender, as in
                        // getGroupView, so the summary text and the option labels come from the
                        // same lookup.
                        parentValueContainer.setText(ChocoApplication.getInstance().getProfileDictionaryOptionNameByID("party_about_list", user.meetingsSearchWants, user.gender, false));
                    }
                });
                
                for (int i = 0; i < ids.length; i++) {
                    RadioButton option = (RadioButton) inflater.inflate(R.layout.view_radiobutton, null);
                    option.setText(ChocoApplication.getInstance().getProfileDictionaryOptionNameByID("party_about_list", ids[i], user.gender, false));
                    option.setId(ids[i]);
                    // Only the option whose id equals the stored value starts checked. If the
                    // stored value matches no id, nothing is checked, and the group text shows
                    // whatever the lookup returns for that value.
                    option.setChecked(user.meetingsSearchWants == ids[i]);
                    singleChoiceGroup.addView(option);
                }
            } else if(groupPosition == SEARCH_SETTINGS_CAR) {
                singleChoiceGroup.setOrientation(LinearLayout.VERTICAL);
                
                // Same pattern over the "car" dictionary, stored in searchForHasCar.
                int ids[] = ChocoApplication.getInstance().getProfileDictionaryOptionsIDs("car");
                singleChoiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        user.searchForHasCar = checkedId;
                        parentValueContainer.setText(ChocoApplication.getInstance().getProfileDictionaryOptionNameByID("car", user.searchForHasCar, user.gender, false));
                    }
                });
                
                for (int i = 0; i < ids.length; i++) {
                    RadioButton option = (RadioButton) inflater.inflate(R.layout.view_radiobutton, null);
                    option.setText(ChocoApplication.getInstance().getProfileDictionaryOptionNameByID("car", ids[i], user.gender, false));
                    option.setId(ids[i]);
                    option.setChecked(user.searchForHasCar == ids[i]);
                    singleChoiceGroup.addView(option);
                }
            } else if(groupPosition == SEARCH_SETTINGS_PLACE) {
                singleChoiceGroup.setOrientation(LinearLayout.VERTICAL);
                
                // Same pattern over the "place_for_meet" dictionary, stored in searchForHasPlace.
                int ids[] = ChocoApplication.getInstance().getProfileDictionaryOptionsIDs("place_for_meet");
                singleChoiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        user.searchForHasPlace = checkedId;
                        parentValueContainer.setText(ChocoApplication.getInstance().getProfileDictionaryOptionNameByID("place_for_meet", user.searchForHasPlace, user.gender, false));
                    }
                });
                
                for (int i = 0; i < ids.length; i++) {
                    RadioButton option = (RadioButton) inflater.inflate(R.layout.view_radiobutton, null);
                    option.setText(ChocoApplication.getInstance().getProfileDictionaryOptionNameByID("place_for_meet", ids[i], user.gender, false));
                    option.setId(ids[i]);
                    option.setChecked(user.searchForHasPlace == ids[i]);
                    singleChoiceGroup.addView(option);
                }
            }
            
            break;
        }
        
        
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each of the seven groups, including the search button row, has one child. That single
        // child holds the whole editor.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        // Fixed at seven. The row arrays have exactly this many entries, so positions never go out
        // of range.
        return GROUP_COUNT;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Inflates a fresh row on every call. It shows the current value from the user and tags the
     * value view so the child editor can update it without rebuilding the row.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        
        final int groupType = ROW_TYPES[groupPosition];
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View view = inflater.inflate(R.layout.view_expandable_common_group, null);
        ImageView indicator = (ImageView)view.findViewById(R.id.group_indicator);
        // Chooses the indicator image from the state the list passes in.
        indicator.setImageResource(isExpanded ? R.drawable.img_group_indicator_expanded : R.drawable.img_group_indicator);
        final TextView groupName = (TextView)view.findViewById(R.id.group_name);
        final TextView groupValueContainer = (TextView)view.findViewById(R.id.group_value);
        // getChildView looks this tag up, so its format must match "groupValueContainer_" +
        // groupPosition exactly.
        groupValueContainer.setTag("groupValueContainer_"+groupPosition);
        // The two layouts share one row. The button kind hides the label-and-value area and shows
        // the button area, and every other kind does the opposite.
        view.findViewById(R.id.common_type).setVisibility(groupType == SEARCH_BUTTON_TYPE ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.button_type).setVisibility(groupType == SEARCH_BUTTON_TYPE ? View.VISIBLE : View.GONE);
        
        if(groupName != null) {
            groupName.setText(ROW_NAMES[groupPosition]);
        }
        
        // Each kind reads the same user fields its editor writes, so a rebuilt row always shows
        // the latest edit.
        if(groupType == GENDER_TYPE) {
            groupValueContainer.setText("M".equals(user.searchForGender) ? R.string.str_search_settings_gender_male : R.string.str_search_settings_gender_female);
        } else if(groupType == INTERVAL_TYPE) {
            if(groupPosition == SEARCH_SETTINGS_AGE) {
                groupValueContainer.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_meetings_search_settings_age_string), user.meetingsSearchForAgeFrom, user.meetingsSearchForAgeTo));
            } else if(groupPosition == SEARCH_SETTINGS_HEIGHT) {
                groupValueContainer.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_search_settings_height_string), user.searchForHeightFrom, user.searchForHeightTo));
            }
        } else if(groupType == SINGLE_SELECTION_TYPE) {
            if(groupPosition == SEARCH_SETTINGS_WANTS) {
                groupValueContainer.setText(ChocoApplication.getInstance().getProfileDictionaryOptionNameByID("party_about_list", user.meetingsSearchWants, user.gender, false));
            } else if(groupPosition == SEARCH_SETTINGS_CAR) {
                groupValueContainer.setText(ChocoApplication.getInstance().getProfileDictionaryOptionNameByID("car", user.searchForHasCar, user.gender, false));
            } else if(groupPosition == SEARCH_SETTINGS_PLACE) {
                groupValueContainer.setText(ChocoApplication.getInstance().getProfileDictionaryOptionNameByID("place_for_meet", user.searchForHasPlace, user.gender, false));
            }
        } else if(groupType == SEARCH_BUTTON_TYPE) {
            Button group_button = (Button)view.findViewById(R.id.group_button);
            group_button.setText(R.string.str_meetings_search_settings_search_button);
            group_button.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	// Acts only while the fragment allows item clicks, then clears that flag.
                	// Repeated taps are ignored until the fragment turns clicks back on.
                	if (parentFragment.isAllowItemClick()) { 
                		parentFragment.getActivity().onBackPressed();
                    	parentFragment.setAllowItemClick(false);
                	}
                }
            });
        }
        
        
        // The last row, the search button, has no divider below it.
        if(groupPosition ==  GROUP_COUNT - 1) {
            view.findViewById(R.id.divider).setVisibility(View.GONE);
        }
        
        return view;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the fixed group positions, so they do not change between data sets.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows report as selectable, although each child's own empty click listener consumes
        // taps on it.
        return true;
    }
    
    /**
     * Treats the view just before each registered child inside parent as that child's group row.
     * For example, a child at index 4 resets the indicator of the row at index 3 and is then
     * hidden. A child not found in parent gives -1 - 1 = -2, and a child at index 0 gives -1; both
     * are skipped.
     */
    public void collapseGroups(ViewGroup parent) {
        ImageView indicator;

        for (View view : childViews) {
            int index = parent.indexOfChild(view) - 1;

            if (index >= 0) {
                indicator = (ImageView)parent.getChildAt(index).findViewById(R.id.group_indicator);
                indicator.setImageResource(R.drawable.img_group_indicator);     
                view.setVisibility(View.GONE);
            }
        }
    }   
    
    /**
     * Stores a child view for collapseGroups. The same view added twice is kept twice, which only
     * makes it get hidden twice.
     */
    public void addChildView(View view) {
        childViews.add(view);
    }
}
