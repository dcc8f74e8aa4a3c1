/*
 * Extends the standard cookie handler so that cookies it accepts are also written to shared
 * preferences and read back before each lookup, which keeps them across restarts. put lets the
 * parent store the response cookies and then calls saveCookieToPersistStorage, which writes the
 * whole store out as bracketed text. get first calls setupCookieFromPersistStorage, which turns
 * that text back into cookies with parseCookie and adds them under the base server URI. While
 * saving, the session cookie's value is tracked in currSession, prevSession and lastSessionUpdate.
 * getInstance hands out one shared instance.
 */
package ru.beltabex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

import ru.beltabex.app.ChocoApplication;

public class CookieManager extends java.net.CookieManager {
	private static final String TAG = "COOKIE";
	/**
	 * Created lazily by getInstance; the private constructor makes every caller share the same
	 * store and session fields.
	 */
	private static CookieManager instance;
	public static final String SESSION_PARAM_NAME = "hiplersess";
	public static final String COOKIE_PARAM = "Cookie";
	public static final String COOKIE_PREF = "Cookie";
	
	/**
	 * The value the session cookie had before currSession; together with currSession it decides
	 * whether a save is skipped.
	 */
	public String prevSession = null;
	public String currSession = null;
	/**
	 * Time in milliseconds when currSession last changed; 0 means no session has been seen yet or
	 * clearCookiesFromClientsAndPref has run, and in that state a save is never skipped.
	 */
	private long  lastSessionUpdate;

	private CookieManager() {

	}

	public static synchronized CookieManager getInstance() {
		if (instance == null) {
			instance = new CookieManager();
		}

		return instance;
	}
	
	/**
	 * Any error while building the URI or adding cookies is swallowed, so an unreadable stored
	 * string leaves the store as it was.
	 */
	public synchronized void setupCookieFromPersistStorage(){
		SharedPreferences pref = ChocoApplication.getInstance().getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE);
		String param = pref.getString(COOKIE_PARAM, null);
		if (param!=null) {
			try {
				URI baseURL = new URI(ChocoApplication.BASE_SERVER_API_URL);
				for (HttpCookie cookie : parseCookie(param)) {
					this.getCookieStore().add(baseURL, cookie);
				}
			} catch (Exception e) { 
			}
		}
	}
	
	
	@Override
	public synchronized void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		// The parent must store the new cookies first so that the save below includes them.
		super.put(uri, responseHeaders);
		saveCookieToPersistStorage();
	}
	
	
	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
		// Reloads persisted cookies before every lookup, so cookies saved in an earlier run are
		// present even for the first request.
		setupCookieFromPersistStorage();
		return super.get(uri, requestHeaders);
	}
	
	public synchronized void saveCookieToPersistStorage(){	
		String newCookies = "";
		for (HttpCookie cookie : this.getCookieStore().getCookies()) {
			// Example: with currSession "A" and a new value "B", prevSession becomes "A",
			// currSession becomes "B" and the time is noted; if "A" arrives again within 600000 ms
			// it matches prevSession and the save is skipped.
			if (cookie.getName().equals(SESSION_PARAM_NAME)) {
					// Skip saving when the session cookie was already seen within the last 10 minutes
					if ((lastSessionUpdate!=0) && (cookie.getValue().equals(prevSession) || cookie.getValue().equals(currSession)) && ( (lastSessionUpdate+600000l) >System.currentTimeMillis())){
				
						// This leaves the whole method, so no cookie at all is written on this
						// call, not only the session cookie.
						return;
					}
					else {
						if (!cookie.getValue().equals(currSession)){
							prevSession = currSession;
							lastSessionUpdate = System.currentTimeMillis();
							currSession =cookie.getValue();
						}
					}
			}
			// Each cookie becomes one record such as [version: 0][name: n][value: v][domain:
			// d][path: /][max-age: -1] followed by a semicolon, which is the form parseCookie
			// reads back.
			newCookies += 	"[version: "+cookie.getVersion()+ 
							"][name: "+cookie.getName()+
							"][value: "+cookie.getValue()+ 
							"][domain: "+cookie.getDomain()+
							"][path: "+cookie.getPath()+
							"][max-age: "+cookie.getMaxAge()+"]" +
							";";
		}
       
        SharedPreferences pref = ChocoApplication.getInstance().getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE);
        // Overwrites the previous string, so the stored text always mirrors the whole current
        // store; commit writes synchronously.
        pref.edit().putString(COOKIE_PARAM, newCookies).commit();
	}
	
	/**
	 * Cancels pending account requests before wiping, then empties the preference file and the
	 * in-memory store; resetting lastSessionUpdate to 0 means the next save cannot be skipped by
	 * the session check.
	 */
	public synchronized void clearCookiesFromClientsAndPref() {
		Log.v(TAG, TAG+" IS CLEARED!!");
		ChocoApplication.getInstance().getAccountService().cancelAllHttpRequests();
        SharedPreferences pref = ChocoApplication.getInstance().getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE);
        pref.edit().clear().commit();
        this.getCookieStore().removeAll();
        this.lastSessionUpdate = 0;
        this.currSession=null;
	}
	
	/**
	 * Reads back the format written by saveCookieToPersistStorage: the text is split on
	 * semicolons, each bracket group is split at its first ": " into key and value, and a cookie
	 * is built only when a name key exists; null input gives an empty list.
	 */
	public ArrayList<HttpCookie> parseCookie(String cookie){
		ArrayList<HttpCookie> cookiesArray = new ArrayList<HttpCookie>();
		if (cookie!=null){
			String[] cookiesString = TextUtils.split(cookie, ";");			
			for (int i = 0; i < cookiesString.length; i++) {	
				Pattern p = Pattern.compile("\\[(.*?)\\]");
				Matcher m = p.matcher(cookiesString[i]);
				HashMap<String, String> attrMap = new HashMap<String, String>(6);
				while (m.find()) {
					// Each bracket group must contain ": ", otherwise attr has one element and
					// attr[1] throws.
					String[] attr = m.group(1).split(": ", 2);
		            attrMap.put(attr[0], attr[1]);
				}
				if (attrMap.get("name")!=null){
					HttpCookie tmpCookie = new HttpCookie(attrMap.get("name"),attrMap.get("value"));
					if (attrMap.get("version")!=null){
						tmpCookie.setVersion(Integer.parseInt(attrMap.get("version")));
					}
					if (attrMap.get("domain")!=null){
						tmpCookie.setDomain(attrMap.get("domain"));
					}
					if (attrMap.get("path")!=null){
						tmpCookie.setPath(attrMap.get("path"));
					}
					// The literal text "null" is skipped, so the cookie keeps its default max-age.
					if ((attrMap.get("max-age")!=null)&&(!attrMap.get("max-age").equals("null"))){
						tmpCookie.setMaxAge(Long.parseLong(attrMap.get("max-age")));
					}
					cookiesArray.add(tmpCookie);
				}
			}
		}
		return cookiesArray;
	}
	
	/**
	 * Returns null when attrMap is null, has no expiry key, or its expiry text cannot be parsed by
	 * the Apache date parser.
	 */
	public Date parseDate(String format, HashMap<String, String> attrMap){		
		Date date = null;
		if (attrMap != null && attrMap.containsKey("expiry")) {
			try {
				date = DateUtils.parseDate(attrMap.get("expiry"));
			} catch (DateParseException e) {}
		}
		return date;
	}
	

	/**
	 * Reads the persisted text rather than the live store, so the result reflects the last
	 * completed save; returns the first cookie with a matching name, or null.
	 */
	public HttpCookie getCookieFromStorage(String name){
		SharedPreferences pref = ChocoApplication.getInstance().getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE);
		String param = pref.getString(COOKIE_PARAM, null);	
		ArrayList<HttpCookie> cookies = parseCookie(param);
		for (HttpCookie cookie:cookies){
			if (cookie.getName().equals(name)){
				return cookie;
			}
		}
		return null;
	}
	
	/**
	 * Searches the live store; a null name throws inside the try and is logged, so null is
	 * returned.
	 */
	public HttpCookie getCookie(String name){
		try {
			for (HttpCookie cookie : this.getCookieStore().getCookies()) {	
				if (name.equals(cookie.getName())){
					return cookie;
				}
			}
		}
		catch (Exception e) { 
			Log.v(TAG,e.toString());
		}
		return null;
	}
	
	public long getLastSessionUpdate() {
    	return lastSessionUpdate;
    }
}
