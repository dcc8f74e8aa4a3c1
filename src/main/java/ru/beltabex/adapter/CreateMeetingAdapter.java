/*
 * Runs a five-row expandable form for creating or editing a meeting: gender, age range, purpose,
 * description and a submit button. Each row has exactly one child editor. The form values live in
 * adapter fields that the constructor seeds from the current user's search preferences or from the
 * meeting being edited. Child editors write to those fields and update the matching group's value
 * label, which they find by a tag set in getGroupView. The submit button checks purpose and
 * description and stores any messages in ROW_ERRORS; if both pass, it starts the task from
 * getCreateMeetingTask, which disables the controls during the account service call.
 * notifyDataSetChanged is overridden to re-bind cached group views in place, and collapseGroups
 * hides the child views registered through addChildView.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.CreateMeetingFragment;
import ru.beltabex.util.LPAsyncTask;

/**
 * Group positions double as indexes into ROW_NAMES, ROW_TYPES, ROW_ERRORS and CONVERT_VIEWS, so
 * the CREATE_MEETING_* positions must stay within 0..GROUP_COUNT-1.
 */
public class CreateMeetingAdapter extends BaseExpandableListAdapter {
	private CreateMeetingAdapter thisAdapter = this;
	public int currentSoftKeyboardHeight = 0;
	private CreateMeetingFragment parentFragment = null;
	
	public boolean isScrolling = false;
	/**
	 * The constructor tests only for MODE_CREATE_MEETING, so any other mode value reads the
	 * meeting argument and labels the button as save.
	 */
	public static final int MODE_CREATE_MEETING = 0;
	public static final int MODE_EDIT_MEETING   = 1;					
	
	/**
	 * Sizes every per-row array and is returned by getGroupCount.
	 */
	public final int GROUP_COUNT = 5;
	private final int CREATE_MEETING_GENDER = 0;
	private final int CREATE_MEETING_AGE = 1;
	private final int CREATE_MEETING_WANTS = 2;
	private final int CREATE_MEETING_DESCRIPTION = 3;
	private final int CREATE_MEETING_BUTTON = 4;
	
    /**
     * Row type codes choose which section of the shared group layout is shown. In getChildView
     * they also choose the container_for_type_N id to reveal, but its switch wires editors only
     * for gender, interval and single selection.
     */
    private final int GENDER_TYPE = 0;
    private final int INTERVAL_TYPE = 1;
    private final int HAS_HASNT_TYPE = 2;
    private final int SINGLE_SELECTION_TYPE = 3;
    private final int SEARCH_BUTTON_TYPE = 4;
    private final int STRING_TYPE = 5;
    
    private String[] ROW_NAMES = new String[GROUP_COUNT];
    private int[] ROW_TYPES = new int[GROUP_COUNT];
    /**
     * One validation message per row; an empty string means no error and hides that row's error
     * container.
     */
    private String[] ROW_ERRORS = new String[GROUP_COUNT];
    
    private Context mContext;
    private User user;
    
    /**
     * Holds the last view bound for each group position; notifyDataSetChanged re-binds only these.
     */
    private View[] CONVERT_VIEWS = new View[GROUP_COUNT];
    private int lastFocusedTextView = 0;
    
    
    
    /**
     * Set to false while the create task runs: the button is disabled and dimmed with a spinner,
     * the description field is disabled and rows are made non-clickable.
     */
    private boolean isControlEnables = true;
    
    private int mode = MODE_CREATE_MEETING;
    /**
     * Passed unchanged as the last argument of createMeeting; it is whatever the constructor
     * received.
     */
    private Meeting meetingToUpdate = null;

    /**
     * Form state: read by getGroupView for labels, written by child editor listeners and the
     * description watcher, and sent by the create task when it runs.
     */
    private String createMeetingGender;
    private int createMeetingAgeFrom;
    private int createMeetingAgeTo;
    private int createMeetingWants;
    private String createMeetingDescription;
    
    /**
     * Child rows registered through addChildView; notifyDataSetChanged and collapseGroups use
     * membership in this list to tell child rows apart from group rows in the list view.
     */
    private ArrayList<View> childViews = new ArrayList<View>();
    
	/**
	 * In edit mode meeting must be non-null because its fields are read directly; in create mode
	 * it is not read, and defaults come from the account service's user.
	 */
	public CreateMeetingAdapter(Context context, CreateMeetingFragment parentFragment, int mode, Meeting meeting) {
		this.mode = mode;
		this.meetingToUpdate = meeting;
		
		mContext = context;
		this.parentFragment = parentFragment;
		
		ROW_NAMES[CREATE_MEETING_GENDER] = context.getResources().getString(R.string.str_create_meetings_gender);
		ROW_NAMES[CREATE_MEETING_AGE] = context.getResources().getString(R.string.str_create_meetings_age);
		ROW_NAMES[CREATE_MEETING_WANTS] = context.getResources().getString(R.string.str_create_meetings_wants);
		// The description and button rows carry no title, since their sections hide the common
		// title area.
		ROW_NAMES[CREATE_MEETING_DESCRIPTION] = "";
		ROW_NAMES[CREATE_MEETING_BUTTON] = "";
		
		ROW_TYPES[CREATE_MEETING_AGE] = INTERVAL_TYPE;
		ROW_TYPES[CREATE_MEETING_GENDER] = GENDER_TYPE;
		ROW_TYPES[CREATE_MEETING_WANTS] = SINGLE_SELECTION_TYPE;
		ROW_TYPES[CREATE_MEETING_DESCRIPTION] = STRING_TYPE;
		ROW_TYPES[CREATE_MEETING_BUTTON] = SEARCH_BUTTON_TYPE;
		
		// Read once; labels, location, and the post-success updates all go through this reference.
		user = ChocoApplication.getInstance().getAccountService().getUser();
		if(mode == MODE_CREATE_MEETING) {
			createMeetingGender = user.searchForGender;
			createMeetingAgeFrom = user.meetingsSearchForAgeFrom;
			createMeetingAgeTo = user.meetingsSearchForAgeTo;
			createMeetingWants = user.meetingsSearchWants;
			createMeetingDescription = "";
		} else {
			createMeetingGender = meeting.sexType;
			createMeetingAgeFrom = meeting.ageFrom;
			createMeetingAgeTo = meeting.ageTo;
			createMeetingWants = meeting.wants;
			createMeetingDescription = meeting.description;
		}
		// Every row starts with an empty error so the isEmpty checks elsewhere need no null
		// handling.
		for (int i = 0; i < ROW_ERRORS.length; i++) {
			ROW_ERRORS[i]  = new String("");
		}
	}

    /**
     * Binds the shared group layout for a row: it shows one of three sections by type, fills the
     * value label from the form fields, attaches handlers, shows the row's error and caches the
     * view. notifyDataSetChanged calls it again with already bound views, so everything set here
     * is applied repeatedly to the same view.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, final ViewGroup parent) {
        final int groupType = ROW_TYPES[groupPosition];

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_expandable_common_group, null);
        }

        ImageView indicator = (ImageView) convertView.findViewById(R.id.group_indicator);
        indicator.setImageResource(isExpanded ? R.drawable.img_group_indicator_expanded : R.drawable.img_group_indicator);

        TextView groupName = (TextView) convertView.findViewById(R.id.group_name);
        final TextView groupValueContainer = (TextView) convertView.findViewById(R.id.group_value);
        // getChildView finds this label with findViewWithTag on the list, so editors can update it
        // live; the age row, for example, gets "groupValueContainer_1".
        groupValueContainer.setTag("groupValueContainer_" + groupPosition);

        // Only the gender, age and wants rows show the common value section; type 4 shows just the
        // button and type 5 just the text field.
        convertView.findViewById(R.id.common_type).setVisibility((groupType != SEARCH_BUTTON_TYPE && groupType != STRING_TYPE) ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.button_type).setVisibility((groupType == SEARCH_BUTTON_TYPE) ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.string_type).setVisibility((groupType == STRING_TYPE) ? View.VISIBLE : View.GONE);

        if (groupName != null) {
            groupName.setText(ROW_NAMES[groupPosition]);
        }

        if (groupType == GENDER_TYPE) {
            // Any gender other than "M", including null, shows the female label.
            groupValueContainer.setText("M".equals(createMeetingGender) ? R.string.str_search_settings_gender_male : R.string.str_search_settings_gender_female);
        } else if (groupType == INTERVAL_TYPE) {
            if (groupPosition == CREATE_MEETING_AGE) {
                // Fills the two placeholders of the age format string with the bounds; for
                // example, 18 and 30.
                groupValueContainer.setText(
                    String.format(
                        ChocoApplication.getInstance().getString(R.string.str_meetings_search_settings_age_string),
                        createMeetingAgeFrom,
                        createMeetingAgeTo
                    )
                );
            }
        } else if (groupType == SINGLE_SELECTION_TYPE) {
            if (groupPosition == CREATE_MEETING_WANTS) {
                // Shows the dictionary name for the numeric wants id, looked up with the user's
                // gender.
                groupValueContainer.setText(
                	ChocoApplication.getInstance().getProfileDictionaryOptionNameByID("party_about_list", createMeetingWants, user.gender, false)
                );
            }
        } else if (groupType == SEARCH_BUTTON_TYPE) {
            Button group_button = (Button) convertView.findViewById(R.id.group_button);
            group_button.setText((mode == MODE_CREATE_MEETING) ? 
            		R.string.str_create_meetings_create_button :
            		R.string.str_create_meetings_save_button);

            View progress = convertView.findViewById(R.id.loading_round_group_button);
            // This is the state onPreExecute produces through notifyDataSetChanged: button
            // disabled, half opacity, and spinner visible until the controls are re-enabled.
            group_button.setEnabled(isControlEnables);
            group_button.setAlpha(isControlEnables ? 1.0f : 0.5f);
            progress.setVisibility(isControlEnables ? View.GONE : View.VISIBLE);
            
            group_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	boolean hasErrors = false;
                	// Zero means no purpose has been chosen.
                	if(CreateMeetingAdapter.this.createMeetingWants == 0) {
                		CreateMeetingAdapter.this.ROW_ERRORS[CreateMeetingAdapter.this.CREATE_MEETING_WANTS] = 
                			ChocoApplication.getInstance().getString(R.string.str_meetins_my_wants_error);
                		hasErrors = true;
                	} else
                		CreateMeetingAdapter.this.ROW_ERRORS[CreateMeetingAdapter.this.CREATE_MEETING_WANTS] = "";
                	
                	// The length is that of the stored text, which the watcher trims; for example,
                	// "  hey  " is stored as "hey", 3 characters, and fails the 5-character
                	// minimum.
                	if(CreateMeetingAdapter.this.createMeetingDescription.isEmpty() || 
                		CreateMeetingAdapter.this.createMeetingDescription.length() < 5) {
                			CreateMeetingAdapter.this.ROW_ERRORS[CreateMeetingAdapter.this.CREATE_MEETING_DESCRIPTION] = 
                    			ChocoApplication.getInstance().getString(R.string.str_meetins_my_drscription_error);
                			hasErrors = true;
                    } else
                    	CreateMeetingAdapter.this.ROW_ERRORS[CreateMeetingAdapter.this.CREATE_MEETING_DESCRIPTION] = "";
                	
                   	// On errors, the rows are only re-bound to show the messages. Otherwise a
                   	// fresh task instance is started for this click.
                   	if(hasErrors) 
                		CreateMeetingAdapter.this.notifyDataSetChanged();
                	else
                		getCreateMeetingTask().executeInThreadPool();
                }
            });
            
        } else if (groupType == STRING_TYPE) {
        	final EditText meetingDescription = (EditText) convertView.findViewById(R.id.group_string);
        	meetingDescription.setEnabled(isControlEnables);
        	meetingDescription.setHint(R.string.str_create_meetings_description_hint);
        	// setText places the cursor at the start, which is why the watcher moves it back to
        	// the end after a re-bind.
        	meetingDescription.setText(createMeetingDescription);
        	
        	meetingDescription.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
	     			    // Stores the trimmed text on each change. Once it reaches 5 characters
	     			    // while an error is showing, the error is cleared and the rows re-bound.
	     			    // That re-bind rewrites the field with the trimmed value, so the cursor is
	     			    // then put at its end.
	     			    createMeetingDescription = s.toString().trim();
	     			    if(createMeetingDescription.length() >= 5 && !ROW_ERRORS[CreateMeetingAdapter.this.CREATE_MEETING_DESCRIPTION].isEmpty()) {
	     			    	ROW_ERRORS[CreateMeetingAdapter.this.CREATE_MEETING_DESCRIPTION] = "";
	             			CreateMeetingAdapter.this.notifyDataSetChanged();
	         				meetingDescription.setSelection(createMeetingDescription.length());
	     			    }
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
        
        	 // Tapping the description row collapses the group the fragment last recorded as
        	 // expanded, then focuses the field 1000 ms later.
        	 convertView.setOnClickListener(new View.OnClickListener() {
     			@Override 
     			public void onClick(View v) {
     				if(parentFragment.lastExpandedPosition != -1) 
     					((ExpandableListView)parent).collapseGroup(parentFragment.lastExpandedPosition);
     				
     				   new Handler().postDelayed(new Runnable() {
     		      		    @Override
     		      		     public void run() {
     		      		    	meetingDescription.requestFocus();
     		            }
     				   }, 1000);
     			}
     		});
            
        } 

        // The button row is the last row, so its divider is hidden.
        boolean isLastInBlock = groupPosition == CREATE_MEETING_BUTTON;
        if(isLastInBlock)
            convertView.findViewById(R.id.divider).setVisibility(View.GONE);

        if(!isControlEnables)
            convertView.setClickable(isControlEnables);

        // The error container is shown only when this row's message is non-empty.
        convertView.findViewById(R.id.error_string_container).setVisibility(!ROW_ERRORS[groupPosition].isEmpty() ? View.VISIBLE : View.GONE);
        final TextView descriptionError = ((TextView) convertView.findViewById(R.id.group_error));
        descriptionError.setText(ROW_ERRORS[groupPosition]);

        // The view last bound for a position is cached, and dropped from any other position it
        // was cached for, so notifyDataSetChanged re-binds each view only as the row it shows.
        for(int i = 0; i < CONVERT_VIEWS.length; i++) {
            if(CONVERT_VIEWS[i] == convertView)
                CONVERT_VIEWS[i] = null;
        }
        CONVERT_VIEWS[groupPosition] = convertView;
        
           
        return convertView;
	}
	
	/**
	 * Returns a new task on every call, so the submit button and the purchase retry each start
	 * their own instance.
	 */
	public LPAsyncTask getCreateMeetingTask() {
		return new LPAsyncTask<Object, Void, ChocoResponse>(ChocoApplication.getInstance()) {

            @Override
            protected void onPreExecute() {
            	// Runs before the background work: disables the controls and re-binds the rows so
            	// the button shows progress.
            	CreateMeetingAdapter.this.isControlEnables = false;
            	notifyDataSetChanged();
            }

            @Override
            protected ChocoResponse doInBackground(final Object... params) {
            	
            	// Sends the field values as they are when this runs, plus the user's current
            	// location; the purchase retry therefore resends any edits made in between.
            	return ChocoApplication.getInstance().getAccountService().createMeeting(createMeetingGender, createMeetingAgeFrom, createMeetingAgeTo, 
            			createMeetingWants, createMeetingDescription, user.locationLatitude, user.locationLongitude, meetingToUpdate);
            }

            @Override
            protected void onPostExecute(ChocoResponse result) {
                super.onPostExecute(result);
                
                // result is dereferenced without a null check, so createMeeting must return a
                // response.
                if(result.ok) {
                	// On success, the meeting's location, purpose and description are copied onto
                	// the user object.
                	user.meetingLocationLatitude = user.locationLatitude;
                	user.meetingLocationLongitude = user.locationLongitude;
                	user.meetingPurpose = createMeetingWants;
                	user.meetingDescription = createMeetingDescription;
                	
                	if(parentFragment != null && parentFragment.getActivity() != null) {
                        if( parentFragment != null && parentFragment.getActivity() != null) {
                            // Leaves the screen 200 ms later by a back press, only if the fragment
                            // is still attached; on this path the controls stay disabled.
                            new Handler().postDelayed(new Runnable() {
                   	           @Override
                   	           public void run() {
                   	        	   parentFragment.getActivity().onBackPressed();
                   	           }
                   	     }, 200);
                        }
                		
                	}
                    ChocoApplication.sendGoogleAnalyticsScreenView("create meeting complete");
                
                } else {
                	
                	// Only error number 25 starts a purchase flow; other failures fall through to
                	// re-enabling the controls.
                	if(result.errno == 25) {
            			
                		// When isFromRussia is true, the purchase runs through
                		// setBuySpotlightListener with the form data as JSON, and both of its
                		// outcomes leave the screen after 200 ms.
                		if(user != null && user.isFromRussia()){
                            IBuyPremiumCallback buyCallback =  new IBuyPremiumCallback() {
                                @Override
                                public void onSuccess() {
                                    Log.v("TEST", "onSuccess");
                                    if(parentFragment != null && parentFragment.getActivity() != null) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                parentFragment.getActivity().onBackPressed();
                                            }
                                        }, 200);
                                    }
                                }

                                @Override
                                public void onFailed() {
                                    Log.v("TEST", "onFailed");
                                    if(parentFragment != null && parentFragment.getActivity() != null) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                parentFragment.getActivity().onBackPressed();
                                            }
                                        }, 200);
                                    }
                                }
                            };

                            // Every value is put as a string except look_for, which is the gender
                            // string itself. A JSON error is only printed, and the partly filled
                            // object is still passed on.
                            JSONObject meetingData = new JSONObject();
    						try {
        						meetingData.put("lat", String.valueOf(user.locationLatitude));
        						meetingData.put("lng", String.valueOf(user.locationLongitude));
        				        meetingData.put("look_for", createMeetingGender);
        				        meetingData.put("party_about_list", String.valueOf(createMeetingWants));
        				        meetingData.put("party_about", createMeetingDescription);
        				        meetingData.put("age_from",String.valueOf(createMeetingAgeFrom));
        				        meetingData.put("age_to", String.valueOf(createMeetingAgeTo));
        						
    						} catch (Exception e) {
    				            e.printStackTrace();
    						}
                            
                            // The Runnable it returns is run at once on the current thread.
                            ChocoApplication.getInstance().getAccountService().setBuySpotlightListener(
    			        			null, 0, ChocoApplication.GOOGLE_SKU_LIST[1], buyCallback, meetingData).run();
            				
                		} else {
                			// Other users get the item popup; on success the create task is run
                			// again with the current field values, and on failure nothing more
                			// happens.
                			IBuyPremiumCallback buyCallback = new IBuyPremiumCallback() {
    							
    							@Override
    							public void onSuccess() {
    								getCreateMeetingTask().executeInThreadPool();
    							}

								@Override
								public void onFailed() {}
    						};
                			ChocoApplication.getInstance().getAccountService().showBuyGoogleItemPopup(1, buyCallback);
                		}
            		}
                	// Whatever the error, the controls are re-enabled and the rows re-bound so the
                	// user can try again.
                	isControlEnables = true;
                    notifyDataSetChanged();
                }
            }
        };
	};
	
	/**
	 * super is never called, so the list itself is not told of changes; child views are not
	 * re-bound here, only the cached group views.
	 */
	@Override
	public void notifyDataSetChanged() {
		// Re-binds the cached group views in place instead of notifying the list
		for(int i = 0; i < CONVERT_VIEWS.length; i++) {
			View cv = CONVERT_VIEWS[i];
			if(cv != null) {
				// The view is re-bound with the list it sits in and, as collapseGroups assumes, as
				// expanded when its registered child directly after it is showing.
				ViewGroup parent = (ViewGroup) cv.getParent();
				// For a group at index 3 in its parent, the view at index 4 is checked. A missing
				// parent, or a group that is the last child, gives null, and contains(null) is
				// false, so that group is bound as collapsed.
				View child = parent == null ? null : parent.getChildAt(parent.indexOfChild(cv) + 1);
				getGroupView(i, childViews.contains(child) && child.getVisibility() == View.VISIBLE, cv, parent);
				cv.invalidate();
			}
		}

	}
	
    /**
     * Inflates a new child view on every call, ignoring convertView. It reveals the container
     * whose id name is "container_for_type_" plus the row type, for example container_for_type_1
     * for age, and wires that editor.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
        final int groupType = ROW_TYPES[groupPosition];

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.view_search_settings_child, null);

        // Show a child of the group
        int id = ChocoApplication.getInstance().getResources().getIdentifier(
                "container_for_type_" + groupType, "id", ChocoApplication.getInstance().getPackageName());
        // When the lookup finds no view, no container is revealed.
        if(view.findViewById(id) != null)
            view.findViewById(id).setVisibility(View.VISIBLE);

        view.setClickable(true);
        
        // The label may be absent when its group view is not in the list, so each listener checks
        // for null before updating it.
        final TextView parentValueContainer = (TextView) parent.findViewWithTag("groupValueContainer_" + groupPosition);
        switch (groupType) {
            case GENDER_TYPE: {
                final RadioGroup genderRadioGroup = (RadioGroup)view.findViewById(R.id.radiogrp_gender);
                genderRadioGroup.check("M".equals(createMeetingGender) ? R.id.radio_sex_male : R.id.radio_sex_female);
                genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	                @Override
	            	public void onCheckedChanged(RadioGroup grp, int selected) {
	            		// Gender comes from the position of the checked button: the first child
	            		// means "M", any other means "F".
	            		createMeetingGender = grp.indexOfChild(grp.findViewById(grp.getCheckedRadioButtonId())) == 0 ? "M" : "F";
	            		if(parentValueContainer != null) {
	                        parentValueContainer.setText("M".equals(createMeetingGender) ? R.string.str_search_settings_gender_male : R.string.str_search_settings_gender_female);
	            		}
	            	}
                });
                break;
            }
            case INTERVAL_TYPE: {
            	final NumberPicker fromPicker = (NumberPicker)view.findViewById(R.id.from_picker);
                final NumberPicker toPicker = (NumberPicker)view.findViewById(R.id.to_picker);
                if(groupPosition == CREATE_MEETING_AGE) {
	                // Both pickers are limited to 18..85 and start at the current bounds.
	                ChocoApplication.getInstance().initNumberPicker(18, 85, createMeetingAgeFrom, fromPicker);
	                fromPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
					{
						@Override
						public void onValueChange(NumberPicker picker, int oldVal, final int newVal)
						{
							if(oldVal != newVal) {
								createMeetingAgeFrom = newVal;
								// Keeps from ≤ to: with to at 30 and from raised to 35, to is set
								// to 35 and so is createMeetingAgeTo. The label update waits 300
								// ms and reads the fields then, so it shows both values after the
								// adjustment.
								if(newVal > toPicker.getValue()) {
		                            toPicker.setValue(newVal);
		                            createMeetingAgeTo = newVal;
								}
								picker.postDelayed(new Runnable() {
				            	    @Override
				            		public void run() {
				            	    	if(parentValueContainer != null) {
		                             		parentValueContainer.setText(
		                                         String.format(
		                                             ChocoApplication.getInstance().getString(R.string.str_meetings_search_settings_age_string), 
		                                             CreateMeetingAdapter.this.createMeetingAgeFrom,
		                                             CreateMeetingAdapter.this.createMeetingAgeTo
		                                         )
		                                    );
				            	    	}
				            		}
				            	}, 300L);
							}      	
						}
					});
	                ChocoApplication.getInstance().initNumberPicker(18, 85, createMeetingAgeTo, toPicker);
	                toPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
					{
						@Override
						public void onValueChange(NumberPicker picker, int oldVal, int newVal)
						{
							if(oldVal != newVal) {
								createMeetingAgeTo = newVal;
								// The mirror rule: lowering to below from drags from down to the
								// same value.
								if(newVal < fromPicker.getValue()) {
		                            fromPicker.setValue(newVal);
		                            createMeetingAgeFrom = newVal;
								}
								picker.postDelayed(new Runnable() {
								    @Override
								    public void run() {
								    	if(parentValueContainer != null) {
		                             		parentValueContainer.setText(
		                                         String.format(
		                                             ChocoApplication.getInstance().getString(R.string.str_meetings_search_settings_age_string), 
		                                             CreateMeetingAdapter.this.createMeetingAgeFrom,
		                                             CreateMeetingAdapter.this.createMeetingAgeTo
		                                         )
		                                    );
								    	}
								    }
								}, 300L);
							}      	
						}
					});
                }
                
                break;
            }
            case SINGLE_SELECTION_TYPE: {
            	
            	final RadioGroup singleChoiceGroup = (RadioGroup)view.findViewById(R.id.radiogrp_single_choice);
                if(groupPosition == CREATE_MEETING_WANTS) {
                	singleChoiceGroup.setOrientation(LinearLayout.VERTICAL);
                	// Adds one radio button per dictionary id and gives each button that id, so
                	// the checkedId the listener gets is the wants value itself; an option with id
                	// 3 sets createMeetingWants to 3.
                	int[] ids = ChocoApplication.getInstance().getProfileDictionaryOptionsIDs("party_about_list");
                	
                    for(int i = 0; i < ids.length; i++) {
                    	RadioButton option = (RadioButton) inflater.inflate(R.layout.view_radiobutton, null);
                    	option.setText(ChocoApplication.getInstance().getProfileDictionaryOptionNameByID("party_about_list", ids[i], user.gender, false));
                    	option.setId(ids[i]);
                    	option.setChecked(createMeetingWants == ids[i]);
                    	singleChoiceGroup.addView(option);
            		}
            		
                	singleChoiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        	            @Override
        	            public void onCheckedChanged(RadioGroup group, int checkedId) {
        	            	
        	            	CreateMeetingAdapter.this.createMeetingWants = checkedId;
        	            	if(parentValueContainer != null) {
        	            		parentValueContainer.setText(
        	                             ChocoApplication.getInstance().getProfileDictionaryOptionNameByID(
                                             "party_about_list", 
                                             CreateMeetingAdapter.this.createMeetingWants,
                                             CreateMeetingAdapter.this.user.gender,
                                             false
                                         )
                                     );
                            }
                            // 50 ms after a choice, every registered child row is collapsed.
                            new Handler().postDelayed(new Runnable() {
                       	         @Override
                       	         public void run() {
                    		Log.v("TEST", "parent:" + String.valueOf(parent) + " papa:" + parent.getParent()); 
                    		collapseGroups(parent);
                       	         }
                    } , 50); 
                            // Re-validates at once, so picking a non-zero option clears the
                            // purpose error before the rows are re-bound.
                            if(createMeetingWants == 0) {
    		              		ROW_ERRORS[groupPosition] = ChocoApplication.getInstance().getString(R.string.str_meetins_my_wants_error);
    		               	} else
    		               		CreateMeetingAdapter.this.ROW_ERRORS[groupPosition] = "";
    		            	
    	                	thisAdapter.notifyDataSetChanged();
        	            }
        	        });
                
                }
                break;
            }
        }


        if(!isControlEnables)
            view.setClickable(isControlEnables);
        
        return view;
	}
	
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
	/**
	 * For each registered child found at index 1 or later in parent, the view just before it is
	 * taken as its group: the indicator is reset and the child hidden with GONE. A child not in
	 * parent gives indexOfChild -1, so -2, and is skipped.
	 */
	public void collapseGroups(ViewGroup parent) {
		for(View childView : childViews) 
			if(parent.indexOfChild(childView)-1 >= 0) {
				View groupView = parent.getChildAt(parent.indexOfChild(childView)-1);
				ImageView indicator = (ImageView) groupView.findViewById(R.id.group_indicator);
		        indicator.setImageResource(R.drawable.img_group_indicator);
		        childView.setVisibility(View.GONE);
			}
	}

	/**
	 * No code here removes entries, so each registered view stays in the list.
	 */
	public void addChildView(View childView) {
		childViews.add(childView);
	}
    
	@Override
	public int getGroupCount() {
		return GROUP_COUNT;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group has exactly one child editor.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// No model objects are exposed; the data lives in the adapter's fields.
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are the positions themselves; hasStableIds holds because the group count is fixed.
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

}
