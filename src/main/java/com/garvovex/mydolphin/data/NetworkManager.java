/*
 * Central access point for Parse account calls and lookups, plus a Retrofit client for the login
 * and registration endpoints. getInstance builds one instance on first use, creating the HTTP
 * client and a translation helper from that first context. The static fetch methods refresh the
 * pinned CycleTime and ExcludeCleanMode rows for a part number in the background.
 * getExcludeCleanMode answers from the in-memory list left by the exclude fetch, or from the local
 * datastore when no fetch has finished.
 */
package com.garvovex.mydolphin.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.garvovex.mydolphin.listeners.OnRegistrationCompletedListener;
import com.garvovex.mydolphin.util.Constants;
import com.garvovex.mydolphin.util.HippoTranslation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkManager {
	private static NetworkManager networkManager;
	private HippoTranslation hippoTranslation;

	private NetworkManager(Context context) {
		createRestClient();
		hippoTranslation = new HippoTranslation(context);
	}

	private void createRestClient() {
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
		// Request bodies carry credentials, so only the request line is logged
		logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

		OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
		// Both connecting and reading give up after 30 seconds, which fails the Retrofit call.
		httpClient.connectTimeout(30, TimeUnit.SECONDS);
		httpClient.readTimeout(30, TimeUnit.SECONDS);
		httpClient.addInterceptor(logging);

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(Constants.BASE_URL)
				.addConverterFactory(GsonConverterFactory.create())
				.client(httpClient.build())
				.build();

		garvovexApi = retrofit.create(GarvovexApi.class);
	}

	/**
	 * Not synchronized, and later calls ignore their context argument.
	 */
	public static NetworkManager getInstance(Context context) {
		if (networkManager == null) {
			networkManager = new NetworkManager(context);
		}
		return networkManager;
	}

	private GarvovexApi garvovexApi;

	/**
	 * Reports through the listener once: true after a sign-up or a fallback login, otherwise false
	 * with the error.
	 */
	public void register(final String email, final String fullName, final OnRegistrationCompletedListener listener) {
		ParseUser user = new ParseUser();
		user.setEmail(email);
		user.setUsername(email);
		user.put("Name", fullName);
		// Each account gets its own random password: the session token keeps this phone logged in.
		final String password = UUID.randomUUID().toString();
		user.setPassword(password);
		user.put("Brand", "garvovex");

		user.signUpInBackground(new SignUpCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					listener.onRegistrationCompleted(true, null);
				} else {
					if (e.getCode() == 208 || e.getCode() == 202) { // already
						// taken
						// An account made on another phone has a password this one doesn't know, so
						// the login fails and the caller gets the "already registered" error.
						final ParseException takenError = e;
						ParseUser.logInInBackground(email, password, new LogInCallback() {

							@Override
							public void done(final ParseUser user, ParseException e) {
								if (e == null) {
									// Brand and name are rewritten after login and saved in the
									// background; success is reported without waiting for that
									// save.
									user.put("Brand", "garvovex");
									user.put("Name", fullName);
									user.saveInBackground();
									listener.onRegistrationCompleted(true, null);
								} else {
									listener.onRegistrationCompleted(false, takenError);
								}
							}

						});
					} else {
						listener.onRegistrationCompleted(false, e);
					}
				}
			}
		});
	}

	/**
	 * True whenever the Parse SDK holds a current user, including one restored from an earlier
	 * session.
	 */
	public boolean hasUser() {
		ParseUser user = ParseUser.getCurrentUser();
		return user != null;

	}
	
	private static List<ParseObject> excldudeList = null;

	/**
	 * Returns at once for null or empty input; otherwise it replaces the rows pinned under the
	 * CycleTime label with the fresh result.
	 */
	public static void fetchCycleTimesFromParse(String partNumber) {
		if (partNumber == null || partNumber.isEmpty())
			return;
		ParseQuery<ParseObject> query = ParseQuery.getQuery("CycleTime");
		// whereMatches treats partNumber as a regular expression, so "123" also matches "A1234".
		query.whereMatches("productNumber", partNumber);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(final List<ParseObject> values, ParseException err) {
				if (err != null)
					return;
				// Pins only after the unpin has finished, so the new rows are not removed. Any
				// error leaves the old pinned set in place.
				ParseObject.unpinAllInBackground("CycleTime",
						new DeleteCallback() {
							@Override
							public void done(ParseException err) {
								if (err != null)
									return;
								ParseObject.pinAllInBackground("CycleTime", values);
							}
						});
			}

		});
	}
	
	public static void fetchExcludeCleaningModeFromParse(String partNumber) {
		if (partNumber == null || partNumber.isEmpty())
			return;
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ExcludeCleanMode");
		query.whereMatches("ProductNumber", partNumber);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(final List<ParseObject> values, ParseException err) {
				if (err != null)
					return;
				ParseObject.unpinAllInBackground("ExcludeCleanMode",
						new DeleteCallback() {
							@Override
							public void done(ParseException err) {
								if (err != null)
									return;
								ParseObject.pinAllInBackground("ExcludeCleanMode", values);
								// The in-memory list changes only when both the query and the
								// unpin succeed, and one list serves all part numbers.
								excldudeList = values;
							}
						});
			}

		});
	}

	/**
	 * Never returns null: a null or empty partNumber gives an empty list.
	 */
	public static List<Integer> getExcludeCleanMode(String partNumber) {
		List<Integer> _excludeList = null;
		if (partNumber != null && !partNumber.isEmpty()) {
			_excludeList = new ArrayList<Integer>();
			// Once any exclude fetch has finished, only the in-memory list is read, with an exact
			// ProductNumber match. For example, if the list holds rows for part "123", asking for
			// "456" returns an empty list without touching the datastore.
			if (excldudeList != null) {
				for (final ParseObject object : excldudeList) {
					// The cached list is of the last part number fetched
					if (partNumber.equals(object.getString("ProductNumber")))
						_excludeList.add(object.getInt("CleanModeToRemove"));
				}
			} else {
				ParseQuery<ParseObject> query = ParseQuery.getQuery("ExcludeCleanMode");
				query.fromLocalDatastore();
				query.whereMatches("ProductNumber",partNumber);
				try {
					// Blocking read of the local datastore; if it fails, the list stays empty.
					List<ParseObject> list = query.find();
					for (final ParseObject object : list) {
						_excludeList.add(object.getInt("CleanModeToRemove"));
					}

				} catch (ParseException e) {
					e.printStackTrace();
				}

			}
		} else {
			_excludeList = new ArrayList<Integer>();
		}

		return _excludeList;
	}
	
	/**
	 * True whenever an active network exists; its connected state is not checked.
	 */
	public boolean isNetworkConnected(Context context) {
	     ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	     NetworkInfo ni = cm.getActiveNetworkInfo();
	     return (ni != null);
	}
	
	/**
	 * Delegates to the HippoTranslation built from the first context passed to getInstance.
	 */
	public String translateString(String string) {
		return hippoTranslation.translate(string);
	}
}
