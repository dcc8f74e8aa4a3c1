/*
 * Sends requests to the server through the application's OkHttp clients and turns the JSON reply
 * into a ChocoResponse, reporting certain error codes to an HttpStateListener. The
 * httpRequestWrapper overloads fill in a default error code, a default error text from resources
 * and a tag, and every one ends in sendHttp. sendHttp puts the pairs into a JSON body for POST or
 * into the query string otherwise, adds fixed headers, and retries failed attempts with a doubling
 * pause while InternetStatus reports the device online. sendMultiPart runs the same kind of loop
 * to upload one file through the upload client. When the device is offline, either method returns
 * a CONNECTION_GONE response at once without retrying.
 */
package ru.beltabex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;

/**
 * Sends POST or GET http requests
 * 
 */
public class HttpUtil {

	/**
	 * Number of attempts sendHttp makes; since the pause doubles from 1 s, ten failures spend
	 * 1+2+...+512 = 1023 s asleep.
	 */
	private static final int MAX_ATTEMPTS_COUNT = 10;
	public static final String TAG = "HTTP";
	/**
	 * Created once per instance from the application context and asked before every attempt.
	 */
	private InternetStatus is;
	public static final int ADD_FILE = 1;
	public static final int ADD_FOTO = 2;
	private final HttpStateListener httpListener;
	public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

	/**
	 * The listener may be null for the offline and maintenance callbacks, which check for it; the
	 * access-denied, logout and actions paths call it directly.
	 */
	public HttpUtil(HttpStateListener httpListener) {
		this.httpListener = httpListener;
		is = new InternetStatus(ChocoApplication.getInstance());
	}

	public boolean isOnline() {
		return is.isOnline();
	}

	public ChocoResponse httpRequestWrapper(String url, ArrayList<NameValuePair> data, int errorNo, String errorDesc, String tag, boolean sendViaPost) {

		return sendHttp(url, data, errorNo, errorDesc, tag, sendViaPost);
	}

	/**
	 * Resolves the error text from a string resource and uses the class TAG, so the reply is
	 * parsed as JSON.
	 */
	public ChocoResponse httpRequestWrapper(String url, ArrayList<NameValuePair> data, int defErr, int defErrDesc, boolean sendViaPost) {
		return httpRequestWrapper(url, data, defErr, ChocoApplication.getInstance().getResources().getString(defErrDesc), TAG, sendViaPost);
	}

	public ChocoResponse httpRequestWrapper(String url, ArrayList<NameValuePair> data, int defErrDesc, boolean sendViaPost) {
		return httpRequestWrapper(url, data, ChocoResponse.UNKNOWN_ERROR, defErrDesc, sendViaPost);
	}

	/**
	 * Shortest form: the overloads above supply the err_internet_failed text, the UNKNOWN_ERROR
	 * code and the HTTP tag.
	 */
	public ChocoResponse httpRequestWrapper(String url, ArrayList<NameValuePair> data, boolean sendViaPost) {
		return httpRequestWrapper(url, data, R.string.err_internet_failed, sendViaPost);
	}

	public ChocoResponse httpRequestWrapper(String url, ArrayList<NameValuePair> data, int defErr, int defErrDesc, String tag, boolean sendViaPost) {
		return httpRequestWrapper(url, data, defErr, ChocoApplication.getInstance().getResources().getString(defErrDesc), tag, sendViaPost);
	}

	public ChocoResponse sendHttp(String url, ArrayList<NameValuePair> data, int errorNo, String errorDesc, String tag,
            boolean sendViaPost) {

        // conf_id=android is always appended; for GET the data pairs follow as further query
        // parameters.
        Uri.Builder builderOk = Uri.parse(url+ "?conf_id=android").buildUpon();
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        Request.Builder builder;
        JSONObject postData = new JSONObject();
        
        if (data!= null) {
            for (int i=0; i<data.size(); i++) {
            	// Example for POST: a value "{\"a\":1}" goes in as a nested object, "[1,2]" as an
            	// array, and "123" or "abc", which parse as neither, as a plain string.
            	if (sendViaPost){
            		JSONObject jsonValueObject=null;
            		JSONArray jsonValueArray=null;
            		try	{
            			jsonValueObject = new JSONObject(data.get(i).getValue());
            		} catch (Exception e) {
						try	{ 
							jsonValueArray = new JSONArray(data.get(i).getValue()); 
						} catch (Exception e1) {
							
						}
            		}
					
					// If put throws, the error is ignored and that pair is left out of the body.
					try {
						
						if (jsonValueObject!=null){
							postData.put(data.get(i).getName(), jsonValueObject);
						} else if (jsonValueArray!=null){
							postData.put(data.get(i).getName(), jsonValueArray);
									
						} else {
							postData.put(data.get(i).getName(), data.get(i).getValue());
						}
					} catch (Exception e){
						
					}
            	} else {
            		builderOk.appendQueryParameter(data.get(i).getName(), data.get(i).getValue());
            	}
            }
        }

		// The "lp" tag turns off logging of the URL, the body and the answer.
		if (!"lp".equals(tag)) {
			Log.w("TEST", "builderOk.toString():" + builderOk.build().toString());
		}

        String urlOk = builderOk.build().toString();
        
        // The same built request is reused by every retry, so these headers are identical on each
        // attempt.
        builder = (new Request.Builder()).url(urlOk)
        		.addHeader("Referer", ChocoApplication.getInstance().getResources().getString(R.string.REFERRER))
        		.addHeader("User-Agent", ChocoApplication.getInstance().getResources().getString(R.string.USER_AGENT)
                		+ ChocoApplication.getInstance().getResources().getString(R.string.versionName))
        		.addHeader("Content-Language",ChocoApplication.currentLocale.getLanguage())
        		.addHeader("Accept-Language",ChocoApplication.currentLocale.getLanguage());

        if (sendViaPost){
        	builder.post(RequestBody.create(JSON_MEDIA_TYPE, postData.toString()));
        	if (!"lp".equals(tag)) Log.v("TEST","postData.toString():"+postData.toString());
        } 
    
        Request request;
        request = builder.build();

		int retries;
		int pauseInterval = 1;
		retries = MAX_ATTEMPTS_COUNT;
		CookieManager.getInstance().getCookie("ext_session");

		while (retries > 0) {
			long start = System.currentTimeMillis();
			// A new Call is made on each pass because an OkHttp Call can be executed only once.
			Call call = ChocoApplication.getHttpClient().newCall(request);
			// A cancelled call ends the method with an empty ChocoResponse and no retry.
			if (call.isCanceled()) {
				return new ChocoResponse();
			}
			
			if (is.isOnline()) {
				try {
					start = System.currentTimeMillis();
					Response response = call.execute();
					
					if (response.isSuccessful()){
						String serverAnswer =  response.body().string();
						if (!"lp".equals(tag)) Log.w("TEST", (response.isSuccessful() ? "HTTP status: " + response.code() + ", in "
													+ (System.currentTimeMillis() - start) + " ms, attempts " + retries + ",)" : "RESPONSE is NULL") + " URI " + request.toString() + " ANSWER:"
						              				+ serverAnswer);
						// These requests return the raw answer without JSON parsing
						if (("get".equals(tag))||( "lp".equals(tag))) {
							// Error code 0 and an empty description; no JSON is parsed and no
							// listener is called.
							return new ChocoResponse(0, "", serverAnswer, null,null);
						}
		
						JSONObject jsonData = new JSONObject(serverAnswer);
						JSONObject json = jsonData.optJSONObject("data");
						JSONObject jsonActions = jsonData.optJSONObject("actions");
						// A reply without err_code falls back to the caller's errorNo, and msg is
						// read only when the code is not ERR_CODE_NONE; for example {"data":{}}
						// with errorNo UNKNOWN_ERROR yields UNKNOWN_ERROR and the caller's
						// errorDesc.
						int errorID = jsonData.optInt("err_code", errorNo);
						String errorDescript;
						if (errorID!=ChocoResponse.ERR_CODE_NONE){
							errorDescript = jsonData.optString("msg", errorDesc);
						} else {
							errorDescript = "";
						}
	
						// Without a data object the whole reply becomes the payload; otherwise
						// err_code and msg are copied into data, so the payload carries them
						// either way.
						if (json == null) {
							json = jsonData;
						} else {
							json.put("err_code", errorID);
							json.put("msg", errorDescript);
						}
						
						
						// The server's message is replaced by a local string and no payload is
						// returned.
						if (errorID == ChocoResponse.WORKS_ON_SERVER) {
							Log.w("TEST","work on server");
							if (httpListener!=null) {httpListener.worksOnServerStub();}
							errorDescript = ChocoApplication.getInstance().getResources().getString( R.string.err_works_on_server_stub);
							return new ChocoResponse(errorID, errorDescript, null);
						}
						
						
						// Handled only once the user is authenticated; before that an
						// access-denied reply is returned like any other. All calls queued or
						// running on the shared client are cancelled before reAuth, whose result
						// is not used here.
						if ((errorID == ChocoResponse.ERR_CODE_ACCESS_DENIED) && (ChocoApplication.getInstance().getApplicationStatus() >= ChocoApplication.APP_STATUS_USER_AUTH)) {
							Log.v("TEST","LPResponse.AUTH_REQUIRED:"+ChocoApplication.getInstance().getApplicationStatus());
		                    ChocoApplication.getHttpClient().dispatcher().cancelAll();
							httpListener.reAuth();
							return new ChocoResponse(errorID, errorDescript, serverAnswer, json, jsonActions);
						}
	  
						// Deleted or blocked accounts trigger doLogout and the reply is returned
						// without processing actions.
						if ((errorID == ChocoResponse.ERR_CODE_DELETED) || (errorID == ChocoResponse.ERR_CODE_BLOCKED)) {
							httpListener.doLogout();
							return new ChocoResponse(errorID, errorDescript, serverAnswer, json, jsonActions);
						}
						// Reached only for replies not handled above; jsonActions is null when the
						// reply has no actions object.
						httpListener.processActions(jsonActions);
						return new ChocoResponse(errorID, errorDescript, serverAnswer, json, jsonActions);
					}
					// A non-2xx status falls through to the retry below, as does any exception,
					// including a successful reply whose body is not valid JSON.
					response.close();
					Log.v("TEST","response.isSuccessful():"+response.isSuccessful()+ " Network response:"+ response.networkResponse().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Log.w("TEST","HTTP FAILED:" + retries + " REQUEST URI " + request.toString());
				retries--;
				// The pause goes 1 s, 2 s, 4 s and so on, and is taken even after the last
				// attempt.
				long pauseMillis = pauseInterval * 1000;
				try {
					Thread.sleep(pauseMillis);
				} catch (Exception e) {
					e.printStackTrace();
				}

				pauseInterval *= 2;
			} else {
				Log.w("TEST","device is not online");
				// connectionGone fires only for an authenticated user with a listener set; the
				// offline case never retries.
				if ((ChocoApplication.getInstance().getApplicationStatus() >= ChocoApplication.APP_STATUS_USER_AUTH)&&(httpListener!=null)){
					httpListener.connectionGone();
				}
				
				String errorDescript = ChocoApplication.getInstance().getResources().getString( R.string.err_no_internet);
				
				int errorID = ChocoResponse.CONNECTION_GONE;
				return new ChocoResponse(errorID, errorDescript, null);
			}

		}
		// Reached only when every attempt failed while the device was online.
		int errorID = ChocoResponse.UNKNOWN_ERROR;
		String errorDescript = ChocoApplication.getInstance().getResources().getString(R.string.err_internet_failed);
		return new ChocoResponse(errorID, errorDescript, null);
	}
	
	
	/**
	 * param holds name/value pairs at even and odd positions, so its length must be even, and at
	 * least one value must be a File because the multipart part is built from it. Other values
	 * become query parameters; if several Files are given, the last one is sent. mode takes no
	 * part in building the request.
	 */
	public ChocoResponse sendMultiPart(String url, Object[] param, int mode) {
		File fileToSend = null;
		RequestBody requestBody;

		if (url.contains("?")){
			url = url.replace("?","?conf_id=android&");
		}
		else {
			url = url+"?conf_id=android";
		}

		Uri.Builder builderOk = Uri.parse(url).buildUpon();
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
		
		int i = 0;
		while (i < param.length) {
			if (param[i+1] instanceof File) {
				fileToSend =  (File) param[i + 1];
			} else {
				data.add(new BasicNameValuePair(param[i].toString(), param[i+1].toString()));
				builderOk.appendQueryParameter(param[i].toString(), param[i+1].toString());
			}
			i=i + 2;
		}

		Log.w("TEST","builderOk.toString():"+builderOk.build().toString());
		
			// The file is sent under the field name "file" with its own file name, labelled
			// image/jpeg whatever its content.
			requestBody = new MultipartBody.Builder()
			    .setType(MultipartBody.FORM)
			    .addPart(Headers.of("Content-Disposition", "form-data; name=\"file\"; filename=\"" + fileToSend.getName() + "\""),
			    RequestBody.create(MediaType.parse("image/jpeg"), fileToSend))
			    .build();
		
		String urlOk = builderOk.build().toString();		
		Request request = new Request.Builder()
		    .url(urlOk) 
		    .addHeader("Referer", ChocoApplication.getInstance().getResources().getString(R.string.REFERRER))
    		.addHeader("User-Agent", ChocoApplication.getInstance().getResources().getString(R.string.USER_AGENT)
            		+ ChocoApplication.getInstance().getResources().getString(R.string.versionName))
        	.addHeader("Content-Language",ChocoApplication.currentLocale.getLanguage())
		    .post(requestBody)
		    .build();

		int retries;
		int pauseInterval;
		pauseInterval = 1;
		// Three attempts, pausing 1, 2 and 4 s, 7 s in all.
		retries = 3;
		Log.v("TEST","fileToSend:"+fileToSend.getName()+" request:"+request);
		while (retries > 0) {
			long start = System.currentTimeMillis();
			// Uses the separate upload client, while the access-denied path below cancels calls on
			// the main client.
			Call call = ChocoApplication.getUploadHttpClient().newCall(request);
			if (call.isCanceled()) {
				return new ChocoResponse();
			}
			if (is.isOnline()) {
				try {
					start = System.currentTimeMillis();
					Response response = call.execute();
					
					
					if (response.isSuccessful()){
						String serverAnswer = response.body().string();
						Log.w("TEST",(response.isSuccessful() ? "fileToSend HTTP status: " + response.code() + ", in "
												+ (System.currentTimeMillis() -  start) + " ms, attempts " + retries + ",)" : "RESPONSE is NULL") + " URI " + request.toString() + " ANSWER:"
						              + serverAnswer);
						
						JSONObject jsonData = new JSONObject(serverAnswer);
						JSONObject json = jsonData.optJSONObject("data");
						JSONObject jsonActions = jsonData.optJSONObject("actions");
						// Here a missing err_code means UNKNOWN_ERROR and a missing msg means
						// "upload error", instead of defaults from the caller.
						int errorID = jsonData.optInt("err_code", ChocoResponse.UNKNOWN_ERROR);
						String errorDescript;
						if (errorID!=ChocoResponse.ERR_CODE_NONE){
							errorDescript = jsonData.optString("msg", "upload error");
						} else {
							errorDescript = "";
						}
	
						if (json == null) {
							json = jsonData;
						} else {
							json.put("err_code", errorID);
							json.put("msg", errorDescript);
						}
	
						if (errorID == ChocoResponse.WORKS_ON_SERVER) {
							Log.w("TEST","work on server");
							if (httpListener!=null) {httpListener.worksOnServerStub();}
							errorDescript = ChocoApplication.getInstance().getResources().getString( R.string.err_works_on_server_stub);
							return new ChocoResponse(errorID, errorDescript, null);
						}
						
						if ((errorID == ChocoResponse.ERR_CODE_ACCESS_DENIED) && (ChocoApplication.getInstance().getApplicationStatus() >= ChocoApplication.APP_STATUS_USER_AUTH)) {
	
							// Reports the access-denied context to Flurry; any failure while
							// gathering it, such as a missing user, is printed and does not stop
							// reAuth.
							try {
								HashMap<String, String> params = new HashMap<String, String>();
	
								params.put("app status", String.valueOf(ChocoApplication.getInstance().getApplicationStatus()));
								params.put("request", String.valueOf(urlOk));
								params.put("Referer", ChocoApplication.getInstance().getResources().getString(R.string.REFERRER));
								params.put("User-Agent", ChocoApplication.getInstance().getResources().getString(R.string.USER_AGENT)
										+ ChocoApplication.getInstance().getResources().getString(R.string.versionName));
								params.put("uid", String.valueOf(ChocoApplication.getInstance().getAccountService().getUser().uid));
								
								params.put("during_upload", "true");
	
								params.put("serverAnswer", String.valueOf(serverAnswer));
	
								FlurryAgent.logEvent("AUTH_REQUIRED", params);
	
							} catch (Exception e) {
								e.printStackTrace();
							}
	
							Log.v("TEST","fileToSend LPResponse.AUTH_REQUIRED:"+ChocoApplication.getInstance().getApplicationStatus());
		                    ChocoApplication.getHttpClient().dispatcher().cancelAll();
							httpListener.reAuth();
							return new ChocoResponse(errorID, errorDescript, serverAnswer, json, jsonActions);
						}
	
						// Unlike sendHttp, actions are returned but not passed to processActions,
						// and deleted or blocked codes get no separate handling.
						return new ChocoResponse(errorID, errorDescript, serverAnswer, json, jsonActions);
					}
					response.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Log.w("TEST","fileToSend HTTP FAILED:" + retries + " REQUEST URI " + request.toString());
				retries--;
				long pauseMillis = pauseInterval * 1000;
				try {
					Thread.sleep(pauseMillis);
				} catch (Exception e) {
					e.printStackTrace();
				}
				pauseInterval *= 2;
				
			} else {
				Log.w("TEST","device is not online");
				if ((ChocoApplication.getInstance().getApplicationStatus() >= ChocoApplication.APP_STATUS_USER_AUTH)&&(httpListener!=null)){
					httpListener.connectionGone();
				}
				
				String errorDescript = ChocoApplication.getInstance().getResources().getString( R.string.err_no_internet);
				
				int errorID = ChocoResponse.CONNECTION_GONE;
				return new ChocoResponse(errorID, errorDescript, null);
			}
		}
		
		int errorID = ChocoResponse.UNKNOWN_ERROR;
		String errorDescript = ChocoApplication.getInstance().getResources().getString(R.string.err_internet_failed);
		return new ChocoResponse(errorID, errorDescript, null);
	}

	public HttpStateListener getHttpListener() {
	    return httpListener;
	}

	/**
	 * Callbacks for connection and server state changes
	 */
	public interface HttpStateListener {
		/**
		 * Called by sendHttp for each JSON reply not handled by an earlier branch; actions may be
		 * null.
		 */
		void processActions(JSONObject actions);

		/**
		 * Called after all calls on the main client are cancelled on access denied for an
		 * authenticated user; the returned response is ignored by both methods.
		 */
		ChocoResponse reAuth();

		/**
		 * Called when an attempt finds the device offline and the user is authenticated.
		 */
		void connectionGone();

		/**
		 * Called when the server answers WORKS_ON_SERVER, before a response with the local
		 * maintenance text is returned.
		 */
		void worksOnServerStub();

		/**
		 * Called by sendHttp only, for the deleted and blocked error codes.
		 */
		void doLogout();
	}

}
