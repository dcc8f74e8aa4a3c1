/*
 * Lets the user take or pick a photo, rescales it, re-encodes it as a JPEG in the public pictures
 * folder and uploads it in the background. openCamera and openGallery start an activity with a
 * request code. onActivityResult then puts the source image into mPhotoFile and passes it through
 * resizeImage. It writes the result to a separate "_upload" file, copies the EXIF orientation
 * over, and swaps that file into mPhotoFile before an LPAsyncTask sends it. filename is saved and
 * restored across recreation so that a camera result can still find its target file, and the three
 * callbacks track progress through inUploadingState.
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
import androidx.fragment.app.FragmentActivity;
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
 * The base callbacks only toggle inUploadingState, so a subclass that overrides them has to keep
 * that flag in step itself.
 */
abstract class BaseUploadPhotoFragment extends BaseFragment {

	/**
	 * Sent to addPhoto as the album for the upload; 0 unless a subclass sets it.
	 */
	public int uploadAlbumId = 0;
	/**
	 * Supplies the content resolver in the gallery branch, so it must be non-null before a gallery
	 * result arrives.
	 */
	protected FragmentActivity context;
	protected LPAsyncTask<Void, Void, Photo> currentUploadingTask;
	/**
	 * Holds the current working file: first the camera target or gallery copy, then the re-encoded
	 * upload file, which is deleted once the upload ends.
	 */
	protected File mPhotoFile;	
	protected static final int CAMERA_PICTURE = 1000;
	protected static final int GALLERY_PICTURE = 1001;
	protected String filename;
	protected User user;
	/**
	 * Number of OutOfMemoryError retries left in resizeImage; nothing in this class resets it, so
	 * the three retries are shared across the fragment's lifetime.
	 */
	private int count = 3;
	public boolean inUploadingState;
	
	public void onPhotoUploadFinished(Photo uploadedPhoto) {
		inUploadingState = false;
	}
	
	public void onPhotoUploadStarted() {
		inUploadingState = true;
	}
	
	public void onPhotoUploadFailed() {
		inUploadingState = false;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString("filename", filename);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	if (savedInstanceState != null) {
    		String savedFilename = savedInstanceState.getString("filename");
    		if (savedFilename != null)
    			filename = savedFilename;
    		// Rebuilds mPhotoFile from the saved name. If no name was saved, a new timestamp name
    		// is used.
    		File dirPicture = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/ru.beltabex/");
    		if (!dirPicture.exists()) {
	        	dirPicture.mkdirs();
	        }
            if (filename == null)
            	filename = DateParser.dateToString(new Date(), DateParser.DF_FILE);
    		mPhotoFile = new File(dirPicture, filename);
    	}
    }
    
	protected void openGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, ChocoApplication.getInstance().getString(R.string.str_select_photo)), GALLERY_PICTURE);
	}	
	
	/**
	 * Passing the file Uri as EXTRA_OUTPUT makes the camera write the full-size image to
	 * mPhotoFile, which onActivityResult reads back.
	 */
	protected void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File dirPicture = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/ru.beltabex/");
        if (!dirPicture.exists()) {
        	dirPicture.mkdirs();
        }
        filename = DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";
        mPhotoFile = new File(dirPicture, filename);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(mPhotoFile));
		startActivityForResult(intent, CAMERA_PICTURE);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick ends here with only a log entry, and inUploadingState is left
		// unchanged.
		if (resultCode != FragmentActivity.RESULT_OK) {
			Log.e("BaseFragment", "onActivityResult, bad resultCode " + resultCode);
			return;
		}
		Uri selectedImage;
		
		Bitmap bitmap;
        System.gc();
		switch (requestCode) {
		case CAMERA_PICTURE:
			// Reads the file that openCamera (or a restored state) put in mPhotoFile.
			bitmap = resizeImage();
			break;
				
		case GALLERY_PICTURE:
			selectedImage = data.getData();
			String uploadFileName;
			//получаем путь к изображению
			File dirPicture = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/ru.beltabex/");
	        if (!dirPicture.exists()) {
	        	dirPicture.mkdirs();
	        }
            // The gallery content Uri is copied to a real file, because resizeImage and
            // ExifInterface both work from a file path.
            uploadFileName = dirPicture.getAbsolutePath() + "/" +
                DateParser.dateToString(new Date(), DateParser.DF_FILE) + ".jpg";
			try {
				InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(selectedImage.toString())); // Открываем InputStream для Uri

				Log.v("TEST", "uploadFileName:" + uploadFileName);
				FileOutputStream output = new FileOutputStream(uploadFileName);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					output.write(buffer, 0, len);
				}
				inputStream.close();
		        output.close(); // Закрываем входной и выходной потоки 
		        mPhotoFile = new File(uploadFileName);
		        bitmap = resizeImage();  

			} catch (Exception e) {
				// A failed copy removes the partial file and returns without a toast or a failure
				// callback.
				new File(uploadFileName).delete();
				e.printStackTrace();
				return;
			}  
			break;
			
		default:
			Log.e("BaseFragment", "onActivityResult, requestCode " + requestCode);
			return;			
		}
		
		// Covers a failed decode or a zero-sized bitmap. The source file is dropped but not
		// deleted.
		if (bitmap == null || bitmap.getHeight() <= 0 || bitmap.getWidth() <= 0) {
			ChocoApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
			mPhotoFile = null;
			onPhotoUploadFailed();
			return;
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();  
		// Re-encodes at full quality. Re-encoding the Bitmap loses the source EXIF data, which is
		// why orientation is carried over by hand below.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);

		String uploadFileName;
		File dirPicture = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/ru.beltabex/");
        if (!dirPicture.exists()) {
        	dirPicture.mkdirs();
        }
        // A suffix keeps the upload file apart from a source named in the same millisecond.
        uploadFileName = DateParser.dateToString(new Date(), DateParser.DF_FILE) + "_upload.jpg";
        try {
	        File uploadFile = new File(dirPicture, uploadFileName);
	        uploadFile.createNewFile();
	        FileOutputStream fo = new FileOutputStream(uploadFile);
	        os.writeTo(fo);  
	        os.flush();
	        fo.flush();
	        os.close();  
	        fo.close(); 
	    	// The orientation has to be read from the source before the source is deleted at the
	    	// next step. It falls back to normal if the source has no tag or cannot be read.
	    	int orientation = ExifInterface.ORIENTATION_NORMAL; 
	        
	        try {
                 if (mPhotoFile != null) {
                     ExifInterface exif = new ExifInterface(mPhotoFile.getAbsolutePath());
                     orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                 }
            }
            catch (IOException e) {
                 Log.e("TEST", e.getLocalizedMessage());
            }
	                    
            if (mPhotoFile != null) {
	        	mPhotoFile.delete();
	        }
	        // From here mPhotoFile is the upload file, so the task sends it and onPostExecute
	        // deletes it.
	        mPhotoFile = uploadFile; 
	        try {
                ExifInterface exif = new ExifInterface(mPhotoFile.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                exif.saveAttributes();
        	}
        	catch(IOException e) {
                 Log.e("TEST", e.getLocalizedMessage());
        	}
         }
         catch (IOException e) {
            e.printStackTrace();
            // A write failure removes the half-written upload file and reports failure.
            new File(dirPicture, uploadFileName).delete();
			ChocoApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
			onPhotoUploadFailed();
			return;
         }
		// Runs addPhoto off the UI thread and returns a Photo on success or null otherwise.
		// onPostExecute turns that into the finished or failed callback.
		currentUploadingTask = new LPAsyncTask<Void, Void, Photo> (getActivity()) {
			@Override
			protected void onPreExecute() {
				// Turns off the task's progress dialog; the subclass callbacks show progress
				// instead.
				this.showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected Photo doInBackground(Void... params) {
				final ChocoResponse result = ChocoApplication.getInstance()
						.getAccountService().addPhoto(mPhotoFile, uploadAlbumId, false);
				if (result.ok) {
					// The user data is refreshed from the response when present. Errors there are
					// only printed and do not fail the upload.
					if (result.jsResponse.has("user")) {
						try {
							user.updateUserData(result.jsResponse);
							user.saveUser();
						} catch (Exception e) {
							e.printStackTrace();
						}	
					}
					// optInt and optString fill in 0 and "" when a field is missing. An ok
					// response without "photo" falls through and returns null, which counts as a
					// failure.
					if (result.jsResponse.has("photo")) {
						Photo photo = new Photo();
						JSONObject photoData = result.jsResponse.optJSONObject("photo");
						if (photoData != null) {
							photo.id = photoData.optInt("id");
							photo.setUrl(photoData.optString("url"));
						}
						return photo;
					}
				} 
				// Error toasts are posted to UserHomeActivity's UI thread because this code runs
				// on a worker thread. UNKNOWN_ERROR shows nothing.
				if (result != null && UserHomeActivity.getInstance() != null) {
					UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.v("TEST", "result:" + result.errno + " " + result.strServerResponse);
							if (result.errno == ChocoResponse.ERR_CODE_INVALID_REQUEST
									|| result.errno == ChocoResponse.ERR_CODE_ACCESS_DENIED) {
								ChocoApplication
										.getInstance()
										.showToast(
												R.string.err_cant_add_photo_bad_data,
												Toast.LENGTH_LONG);

							} else if (result.errno == ChocoResponse.ERR_CODE_IMAGE_TOO_SMALL) {
								ChocoApplication
										.getInstance()
										.showToast(
												R.string.err_cant_image_too_small,
												Toast.LENGTH_LONG);
							} else if (result.errno != ChocoResponse.UNKNOWN_ERROR) {
								ChocoApplication
										.getInstance()
										.showToast(
												result.strErr.toString(),
												Toast.LENGTH_LONG);
							}
						}
					});
				}
				return null;
			}

			@Override
			protected void onPostExecute(Photo uploadedPhoto) {
				super.onPostExecute(uploadedPhoto);
				try {
					if (uploadedPhoto != null) {
						onPhotoUploadFinished(uploadedPhoto);
					} else {
						onPhotoUploadFailed();
					}
					// The upload file is removed whether the upload succeeded or failed.
					mPhotoFile.delete();
					mPhotoFile = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Marks the upload as started before the task runs, so inUploadingState is already true by
		// the time the background work begins.
		onPhotoUploadStarted();
		currentUploadingTask.executeInThreadPool();

	}
	
	//уменьшение размера выбранной/сделанной картинки 
	private Bitmap resizeImage() {
	        Bitmap bitmap = null;
	        try {
	        	System.gc();
	        	if (mPhotoFile == null) {
	        		throw new FileNotFoundException("file not found");
	        	}
	        	BitmapFactory.Options options = new BitmapFactory.Options();
				// This first pass reads only the dimensions, without allocating pixels.
				options.inJustDecodeBounds = true;
				FileInputStream boundsStream = new FileInputStream(mPhotoFile);
				BitmapFactory.decodeStream(boundsStream, null, options);
				boundsStream.close();
				System.gc();
				// Images at least 1280x720 are subsampled by a power of two, and the scale doubles
				// only while halving again still stays at or above both limits. For 4000x3000:
				// halving once gives 2000x1500, which is still above the limits, so the scale
				// becomes 2. Halving again would give 1000, so the loop stops and the image
				// decodes at about 2000x1500.
				if (options.outWidth >= 1280 && options.outHeight >= 720 ) {
					int scale = 1;
					BitmapFactory.Options opt =  new BitmapFactory.Options();
			        while (options.outWidth/scale/2 >= 1280 &&
					       options.outHeight/scale/2 >= 720)
			        {
			          scale *= 2;
			        }
			        opt.inSampleSize = scale;
					System.gc();
					bitmap = BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath(), opt);
				}
				else {
					// Smaller images are doubled until the width exceeds 1280. For example,
					// 800x600 becomes 1600x1200, and a width of exactly 1280 becomes 2560. The
					// aspect ratio is kept. A width of 0 or -1 (no image) skips the doubling, and the
					// decode below fails.
					while (options.outWidth > 0 && options.outWidth <= 1280) {
						options.outWidth *= 2;
						options.outHeight *= 2;
					}
					int w = options.outWidth;
					int h = options.outHeight;
					// An image wider than 1280 but shorter than 720, such as 2000x500, lands here.
					// It skips the doubling and is decoded and rescaled to its own size.
					bitmap = BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath());
					bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
				}
	        } catch (OutOfMemoryError e) {
	        	// Each OutOfMemoryError repeats the whole decode recursively while retries remain.
	        	// After that it returns null, and the caller shows a second error toast.
	        	if (count-- > 0) {
	        		System.gc();
	        		bitmap = resizeImage();
	        	}
	        	else {
	        		ChocoApplication.getInstance().showToast(R.string.str_unable_to_save_photo, Toast.LENGTH_LONG);
	        		e.printStackTrace();
	        	}
	        } catch (Exception e) {
	        	// Any other failure, including a missing file or an undecodable image, returns
	        	// null after the toast.
	        	ChocoApplication.getInstance().showToast(R.string.str_unable_to_save_photo, Toast.LENGTH_LONG);
	        	e.printStackTrace(); 
	        }
	        return bitmap;
	    }
}
