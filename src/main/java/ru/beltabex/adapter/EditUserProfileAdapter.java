/*
 * Backs an expandable list that edits the signed-in user's profile in eight fixed rows: name,
 * birthday, height, two yes/no answers, and country, region and city. Each group header shows the
 * current value, and each child row (every row but the name) holds the editor: a number picker, a
 * radio group, a location spinner or a date picker. Editors write straight into the shared User
 * object, flag the profile as changed through the application singleton, and refresh the header by
 * finding its TextView through a tag set in getGroupView. Location is chosen step by step, country
 * then region then city, and reaches the user only when a city is picked.
 */
package ru.beltabex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.location.Country;
import ru.beltabex.data.location.Location;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.EditUserProfileFragment;
import ru.beltabex.util.DateParser;
import ru.beltabex.view.CustomSpinner;

public class EditUserProfileAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private EditUserProfileAdapter thisAdapter = this;
	
	public int currentSoftKeyboardHeight = 0;
	
	private EditUserProfileFragment parentFragment = null;
	
	public boolean isScrolling = false;
	
	public final int GROUP_COUNT = 8;
	
	/**
	 * Group positions: they index ROW_NAMES and ROW_TYPES and are compared with groupPosition, so
	 * the row order on screen is fixed by these values.
	 */
	private final int USER_SETTINGS_NAME = 0, USER_SETTINGS_BIRTHDAY = 1;
	private final int SEARCH_SETTINGS_HEIGHT = 2, SEARCH_SETTINGS_PLACE = 3, SEARCH_SETTINGS_CAR = 4;
	private final int SEARCH_SETTINGS_COUNTRY = 5, SEARCH_SETTINGS_REGION = 6, SEARCH_SETTINGS_CITY = 7;
	
	/**
	 * Row type codes choose how a header is filled and, in getChildView, which child container is
	 * shown, because the container id name ends in the code. Several positions share one type, so
	 * branches also test the position.
	 */
	private final int HEIGHT_TYPE = 1, HAS_HASNT_TYPE = 2;
	private final int LOCATION_TYPE = 5, STRING_TYPE = 6, BIRTHDAY_TYPE = 7;
	
	/**
	 * Filled once in the constructor and indexed by group position.
	 */
	private String[] ROW_NAMES = new String[GROUP_COUNT];
	private int[] ROW_TYPES = new int[GROUP_COUNT];
	
	private User user;
	
	/**
	 * Working birthday behind the header text and the date picker; mMonth is 1-based, so it is
	 * passed to DatePicker minus one.
	 */
	private int mYear, mMonth, mDay;
	/**
	 * Working location; between steps it may hold only a country, or a country and a region, while
	 * the user's fields keep the last full choice.
	 */
	private Location location;
	
	private int lastFocusedTextView = 0;
	
	/**
	 * Child rows registered through addChildView; collapseGroups hides them and resets their
	 * headers' indicators.
	 */
	private ArrayList<View> childViews = new ArrayList<View>();
	
	public EditUserProfileAdapter(Context context, EditUserProfileFragment parentFragment) {
		mContext = context;
		this.parentFragment = parentFragment;
		
		ROW_NAMES[USER_SETTINGS_NAME] = context.getResources().getString(R.string.str_start_dating_name);
		ROW_NAMES[USER_SETTINGS_BIRTHDAY] = context.getResources().getString(R.string.str_start_dating_birthday);
		ROW_NAMES[SEARCH_SETTINGS_HEIGHT] = context.getResources().getString(R.string.str_search_settings_height);
		ROW_NAMES[SEARCH_SETTINGS_PLACE] = context.getResources().getString(R.string.str_search_settings_place);
		ROW_NAMES[SEARCH_SETTINGS_CAR] = context.getResources().getString(R.string.str_search_settings_car);
		ROW_NAMES[SEARCH_SETTINGS_COUNTRY] = context.getResources().getString(R.string.str_my_profile_country);
		ROW_NAMES[SEARCH_SETTINGS_REGION] = context.getResources().getString(R.string.str_my_profile_region);
		ROW_NAMES[SEARCH_SETTINGS_CITY] = context.getResources().getString(R.string.str_my_profile_city);
		
		ROW_TYPES[USER_SETTINGS_NAME] = STRING_TYPE;
		ROW_TYPES[USER_SETTINGS_BIRTHDAY] = BIRTHDAY_TYPE;
		ROW_TYPES[SEARCH_SETTINGS_HEIGHT] = HEIGHT_TYPE;
		ROW_TYPES[SEARCH_SETTINGS_PLACE] = HAS_HASNT_TYPE;
		ROW_TYPES[SEARCH_SETTINGS_CAR] = HAS_HASNT_TYPE;
		ROW_TYPES[SEARCH_SETTINGS_COUNTRY] = LOCATION_TYPE;
		ROW_TYPES[SEARCH_SETTINGS_REGION] = LOCATION_TYPE;
		ROW_TYPES[SEARCH_SETTINGS_CITY] = LOCATION_TYPE;
		
		// The user is read once; every later edit mutates this same object rather than a copy.
		user = ChocoApplication.getInstance().getAccountService().getUser();
        Date birthday = DateParser.stringToDate(user.birth, DateParser.SDF_BIRTHDAY);
	        if (birthday != null) {
	        	// Date counts years from 1900 and months from 0, so getYear 90 and getMonth 4
	        	// become mYear 1990 and mMonth 5.
	        	mYear = birthday.getYear() + 1900;
	        	mMonth = birthday.getMonth() + 1;
	        	mDay = birthday.getDate();	        	
	        } else {
	        	// When the birth string does not parse, the picker starts at today's date.
	        	Calendar c = Calendar.getInstance();
	        	mYear = c.get(Calendar.YEAR);
	        	mMonth = c.get(Calendar.MONTH) + 1;
	        	mDay = c.get(Calendar.DAY_OF_MONTH);
	        }
	    location = new Location(user.countryId, user.regionId, user.cityId, user.countryName, user.regionName, user.cityName);
	}
	
	/**
	 * Inflates a fresh header layout on every call rather than reusing convertView, then fills the
	 * name and value for the row's type.
	 */
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {			
		final int groupType = ROW_TYPES[groupPosition];
		
		/* init layout */
		LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inf.inflate(R.layout.view_expandable_common_group, null);
		ImageView indicator = (ImageView) view.findViewById(R.id.group_indicator);
		indicator.setImageResource(isExpanded ? R.drawable.img_group_indicator_expanded : R.drawable.img_group_indicator);
		
		view.findViewById(R.id.common_type).setVisibility(View.VISIBLE);
		view.findViewById(R.id.button_type).setVisibility(View.GONE);
			
		TextView grpName = (TextView) view.findViewById(R.id.group_name);
		final TextView grpValue = (TextView) view.findViewById(R.id.group_value);
		
		/* if it's string type paste EditText instead TextView */
		if (groupType == STRING_TYPE) {
			grpName = (TextView) view.findViewById(R.id.group_name_string);
			final EditText grpString = (EditText) view.findViewById(R.id.group_string);
			grpString.setText(user.name);
			view.findViewById(R.id.common_type).setVisibility(View.GONE);
			view.findViewById(R.id.string_type).setVisibility(View.VISIBLE);
			
			final View errorContainer = view.findViewById(R.id.error_string_container);
			final TextView errorText = (TextView) view.findViewById(R.id.group_error);
			// Validating the stored name up front shows its error as soon as the row is drawn.
			isUserNameValid(user.name, errorContainer, errorText);
			
			grpString.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					// Focusing the name field collapses any open editor row and records this group
					// as the last focused text field.
					if (hasFocus) {
						lastFocusedTextView = groupPosition;
						collapseGroups(parent);
					}
				}
			});
			 
			grpString.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Enter validates, saves only a valid name, drops focus, hides the keyboard
					// and consumes the key; the early save matters because onTextChanged skips
					// invalid text.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						String nameStr = ((EditText)v).getText().toString();
		
						if (isUserNameValid(nameStr, errorContainer, errorText)) {
							user.name = nameStr;
							ChocoApplication.getInstance().setProfileIsChanged(true);
							user.mainBlockIsChanged = true;
						}
						
						v.clearFocus();
						ChocoApplication.getInstance().hideSoftKeyboard((Activity)mContext, 0);
						return true;
					} else {
						ChocoApplication.getInstance().setProfileIsChanged(true);
						user.mainBlockIsChanged = true;
						return false;
					}
				}
			});
			grpString.addTextChangedListener(new TextWatcher() { 

			     public void afterTextChanged(Editable s) {}

			     public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			     // Each edit saves the name only when it passes validation, so while the text is
			     // invalid user.name keeps the last valid value.
			     public void onTextChanged(CharSequence s, int start, int before, int count) {
			    	 String nameStr = s.toString();
						if (isUserNameValid(nameStr, errorContainer, errorText)) {
							user.name = nameStr;
							ChocoApplication.getInstance().setProfileIsChanged(true);
							user.mainBlockIsChanged = true;
						}
			     }
			});
			// Together with the pattern in isUserNameValid this limits names to 2 to 20
			// characters.
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(20);
			grpString.setFilters(FilterArray);
		} else {
			// getChildView and the location listener find this header value later by this tag; the
			// name row needs none since it has no child.
			grpValue.setTag("groupValueContainer_" + groupPosition);
		}
		
		/* fill in group names */
		if (grpName != null) {
			grpName.setText(ROW_NAMES[groupPosition]);
		}
		
		/* initialize group values */
		if (groupType == BIRTHDAY_TYPE) {
			grpValue.setText(mDay+"."+mMonth+"."+mYear);
		} else if (groupType == HEIGHT_TYPE) {
			grpValue.setText(String.format(
		    		ChocoApplication.getInstance().getString(R.string.str_my_profile_height_value), user.height));
		} else if (groupType == HAS_HASNT_TYPE) {
			// Shows "has" only when hasPlaceForMeet is 2 for the place row or hasCar is 3 for the
			// car row; any other stored value shows "hasnt".
			boolean hasPlace = false;
			if (groupPosition == SEARCH_SETTINGS_PLACE) {
				hasPlace = user.hasPlaceForMeet == 2;
			} else if (groupPosition == SEARCH_SETTINGS_CAR) {
				hasPlace = user.hasCar == 3;
			}
			grpValue.setText(hasPlace ? R.string.str_has : R.string.str_hasnt);
		} else if (groupType == LOCATION_TYPE) {	
			if (groupPosition == SEARCH_SETTINGS_COUNTRY) {
				grpValue.setText(location.getCountry().getName());
			} else if (groupPosition == SEARCH_SETTINGS_REGION) {
				grpValue.setText(location.getRegion().getName());
			} else {
				grpValue.setText(location.getCity().getName());
			}
			view.setTag("showkeyboard_"+groupPosition);
		} 
		
		/* remove divider */
		if (groupPosition == ROW_TYPES.length - 1) {
			view.findViewById(R.id.divider).setVisibility(View.GONE);
		}
		
		return view;
	}
	
	/**
	 * Inflates the shared child layout, reveals the container for the row type and wires that
	 * editor to write into user, location or the birthday fields.
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
		final int groupType = ROW_TYPES[groupPosition];
		
		/* init layout */
	    LayoutInflater inf = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = inf.inflate(R.layout.view_search_settings_child, null);
	    
		// Looks the id up by name at run time, so HEIGHT_TYPE 1 reveals container_for_type_1 and
		// BIRTHDAY_TYPE 7 reveals container_for_type_7.
		int identifier = ChocoApplication.getInstance().getResources().getIdentifier(
				"container_for_type_" + groupType, "id", ChocoApplication.getInstance().getPackageName());
		view.findViewById(identifier).setVisibility(View.VISIBLE);
		// A clickable view with a click listener handles taps inside the child row itself rather
		// than passing them to the list.
		view.setClickable(true);
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		
		// The header drawn in getGroupView carries the matching tag, so its value text can be
		// updated from this row.
		final TextView parentValueContainer = (TextView) parent.findViewWithTag("groupValueContainer_" + groupPosition);
		
		/* init child's content before showing */
		
		switch (groupType) {
		case HEIGHT_TYPE:
			final NumberPicker from_picker = (NumberPicker) view.findViewById(R.id.from_picker);
			final NumberPicker to_picker = (NumberPicker) view.findViewById(R.id.to_picker);
			// Only the second picker is used, for the user's own height.
			from_picker.setVisibility(View.GONE);

			// The application helper is given 139, 219, the current height and the picker to set
			// up.
			ChocoApplication.getInstance().initNumberPicker(139, 
												219, 
												user.height, 
												to_picker);
			 to_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
		        @Override
		        public void onValueChange(final NumberPicker picker, final int oldVal, final int setVal) {
		        	// The new height is stored at once, while the change flag and header text
		        	// follow 500 ms later.
		        	if (oldVal == setVal) return;
		        	user.height = setVal;
		        	picker.postDelayed(new Runnable() {
						public void run() {
							ChocoApplication.getInstance().setProfileIsChanged(true);
							parentValueContainer.setText(String.format(
						    		ChocoApplication.getInstance().getString(R.string.str_my_profile_height_value), user.height));
						}
					}, 500);
		        }
			 });
			
			break;
		case HAS_HASNT_TYPE:
			final RadioGroup hasOrHasntRadioGroup = (RadioGroup) view.findViewById(R.id.radiogrp_has_or_hasnt);
			boolean hasPlace = false;
			if (groupPosition == SEARCH_SETTINGS_PLACE) {
				hasPlace = user.hasPlaceForMeet == 2;
			} else if (groupPosition == SEARCH_SETTINGS_CAR) {
				hasPlace = user.hasCar == 3;
			}
			hasOrHasntRadioGroup.check(hasPlace ? R.id.radio_has_answer : R.id.radio_hasnt_answer);
			
			hasOrHasntRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup grp, int selected) {
					View radio = null;
		
					radio = grp.findViewById(hasOrHasntRadioGroup.getCheckedRadioButtonId());
					
					// The first radio button means "has", so index 0 yields true.
					int childValue = grp.indexOfChild(radio);
					
					boolean hasPlace = childValue == 0;
					
					if (groupPosition == SEARCH_SETTINGS_PLACE) {
						// Place is stored as 2 or 1 and car as 3 or 1, matching the checks used
						// when drawing the header.
						user.hasPlaceForMeet = hasPlace ? 2 : 1;
					} else if (groupPosition == SEARCH_SETTINGS_CAR) {
						user.hasCar = hasPlace ? 3 : 1;
					}
					ChocoApplication.getInstance().setProfileIsChanged(true);
					parentValueContainer.setText(hasPlace ? R.string.str_has : R.string.str_hasnt);
				}
			});
			break;
		case LOCATION_TYPE:
			// The string tells LocationByStepAdapter which level to list; it stays "country"
			// unless the position matches.
			String locationType = "country";
			if (groupPosition == SEARCH_SETTINGS_COUNTRY) {
				locationType = "country";
			} else if (groupPosition == SEARCH_SETTINGS_REGION) {
				locationType = "region";
			} else if (groupPosition == SEARCH_SETTINGS_CITY) {
				locationType = "city";
			}
            CustomSpinner locationView = (CustomSpinner) view.findViewById(R.id.location_spinner);
            locationView.setTag("locationView_" + groupPosition);
            // The list is scoped by the working location's country and region ids, so a region
            // list follows the current country.
            final LocationByStepAdapter adapter = new LocationByStepAdapter(
            		ChocoApplication.getInstance(), 
            		locationType, 
            		location.getCountry().id, 
            		location.getRegion().id,
            		(ProgressBar)view.findViewById(R.id.progress_bar));
            locationView.setAdapter(adapter);
            adapter.setSelectedItemColorRes(R.color.profile_grey);
            final AtomicBoolean hasUserSelection = new AtomicBoolean(false);
            
            locationView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		            
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position,
					long id) {
					
	            	LocationByStepAdapter adapter = (LocationByStepAdapter) adapterView.getAdapter();
	                Location updatedLocation = (Location) adapterView.getItemAtPosition(position);
	                
	                // The clicked position is marked even for a null item, but a null item stops
	                // here without touching location or headers.
	                adapter.setSelectedItem(position);
	                adapter.notifyDataSetChanged();
	                
	                if (updatedLocation != null) {
	                	adapter.setHasUserSelection(true);	                	
	                } else {
	                	return;
	                }
	                
	                Log.v("TEST", "updatedLocation:" + updatedLocation.toString());
            	
	                // A new country keeps only that country, clears the region and city headers,
	                // reloads the region spinner for it and hides the city row until a region is
	                // picked.
	                if (groupPosition == SEARCH_SETTINGS_COUNTRY) {
	                	parentValueContainer.setText(updatedLocation.getCountry().getName());
	                	
	                	location = new Location();
	                	location.setCountry(updatedLocation.getCountry());
	                	
		                TextView regionValue = (TextView)((ViewGroup)parent.getParent()).findViewWithTag("groupValueContainer_" + SEARCH_SETTINGS_REGION);
		                regionValue.setText("");
		                TextView cityValue = (TextView)((ViewGroup)parent.getParent()).findViewWithTag("groupValueContainer_" + SEARCH_SETTINGS_CITY);
		                cityValue.setText("");
		                
		                CustomSpinner lvr = (CustomSpinner)((ViewGroup)parent.getParent()).findViewWithTag("locationView_" + SEARCH_SETTINGS_REGION);
		                
		                // The new location has no region yet, so the region list is asked for with 0.
		                final LocationByStepAdapter regionAdapter = new LocationByStepAdapter(
		                		ChocoApplication.getInstance(), 
		                		"region", 
		                		location.getCountry().id, 
		                		0,
		                		(ProgressBar)((ViewGroup)lvr.getParent()).findViewById(R.id.progress_bar));
		                regionAdapter.setSelectedItemColorRes(R.color.profile_grey);
		                lvr.setAdapter(regionAdapter);

		                ViewGroup lvc = (ViewGroup)parent.findViewWithTag("groupValueContainer_" + SEARCH_SETTINGS_CITY).getParent();
		                lvc.setVisibility(View.GONE);
		                
		            } else if (groupPosition == SEARCH_SETTINGS_REGION) {
	                	parentValueContainer.setText(updatedLocation.getRegion().getName());
	                	
	                	Country c = location.getCountry();
	                	location = new Location();
	                	location.setCountry(c);
	                	location.setRegion(updatedLocation.getRegion());
	                	
		                CustomSpinner lvc = (CustomSpinner)((ViewGroup)parent.getParent()).findViewWithTag("locationView_" + SEARCH_SETTINGS_CITY);
		                
		                final LocationByStepAdapter cityAdapter = new LocationByStepAdapter(
		                		ChocoApplication.getInstance(), 
		                		"city", 
		                		location.getCountry().id, 
		                		location.getRegion().id,
		                		(ProgressBar)((ViewGroup)lvc.getParent()).findViewById(R.id.progress_bar));
		                cityAdapter.setSelectedItemColorRes(R.color.profile_grey);
		                lvc.setAdapter(cityAdapter);

		                TextView cityValue = (TextView)((ViewGroup)parent.getParent()).findViewWithTag("groupValueContainer_" + SEARCH_SETTINGS_CITY);
		                cityValue.setText("");

		                ViewGroup lvcc = (ViewGroup)parent.findViewWithTag("groupValueContainer_" + SEARCH_SETTINGS_CITY).getParent();
		                lvcc.setVisibility(View.VISIBLE);
		                
		            } else if (groupPosition == SEARCH_SETTINGS_CITY) {
	                	parentValueContainer.setText(updatedLocation.getCity().getName());
	                	location.setCity(updatedLocation.getCity());
	                	
	                	user.countryId = location.getCountry().id;
	                	user.countryName = location.getCountry().getName();
	                	user.regionId = location.getRegion().id;
	                	user.regionName = location.getRegion().getName();
	                	user.cityId = location.getCity().id;
	                	user.cityName = location.getCity().getName();
	                	
	                	location = new Location(user.countryId, user.regionId, user.cityId, user.countryName, user.regionName, user.cityName);
	                	ChocoApplication.getInstance().setProfileIsChanged(true);
	                }		                
	            }
	 
	            public void onNothingSelected(AdapterView<?> adapterView) {
	                return;
	            }
	        });
	        	
	        // Restores the adapter's selected index without notifying the listener.
	        locationView.setSelection(adapter.getSelectedItem(), false);
	        
			break;
		case BIRTHDAY_TYPE:
			final DatePicker datepicker = (DatePicker) view.findViewById(R.id.date_picker);
			ChocoApplication.getInstance().setDatePickerTextColor(
			        datepicker, Color.BLACK, 0xFF111111);
			datepicker.setVisibility(View.VISIBLE);
			
		    datepicker.init(mYear, mMonth - 1, mDay, new DatePicker.OnDateChangedListener() {                	
		        public void onDateChanged(DatePicker view, 
		            int year, int monthOfYear, int dayOfMonth) {
		        	
		        	// Picker callbacks that report the date already held are ignored, which covers
		        	// the reset by updateDate below.
		        	if (mYear == year && mMonth == monthOfYear + 1 && mDay == dayOfMonth) {
		        		return;
		        	}
		        			        		
		        	Calendar currentDate = Calendar.getInstance();
		        	// The cutoff is today minus 18 years; a later date is rejected.
		        	currentDate.add(Calendar.YEAR, -18);
		        	GregorianCalendar selectedDate = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0);
		        	
		        	if (selectedDate.getTimeInMillis() > currentDate.getTimeInMillis()) {
		        		// A rejected date is rolled back to the last accepted one after 500 ms,
		        		// leaving user and header unchanged.
		        		view.postDelayed(new Runnable() {
		         			public void run() {
		         				datepicker.updateDate(mYear, mMonth - 1, mDay);
		         			}
		        		}, 500);
		         		return;        		
		        	} else {
			        	mYear = year;
			        	mMonth = monthOfYear + 1;
			        	mDay = dayOfMonth;
			        	
			        	final int yearF = year;
			        	final int monthOfYearF = monthOfYear + 1;
			        	final int dayOfMonthF = dayOfMonth;
			        	
			        	// Stored without zero padding, as "1990-5-7"; editMainBlock sends the parts.
			        	user.birth = mYear + "-" + mMonth + "-" + mDay;
			        	user.birthYear = mYear; user.birthMonth = mMonth; user.birthDay = mDay;
			        	ChocoApplication.getInstance().setProfileIsChanged(true);
			        	user.mainBlockIsChanged = true;
			        	
			        	// Age comes from the elapsed milliseconds read as a time after 1970: a
			        	// span of about 25.5 years lands in year 1995 of that calendar, giving 25.
			        	GregorianCalendar birthday = new GregorianCalendar(mYear, mMonth - 1, mDay, 0, 0);
			        	currentDate = Calendar.getInstance();
			        	currentDate.setTimeInMillis(currentDate.getTimeInMillis() - birthday.getTimeInMillis());
			        	int age = currentDate.get(Calendar.YEAR) - 1970;
			        	user.age = age;
					     
			        	// The header is updated only if no newer date was accepted during the 500
			        	// ms delay, so fast scrolling shows just the final date.
			        	datepicker.postDelayed(new Runnable() {
			        		public void run() {
			        			if (yearF == mYear && monthOfYearF == mMonth && dayOfMonthF == mDay) {
		       					 	parentValueContainer.setText(mDay+"."+mMonth+"."+mYear);
		       				 	}
			        		}
			        	}, 500);
		         		
			        }
		        }
		    });
		    
			datepicker.setCalendarViewShown(false);	    
			datepicker.setSpinnersShown(true);
			 
			datepicker.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// On a drag the parent is told not to intercept, so moves go to the picker and
					// are consumed rather than scrolling the list.
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if (v.getParent() != null) {
							v.getParent().requestDisallowInterceptTouchEvent(true);
						}
					}
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						v.onTouchEvent(event);
						return true;
					}
					return false;
				}
			});
			break;
		}
		
		return view;
	}
	
	@Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
	
	/**
	 * Treats the view just before each registered child in parent as its group header, resets that
	 * header's indicator and hides the child.
	 */
	public void collapseGroups(ViewGroup parent) {
				
		//collapse groups
		 for (View view: childViews) {
			 // A child not in parent gives -1, so the index is -2 and it is skipped, as is a child
			 // at index 0 with no view before it.
			 int indexOfChild = parent.indexOfChild(view) - 1;		
			 if (indexOfChild >= 0) {
				 View collapsedGroup = parent.getChildAt(indexOfChild);
				 ImageView indicator = (ImageView) collapsedGroup.findViewById(R.id.group_indicator);
				 indicator.setImageResource(R.drawable.img_group_indicator);
				 view.setVisibility(View.GONE);
			 }
		 }
	}
	
	public void addChildView(View childView) {
		childViews.add(childView);
	}
	
	@Override
	public int getGroupCount() {
		return GROUP_COUNT;
	}

	/**
	 * The name row is edited in its header and has no child; every other row has exactly one.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return groupPosition == USER_SETTINGS_NAME ? 0 : 1;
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
	 * Ids equal positions, which stay stable because the row set is fixed.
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
	 * Shows the matching error and returns false for a name under 2 characters or one failing the
	 * pattern; otherwise the error is hidden and it returns true.
	 */
	private boolean isUserNameValid(String nameStr, View errContainer, TextView errTextView) {
		errContainer.setVisibility(View.GONE);
		if (nameStr.length() < 2) {
			errContainer.setVisibility(View.VISIBLE);
			errTextView.setText(R.string.str_start_dating_name_error_empty);
		} else {
			// A letter first, then at least one letter, digit, space or underscore: "Anna_1"
			// passes, "1Anna" fails.
			Pattern p = Pattern.compile("^\\p{L}[\\p{L}\\p{N} _]+$");
	        Matcher m = p.matcher(nameStr);
	        if (!m.matches()) {
	        	errContainer.setVisibility(View.VISIBLE);
				errTextView.setText(R.string.str_start_dating_name_error_wrong);	        	
	        } else {
	        	return true;
	        }
		}
		return false;
	}
}
