/*
 * Wraps the remote geocaching web service for the app: it builds request bodies, sends them over
 * HttpURLConnection, and either parses the JSON reply or streams it into the app's content
 * provider. Each ApiTask subclass is a Thread whose run() holds wake and Wi-Fi locks around
 * execute() and reports progress, errors and completion to an optional Handler as MSG_* messages.
 * Every outgoing request passes through throttleRequests(), whose static counters are shared by
 * all tasks. Inputs that do not fit a constructor are handed over first through the static
 * pendingCodes. Search results are imported by setting CacheProvider.importer and
 * CacheProvider.pendingStream before a content-provider batch is applied.
 */
package nl.bribelix.tfnxDroid.api;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.LogVisitActivity;
import nl.bribelix.tfnxDroid.LogVisitData;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.cacheprovider.geocachexml.GeocacheDataParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroundspeakApi {

	/**
	 * Maps the log type text stored with a local log to the id sent as WptLogTypeId in
	 * FieldNoteTask; a type missing from the map gives null.
	 */
	static final Map<String, Integer> logTypeIds;

	static {
		Map<String, Integer> aMap = new HashMap<String, Integer>();
		aMap.put("Announcement", -1);
		aMap.put("Archive", 5);
		aMap.put("Attended", 10);
		aMap.put("Didn't find it", 3);
		aMap.put("Enable Listing", 12);
		aMap.put("Found it", 2);
		aMap.put("Needs Archived", 7);
		aMap.put("Needs Maintenance", 45);
		aMap.put("Owner Maintenance", 46);
		aMap.put("Post Reviewer Note", 18);
		aMap.put("Publish Listing", 24);
		aMap.put("Retract Listing", 25);
		aMap.put("Temporarily Disable Listing", 22);
		aMap.put("Unarchive", 47);
		aMap.put("Update Coordinates", -1);
		aMap.put("Webcam Photo Taken", 11);
		aMap.put("Will Attend", 9);
		aMap.put("Write note", 4);
		logTypeIds = Collections.unmodifiableMap(aMap);
	}


	/**
	 * Local-time, minute-precision format used for the dates stored with logs. formatDate uses it
	 * for both parsing and ISO output.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);


	/**
	 * @param aDate Formatted date
	 * @param msDate use MS instead of ISO format
	 * @param offset adjust time by UTC offset?
	 * @return the converted date, or an empty string if it cannot be parsed
	 */
	public static String formatDate(String aDate, boolean msDate, boolean offset) {
		// The text is parsed in the device's time zone. msDate picks the "/Date(<millis>)/" form
		// over the ISO form with a "Z" suffix.
		String result;
		try {
			Date realDate = dateFormat.parse(aDate);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(realDate);
			// Only the zone's raw offset is subtracted, read from a fresh Calendar; with a +1 hour
			// zone the time moves back one hour.
			if (offset) {
				calendar.add(Calendar.MILLISECOND, -Calendar.getInstance().get(Calendar.ZONE_OFFSET));
			}

			if (msDate) {
				result = "/Date(" + calendar.getTimeInMillis() + ")/";
			}
			else {
				result = dateFormat.format(new Date(calendar.getTimeInMillis())) + "Z";
			}

		}
		catch (ParseException e) {
			e.printStackTrace();
			result = "";
		}
		return result;
	}


	/**
	 * Input for the next task. It is a JSON body String for MoreGeocachesTask, or a String[] of
	 * cache codes for CacheSearchTask and GeocacheStatusTask. It must be set before the task
	 * starts, and those last two tasks clear it when they finish.
	 */
	public static Object pendingCodes;

	public static void setPendingCodes(Object codes) {
		pendingCodes = codes;
	}
	
	/**
	 * Saves a pocket query under <base folder>/pqs as name.zip. The reply is saved as name.json
	 * and its fixed header is checked. The rest is copied to name.base64 and trimmed, then decoded
	 * into the zip, and both intermediate files are deleted. Nothing happens when the base folder
	 * is missing. If the download fails or the header does not match, no zip is written.
	 */
	public static void downloadPocketQuery(String guid, String name) throws IOException {
		guid = Uri.encode(guid);
		try {
			File sdcard = AppPrefs.getBaseFolder();

			if (sdcard.exists() && sdcard.isDirectory()) {
				File sdDir = new File(sdcard, "pqs");
				if (!sdDir.exists()) {
					sdDir.mkdir();
				}
				if (sdDir.isDirectory()) {
					// Strips characters that are not allowed in file names, so a query named a/b:c
					// is saved as abc.
					name = name.replaceAll("[\\\\/:*?\"<>|]", "");
					File jsonFile = new File(sdDir, name + ".json");
					// The guid was URI-encoded above; the token is substituted and URL-encoded
					// inside downloadTo.
					if(downloadTo("GetPocketQueryZippedFile?AccessToken={ACCESSTOKEN}&pocketQueryGuid={POCKETQUERYGUID}&format=json".replace("{POCKETQUERYGUID}", guid), jsonFile)) {
						int count = 0;
						RandomAccessFile rafIn = new RandomAccessFile(jsonFile, "r");
						// Only a reply whose first 98 bytes equal the success header below goes on
						// to decoding. After this read, rafIn is positioned at the start of the
						// base64 payload.
						byte[] fixedWidth = new byte[98];
						rafIn.read(fixedWidth);
						String thehead = new String(fixedWidth);
						if ( thehead.contentEquals("{\"Status\":{\"StatusCode\":0,\"StatusMessage\":\"OK\",\"ExceptionDetails\":\"\",\"Warnings\":[]},\"ZippedFile\":\"")) {
							
							File base64File = new File(sdDir, name + ".base64");
							RandomAccessFile ras = new RandomAccessFile(base64File,"rw");
							byte[] bytes = new byte[1024];
							int numRead = 0;
							while( (numRead = rafIn.read(bytes)) != -1) {
								ras.write(bytes,0,numRead);
								count += numRead;
							}
							rafIn.close();
							/* subtract the trailing " and } from file */
							count-=2;
							ras.setLength(count);
							ras.close();
							// The JSON file is removed only on the success path; with a mismatched
							// header it stays on disk.
							jsonFile.delete();
							// Base64.DEFAULT decoding streams the payload to the zip in 1024-byte
							// chunks, so the whole file is never held in memory.
							InputStream in = new Base64InputStream(new FileInputStream(base64File), Base64.DEFAULT );
							jsonFile = new File(sdDir, name + ".zip");
							OutputStream out = new FileOutputStream(jsonFile);
							while( (numRead = in.read(bytes)) != -1) {
								out.write(bytes,0,numRead);
							}
							in.close();
							out.flush();
							out.close();
							base64File.delete();
						} 
						else {
							rafIn.close();
						}
					}
				}
			}
		}
		catch(IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when a token is stored and isNetworkAvailable() accepts the current network.
	 */
	public static boolean canCallApi() {
		return hasAccessToken() && isNetworkAvailable();
	}


	/**
	 * Substitutes the URL-encoded token into the endpoint's query string and downloads with a GET.
	 * The result is copyToFile's result, and the connection is always disconnected.
	 */
	private static boolean downloadTo(String endpoint, File downloadTarget) throws IOException {
		throttleRequests();
		URL url = new URL(getApiUrl() + endpoint.replace("{ACCESSTOKEN}", URLEncoder.encode(AppPrefs.getToken(), "UTF-8")));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			return copyToFile(connection, downloadTarget);
		}
		finally {
			connection.disconnect();
		}
	}


	/**
	 * Returns false instead of throwing on any IOException, including the one getInputStream
	 * raises for an HTTP error status. In that case only the message is printed.
	 */
	private static boolean copyToFile(HttpURLConnection connection, File target) {
		boolean result = false;
		try {
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(target);
			byte[] bytes = new byte[1024];
			int numRead = 0;
			while( (numRead = in.read(bytes)) != -1) {
			    out.write(bytes,0,numRead);
			}
			in.close();
			out.flush();
			out.close();
			result = true;
		} 
		catch (IOException iox) {
			System.out.println(iox.getMessage());
		}
		return result;
	}
	


	/**
	 * Joins all lines with their line breaks dropped, which is enough for a JSON reply.
	 */
	private static String readBody(HttpURLConnection connection) throws IOException {
		InputStream in = new BufferedInputStream(connection.getInputStream());
		String result = "";
		Scanner s = new Scanner(in, "UTF-8");
		
		try {
			while (s.hasNextLine()) {
				result += s.nextLine();
			}
		}
		finally {
			try {
				in.close();
				s.close();
			} 
			catch (Exception e) {
				// ignore
			}

		}
		return result;	
	}


	/**
	 * Opens without sending; the default method is GET unless the caller changes it.
	 */
	private static HttpURLConnection openConnection(String endpoint) throws IOException {
		URL url = new URL(endpoint);
		return (HttpURLConnection) url.openConnection();
	}


	/**
	 * Posts a SearchForGeocaches body and imports the reply through the content provider. A new
	 * GeocacheDataParser and the wrapped response stream are placed in CacheProvider statics
	 * before the batch is applied. The batch itself holds only one placeholder insert on
	 * cachesUri. A nonzero importer status after the batch is thrown as IllegalStateException.
	 */
	private static void importSearchResults(ContentResolver resolver, String body) throws OperationApplicationException, RemoteException, IOException {
		HttpURLConnection connection = null;
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation.newInsert(CacheProvider.cachesUri).withValue("dummy", "dummy").build());
	
			connection = postToService("SearchForGeocaches", body);
	
			// Each call replaces the importer, so its counts and status describe this search only.
			CacheProvider.importer = new GeocacheDataParser();
			CacheProvider.pendingStream = new CharRefFilterInputStream(connection.getInputStream());
	
			resolver.applyBatch("nl.bribelix.tfnxDroid.contentprovider", ops);
			// The status is read after applyBatch returns, because the importer fills it while the
			// reply is consumed.
			if (CacheProvider.importer.getStatusCode() != 0) {
				throw new IllegalStateException(new Throwable(CacheProvider.importer.getStatusMessage()));
			}
		}
		finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}
	

	/**
	 * Returns pendingCodes as is; the caller casts it to the type its task expects.
	 */
	private static Object getPendingCodes() {
		return pendingCodes;
	}




	/**
	 * An empty stored token means no access.
	 */
	public static boolean hasAccessToken() {
		return !AppPrefs.getToken().equals("");
	}
	
	
	/**
	 * Sends a JSON POST and returns the open connection with its body already written. The caller
	 * must read the reply and disconnect. The token is placed into the body as plain text, not
	 * URL-encoded.
	 */
	private static HttpURLConnection postToService(String endpoint, String postBody) throws IOException {
		throttleRequests();
		
		HttpURLConnection connection = openConnection(getApiUrl() + endpoint);

		postBody = postBody.replace("{ACCESSTOKEN}", AppPrefs.getToken());
		
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Content-type", "application/json");
		
		DataOutputStream printout = new DataOutputStream(connection.getOutputStream());
		printout.write(postBody.getBytes("UTF-8"));
		printout.close();
		return connection;
	}




	/**
	 * With no active network the answer is false. With the Wi-Fi-only preference set, any
	 * non-Wi-Fi network is refused.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) GDAKApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo == null) {
			return false;
		}
		if (AppPrefs.isWifiOnly() && activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
			return false;
		}
		return activeNetworkInfo.isConnected() || activeNetworkInfo.isAvailable();		
	}



	/**
	 * Member type ids above 1 count as premium.
	 */
	public static boolean isPremiumMember() {
		return AppPrefs.getMemberType() > 1;
	}

	/**
	 * Start time and request count of the current throttling window. They are static, so every
	 * task and download shares one budget.
	 */
	private static long windowStart = 0;
	private static long requestCount = 0;
	/**
	 * Allows 30 requests per THROTTLING_WINDOW. On the 31st, it sleeps for what is left of the
	 * window plus one second, then opens a new window. For example, 30 requests in 20 s mean
	 * waiting = 62000 - 20000 = 42000, so the call sleeps 43000 ms. A window that has already run
	 * out is reset without sleeping.
	 */
	private static void throttleRequests() {
		if (requestCount == 0) {
			windowStart = System.currentTimeMillis();
		}
		long now = System.currentTimeMillis();
		if(requestCount == 30) {
			long elapsed = now - windowStart;
			long waiting = THROTTLING_WINDOW - elapsed;
			if (waiting > 0) {
				try {
					Thread.sleep(waiting + 1000);
				} 
				catch (InterruptedException e) {
					// ignore
				}
			} else {
				Log.d("GDAK", "this point should never be reached");
			}
			windowStart = System.currentTimeMillis();
			requestCount = 0;
		}
		else if(windowStart + THROTTLING_WINDOW < now) {
			// The window expired before 30 requests, so counting starts again from this request.
			windowStart = now;
			requestCount = 0;
		}
		// Counts the request now being made, so after a reset the count is 1.
		requestCount++;
	}


	/**
	 * Fetches the signed-in user's profile and saves a summary of name, member type and find count
	 * to AppPrefs.
	 */
	public static class ProfileTask extends ApiTask {
		private AuthUser profile = null;

		public ProfileTask(Handler handler) {
			super(handler);
		}

		@Override
		protected void parseResponse(JSONObject json) throws JSONException {
			JSONObject user = json.getJSONObject("Profile").getJSONObject("User");
			JSONObject memberType = user.getJSONObject("MemberType");
			long findCount = user.getLong("FindCount");
			// Counts local "Found it" logs not yet exported, so the saved find count includes
			// finds still waiting to be uploaded.
			String[] projection = new String[]{"logid as _id", "cachecode", "name", "date", "type", "text", "selected", "exported"};
			String[] selectionArgs = new String[]{"Found it"};
			Cursor cursor = GDAKApp.getInstance().getContentResolver().query(CacheProvider.logsUri, projection, "Type = ? and exported = 0", selectionArgs, null);
			if (cursor != null) {
				// For example, 120 finds on the server and 3 unexported local finds give 123.
				findCount = cursor.getCount() + findCount;
				cursor.close();
			}
			profile = new AuthUser(user.getString("UserName"), memberType.getInt("MemberTypeId"), findCount);
			AppPrefs.saveUserSummary(profile);
		}

		@Override
		public void execute() {
			// All profile option flags are false, so only the base user data is requested.
			String body = "{" +
					"\"AccessToken\":\"{ACCESSTOKEN}\"," +
					"\"ProfileOptions\":{\"ChallengesData\":false,\"FavoritePointsData\":false,\"GeocacheData\":false,\"PublicProfileData\":false,\"SouvenirData\":false,\"TrackableData\":false}," +
					"\"DeviceInfo\":{\"ApplicationCurrentMemoryUsage\":2147483647,\"ApplicationPeakMemoryUsage\":2147483647,\"ApplicationSoftwareVersion\":\"String content\",\"DeviceManufacturer\":\"String content\",\"DeviceName\":\"String content\",\"DeviceOperatingSystem\":\"String content\",\"DeviceTotalMemoryInMB\":1.26743233E+15,\"DeviceUniqueId\":\"String content\",\"MobileHardwareVersion\":\"String content\",\"WebBrowserVersion\":\"String content\"}}";
			postAndParse(body);
		}

		@Override
		public String getEndpoint() {
			return "GetYourUserProfile?format=json";
		}

		public AuthUser getProfile() {
			return profile;
		}
	}


	/**
	 * Continues a search already started: the first page comes from the body in pendingCodes, then
	 * GetMoreGeocaches is called page by page until maxCount caches are in. Each page reply is
	 * imported through the content provider like the first.
	 */
	public static class MoreGeocachesTask extends ApiTask {
		private final int geocacheLogCount;
		private final int trackableLogCount;
		private final int  maxCount;
		private final ContentResolver resolver;


		public MoreGeocachesTask(Handler handler, ContentResolver resolver, int maxCount, int geocacheLogCount, int trackableLogCount, boolean useLite) {
			super(handler);
			this.resolver = resolver;
			this.maxCount = maxCount;
			this.geocacheLogCount = geocacheLogCount;
			this.trackableLogCount = trackableLogCount;
			// useLite is a static on CacheProvider. It is set when the task is built and
			// is sent as IsLite for every page.
			CacheProvider.useLite = useLite;
		}


		@Override
		protected void parseResponse(JSONObject json) {
			/* Do nothing :)*/
		}


		@Override
		public void execute() {
			HttpURLConnection connection = null;
			// The whole first-page request body is a String here, not a code array.
			String body = (String) getPendingCodes();
			try {
				importSearchResults(resolver, body);


				// Progress is reported as the running number of imported caches.
				sendPageDone(CacheProvider.importer.getGeocacheCount());


				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				ops.add(ContentProviderOperation.newInsert(CacheProvider.cachesUri).withValue("dummy", "dummy").build());


				// The loop stops when maxCount is reached, when the first page imported nothing,
				// or when a page adds nothing.
				int last = CacheProvider.importer.getGeocacheCount();

				while (last < maxCount && last != 0) {
					// With maxCount 25, the pages ask for 10 caches from index 0, then 10 from
					// index 10, then 5 from index 20. StartIndex is the importer's running count.
					int myMaxPerPage = maxCount - CacheProvider.importer.getGeocacheCount();
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("AccessToken", "{ACCESSTOKEN}");
					data.put("IsLite", CacheProvider.useLite);
					data.put("StartIndex", CacheProvider.importer.getGeocacheCount());
					data.put("MaxPerPage", (myMaxPerPage >= PAGE_SIZE) ? PAGE_SIZE : myMaxPerPage);
					data.put("GeocacheLogCount", geocacheLogCount);
					data.put("TrackableLogCount", trackableLogCount);

					connection = postToService("GetMoreGeocaches", new Gson().toJson(data));

					// The same importer is kept across pages, so its count keeps growing; only the
					// response stream is replaced.
					CacheProvider.pendingStream = new CharRefFilterInputStream(connection.getInputStream());


					resolver.applyBatch("nl.bribelix.tfnxDroid.contentprovider", ops);
					if (CacheProvider.importer.getStatusCode() != 0) {
						statusCode = CacheProvider.importer.getStatusCode();
						throw new IllegalStateException(new Throwable(CacheProvider.importer.getStatusMessage()));
					}

					/* stop when the last page added nothing */
					if (last == CacheProvider.importer.getGeocacheCount()) {
						break;
					}
					last = CacheProvider.importer.getGeocacheCount();

					sendPageDone(CacheProvider.importer.getGeocacheCount());
					connection.disconnect();
					connection = null;
				}

				// Reports the importer's counts through MSG_COMPLETE_GC.
				readResult(CacheProvider.importer);
			}
			catch (Exception e) {
				// The importer's status is copied if there is one, since the failure may have come
				// from an error status.
				try {
					statusCode = CacheProvider.importer.getStatusCode();
				}
				catch (Exception ignore) {
					// ignore
				}
				e.printStackTrace();
				sendError(e.getMessage());
			}
			finally {
				if(connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		public String getEndpoint() {
			return null;
		}
	}



	/**
	 * Refreshes the stored pocket query list from GetPocketQueryList using a GET.
	 */
	public static class PocketQueryListTask extends ApiTask {
		private final Context context;


		public PocketQueryListTask(Handler handler, Context context) {
			super(handler);
			this.context = context;
		}

		@Override
		protected void parseResponse(JSONObject json) throws JSONException {
			JSONArray arr = json.getJSONArray("PocketQueryList");
			// Marks every stored row unavailable first. Rows that are not inserted again as
			// available are removed by the delete at the end.
			ContentValues values = new ContentValues();
			values.put("available", 0);
			context.getContentResolver().update(CacheProvider.pqsUri, values, null, null);
			
			// Queries not yet downloadable are skipped and so end up deleted.
			for(int i=0; i<arr.length(); i++) {
				JSONObject jo = (JSONObject) arr.get(i);
				boolean available = jo.getBoolean("IsDownloadAvailable");
				if(available) {
					values = new ContentValues();
					values.put("guid", jo.getString("GUID"));
					values.put("name", jo.getString("Name"));
					values.put("available", 1);
					try {
						String s = jo.getString("DateLastGenerated");
						// Takes the digits after "/Date(", before any offset. For example,
						// "/Date(1000-0700)/" and "/Date(1000+0200)/" give 1000.
						String lm = s.replaceFirst("^.*/Date\\((\\d+).*$", "$1");
						values.put("date", Long.valueOf(lm));
					}
					catch(NumberFormatException e) {
						// date stays unset
					}
					catch(JSONException je) {
						// date stays unset
					}
					values.put("count", jo.getInt("PQCount"));
					values.put("size", jo.getLong("FileSizeInBytes"));
					context.getContentResolver().insert(CacheProvider.pqsUri, values);
				}
			}
			context.getContentResolver().delete(CacheProvider.pqsUri,"available = 0", null);
		}
		@Override
		public void execute() {
			fetchAndParse();
		}
		@Override
		public String getEndpoint() {
			return "GetPocketQueryList?AccessToken={ACCESSTOKEN}&format=json";
		}
	}

	/**
	 * Imports full data for the codes in pendingCodes, sending one SearchForGeocaches request per
	 * page of PAGE_SIZE codes.
	 */
	public static class CacheSearchTask extends ApiTask {
		private final ContentResolver resolver;

		public CacheSearchTask(Handler handler, ContentResolver resolver) {
			super(handler);
			this.resolver = resolver;
		}

		@Override
		protected void parseResponse(JSONObject json) {
			/* Do nothing :)*/
		}

		@Override
		public void execute() {
			String[] codes = (String[]) getPendingCodes();
			// The pages are asked for in full (IsLite false), so they are parsed in full mode too.
			CacheProvider.useLite = false;
			try {
				Gson gson = new Gson();
				Map<String, Object> data = new HashMap<String, Object>();
				Map<String, Object> codeList = new HashMap<String, Object>();
				try {
					String[] page = null;
					int i = 0;
					// With 23 codes the pages hold 10, 10 and 3 codes, and progress is reported as
					// 10, 20 and 23.
					while (i < codes.length) {
						data.clear();
						data.put("AccessToken", "{ACCESSTOKEN}");
						int length = Math.min(codes.length - i, PAGE_SIZE);
						// The page array is reused while its length stays the same. Gson
						// serializes it right away in toJson, so refilling it later does not
						// change a body already built.
						if (page == null || page.length != length) {
							page = new String[length];
						}
						for (int ai = 0; ai < page.length; ai++) {
							page[ai] = codes[i++];
						}
						codeList.clear();
						codeList.put("CacheCodes", page);
						data.put("CacheCode", codeList);
						data.put("IsLite", false);
						data.put("MaxPerPage", PAGE_SIZE);
						data.put("GeocacheLogCount", 30);
						data.put("TrackableLogCount", 0);

						String body = gson.toJson(data);
						importSearchResults(resolver, body);
						sendPageDone(i);
					}
					// importSearchResults makes a new importer for each page, so these counts come
					// from the last page.
					readResult(CacheProvider.importer);
				}
				catch (Exception e) {
					try {
						statusCode = CacheProvider.importer.getStatusCode();
					}
					catch (Exception ignore) {
						// ignore
					}
					e.printStackTrace();
					sendError(e.getMessage());
				}
			}
			finally {
				// Cleared even on failure, so a later task cannot reuse these codes.
				pendingCodes = null;
			}
		}

		@Override
		public String getEndpoint() {
			return null;
		}

	}


	/**
	 * Downloads full data for one cache code, with up to 20 of its logs, and stores it through the
	 * content provider.
	 */
	public static class SingleCacheTask extends ApiTask {

		private final ContentResolver resolver;
		private final String cacheCode;


		public SingleCacheTask(Handler handler, ContentResolver resolver, String cacheCode) {
			super(handler);
			this.resolver = resolver;
			this.cacheCode = cacheCode;
		}

		@Override
		protected void parseResponse(JSONObject json) {
			//unused
		}

		@Override
		public void execute() {
			HttpURLConnection connection = null;
			try {
				String body = "{" +
						"\"CacheCode\":{" +
						"\"CacheCodes\":[" +
						"\"" + cacheCode + "\"" +
						"]" +
						"}," +
						"\"IsLite\":false," +
						"\"AccessToken\":\"{ACCESSTOKEN}\"," +
						"\"StartIndex\":0," +
						"\"TrackableLogCount\":0," +
						"\"GeocacheLogCount\":20," +
						"\"MaxPerPage\":1" +
						"}";


				connection = postToService("SearchForGeocaches", body);

				// The importer and the lite flag are set before the batch, which reads them while
				// importing.
				CacheProvider.importer = new GeocacheDataParser();
				CacheProvider.useLite = false;

				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				ops.add(ContentProviderOperation.newInsert(CacheProvider.cachesUri).withValue("dummy", "dummy").build());
				CacheProvider.pendingStream = new CharRefFilterInputStream(connection.getInputStream());

				resolver.applyBatch("nl.bribelix.tfnxDroid.contentprovider", ops);


				// The row is marked as full data, not lite, after the import.
				ContentValues values = new ContentValues();
				values.put("isLite", 0);
				resolver.update(CacheProvider.cachesUri, values, "Code=?", new String[]{cacheCode});

				// A zero status with no cache imported is still reported as an error.
				if (CacheProvider.importer.getStatusCode() != 0) {
					statusCode = CacheProvider.importer.getStatusCode();
					sendError(CacheProvider.importer.getStatusMessage());
				}
				else if (CacheProvider.importer.getGeocacheCount() == 0) {
					sendError("The cache was not found!");
				}
				else {
					readResult(CacheProvider.importer);
				}
			}
			catch (Exception e) {
				sendError(e.getMessage());
			} 
			finally {
				if(connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		public String getEndpoint() {
			return null;
		}

	}



	/**
	 * Refreshes status, name, premium flag and trackable count of the stored caches whose codes
	 * are in pendingCodes, 30 codes per GetGeocacheStatus request.
	 */
	public static class GeocacheStatusTask extends ApiTask {

		private final ContentResolver resolver;


		public GeocacheStatusTask(Handler handler, ContentResolver resolver) {
			super(handler);
			this.resolver = resolver;
		}

		@Override
		protected void parseResponse(JSONObject json) {
			/* ignore */
		}

		@Override
		public void execute() {
			String[] codes = (String[]) GroundspeakApi.pendingCodes;
			try {
				Gson gson = new Gson();
				Map<String, Object> data = new HashMap<String, Object>();
				try {
					String[] page = null;
					int index = 0;
					while (index < codes.length) {
						data.clear();
						data.put("AccessToken", "{ACCESSTOKEN}");
						// With 45 codes the requests carry 30 and then 15 codes.
						int length = Math.min(codes.length - index, 30);
						if (page == null || page.length != length) {
							page = new String[length];
						}
						// next marks the end of this page. index moves on to it after the replies
						// are handled, whatever the number of statuses returned.
						int next = index;
						for (int ai = 0; ai < page.length; ai++) {
							page[ai] = codes[next++];
						}
						data.put("CacheCodes", page);
						String body = gson.toJson(data);
						JSONObject jResponse = postJson(body);
						JSONObject jStatus = jResponse.getJSONObject("Status");
						if (jStatus.getInt("StatusCode") != 0) {
							statusCode = jStatus.getInt("StatusCode");
							throw new IllegalStateException(new Throwable(jStatus.getString("StatusMessage")));
						}
						JSONArray jStatuses = (JSONArray) jResponse.get("GeocacheStatuses");
						SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd");
						String dateString = out.format(new Date());

						for(int ai=0; ai<jStatuses.length(); ai++) {
							JSONObject cacheStatus = jStatuses.getJSONObject(ai);
							boolean archived = (Boolean) cacheStatus.get("Archived");
							boolean available = (Boolean) cacheStatus.get("Available");
							String code = cacheStatus.getString("CacheCode");
							int tbCount = cacheStatus.getInt("TrackableCount");
							ContentValues values = new ContentValues(6);
							// Archived gives "X", else available gives "A", else "T".
							values.put("Status", (archived ? "X" : (available ? "A" : "T")));
							values.put("Name", cacheStatus.getString("CacheName"));
							values.put("IsPremium", cacheStatus.getBoolean("Premium") ? 1 : 0);
							values.put("HasTravelBug", (tbCount > 0 ? 1 : 0));
							values.put("NumTravelBug", tbCount);
							// LastGPXDate is set to today's date in yyyy-MM-dd form.
							values.put("LastGPXDate", dateString);
							resolver.update(CacheProvider.cachesUri, values, "Code=?", new String[]{code});
							// Progress goes up by one for each status handled.
							index++;
							sendPageDone(index);
						}
						sendPageDone(next);
						index = next;
					}
					sendComplete();
				}
				catch (Exception e) {
					e.printStackTrace();
					sendError(e.getMessage());
				}

			}
			finally {
				GroundspeakApi.pendingCodes = null;
			}
		}

		@Override
		public String getEndpoint() {
			return "GetGeocacheStatus?format=json";
		}


	}


	/**
	 * Uploads every log row marked selected as a field note, one CreateFieldNoteAndPublish request
	 * per row, then marks the accepted rows exported. With promoteToLog set, each request asks the
	 * service to publish it as a log.
	 */
	public static class FieldNoteTask extends ApiTask {

		private final boolean promoteToLog;
		private String errors = "";
		private final Context context;

		public FieldNoteTask(Context context, Handler handler, boolean promoteToLog) {
			super(handler);
			this.promoteToLog = promoteToLog;
			this.context = context;
		}

		@Override
		protected void parseResponse(JSONObject json) {
			/* ignore */
		}

		@Override
		public void execute() {
			// The cursor reads columns by position, so the indexes used below follow this order.
			String[] projection = new String[]{
					"cachecode",
					"text",
					"type",
					"date",
					"logid",		//4
					"usetemplate",
					"finds", //6
					"name",
					"owner",  //8
					"dayfinds"

			};
			// With no cursor the task ends as complete and nothing is sent.
			Cursor c = context.getContentResolver().query(CacheProvider.logsUri, projection, "selected = 1", null, null);
			if (c == null) {
				sendComplete();
				return;
			}
			// Sends the row count as the progress maximum; each row then sends MSG_RECORD_DONE.
			sendMax(c.getCount());
			boolean success = true;
			List<Integer> ids = new ArrayList<Integer>();
			Map<String, Object> itemJSON = new HashMap<String, Object>();
			String text;
			
			try {
				if (c.moveToFirst()) do {
					text = c.getString(1);
			
					try {
						// Rows with usetemplate = 1 have their text expanded with the log date,
						// find counts, cache name and owner. If the date cannot be parsed, the raw
						// text is sent.
						if (c.getInt(5) == 1) {
							LogVisitData lvd = new LogVisitData();
							lvd.finds = c.getLong(6);
							lvd.dayFinds = c.getLong(9);
							text = LogVisitActivity.expandTemplate(text, dateFormat.parse(c.getString(3)), lvd, c.getString(7), c.getString(8));
						}
					} 
					catch (ParseException e) {
						e.printStackTrace();
					}
					itemJSON.clear();
					itemJSON.put("CacheCode", c.getString(0));
					itemJSON.put("WptLogTypeId", logTypeIds.get(c.getString(2)));
					// Sent as "/Date(<millis>)/" with no zone adjustment.
					itemJSON.put("UTCDateLogged", formatDate(c.getString(3), true, false));
					itemJSON.put("Note", text);
					itemJSON.put("PromoteToLog", promoteToLog);
					itemJSON.put("AccessToken", "{ACCESSTOKEN}");
					String body = new Gson().toJson(itemJSON);
					JSONObject jResponse = postJson(body);
					JSONObject jStatus = jResponse.getJSONObject("Status");
					// A rejected row adds "code: message" to errors and the loop goes on. Its id
					// is not collected, so it stays unexported.
					if (jStatus.getInt("StatusCode") != 0) {
						statusCode = jStatus.getInt("StatusCode");
						errors += c.getString(0) + ": " + jStatus.getString("StatusMessage") + "\r";
						success = false;
					} 
					else {
						ids.add(c.getInt(4));
					}
					sendRecordDone();
				} 
				while (c.moveToNext());
			} catch (Exception e) {
				// An exception ends the loop; rows already accepted are still marked exported
				// below.
				errors += e.getMessage();
				success = false;
			
			} finally {
				c.close();
			}
			// All notes that were accepted are marked exported in a single update after the
			// loop, also when a later one failed, so they are not sent again.
			String selection = "logid in (" + TextUtils.join(",", ids) + ")";
			ContentValues contentValues = new ContentValues();
			contentValues.put("exported", 1);
			context.getContentResolver().update(CacheProvider.logsUri, contentValues, selection, null);
			// A single failed row makes the whole task end with MSG_ERROR carrying all collected
			// messages.
			if( success ) {
				sendComplete();
			} else {
				sendError(errors);
			}


		}

		@Override
		public String getEndpoint() {
			return "CreateFieldNoteAndPublish?format=json";
		}


	}

	/**
	 * Base for all requests: a Thread subclass that sends progress and results to an optional
	 * Handler. Subclasses implement execute() and, for the shared helpers, getEndpoint() and
	 * parseResponse().
	 */
	@SuppressLint("Wakelock")
	public static abstract class ApiTask extends Thread {

		/**
		 * Last nonzero status code from the service, readable through getStatusCode(); it stays 0
		 * unless a subclass or helper sets it.
		 */
		int statusCode = 0;
		private int cachesLeft;
		private int currentCacheCount;
		private int maxCacheCount;
		private String errorMessage = null;
		private Handler handler;


		ApiTask(Handler handler) {
			this.handler = handler;
		}

		/**
		 * arg1 holds the total number of records to expect.
		 */
		void sendMax(int records) {
			if (handler != null) {
				Message msg = handler.obtainMessage(MSG_MAX, records, 0);
				handler.sendMessage(msg);
			}
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		/**
		 * The message is stored before MSG_ERROR is sent, so the receiver can read it with
		 * getErrorMessage(). It is stored even when no handler is attached.
		 */
		void sendError(String errorMessage) {
			this.errorMessage = errorMessage;
			if (handler != null) {
				handler.sendEmptyMessage(MSG_ERROR);
			}
		}

		/**
		 * Copies the importer's counts into this task before sending MSG_COMPLETE_GC, so the
		 * getters hold them when the message arrives.
		 */
		void readResult(GeocacheDataParser importer) {
			cachesLeft = importer.getCachesLeft();
			currentCacheCount = importer.getCurrentCacheCount();
			maxCacheCount = importer.getMaxCacheCount();
			if (handler != null) {
				handler.sendEmptyMessage(MSG_COMPLETE_GC);
			}
		}

		protected abstract void parseResponse(JSONObject json) throws JSONException;

		public int getCachesLeft() {
			return cachesLeft;
		}

		/**
		 * arg1 holds the records done so far.
		 */
		void sendPageDone(int records) {
			if (handler != null) {
				Message msg = handler.obtainMessage(MSG_PAGE_DONE, records, 0);
				handler.sendMessage(msg);
			}
		}

		/**
		 * Posts to getEndpoint(). On status 0 it calls parseResponse then sendComplete; otherwise
		 * it keeps the status code and sends the message. IO and JSON failures become sendError as
		 * well.
		 */
		void postAndParse(String body) {
			try {
				JSONObject jResponse = postJson(body);
				JSONObject jStatus = jResponse.getJSONObject("Status");
				if (jStatus.getInt("StatusCode") == 0) {
					parseResponse(jResponse);
					sendComplete();
				}
				else {
					statusCode = jStatus.getInt("StatusCode");
					sendError(jStatus.getString("StatusMessage"));
				}
			} 
			catch (IOException e) {
				sendError(e.getMessage());
			} 
			catch (JSONException e) {
				sendError(e.getMessage());
			}
		}

		public int getCurrentCacheCount() {
			return currentCacheCount;
		}

		public int getMaxCacheCount() {
			return maxCacheCount;
		}


		/**
		 * Posts a JSON body to getEndpoint() and parses the reply. Only tasks with a non-null
		 * endpoint call it. The request counts against the shared throttle.
		 */
		JSONObject postJson(String body) throws IOException, JSONException {
			throttleRequests();
			URL url = new URL(getApiUrl() + getEndpoint());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// The token goes into the body as plain text, unlike the URL-encoded GET forms.
			body = body.replace("{ACCESSTOKEN}", AppPrefs.getToken());
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Content-type", "application/json");
			DataOutputStream printout = new DataOutputStream(connection.getOutputStream());
			printout.write(body.getBytes("UTF-8"));
			printout.close();
			try {
				// The connection is disconnected after the body is read, also when parsing fails.
				return new JSONObject(readBody(connection));
			} finally {
				connection.disconnect();
			}
		}

		public int getStatusCode() {
			return statusCode;
		}


		public String getErrorMessage() {
			return errorMessage;
		}


		void sendRecordDone() {
			if (handler != null) {
				handler.sendEmptyMessage(MSG_RECORD_DONE);
			}
		}

		public abstract void execute();
		
		/**
		 * Sends a GET to getEndpoint() with the URL-encoded token. The status is handled as in
		 * postAndParse, and the connection is always disconnected.
		 */
		void fetchAndParse() {
			HttpURLConnection connection = null;
			try {
				throttleRequests();
				connection = openConnection(getApiUrl() + getEndpoint().replace("{ACCESSTOKEN}", URLEncoder.encode(AppPrefs.getToken(), "UTF-8")));
				JSONObject json = new JSONObject(GroundspeakApi.readBody(connection));
				JSONObject jStatus = json.getJSONObject("Status");
				if (jStatus.getInt("StatusCode") == 0) {
					parseResponse(json);
					sendComplete();
				} 
				else {
					statusCode = jStatus.getInt("StatusCode");
					sendError(jStatus.getString("StatusMessage"));
				}
			} 
			catch (IOException e) {
				sendError(e.getMessage());
			}
			catch (JSONException e) {
				sendError(e.getMessage());
			}
			finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		public abstract String getEndpoint();

		/**
		 * Signals a finished task that has no geocache counts.
		 */
		void sendComplete() {
			if (handler != null) {
				handler.sendEmptyMessage(MSG_COMPLETE_API);
			}
		}

		/**
		 * The thread is named after the concrete task class. Both locks are held only while
		 * execute() runs, and are released even if it throws.
		 */
		@Override
		public final void run() {
			setName(this.getClass().getName());
			// The partial wake lock keeps the CPU running during long downloads with the screen
			// off.
			PowerManager pm = (PowerManager) GDAKApp.getInstance().getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "API CALL");
			wl.acquire();
			WifiManager wm = (WifiManager) GDAKApp.getInstance().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "API Call WIFI");
			wLock.acquire();
			try {
				execute();
			}
			finally {
				// The Wi-Fi lock is released only if still held.
				if(wLock.isHeld()) {
					wLock.release();
				}
				wl.release();
			}
		}

	}

	/**
	 * Default base URL; a non-empty "api_url" setting replaces it, and endpoint names are appended
	 * straight onto it.
	 */
	private static final String API_URL = "https://api.groundspeak.com/LiveV6/Geocaching.svc/";

	/**
	 * The service's base URL: the setting "api_url", or API_URL when it is not set.
	 */
	static String getApiUrl() {
		return AppPrefs.getString("api_url", API_URL);
	}
	/**
	 * Handler message codes. MSG_COMPLETE_GC follows readResult, MSG_COMPLETE_API follows
	 * sendComplete, and MSG_PAGE_DONE and MSG_MAX carry a count in arg1.
	 */
	public static final int MSG_COMPLETE_GC = 3;
	public static final int MSG_COMPLETE_API = 1;
	public static final int MSG_ERROR = 2;
	public static final int MSG_PAGE_DONE = 4;
	/**
	 * Throttling window in milliseconds, 62 seconds, for up to 30 requests.
	 */
	private static final long THROTTLING_WINDOW = 62000;
	/**
	 * Codes or caches asked for per search page.
	 */
	private static final int PAGE_SIZE = 10;
	public static final int MSG_MAX = 5;
	public static final int MSG_RECORD_DONE = 6;

}
