/*
 * Chooses the user's location one level per screen: country, then region, then city. The country
 * and region levels each start a new instance of this same activity for a result, carrying the
 * profile extras plus the ids picked so far. The city level posts the whole profile with the
 * chosen city id on a background task and then opens the home screen. A LocationByStepAdapter,
 * built for the current level and parent ids, fills the list. The confirm button checks that the
 * picked entry has a nonzero id for that level.
 */
package ru.beltabex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ru.beltabex.adapter.LocationByStepAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.location.Location;
import ru.beltabex.data.user.User;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.Settings;

public class CreateUserMasterStep9 extends BaseActivity {

    private static final String TAG = CreateUserMasterStep9.class.getSimpleName();

    /**
     * Values of the "location_mode" extra; each instance handles one level.
     */
    public static final int MODE_ENTER_COUNTRY = 1;
    public static final int MODE_ENTER_REGION = 2;
    public static final int MODE_ENTER_CITY = 3;

    /**
     * The activity itself, kept for the anonymous listeners and the background task.
     */
    private Activity context;
    /**
     * Country is used when no "location_mode" extra is given, which is how CreateUserMasterStep8
     * opens this screen on two of its paths.
     */
    private int mode = MODE_ENTER_COUNTRY;
    /**
     * The list entry last tapped; null until a tap, and it may become null again if the adapter
     * returns no item.
     */
    private Location location;
    private ListView locationView;

    private Button setLocationbutton;

    /**
     * Parent ids taken from the "county" and "region" extras; 0 when the caller did not pass them,
     * as at the country level.
     */
    private int countryId = 0;
    private int regionId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_in_left_low);

        setContentView(R.layout.activity_create_user_master_9);
        context = this;
        setResult(RESULT_CANCELED);

        Bundle bundle = getIntent().getExtras();

        // With no extras at all the screen closes at once, leaving the RESULT_CANCELED set above.
        if (bundle == null) {
            finish();
        } else {


            setLocationbutton = (Button) findViewById(R.id.login_enter_location_btn_ok);
            TextView title = (TextView) findViewById(R.id.create_user_set_your_location);
            // Same view as setLocationbutton, used here only to set its label for the current
            // level.
            Button setLocation = (Button) findViewById(R.id.login_enter_location_btn_ok);

            if (getIntent().hasExtra("location_mode")) {
                mode = bundle.getInt("location_mode");
            }

            // The level name is passed to the adapter to choose which locations to list. A mode
            // outside the three constants keeps "country" and leaves the title and button text as
            // the layout defines them.
            String levelFilterName = "country";
            switch (mode) {
                case MODE_ENTER_COUNTRY:
                    levelFilterName = "country";
                    title.setText(R.string.str_start_dating_set_your_country);
                    setLocation.setText(R.string.str_start_dating_is_my_country);

                    break;
                case MODE_ENTER_CITY:
                    levelFilterName = "city";
                    title.setText(R.string.str_start_dating_set_your_city);
                    setLocation.setText(R.string.str_start_dating_is_my_city);
                    break;
                case MODE_ENTER_REGION:
                    levelFilterName = "region";
                    title.setText(R.string.str_start_dating_set_your_region);
                    setLocation.setText(R.string.str_start_dating_is_my_region);
                    break;
            }

            if (getIntent().hasExtra("county")) {
                countryId = bundle.getInt("county");
            }
            if (getIntent().hasExtra("region")) {
                regionId = bundle.getInt("region");
            }


            // Half opacity marks the button as having no choice yet. It stays clickable, but a
            // click does nothing while location is null.
            setLocationbutton.setAlpha(0.5f);
            locationView = (ListView) findViewById(R.id.location_listview);
            final LocationByStepAdapter adapter = new LocationByStepAdapter(context, levelFilterName, countryId, regionId, ((ProgressBar) findViewById(R.id.progress_bar)));
            locationView.setAdapter(adapter);
            locationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Full opacity shows a valid choice. Focus moves to the main layout so no
                    // child view keeps it after the pick.
                    location = (Location) adapterView.getItemAtPosition(position);
                    if (location != null) {
                        setLocationbutton.setAlpha(1f);
                        findViewById(R.id.mainLayout).requestFocus();
                    } else {
                        setLocationbutton.setAlpha(0.5f);
                    }
                    // The adapter is told which row is selected and redraws the list to show it.
                    adapter.setSelectedItem(position);
                    adapter.notifyDataSetChanged();
                }
            });

            // Starts with no row selected.
            adapter.setSelectedItem(-1);

            setLocationbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {


                    if (location != null) {

                        // Disabled for 500 ms so that a double tap cannot start two next-level
                        // screens or two profile uploads.
                        view.setEnabled(false);

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                view.setEnabled(true);
                            }
                        }, 500);

                        // The chosen entry must carry a nonzero id for the current level, for
                        // example a region with id 0 in region mode is rejected. The button is
                        // re-enabled at once instead of waiting out the delay.
                        if (location == null || (mode == MODE_ENTER_COUNTRY && (location.getCountry() == null || location.getCountry().id == 0)) ||
                                (mode == MODE_ENTER_REGION && (location.getRegion() == null || location.getRegion().id == 0)) ||
                                (mode == MODE_ENTER_CITY && (location.getCity() == null || location.getCity().id == 0))) {
                            ChocoApplication.getInstance().showToast(getString(R.string.err_registration_location_not_specified), Toast.LENGTH_SHORT);
                            view.setEnabled(true);
                        } else {
                            // Country and region levels only go one level deeper; nothing is sent
                            // to the server until a city is chosen.
                            if (mode == MODE_ENTER_COUNTRY || mode == MODE_ENTER_REGION) {


                                String sex;
                                boolean car;
                                boolean place;
                                int height;
                                String name;
                                String birthDay;
                                int meetingsSearchForAgeFrom;
                                int meetingsSearchForAgeTo;

                                // Same defaults as in CreateUserMasterStep8; each present extra
                                // overrides its own value, and all of them are forwarded
                                // unchanged.
                                sex = "M";
                                car = false;
                                place = false;
                                height = 170;
                                name = "name";
                                birthDay = "01/01/2000";
                                meetingsSearchForAgeFrom = 18;
                                meetingsSearchForAgeTo = 85;

                                Bundle bundle = getIntent().getExtras();
                                if (getIntent().hasExtra("sex")) {
                                    sex = bundle.getString("sex");
                                }

                                if (getIntent().hasExtra("car")) {
                                    car = bundle.getBoolean("car");
                                }

                                if (getIntent().hasExtra("place")) {
                                    place = bundle.getBoolean("place");
                                }

                                if (getIntent().hasExtra("height")) {
                                    height = bundle.getInt("height");
                                }

                                if (getIntent().hasExtra("name")) {
                                    name = bundle.getString("name");
                                }

                                if (getIntent().hasExtra("birthday")) {
                                    birthDay = bundle.getString("birthday");
                                }

                                if (getIntent().hasExtra("search_age_from")) {
                                    meetingsSearchForAgeFrom = bundle.getInt("search_age_from");
                                }
                                if (getIntent().hasExtra("search_age_to")) {
                                    meetingsSearchForAgeTo = bundle.getInt("search_age_to");
                                }

                                final Intent selectLocation = new Intent(CreateUserMasterStep9.this, CreateUserMasterStep9.class);
                                selectLocation.putExtra("sex", sex);
                                selectLocation.putExtra("car", car);
                                selectLocation.putExtra("place", place);
                                selectLocation.putExtra("height", height);
                                selectLocation.putExtra("name", name);
                                selectLocation.putExtra("birthday", birthDay);
                                selectLocation.putExtra("search_age_from", meetingsSearchForAgeFrom);
                                selectLocation.putExtra("search_age_to", meetingsSearchForAgeTo);
                                // Country mode passes the picked country's id. Region mode passes
                                // the country id it received plus the picked region's id. For
                                // example, received country 5 and picked region 12 give the next
                                // screen location_mode 3, county 5 and region 12.
                                if (mode == MODE_ENTER_COUNTRY) {
                                    selectLocation.putExtra("location_mode", MODE_ENTER_REGION);
                                    selectLocation.putExtra("county", location.getCountry().id);
                                } else {
                                    selectLocation.putExtra("location_mode", MODE_ENTER_CITY);
                                    selectLocation.putExtra("county", countryId);
                                    selectLocation.putExtra("region", location.getRegion().id);
                                }

                                startActivityForResult(selectLocation, 1);
                            } else {

                               // City level: the full profile is posted from a worker thread.
                               new LPAsyncTask<Void, Void, ChocoResponse>(context) {

                                    @Override
                                    protected ChocoResponse doInBackground(Void... voids) {

                                        String sex;
                                        boolean car;
                                        boolean place;
                                        int height;
                                        String name;
                                        String birthDay;
                                        final AtomicInteger meetingsSearchForAgeFrom;
                                        final AtomicInteger meetingsSearchForAgeTo;

                                        sex = "M";
                                        car = false;
                                        place = false;
                                        height = 170;
                                        name = "name";
                                        birthDay = "01/01/2000";
                                        meetingsSearchForAgeFrom = new AtomicInteger(18);
                                        meetingsSearchForAgeTo = new AtomicInteger(85);

                                        // The profile extras are read again here, on the worker
                                        // thread, with the same defaults as the branch above.
                                        Bundle bundle = getIntent().getExtras();
                                        if (getIntent().hasExtra("sex")) {
                                            sex = bundle.getString("sex");
                                        }

                                        if (getIntent().hasExtra("car")) {
                                            car = bundle.getBoolean("car");
                                        }

                                        if (getIntent().hasExtra("place")) {
                                            place = bundle.getBoolean("place");
                                        }

                                        if (getIntent().hasExtra("height")) {
                                            height = bundle.getInt("height");
                                        }

                                        if (getIntent().hasExtra("name")) {
                                            name = bundle.getString("name");
                                        }

                                        if (getIntent().hasExtra("birthday")) {
                                            birthDay = bundle.getString("birthday");
                                        }

                                        if (getIntent().hasExtra("search_age_from")) {
                                            meetingsSearchForAgeFrom.set(bundle.getInt("search_age_from"));
                                        }
                                        if (getIntent().hasExtra("search_age_to")) {
                                            meetingsSearchForAgeTo.set(bundle.getInt("search_age_to"));
                                        }

                                        final ArrayList<NameValuePair> profileParams = new ArrayList<NameValuePair>();

                                        profileParams.add(new BasicNameValuePair("name", name));
                                        // Same encoding as CreateUserMasterStep8: height minus 137
                                        // (170 becomes "33"), car as 3 or 1, and place as 2 or 1.
                                        profileParams.add(new BasicNameValuePair("hheight", String.valueOf(height - 137)));
                                        profileParams.add(new BasicNameValuePair("car", String.valueOf(car ? 3 : 1)));
                                        profileParams.add(new BasicNameValuePair("place_for_meet", String.valueOf(place ? 2 : 1)));
                                        profileParams.add(new BasicNameValuePair("gender", sex));


                                        //дата рождения
                                        try {
                                            JSONObject joBirthDate = new JSONObject();
                                            // A birthday without two slashes throws here; the
                                            // exception is caught and the "birth" pair is left
                                            // out.
                                            String[] arr = birthDay.split("/");
                                            joBirthDate.put("year", arr[2]);
                                            joBirthDate.put("month", arr[1]);
                                            joBirthDate.put("day", arr[0]);

                                            profileParams.add(new BasicNameValuePair("birth", joBirthDate.toString()));

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }


                                        JSONObject joGeoParams = new JSONObject();
                                        try {
                                            // The city was already checked as non-null with a
                                            // nonzero id before the task started. Its id goes
                                            // under the "location" key, while
                                            // CreateUserMasterStep8 sends coordinates and names
                                            // under "geo".
                                            joGeoParams.put("city_id", location.getCity().id);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }


                                        profileParams.add(new BasicNameValuePair("location", joGeoParams.toString()));

                                        final ChocoResponse response = ChocoApplication.getInstance().getAccountService().updateUserProfile(profileParams);

                                        // Unlike CreateUserMasterStep8, the local user update runs
                                        // whatever response.ok is. Exceptions in it are swallowed
                                        // so the response still reaches onPostExecute.
                                        try {
                                            User user = ChocoApplication.getInstance().getAccountService().getUser();
                                            user.updateUserData(response.jsResponse);
                                            // The age range from the earlier steps is stored on
                                            // the user and then saved with the search settings.
                                            user.meetingsSearchForAgeTo = meetingsSearchForAgeTo.get();
                                            user.meetingsSearchForAgeFrom = meetingsSearchForAgeFrom.get();
                                            ChocoApplication.getInstance().getAccountService().updateSearchSettings();
                                        } catch (Exception e) {

                                        }

                                        return response;
                                    }


                                    @Override
                                    protected void onPostExecute(ChocoResponse response) {
                                        super.onPostExecute(response);
                                        // On a server error this level shows the message and
                                        // closes without opening home.
                                        if (!response.ok) {
                                            ChocoApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                                            finish();
                                            return;
                                        }
                                        // Marks the first launch as done only once and sends the
                                        // first_launch analytics event at that moment.
                                        if (Settings.isFirstLaunch()) {
                                            Settings.setFirstLaunch(false);
                                            ChocoApplication.sendGoogleAnalyticsEvent("event", "application", "first_launch", null);
                                        }
                                        Intent intent = ChocoApplication.getInstance().getUserHomeIntent();
                                        startActivity(intent);

                                        finish();

                                        // The button is re-enabled after finish() is called.
                                        view.setEnabled(true);


                                    }

                                }.executeInThreadPool();
                            }
                        }
                    }
                }
            });
        }


    }


    @Override
    public void onBackPressed() {
        // The transition runs in the opposite direction to the one used in onCreate.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right_low,R.anim.slide_in_right);
    }
}
