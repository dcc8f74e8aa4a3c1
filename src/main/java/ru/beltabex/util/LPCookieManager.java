/*
 * Keeps a singleton java.net CookieManager whose cookie store is copied into SharedPreferences as
 * text. put saves after each response stores its cookies, and get reloads saved cookies before
 * each request builds its headers. A save is written only when the session cookie is present, and
 * a session value that changed recently is not written again for ten minutes. parseCookie reads
 * back the bracketed format that saveCookieToPersistStorage writes.
 */
package ru.beltabex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

import ru.beltabex.app.ChocoApplication;

public class LPCookieManager extends CookieManager {

	public static final String COOKIE_PARAM = "Cookie";
	public static final String COOKIE_PREF = "Cookie";
	public static final String SESSION_PARAM_NAME = "hiplersess";

	private static final String TAG = "COOKIE";

	private static LPCookieManager instance;

    /**
     * Time in ms of the last session value change; 0 means none since start or since the last
     * clear, which turns off the ten-minute hold.
     */
    private long lastSessionUpdate;
    public String prevSession = null;
    public String currSession = null;

	private LPCookieManager(){
	}

	public static synchronized LPCookieManager getInstance() {
		if(instance == null)
			instance = new LPCookieManager();
		
		return instance;
	}

	/**
	 * Every saved cookie is added under the base API URL, whatever domain it came from. A missing
	 * entry returns early, and parse or URI errors are ignored.
	 */
	public synchronized void setupCookieFromPersistStorage() {
		String sessionCookie = ChocoApplication.getInstance().getSharedPreferences(COOKIE_PREF,
				Context.MODE_PRIVATE).getString(COOKIE_PARAM, null);
		
		Log.v(TAG, "setupCookieFromPersistStorage:" + sessionCookie);
		
		if(sessionCookie == null){
			Log.i(TAG, "no cookie to set");
			return;
		}
		
		try{
			URI baseURL = new URI(ChocoApplication.BASE_SERVER_API_URL);
			List<HttpCookie> cookies = parseCookie(sessionCookie);
			for(HttpCookie cookie:cookies){
				this.getCookieStore().add(baseURL, cookie);
			}
		}
		catch(Exception e){
		}
			
	}
	
    @Override
    public synchronized void put(URI uri, Map<String, List<String>> responseHeaders)
            throws IOException {
        // The store is updated before saving, so the saved text includes this response's cookies.
        super.put(uri, responseHeaders);

        saveCookieToPersistStorage();
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        // Saved cookies are reloaded before every request, so values written by another path reach
        // the outgoing headers.
        setupCookieFromPersistStorage();
      
        return super.get(uri, requestHeaders);
    }

	/**
	 * Each cookie is written as "[version: 0][name: a][value: b][domain: d][path: /][max-age:
	 * 60];". An early return skips the whole write, other cookies included.
	 */
	public synchronized void saveCookieToPersistStorage() {
		String newCookies = "" ;
		
		boolean hasSessionCookie = false;
		for(HttpCookie cookie:this.getCookieStore().getCookies()){ 
			if(cookie.getName().equals(SESSION_PARAM_NAME)) {
				hasSessionCookie = true;
                // A recently replaced session value is not saved again for 10 minutes
                if (lastSessionUpdate!= 0 && (cookie.getValue().equals(prevSession) || cookie.getValue().equals(currSession))) {
                    // For example, if the value changed at time T, any save before T plus 600000
                    // ms that still sees the current or previous value writes nothing.
                    if (lastSessionUpdate + 1000 * 60 * 10 > System.currentTimeMillis()) {
                        Log.v(TAG, "Ignore session save for " + (((lastSessionUpdate + 10 * 60 * 1000) - System.currentTimeMillis()) / 1000) + " sec.");
                        return;
                    }
                }

                // A new value moves the current value to prevSession and restarts the ten-minute
                // window; with current A and cookie B, prev becomes A and current becomes B.
                if (!cookie.getValue().equals(currSession)){
                    prevSession = currSession;
                    lastSessionUpdate = System.currentTimeMillis();
                    currSession = cookie.getValue();
                    Log.v(TAG, "Set new session value");
                }
            }
			newCookies += "[version: "+cookie.getVersion()+"]"
					+"[name: "+cookie.getName()+"]"
					+"[value: "+cookie.getValue()+"]"
					+"[domain: "+cookie.getDomain()+"]"
					+"[path: "+cookie.getPath()+"]"
					+"[max-age: "+cookie.getMaxAge()+"]" +

					";";

		}
		// Without the session cookie the saved text is left as it was.
		if(hasSessionCookie) {
			SharedPreferences pref = ChocoApplication.getInstance().getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE);
			pref.edit().putString(COOKIE_PARAM, newCookies).commit();

			Log.v(TAG, "NEW COOKIES:" + newCookies);
		}else{
			Log.v(TAG, "SESSION COOKIE IS ABSENT:" + newCookies);
		}
	}
	
	public synchronized void clearCookiesFromClientsAndPref() {
		Log.v(TAG, "COOKIE IS CLEARED!!");

		// Pending requests are cancelled first so none of them stores cookies between the clear
		// and the reset below.
		ChocoApplication.getInstance().getAccountService().cancelAllHttpRequests();
		SharedPreferences pref = ChocoApplication.getInstance().getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE);
		pref.edit().clear().commit();

		this.getCookieStore().removeAll();
        lastSessionUpdate = 0;
        // With lastSessionUpdate at 0, the next save skips the hold check and stores the first
        // session value it sees.
        currSession = null;
	}

	public ArrayList<HttpCookie> parseCookie(String cookie ) {
		ArrayList<HttpCookie> cookiesArray = new ArrayList<HttpCookie>();

		if(cookie != null){
		// Each ';' segment holds one cookie; empty segments, such as the one after the last ';',
		// yield no name and are skipped.
		String[] cookiesString = TextUtils.split(cookie, ";");
		for(int i=0; i < cookiesString.length; i++){

            // The non-greedy group captures each bracket on its own, and splitting at the first ":
            // " keeps any later ": " inside the value.
            Pattern p = Pattern.compile("\\[(.*?)\\]");
			Matcher m = p.matcher(cookiesString[i]);
			 
			HashMap<String, String> attrMap = new HashMap<String, String>(6);
			while (m.find()) {
				String attr[] = m.group(1).split(": ", 2);
				attrMap.put(attr[0],attr[1]);
			}
    		if (attrMap.get("name")!=null) {

    			HttpCookie tmpCookie = new HttpCookie(attrMap.get("name"), attrMap.get("value"));
    			if (attrMap.get("version")!=null) tmpCookie.setVersion(Integer.parseInt(attrMap.get("version")));
    			if (attrMap.get("domain")!=null)  tmpCookie.setDomain(attrMap.get("domain"));
    			if (attrMap.get("path")!=null)    tmpCookie.setPath(attrMap.get("path"));
    			// The literal text "null" written for an unset max-age is skipped, so the cookie
    			// keeps HttpCookie's default.
    			if (attrMap.get("max-age")!= null && !attrMap.get("max-age").equals("null"))
    				tmpCookie.setMaxAge(Long.parseLong(attrMap.get("max-age")));
    			
    			cookiesArray.add(tmpCookie);
    		}
		}
		}
		return cookiesArray;
	}


	
	public Date parseDate(String dateString, HashMap<String, String> attr) {
		Date date=null;
		// Only the "expiry" entry of attr is read; the result is null when it is missing or fails
		// to parse.
		if (attr!=null && attr.containsKey("expiry")){
			try {
				date = DateUtils.parseDate(attr.get("expiry"));
			} catch (DateParseException e) {		}
		}
		return date;
	}
	
	
	public HttpCookie getCookieFromStorage(String cookieName) {
		// Reads the saved copy, not the live store, and returns the first cookie with that name,
		// or null when nothing is saved or nothing matches.
		String sessionCookie = ChocoApplication.getInstance().getSharedPreferences(COOKIE_PREF,Context.MODE_PRIVATE).getString(COOKIE_PARAM, null);
		List<HttpCookie> cookies = parseCookie(sessionCookie);
		
		for(HttpCookie cookie: cookies){
			if(cookie.getName().equals(cookieName)) 
				return cookie;
		}
		
		return null;
	}	
	
	public HttpCookie getCookie(String name){
		try{
		// Searches the live store; a null name throws inside the try, which is logged, and the
		// method returns null.
		CookieStore cookieJar =  this.getCookieStore();
		List<HttpCookie> cookies =  cookieJar.getCookies();
		for (HttpCookie cookie: cookies) {
			  if(name.equals(cookie.getName())){
				  return cookie;
			  }
			}
		}
		catch(Exception e){
			Log.v(TAG, e.toString());
		}
		
		return null;
	}

    public long getLastSessionUpdate() {
        return lastSessionUpdate;
    }
}
