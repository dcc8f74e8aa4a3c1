/*
 * Lets an activity pick a photo from the gallery or take one with the camera, shrink or enlarge
 * it, re-encode it as JPEG while keeping its EXIF orientation, and upload it through the account
 * service on a background task. openGallery and openCamera start the pickers. onActivityResult
 * then copies or reads the image, calls resizeImage, writes an upload file and starts the task.
 * mPhotoFile is shared state that moves from the source file to the upload file, and it is deleted
 * and cleared when the task finishes. Subclasses learn the outcome through the onPhotoUpload
 * hooks.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.User;
import ru.beltabex.util.DateParser;
import ru.beltabex.util.LPAsyncTask;

/**
 * Базовый класс для загрузки фото
 */
abstract class BaseUploadPhotoActivity extends BaseActivity {

    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery one; any
     * other code is logged and ignored.
     */
    protected static final int CAMERA_PICTURE = 1000;
    protected static final int GALLERY_PICTURE = 1001;
    /**
     * Name of the camera output file, saved across recreation so that the result can still find
     * the picture.
     */
    protected String filename;
    /**
     * The file currently being worked on: first the camera output or the gallery copy, then the
     * re-encoded upload file until the upload finishes.
     */
    protected File mPhotoFile;
    protected LPAsyncTask<Void, Void, Photo> currentUploadingTask;
    protected User user;

    /**
     * Загрузка фото начата
     */
    public void onPhotoUploadStarted() {

    }

    /**
     * Загрузка фото окончена
     */
    public void onPhotoUploadFinished(final Photo photo) {

    }

    /**
     * Загрузка фото окончена с ошибкой
     */
    public void onPhotoUploadFailed() {

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filename", filename);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh create, mPhotoFile stays null until openCamera runs; after recreation it is
        // rebuilt from the saved name so a camera result can still be read.
        if (savedInstanceState != null) {
            final String f = savedInstanceState.getString("filename");
            if (f != null) {
                filename = f;
            }

            File dirPicture = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/ru.beltabex/");
            if (!dirPicture.exists()) {
                dirPicture.mkdirs();
            }
            if (filename == null) {
                // Without a saved name, a new timestamp name is made, and unlike the one in
                // openCamera it has no .jpg extension.
                filename = DateParser.dateToString(new Date(), DateParser.DF_FILE);
            }
            mPhotoFile = new File(dirPicture, filename);
        }
    }

    protected void openGallery() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(i, ChocoApplication.getInstance().getString(R.string.str_select_photo)), GALLERY_PICTURE);
    }

    protected void openCamera() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dirPicture = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/ru.beltabex/");
        if (!dirPicture.exists()) {
            dirPicture.mkdirs();
        }
        // The camera writes straight to this file through EXTRA_OUTPUT, and the file's name is
        // kept in filename for onSaveInstanceState.
        filename = DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";
        mPhotoFile = new File(dirPicture, filename);
        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
        startActivityForResult(i, CAMERA_PICTURE);
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed picker ends here, and no hook is called.
        if (resultCode != RESULT_OK) {
            Log.e("BaseActivity", "onActivityResult, bad resultCode " + resultCode);
            return;
        }
        Bitmap bitmap = null;
        Uri mImageUri;
        String uploadFileName;
        System.gc();

        switch (requestCode) {
            case GALLERY_PICTURE:
                // The gallery returns a content Uri, so its bytes are first copied to a file,
                // because BitmapFactory and ExifInterface below read by path.
                mImageUri = data.getData();
                final File dirPicture = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/ru.beltabex/");
                if (!dirPicture.exists()) {
                    dirPicture.mkdirs();
                }
                uploadFileName = dirPicture.getAbsolutePath() + "/" + DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";

                // копируем выбранное изображение во временный файл
                try {
                    InputStream is = getContentResolver().openInputStream(Uri.parse(mImageUri.toString()));
                    Log.v("TEST", "uploadFileName:" + uploadFileName);
                    FileOutputStream output = new FileOutputStream(uploadFileName);
                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];
                    int len = 0;
                    // read returns -1 at the end of the stream, and only the len bytes read each
                    // time are written.
                    while ((len = is.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                    }
                    is.close();
                    output.close();
                    mPhotoFile = new File(uploadFileName);
                    bitmap = resizeImage();
                    // A copy that could not be decoded is removed here; otherwise it is removed
                    // below, once its EXIF orientation has been read.
                    if (bitmap == null) {
                        mPhotoFile.delete();
                    }
                } catch (Exception e) {
                    // A failed copy is deleted and bitmap stays null, which leads to the failure
                    // branch below.
                    new File(uploadFileName).delete();
                    e.printStackTrace();
                }
                break;
            case CAMERA_PICTURE:
                // The camera has already written to mPhotoFile, which was named in openCamera or
                // restored in onCreate.
                bitmap = resizeImage();
                break;
            default:
                Log.e("BaseActivity", "onActivityResult, requestCode " + requestCode);
                return;
        }
        // A null or empty bitmap from either source goes to the else branch, which shows a toast,
        // clears the file and calls onPhotoUploadFailed.
        if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Quality 100 keeps the re-encoded image as close as JPEG allows; the stream holds the
            // whole image in memory before it is written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            final File dirPicture = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/ru.beltabex/");
            if (!dirPicture.exists()) {
                dirPicture.mkdirs();
            }

            // A suffix keeps the upload file apart from a gallery copy named in the same millisecond.
            uploadFileName = DateParser.dateToString(new Date(), DateParser.DF_FILE) + "_upload.jpg";
            try {
                final File uploadFile = new File(dirPicture, uploadFileName);
                uploadFile.createNewFile();
                FileOutputStream fo = new FileOutputStream(uploadFile);
                os.writeTo(fo);
                os.flush();
                fo.flush();
                os.close();
                fo.close();

                // Bitmap.compress writes no EXIF data, so the orientation is read from the source
                // file and written onto the upload file; a missing tag counts as normal.
                int orientation = ExifInterface.ORIENTATION_NORMAL;

                try {
                    if (mPhotoFile != null) {
                        ExifInterface exif = new ExifInterface(mPhotoFile.getAbsolutePath());
                        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    }
                } catch (IOException e) {
                    Log.e("TEST", e.getLocalizedMessage());
                }

                // Only the gallery copy is deleted; the camera picture stays in the pictures
                // folder.
                if (requestCode == GALLERY_PICTURE) {
                    mPhotoFile.delete();
                }

                // From here on, mPhotoFile is the upload file, which the task sends and then
                // deletes.
                mPhotoFile = uploadFile;

                try {
                    ExifInterface exif = new ExifInterface(mPhotoFile.getAbsolutePath());
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                    exif.saveAttributes();
                } catch (IOException e) {
                    Log.e("TEST", e.getLocalizedMessage());
                }
            } catch (IOException e) {
                e.printStackTrace();
                new File(uploadFileName).delete();
                ChocoApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
                onPhotoUploadFailed();
                return;
            }

            final LPAsyncTask<Void, Void, Photo> uploadTask = new LPAsyncTask<Void, Void, Photo>(BaseUploadPhotoActivity.this) {
                @Override
                protected void onPreExecute() {
                    showDialog = false;
                    super.onPreExecute();
                }

                @Override
                protected Photo doInBackground(Void... params) {
                    // Runs on a worker thread and sends whatever file mPhotoFile names at that
                    // moment.
                    final ChocoResponse result = ChocoApplication.getInstance().getAccountService().addPhoto(mPhotoFile, 0, false);
                    Log.v("TEST", "result.jsResponse:" + result.jsResponse);
                    Photo photo = null;
                    // Success needs both an ok response and a photo object; otherwise null is
                    // returned and onPostExecute reports failure.
                    if (!result.ok || !result.jsResponse.has("photo")) {
                        if (result != null) {
                            // Toasts are shown on the UI thread; an unknown error code shows none,
                            // and other codes get either a fixed message or the server's message.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.v("TEST", "result:" + result.errno + " " + result.strServerResponse);
                                    if (result.errno == ChocoResponse.ERR_CODE_INVALID_REQUEST || result.errno == ChocoResponse.ERR_CODE_ACCESS_DENIED) {
                                        ChocoApplication.getInstance().showToast(R.string.err_cant_add_photo_bad_data, Toast.LENGTH_LONG);
                                    } else if (result.errno == ChocoResponse.ERR_CODE_IMAGE_TOO_SMALL) {
                                        ChocoApplication.getInstance().showToast(R.string.err_cant_image_too_small, Toast.LENGTH_LONG);
                                    } else if (result.errno != ChocoResponse.UNKNOWN_ERROR) {
                                        ChocoApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                                    }
                                }
                            });
                        }
                    } else {
                        photo = new Photo();
                        final JSONObject photoData = result.jsResponse.optJSONObject("photo");
                        if (photoData != null) {
                            // A missing id or url falls back to 0 or an empty string, and a photo
                            // value that is not an object leaves the Photo as it was constructed.
                            photo.id = photoData.optInt("id");
                            photo.setUrl(photoData.optString("url"));
                        }
                    }
                    return photo;
                }

                @Override
                protected void onPostExecute(final Photo uploadedPhoto) {
                    // Runs on the UI thread; the hook is called before the temporary file is
                    // deleted, and errors in either step are only logged.
                    super.onPostExecute(uploadedPhoto);
                    try {
                        if (uploadedPhoto != null) {
                            onPhotoUploadFinished(uploadedPhoto);
                        } else {
                            onPhotoUploadFailed();
                        }

                        // удаляем временный файл с картинкой
                        mPhotoFile.delete();
                        mPhotoFile = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // Stored so that the running upload can be reached from the activity.
            currentUploadingTask = uploadTask;
            onPhotoUploadStarted();
            // The started hook runs before the task is queued, so it always comes before
            // onPhotoUploadFinished or onPhotoUploadFailed.
            uploadTask.executeInThreadPool();
        } else {
            ChocoApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
            mPhotoFile = null;
            onPhotoUploadFailed();
        }
    }

    /**
     * Изменить размер картинки
     */
    private Bitmap resizeImage() {
        Bitmap bitmap = null;
        try {
            // A null file is turned into an exception so that the catch shows the toast and null
            // is returned.
            if (mPhotoFile == null) {
                throw new FileNotFoundException("file not found");
            }

            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the image size, without allocating any pixels.
            o.inJustDecodeBounds = true;

            FileInputStream boundsStream = new FileInputStream(mPhotoFile);
            BitmapFactory.decodeStream(boundsStream, null, o);
            boundsStream.close();

            System.gc();
            // Images of at least 1280 by 720 are downsampled by a power of two that keeps both
            // sides at or above those limits. Example: 4000 by 3000 gives scale 2, because 2000 by
            // 1500 still fits while 1000 by 750 is below 1280.
            if (o.outWidth >= 1280 && o.outHeight >= 720) {
                int scale = 1;
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                while (o.outWidth / scale / 2 >= 1280 && o.outHeight / scale / 2 >= 720) {
                    scale *= 2;
                }
                o2.inSampleSize = scale;
                System.gc();
                bitmap = BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath(), o2);
            } else {
                // Smaller images, and images below only one of the limits, are doubled until the
                // width exceeds 1280. Example: 800 by 600 becomes 1600 by 1200, and 1280 by 600
                // becomes 2560 by 1200.
                int resizeWidth = o.outWidth;
                int resizeHeight = o.outHeight;
                while (resizeWidth > 0 && resizeWidth <= 1280) {
                    resizeWidth *= 2;
                    resizeHeight *= 2;
                }
                bitmap = BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath());
                // A file that cannot be decoded leaves bitmap null here, so the scaling throws and
                // the catch returns null after showing a toast.
                bitmap = Bitmap.createScaledBitmap(bitmap, resizeWidth, resizeHeight, true);
            }
        } catch (Exception e) {
            ChocoApplication.getInstance().showToast(R.string.str_unable_to_save_photo, Toast.LENGTH_LONG);
            e.printStackTrace();
        }
        return bitmap;
    }
}
