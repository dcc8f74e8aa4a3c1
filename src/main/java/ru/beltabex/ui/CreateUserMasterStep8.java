/*
 * Decides where registration goes once the photo step ends. It rebuilds the profile answers from
 * the launching Intent's extras and forwards them to CreateUserMasterStep9 when the device
 * location is missing or cannot be geocoded. Otherwise it posts the profile, with coordinates and
 * geocoded names, on a background task and opens the home screen. onPhotoUploadStarted locks the
 * two photo buttons, and a failed upload unlocks them and still continues. The screen closes with
 * a non-cancel result only when the location picker returns one.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.User;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.Settings;

public class CreateUserMasterStep8  extends BaseUploadPhotoActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_in_left_low);
        // Stays RESULT_CANCELED on every path shown here, including a server error that finishes
        // this screen.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_create_user_master_8);
        findViewById(R.id.shot_selfie).setOnClickListener(this);
        findViewById(R.id.select_from_phone).setOnClickListener(this);
        findViewById(R.id.photo_uploading_progress).setVisibility(View.GONE);
    }


    @Override
    public void onPhotoUploadFinished(Photo photo) {
        String sex;
        boolean car;
        boolean place;
        int height;
        String name;
        String birthDay;
        // Held in AtomicInteger so the references stay final for the anonymous task below while
        // the values can still be replaced from extras.
        final AtomicInteger meetingsSearchForAgeFrom;
        final AtomicInteger meetingsSearchForAgeTo;


        // Defaults used for any extra the previous step did not pass; each extra below overrides
        // only its own field.
        sex = "M";
        car = false;
        place = false;
        height = 170;
        name = "name";
        birthDay = "01/01/2000";
        meetingsSearchForAgeFrom = new AtomicInteger(18);
        meetingsSearchForAgeTo = new AtomicInteger(85);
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

        Location lastLocation = Settings.getLastLocation();

        Log.v("TEST", "lat:" + Settings.getLastLocation().getLatitude() + " lng:" + Settings.getLastLocation().getLongitude());


        // Built before the branch because all three routes to the picker reuse it. Only the first
        // route adds location_mode; the other two rely on the picker's default mode.
        final Intent selectLocation = new Intent(CreateUserMasterStep8.this, CreateUserMasterStep9.class);
        selectLocation.putExtra("sex", sex);
        selectLocation.putExtra("car", car);
        selectLocation.putExtra("place", place);
        selectLocation.putExtra("height", height);
        selectLocation.putExtra("name", name);
        selectLocation.putExtra("birthday", birthDay);
        selectLocation.putExtra("search_age_from", meetingsSearchForAgeFrom.get());
        selectLocation.putExtra("search_age_to", meetingsSearchForAgeTo.get());

        // Either coordinate being exactly zero counts as no location, so the user must pick a
        // country by hand.
        if (Settings.getLastLocation().getLatitude() == 0 || Settings.getLastLocation().getLongitude() == 0) {

            selectLocation.putExtra("location_mode", CreateUserMasterStep9.MODE_ENTER_COUNTRY);

            startActivityForResult(selectLocation, 1);
        } else {

            final ArrayList<NameValuePair> profileParams = new ArrayList<NameValuePair>();
            profileParams.add(new BasicNameValuePair("name", name));
            // Height is sent offset by 137, so the default 170 goes out as "33"; car maps
            // true/false to 3/1 and place to 2/1.
            profileParams.add(new BasicNameValuePair("hheight", String.valueOf(height - 137)));
            profileParams.add(new BasicNameValuePair("car", String.valueOf(car ? 3 : 1)));
            profileParams.add(new BasicNameValuePair("place_for_meet", String.valueOf(place ? 2 : 1)));
            profileParams.add(new BasicNameValuePair("gender", sex));

            //дата рождения
            try {
                JSONObject joBirthDate = new JSONObject();
                // Expects day/month/year, so "01/01/2000" gives day "01", month "01", year "2000".
                // With fewer than two slashes arr[2] throws, the catch swallows it, and no "birth"
                // pair is sent.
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
                if (lastLocation.getLatitude() != 0 && lastLocation.getLongitude() != 0) {
                    joGeoParams.put("lat", lastLocation.getLatitude());
                    joGeoParams.put("lng", lastLocation.getLongitude());
                }

                // Index 0 is used as the country name and index 1 as the city name. If either is
                // null or empty, the profile is not posted and the picker opens instead.
                String[] ceoData = ChocoApplication.getInstance().getGeoLocation().getCeoCodingData(lastLocation);
                boolean needSelectGeo = false;
                if (ceoData[0] == null || ceoData[0].isEmpty() || ceoData[1] == null || ceoData[1].isEmpty()) {
                    needSelectGeo = true;
                } else {
                    joGeoParams.put("country_name", ceoData[0]);
                    joGeoParams.put("city_name", ceoData[1]);
                }

                if (needSelectGeo) {
                    startActivityForResult(selectLocation, 1);
                    // Returns before the task is created, so nothing is sent to the server on this
                    // path.
                    return;

                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            profileParams.add(new BasicNameValuePair("geo", joGeoParams.toString()));

            new LPAsyncTask<Void, Void, ChocoResponse>(CreateUserMasterStep8.this) {

                @Override
                protected void onPreExecute() {
                    // The inherited showDialog flag is cleared before the base onPreExecute runs.
                    showDialog = false;
                    super.onPreExecute();
                }

                @Override
                protected ChocoResponse doInBackground(Void... voids) {
                    // Runs off the UI thread. The local user and search settings are touched only
                    // on success, and any exception there is swallowed so the response still
                    // reaches onPostExecute.
                    final ChocoResponse response = ChocoApplication.getInstance().getAccountService().updateUserProfile(profileParams);

                    if (response.ok) {
                        try {
                            User user = ChocoApplication.getInstance().getAccountService().getUser();
                            user.updateUserData(response.jsResponse);
                            // Carries over the age range from the earlier step, since the profile
                            // request above does not include it.
                            user.meetingsSearchForAgeTo = meetingsSearchForAgeTo.get();
                            user.meetingsSearchForAgeFrom = meetingsSearchForAgeFrom.get();
                            ChocoApplication.getInstance().getAccountService().updateSearchSettings();
                        } catch (Exception e) {

                        }
                    }

                    return response;
                }


                @Override
                protected void onPostExecute(ChocoResponse response) {
                    super.onPostExecute(response);
                    if (!response.ok) {
                        // Shows the server's error text and closes this step, so the user returns
                        // to the previous screen.
                        ChocoApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                        finish();

                    } else {
                        boolean needSelectGeo = false;
                        if (response.jsActions != null) {
                            // The server can still ask for a manual location after a successful
                            // save, by returning select_geo equal to 1 in its actions.
                            needSelectGeo = response.jsActions.optInt("select_geo",0) == 1;
                        }

                        if (needSelectGeo) {
                            startActivityForResult(selectLocation, 1);
                        } else {
                            // Flips the first-launch flag once so the analytics event fires only
                            // on the first completed registration.
                            if (Settings.isFirstLaunch()) {
                                Settings.setFirstLaunch(false);
                                ChocoApplication.sendGoogleAnalyticsEvent("event", "application", "first_launch", null);
                            }
                            Intent intent = ChocoApplication.getInstance().getUserHomeIntent();
                            startActivity(intent);
                            finish();
                        }
                    }
                }

            }.executeInThreadPool();
        }
    }

    @Override
    public void onPhotoUploadFailed() {
        Log.e("TEST","onPhotoUploadFailed");

        findViewById(R.id.photo_uploading_progress).setVisibility(View.GONE);
        findViewById(R.id.shot_selfie).setEnabled(true);
        findViewById(R.id.select_from_phone).setEnabled(true);

        // A failed upload does not stop registration: the flow goes on exactly as after a success,
        // with a null photo.
        onPhotoUploadFinished(null);

    }

    @Override
    public void onPhotoUploadStarted() {
        findViewById(R.id.photo_uploading_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.shot_selfie).setEnabled(false);
        findViewById(R.id.select_from_phone).setEnabled(false);
    }




    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.shot_selfie:
                openCamera();
                break;
            case R.id.select_from_phone:
                openGallery();

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        // Lets the base upload activity process its own camera and gallery results first.
        super.onActivityResult(requestCode,resultCode,data);
        // Request code 1 is the location picker; any result other than cancel means registration
        // completed there, so this step closes too. On a cancel the photo buttons are offered again.
        if (requestCode == 1) {
            if (resultCode != RESULT_CANCELED) {
                finish();
            } else {
                findViewById(R.id.photo_uploading_progress).setVisibility(View.GONE);
                findViewById(R.id.shot_selfie).setEnabled(true);
                findViewById(R.id.select_from_phone).setEnabled(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right_low,R.anim.slide_in_right);
    }

}
