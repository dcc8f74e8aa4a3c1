/*
 * Shows the signed-in user's profile (name, birthday, height, meeting place, car, location) and a
 * photo grid whose first cell starts or cancels a photo upload. onCreateView sets the inherited
 * root, context and user fields, wires the grid and buttons, then calls refreshAndUpdateUi, which
 * fills the text fields and ends in updatePhotoUI to rebind the adapter and resize the grid.
 * Server work runs in LPAsyncTask tasks: onResume re-fetches the user unless an upload is running,
 * and coming back from the edit screen saves the main block. Upload callbacks copy the base
 * class's inUploadingState flag into the adapter before redrawing.
 */
package ru.beltabex.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Date;

import ru.beltabex.adapter.DialogAdapterWithIcon;
import ru.beltabex.adapter.UserPhotoAdapter;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Photo;
import ru.beltabex.util.DateParser;
import ru.beltabex.util.LPAsyncTask;

/**
 * Profile screen for the account owner, built on the upload support of BaseUploadPhotoFragment;
 * onCreateView must run before any refresh, since every UI method reads the views it inflates.
 */
public class MyProfileFragment extends BaseUploadPhotoFragment {

    public static final int MENU_ID_USER_PROFILE_HEADER = 1;
    /**
     * Start modes set through setStartMode before the view is created; of these, only
     * START_MODE_SHOW_UPLOAD_PHOTO_MENU is acted on in this class.
     */
    public static final int START_MODE_NORMAL = 0;
    public static final int START_MODE_TAKE_SHOT_FROM_CAMERA = 1;
    public static final int START_MODE_TAKE_SHOT_FROM_GALLERY = 2;
    public static final int START_MODE_SHOW_UPLOAD_PHOTO_MENU = 3;

    private GridView photosGridView;
    private UserPhotoAdapter photoAdapter;
    private int startMode = START_MODE_NORMAL;
    private WeakReference<Fragment> currentFragment = new WeakReference<>(this);

    /**
     * isRootFragment is an inherited field; the no-argument constructor passes true.
     */
    public MyProfileFragment(final boolean isRootFragment) {
        super();
        this.isRootFragment = isRootFragment;
    }

    public MyProfileFragment() {
        this(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ChocoApplication.sendGoogleAnalyticsScreenView("My Profile");

        // Initializing layout.
        this.root = inflater.inflate(R.layout.fragment_my_profile, null);
        this.context = getActivity();
        // The inflated root is also published through a static field of UserHomeActivity, so it
        // always points at the most recently created profile view.
        UserHomeActivity.currentInflatedRoot = this.root;

        this.user = ChocoApplication.getInstance().getAccountService().getUser();
        if (ChocoApplication.isTablet) {
            // This is a static field, so on tablets every UserPhotoAdapter created afterwards uses
            // five photos per row, not just this one.
            UserPhotoAdapter.ALBUM_PHOTOS_NUMBER_IN_ROW = 5;
        }

        this.photosGridView = (GridView) getRoot().findViewById(R.id.gridview);
        this.photoAdapter = new UserPhotoAdapter(this.user);
        // The adapter keeps its own copy of the uploading flag, so every place that changes
        // inUploadingState here also copies it to the adapter.
        this.photoAdapter.inUploadingState = this.inUploadingState;
        this.photosGridView.setAdapter(this.photoAdapter);
        this.photosGridView.setNumColumns(this.photoAdapter.currentNumbersInRow);
        // The grid is sized to hold all its rows without scrolling: rows are the cell count
        // divided by cells per row, rounded up, times the cell size; for example 7 cells at 3 per
        // row give ceil(2.33) = 3 rows.
        this.photosGridView.getLayoutParams().height = (int) Math.ceil((double) this.photoAdapter.getCount()
                / this.photoAdapter.currentNumbersInRow) * this.photoAdapter.getItemSize();
        this.photosGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The shared click flag blocks a second tap from opening another screen while one
                // is already being added.
                if (isAllowItemClick()) {
                    // Cell 0 is the upload cell, so photo cells are shifted by one: tapping
                    // position 3 opens the album at photo index 2.
                    if (position > 0) {
                        final UserViewPhotosFragment viewAlbum = new UserViewPhotosFragment();
                        viewAlbum.setUser(MyProfileFragment.this.user);
                        viewAlbum.setStartPos(position - 1);
                        UserHomeActivity.addFragment(viewAlbum, UserHomeActivity.VIEW_USER_PHOTOS_TAG, false);
                        setAllowItemClick(false);
                    } else if (MyProfileFragment.this.inUploadingState) {
                        if ((MyProfileFragment.this.currentUploadingTask != null) && MyProfileFragment.this.currentUploadingTask.isCancelable()) {
                            // The cancel is posted to the main thread's queue, so it runs after
                            // this click handler returns, while the toast is shown at once.
                            new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyProfileFragment.this.currentUploadingTask.lpCancel();
                                        }
                                    });
                            ChocoApplication.getInstance().showToast(R.string.err_photo_canceled, Toast.LENGTH_LONG);
                        }
                        // The uploading flag is cleared even when there is no task or it cannot be
                        // cancelled, so the grid always leaves the uploading look. No screen is
                        // opened, so clicks stay allowed.
                        MyProfileFragment.this.inUploadingState = false;
                        setAllowItemClick(true);
                        updatePhotoUI();
                    } else {
                        showUploadPhotoMenu();
                    }
                }
            }
        });

        final View editProfileBtn = this.root.findViewById(R.id.edit_profile_button);
        editProfileBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (isAllowItemClick()) {
                    final EditUserProfileFragment editProfile = new EditUserProfileFragment();
                    UserHomeActivity.addFragment(editProfile, UserHomeActivity.EDIT_USER_PROFILE_TAG, false);
                    setAllowItemClick(false);
                }
            }
        });

        // only for tablets
        if (ChocoApplication.isTablet) {
            final View editMyProfile = this.root.findViewById(R.id.edit_profile_settings_button);
            editMyProfile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (isAllowItemClick()) {
                        final ProfileSettingsFragment editMyProfile = new ProfileSettingsFragment();
                        editMyProfile.isRootFragment = true;
                        UserHomeActivity.addFragment(editMyProfile, "ru.beltabex.ui.EditMyProfileFragment", false);
                        setAllowItemClick(false);
                    }
                }
            });
            editMyProfile.setVisibility(View.VISIBLE);
        }

        // Set user's information.
        refreshAndUpdateUi();

        // The menu is posted with a 300 ms delay, so it opens only after this method has returned
        // the view.
        if (this.startMode == START_MODE_SHOW_UPLOAD_PHOTO_MENU) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showUploadPhotoMenu();
                }
            }, 300);

        }

        return this.root;
    }

    private void refreshAndUpdateUi() {
        // Does nothing until the fragment is attached and a user is loaded; runOnUiThread runs the
        // body at once when already on the main thread, and queues it when called from a worker
        // thread.
        if (getActivity() != null && user != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set name.
                    final TextView nameTextView = (TextView) MyProfileFragment.this.root.findViewById(R.id.my_profile_name);
                    nameTextView.setText(MyProfileFragment.this.user.name);

                    // Set birthday.
                    final TextView birthdayTextView = (TextView) MyProfileFragment.this.root.findViewById(R.id.my_profile_birthday);
                    final Date birthday = DateParser.stringToDate(MyProfileFragment.this.user.birth, DateParser.SDF_BIRTHDAY);
                    String birthValue = "";
                    if (birthday != null) {
                        // java.util.Date counts years from 1900 and months from 0, so a birthday
                        // of 5 March 1990 gives 90 + 1900, 2 + 1, 5 and shows "5.3.1990"; an
                        // unparsable or missing date shows an empty field.
                        final int mYear = birthday.getYear() + 1900;
                        final int mMonth = birthday.getMonth() + 1;
                        final int mDay = birthday.getDate();
                        birthValue = mDay + "." + mMonth + "." + mYear;
                    }
                    birthdayTextView.setText(birthValue);

                    // Set height.
                    final TextView heightTextView = (TextView) MyProfileFragment.this.root.findViewById(R.id.my_profile_height);
                    heightTextView.setText(String.format(
                            ChocoApplication.getInstance().getString(R.string.str_my_profile_height_value), MyProfileFragment.this.user.height));

                    // Set place.
                    final TextView hasPlceTextView = (TextView) MyProfileFragment.this.root.findViewById(R.id.my_profile_has_place);
                    // Only the value 2 shows the "has" text; any other value shows "hasn't".
                    hasPlceTextView.setText((MyProfileFragment.this.user.hasPlaceForMeet == 2)
                            ? R.string.str_has
                            : R.string.str_hasnt);

                    // Set car.
                    final TextView hasCarTextView = (TextView) MyProfileFragment.this.root.findViewById(R.id.my_profile_has_car);

                    // Here the "has" text needs the value 3; any other value shows "hasn't".
                    hasCarTextView.setText((MyProfileFragment.this.user.hasCar == 3)
                            ? R.string.str_has
                            : R.string.str_hasnt);

                    // Set city.
                    final TextView cityLabel = (TextView) MyProfileFragment.this.root.findViewById(R.id.my_profile_city);
                    // cityName and countryName must be non-null; an empty city shows the "not set"
                    // text even if a country is known, and an empty country leaves the city alone
                    // with no trailing comma.
                    cityLabel.setText((MyProfileFragment.this.user.cityName.isEmpty())
                            ? getResources().getString(R.string.str_my_profile_city_not_set)
                            : MyProfileFragment.this.user.cityName + (MyProfileFragment.this.user.countryName.isEmpty()
                                    ? ""
                                    : ", " + MyProfileFragment.this.user.countryName));

                    updatePhotoUI();
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // A configuration change only resizes the photo grid; the text fields are left as they
        // are.
        if ((getActivity() != null) && (newConfig != null)) {
            updatePhotoUI();
        }
    }

    /**
     * Reads user.photos on each call, so it reflects whatever the account service last loaded; the
     * height is recomputed after setPhotos because the cell count may have changed.
     */
    public synchronized void updatePhotoUI() {
        this.photoAdapter.setPhotos(this.user.photos);
        this.photosGridView.getLayoutParams().height = (int) Math.ceil((double) this.photoAdapter.getCount()
                / this.photoAdapter.currentNumbersInRow) * this.photoAdapter.getItemSize();
        this.photoAdapter.inUploadingState = this.inUploadingState;
        this.photoAdapter.notifyDataSetChanged();
    }

    @Override
    public String getActionBarTitle() {
        // getString needs an attached activity, so a detached fragment returns null.
        return (getActivity() != null)
                ? getString(R.string.str_user_profile)
                : null;
    }

    public View getRoot() {
        return this.root;
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public void onBackEvent() {

        // The UI is redrawn at once from local data, before the server save below finishes.
        refreshAndUpdateUi();
        // Only a return from the edit-profile screen sends the main block to the server; on
        // success the changed flag is cleared, on failure the server's error text is shown, and
        // both cases redraw.
        if (UserHomeActivity.EDIT_USER_PROFILE_TAG.equals(this.previousFragmentTAG)) {

            new LPAsyncTask<Void, Void, ChocoResponse>(null) {
                @Override
                protected ChocoResponse doInBackground(final Void... params) {
                    return ChocoApplication.getInstance().getAccountService().editMainBlock();
                }

                @Override
                protected void onPostExecute(final ChocoResponse result) {
                    super.onPostExecute(result);

                    // result is assumed non-null here; a null result would throw before any toast.
                    if (!result.ok) {
                        ChocoApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                    } else {
                        ChocoApplication.getInstance().setProfileIsChanged(false);
                    }
                    refreshAndUpdateUi();
                }
            }.executeInThreadPool();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
        }
        Log.v("TEST", "onresume");
        // While an upload is running the user is not re-fetched; onPhotoUploadFinished fetches it
        // once the upload ends.
        if (!this.inUploadingState) {
            updateUser();
        }
    }

    /**
     * Loads the user again on a pool thread and redraws only when the response is ok; a failed
     * load leaves the current screen untouched.
     */
    private void updateUser() {
        new LPAsyncTask<Void, Void, ChocoResponse>(null) {
            @Override
            protected ChocoResponse doInBackground(final Void... params) {
                return ChocoApplication.getInstance().getAccountService().initUser(false);
            }

            @Override
            protected void onPostExecute(final ChocoResponse result) {
                super.onPostExecute(result);
                if (result.ok) {
                    refreshAndUpdateUi();
                }
            }
        }.executeInThreadPool();
    }

    public void setStartMode(final int mode) {
        this.startMode = mode;
    }

    @Override
    public void onPhotoUploadFinished(final Photo photo) {
        // The base class updates inUploadingState first, so the value copied to the adapter is the
        // one after the upload state change.
        super.onPhotoUploadFinished(photo);
        Log.v("TEST", "onPhotoUploadFinished photos size:" + this.user.photos.size() + " photos:" + this.user.photos);
        this.photoAdapter.inUploadingState = this.inUploadingState;
        // A finished upload re-fetches the user so the server's photo list, including the new
        // photo, replaces the local one.
        updateUser();
    }

    @Override
    public void onPhotoUploadFailed() {
        super.onPhotoUploadFailed();
        this.photoAdapter.inUploadingState = this.inUploadingState;
        // A failed or starting upload only redraws from local data, which switches the upload
        // cell's look via the copied flag.
        refreshAndUpdateUi();
    }

    @Override
    public void onPhotoUploadStarted() {
        super.onPhotoUploadStarted();
        Log.v("TEST", "onPhotoUploadStarted photos size:" + this.user.photos.size() + " photos:" + this.user.photos);
        this.photoAdapter.inUploadingState = this.inUploadingState;
        refreshAndUpdateUi();
    }

    private void showUploadPhotoMenu() {

        final String[] menuItems = new String[] { this.context.getResources().getString(R.string.str_add_photo_dialog_selfie),
        this.context.getResources().getString(R.string.str_add_photo_dialog_from_gallery) };
        final Integer[] menuIcons = new Integer[] { R.drawable.take_photo_from_camera_icon, R.drawable.take_photo_from_gallery_icon };
        final ListAdapter adapter = new DialogAdapterWithIcon(getActivity(), menuItems, menuIcons);
        final View dialogHeader = LayoutInflater.from(this.context).inflate(R.layout.dialog_header, null);
        ((TextView) dialogHeader.findViewById(R.id.dialog_header)).setText(R.string.str_add_photo_dialog_title);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int item) {
                // The item index follows the order of menuItems: 0 is the camera entry, 1 the
                // gallery entry; the cancel button just closes the dialog.
                switch (item) {
                    case 0:
                        openCamera();
                        break;
                    case 1:
                        openGallery();
                        break;
                }
            }
        }).setNegativeButton(R.string.str_add_photo_dialog_cancel, null).setCustomTitle(dialogHeader);
        final AlertDialog dialog = builder.create();
        // The window background and title divider can only be changed after create and show have
        // built the dialog's views.
        dialog.getWindow().setBackgroundDrawableResource(R.color.white);
        dialog.show();
        // The platform divider is looked up by name and may not exist, so it is recolored only
        // when found.
        final int titleDividerId = dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
        final View titleDivider = dialog.getWindow().getDecorView().findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(Color.BLACK);
        }
        // The negative button exists only after show, so it is styled here and skipped if missing.
        final Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (cancelButton != null) {
            cancelButton.setTextColor(getResources().getColor(R.color.dialog_cancel_color));
            cancelButton.setTextSize(16);
            cancelButton.setBackgroundColor(Color.WHITE);
        }
    }
}
