/*
 * Runs an HTTP server that asks for Basic authorization whenever a user name is set, then sends
 * GET requests either to a JSON API under /api/ or to files in the app assets, and POST requests
 * under /api/ to form handlers that save data. The API and POST handlers do their work through the
 * shared activity: they start device queries and poll its event and amount queues, send one-byte
 * commands, and read or clear the feedamount table. Serving certain pages also refreshes all
 * events or amounts, at most once per minute per kind. The constructor with a port and activity
 * must be used, because only it sets the assets, the activity and the URL patterns.
 */
package fi.almedex.android.if2droid;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Base64;

import fi.almedex.android.if2droid.activity.BaseActivity;
import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServer extends NanoHTTPD {

	private AssetManager myAssets = null;

	public static final String MIME_DEFAULT_BINARY = "application/octet-stream";
	/**
	 * Maps a lowercase file extension to its MIME type; filled once by the static block and read
	 * by serveAssets.
	 */
	private static Hashtable theMimeTypes = new Hashtable();
	static {
		// The string holds extension and type tokens in turn, split on whitespace, so each pair of
		// nextToken calls stores one entry, for example "css" to "text/css".
		StringTokenizer st = new StringTokenizer("css		text/css "
				+ "htm		text/html " + "html		text/html "
				+ "xml		text/xml " + "txt		text/plain "
				+ "asc		text/plain " + "gif		image/gif "
				+ "jpg		image/jpeg " + "jpeg		image/jpeg "
				+ "png		image/png " + "mp3		audio/mpeg "
				+ "m3u		audio/mpeg-url " + "mp4		video/mp4 "
				+ "ogv		video/ogg " + "flv		video/x-flv "
				+ "mov		video/quicktime " + "swf		application/x-shockwave-flash "
				+ "js		application/javascript " + "pdf		application/pdf "
				+ "doc		application/msword " + "ogg		application/x-ogg "
				+ "zip		application/octet-stream "
				+ "exe		application/octet-stream "
				+ "class		application/octet-stream ");
		while (st.hasMoreTokens())
			theMimeTypes.put(st.nextToken(), st.nextToken());
	}

	/**
	 * Initialize Server with default parameters.
	 * 
	 * @throws IOException
	 */
	public WebServer() throws IOException {
		// Leaves the assets, activity and patterns unset, so serve cannot use them on a server
		// made this way.
		super(8080);
		// Starting the timers at construction means the first full query happens only after the
		// first minute has passed.
		lastFullEventQuery = System.currentTimeMillis();
		lastFullAmountQuery = System.currentTimeMillis();

	}

	/**
	 * Initialize Server with current context and given port.
	 * 
	 * @param port
	 * @param ctx
	 * @throws IOException
	 */
	public WebServer(int port, BaseActivity ctx) throws IOException {
		super(port);
		myAssets = ctx.getAssets();
		mActivity = ctx;
		patternEventNo = Pattern.compile("/api/event/(\\d+)");
		patternAmountNo = Pattern.compile("/api/amount/(\\d+)");
		commandPattern = Pattern.compile("/api/command/(.+)");
		patternConsumption = Pattern.compile("/api/consumption/(\\d)");
		lastFullEventQuery = System.currentTimeMillis();
		lastFullAmountQuery = System.currentTimeMillis();
	}

	/**
	 * When null, serve skips authorization; when set, every request must carry matching Basic
	 * credentials.
	 */
	private String userName;
	private String password;
	BaseActivity mActivity;
	Pattern patternEventNo;
	Pattern patternAmountNo;
	Pattern commandPattern;
	/**
	 * Times of the last full event and amount queries, used by serve to hold those queries to one
	 * per 60 seconds.
	 */
	private long lastFullEventQuery;

	private long lastFullAmountQuery;
	Pattern patternConsumption;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public Response serve(IHTTPSession session) {
		Response res = null;
		String uri = session.getUri();
		Map<String, String> headers = session.getHeaders();
		Method m = session.getMethod();
		if (userName != null) {
			// Basic authorization
			String authorization = headers.get("authorization");

			mActivity.debugLog("Authorization: " + authorization);
			// Builds the only accepted header value; for user "a" and password "b", "a:b" encodes
			// to "YTpi", giving "Basic YTpi". The newline that Base64.DEFAULT adds is removed so
			// the value matches the header.
			String encoding = Base64.encodeToString(
					(userName + ":" + password).getBytes(), Base64.DEFAULT)
					.replace("\n", "");
			String expected = "Basic " + encoding;
			// A missing header or any byte difference answers 401 with a WWW-Authenticate header,
			// so browsers prompt for credentials.
			if (authorization == null
					|| !MessageDigest.isEqual(expected.getBytes(),
							authorization.getBytes())) {
				res = new Response(Response.Status.UNAUTHORIZED, "text/plain",
						"IF2Web vaatii kirjautumisen.");
				res.addHeader("WWW-Authenticate",
						"Basic realm=\"IF2Web vaatii kirjautumisen\"");
				return res;
			}
		}
		if (m == Method.GET) {
			if (uri.startsWith("/api/")) {
				// api call
				System.out.println("Api call: " + uri);
				// Reconnects before the API call because its handlers wait for answers from the
				// device.
				if (!mActivity.isConnected()) {
					mActivity.reconnectLastDevice();
				}
				res = handleApiCall(session);

			} else {
				// Opening a page whose path contains these words refreshes all events or amounts
				// from the device, but only when more than 60000 ms have passed since the last
				// refresh of that kind; the asset is served either way.
				if (uri.contains("ruokinta-ajat")) {
					if (System.currentTimeMillis() - lastFullEventQuery > 60000) {
						mActivity.queryAllEvents();
						lastFullEventQuery = System.currentTimeMillis();
					}
				} else if (uri.contains("rehumaarat")) {
					if (System.currentTimeMillis() - lastFullAmountQuery > 60000) {
						mActivity.queryAllAmounts();
						lastFullAmountQuery = System.currentTimeMillis();
					}
				}
				res = serveAssets(uri, headers);
			}
		} else if (m == Method.POST && uri.startsWith("/api/")) {
			// api call
			mActivity.debugLog("POST " + uri);
			res = handlePost(session);
		} else {
			// Any method other than GET, and POST outside /api/, is answered 403.
			res = new Response(Response.Status.FORBIDDEN, "text/plain",
					"Not allowed.");
		}
		return res;
	}

	/**
	 * Chooses a branch by matching the URI against the patterns and keywords in order; branches
	 * that set no data leave the default 404 with an empty body.
	 */
	private Response handleApiCall(IHTTPSession session) {

		String uri = session.getUri();

		Response.Status status;
		status = Response.Status.NOT_FOUND;
		String data = "";

		// The event pattern uses matches, so the whole URI must be /api/event/ and digits; the
		// amount and command patterns use find.
		Matcher eventMatcher = patternEventNo.matcher(uri);
		Matcher amountMatcher = patternAmountNo.matcher(uri);
		Matcher commandMatcher = commandPattern.matcher(uri);

		Response res;
		if (eventMatcher.matches()) {
			System.out.println("Match! Groupcount: "
					+ eventMatcher.groupCount() + " group 0: "
					+ eventMatcher.group(1));
			int eventId = Integer.parseInt(eventMatcher.group(1));
			// Reuses an event already in the queue instead of asking the device again.
			if (!mActivity.eventQueue.containsKey(eventId)) {
				mActivity.queryEventData(eventId, mActivity.TYPE_NOW);
			}
			long startTime = System.currentTimeMillis();
			long timeout = 10000l;

			// wait for the device to answer
			do {
				if (mActivity.eventQueue.containsKey(eventId)) {
					data = mActivity.eventQueue.get(eventId).serialize();
					status = Response.Status.OK;
					break;
				}
			} while (System.currentTimeMillis() - startTime < timeout);

		} else if (amountMatcher.find()) {
			System.out.println("Match! Groupcount: "
					+ amountMatcher.groupCount() + " group 0: "
					+ amountMatcher.group(1));
			int amountId = Integer.parseInt(amountMatcher.group(1));
			// Unlike events, amounts are always requested again from the device before polling.
			mActivity.queryAmountData(amountId, mActivity.TYPE_NOW);
			long startTime = System.currentTimeMillis();
			long timeout = 10000l;

			// wait for the device to answer
			do {
				if (mActivity.amountQueue.containsKey(amountId)) {
					data = mActivity.amountQueue.get(amountId).serialize();
					status = Response.Status.OK;
					break;
				}
			} while (System.currentTimeMillis() - startTime < timeout);
		} else if (uri.contains("status")) {
			JSONObject root = new JSONObject();
			try {
				root.put("status", mActivity.status);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			data = root.toString();
			status = Response.Status.OK;
		} else if (uri.contains("changemode")) {
			// Waits one second after toggling so the status returned reflects the switch.
			mActivity.toggleProgrammingModeSwitch(null);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			JSONObject root = new JSONObject();
			try {
				root.put("status", mActivity.status);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			data = root.toString();
			status = Response.Status.OK;
		} else if (uri.contains("consumption")) {
			// The pattern takes a single digit, so /api/consumption/delete and
			// /api/consumption/check fail find and fall to the branches below.
			Matcher mc = patternConsumption.matcher(uri);
			if (mc.find()) {
				JSONObject names = new JSONObject();
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mActivity);
				// Reads names for feeds 1 to 9 from preferences, keyed "1" to "9"; a missing name
				// becomes an empty string.
				for (int i = 1; i < 10; i++) {
					try {
						String n = prefs.getString("feed" + i, "").replace(
								"ä", "&auml").replace("ö", "&ouml")
								.replace("Ä", "&Auml").replace("Ö", "&Ouml");
						names.put("" + i, n);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				DbHelper dbh = new DbHelper(mActivity);
				SQLiteDatabase db = dbh.getReadableDatabase();
				String columns[] = { "feed", "amount", "timestamp" };
				Cursor cur = db.query("feedamount", columns, null, null, null,
						null, null);
				JSONObject data1 = new JSONObject();
				JSONArray array = new JSONArray();
				try {
					JSONObject obj = null;
					// Each row of feedamount becomes an object with feed, totalsum and timestamp;
					// an empty table gives an empty data array.
					if (cur.moveToFirst()) do {

						try {
							obj = new JSONObject();
							obj.put("feed", cur.getInt(0));
							obj.put("totalsum", cur.getInt(1));
							obj.put("timestamp", cur.getInt(2));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						array.put(obj);
					} while (cur.moveToNext());
					data1.put("names", names);
					data1.put("data", array);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				cur.close();
				db.close();
				mActivity.debugLog("Going to send data: " + array.toString());
				data = data1.toString();
				status = Response.Status.OK;
			} else if (uri.contains("api/consumption/delete")) {
				DbHelper dbh = new DbHelper(mActivity);
				SQLiteDatabase db = dbh.getWritableDatabase();
				db.delete("feedamount", null, null);
				db.close();
				status = Response.Status.OK;
			} else if (uri.contains("api/consumption/check")) {
				mActivity.checkFeedConsumption();
				status = Response.Status.OK;

			}

		} else if (commandMatcher.find()) {
			// Commands return their own response, skipping the JSON body built below.
			res = handleCommand(commandMatcher.group(1));
			return res;
		}

		// Content-Length uses the string length, which counts chars rather than encoded bytes.
		res = new Response(status, "application/json", data);
		res.addHeader("Content-Length", "" + data.length());
		return res;
	}

	/**
	 * Turns a command word into one byte and sends it; a known word gives 204 No Content, an
	 * unknown one leaves the byte 0 and gives 400 without sending.
	 */
	private Response handleCommand(String str) {
		mActivity.debugLog("Got command: " + str);
		Response.Status status;
		status = Response.Status.NO_CONTENT;
		byte[] command = { 0 };
		if (str.equals("f")) {
			command = new byte[] { 'F' };
		} else if (str.equals("multiply")) {
			command = new byte[] { '*' };
		} else if (str.equals("plus")) {
			command = new byte[] { '+' };
		} else if (str.equals("sum")) {
			command = new byte[] { '=' };
		} else if (str.equals("perc")) {
			command = new byte[] { '%' };
		} else if (str.equals("div")) {
			command = new byte[] { '/' };
		} else if (str.equals("minus")) {
			command = new byte[] { '-' };
		} else if (str.equals("one")) {
			command = new byte[] { 'Q' };
		} else if (str.equals("7")) {
			command = new byte[] { '7' };
		} else if (str.equals("8")) {
			command = new byte[] { '8' };
		} else if (str.equals("9")) {
			command = new byte[] { '9' };
		} else if (str.equals("two")) {
			command = new byte[] { 'A' };
		} else if (str.equals("4")) {
			command = new byte[] { '4' };
		} else if (str.equals("5")) {
			command = new byte[] { '5' };
		} else if (str.equals("6")) {
			command = new byte[] { '6' };
		} else if (str.equals("three")) {
			// Uses a constant instead of a literal character, unlike the other commands.
			command = new byte[] { Const.CODE_THREE };
		} else if (str.equals("1")) {
			command = new byte[] { '1' };
		} else if (str.equals("2")) {
			command = new byte[] { '2' };
		} else if (str.equals("3")) {
			command = new byte[] { '3' };
		} else if (str.equals("up")) {
			command = new byte[] { 'W' };
		} else if (str.equals("0")) {
			command = new byte[] { '0' };
		} else if (str.equals("clr")) {
			command = new byte[] { 'C' };
		} else if (str.equals("opc")) {
			command = new byte[] { 'O' };
		} else if (str.equals("down")) {
			command = new byte[] { 'S' };
		}
		// unknown command
		if (command[0] == 0)
			status = Response.Status.BAD_REQUEST;
		else
			mActivity.sendCommand(command);

		Response res = new Response(status, "application/json", "");
		res.addHeader("Content-Length", "0");
		return res;
	}

	/**
	 * Saves an event or an amount posted as a form, choosing by the URI pattern; other URIs get
	 * 400 and a successful save answers 202 with an empty body.
	 */
	private Response handlePost(IHTTPSession session) {
		String uri = session.getUri();
		Matcher m = patternEventNo.matcher(uri);
		Matcher n = patternAmountNo.matcher(uri);
		Response res;
		Response.Status status = Response.Status.ACCEPTED;
		String data = "";
		Map<String, String> files = new HashMap<String, String>();
		try {
			// The body must be parsed first; the form fields are then read from
			// getQueryParameterString, and a parse failure answers 400.
			session.parseBody(files);
		} catch (IOException e2) {
			e2.printStackTrace();
			return new Response(Response.Status.BAD_REQUEST, "application/json", "");
		} catch (ResponseException e2) {
			e2.printStackTrace();
			return new Response(Response.Status.BAD_REQUEST, "application/json", "");
		}
		String query = session.getQueryParameterString();
		mActivity.debugLog(query);

		if (m.find()) {
			// eventData
			FeedingEvent e = parseEventString(query);
			mActivity.debugLog("Saving feeding event from web. " + e);
			mActivity.saveEventData(e, mActivity.SOURCE_WEB);
		} else if (n.find()) {
			// amount
			Amount a = parseAmountString(query);
			// The page has no field for the last feed, so it is carried over from the amount read
			// from the device.
			if (mActivity.amountQueue.containsKey(a.getGroup())) {
				// Without a queued amount for that group, the last feed stays as parseAmountString
				// left it.
				a.setLastFeed(mActivity.amountQueue.get(a.getGroup()).getLastFeed());
			}
			mActivity.debugLog("Saving amount from web: " + a);
			mActivity.saveAmountData(a);
		} else {
			status = Response.Status.BAD_REQUEST;
		}
		res = new Response(status, "application/json", data);
		res.addHeader("Content-Length", "0");
		return res;
	}

	/**
	 * Splits the form string on '&' and each pair on '='; for "eventNo=3&feeds=1%2C2" it sets
	 * event number 3 and feeds "1,2". Only %2C is decoded, and unknown keys are ignored.
	 */
	private FeedingEvent parseEventString(String q) {
		FeedingEvent e;
		String[] keyValue;
		keyValue = q.replaceAll("%2C", ",").split("&");
		e = new FeedingEvent();
		for (String s : keyValue) {
			String[] k;
			// The limit -1 keeps an empty value, so "time=" sets the time to "" rather than losing
			// the second element.
			k = s.split("=", -1);
			if (k[0].equals("eventNo")) {
				e.setEventNo(Integer.parseInt(k[1]));
			} else if (k[0].equals("time")) {
				e.setTime(k[1]);
			} else if (k[0].equals("feeds")) {
				e.setFeeds(k[1]);
			} else if (k[0].equals("groups")) {
				e.setGroups(k[1]);
			} else if (k[0].equals("groups10")) {
				e.setGroups10(k[1]);
			}
		}
		return e;
	}

	/**
	 * Works like parseEventString: group must be an integer, the other known keys are passed as
	 * strings, and unknown keys are ignored.
	 */
	private Amount parseAmountString(String q) {
		Amount a;
		String[] keyValue;
		keyValue = q.replaceAll("%2C", ",").split("&");
		a = new Amount();
		for (String s : keyValue) {
			String[] k;
			k = s.split("=", -1);
			if (k[0].equals("group")) {
				a.setGroup(Integer.parseInt(k[1]));
			} else if (k[0].equals("cows")) {
				a.setCows(k[1]);
			} else if (k[0].equals("cows1")) {
				a.setCows1(k[1]);
			} else if (k[0].equals("cows2")) {
				a.setCows2(k[1]);
			} else if (k[0].equals("cows3")) {
				a.setCows3(k[1]);
			} else if (k[0].equals("cows4")) {
				a.setCows4(k[1]);
			} else if (k[0].equals("cows5")) {
				a.setCows5(k[1]);
			} else if (k[0].equals("cows6")) {
				a.setCows6(k[1]);
			} else if (k[0].equals("amountFeed1")) {
				a.setAmountFeed1(k[1]);
			} else if (k[0].equals("amountFeed2")) {
				a.setAmountFeed2(k[1]);
			} else if (k[0].equals("amountFeed3")) {
				a.setAmountFeed3(k[1]);
			} else if (k[0].equals("amountFeed4")) {
				a.setAmountFeed4(k[1]);
			} else if (k[0].equals("amountFeed5")) {
				a.setAmountFeed5(k[1]);
			} else if (k[0].equals("amountFeed6")) {
				a.setAmountFeed6(k[1]);
			} else if (k[0].equals("amountFeed7")) {
				a.setAmountFeed7(k[1]);
			} else if (k[0].equals("amountFeed8")) {
				a.setAmountFeed8(k[1]);
			} else if (k[0].equals("amountFeed9")) {
				a.setAmountFeed9(k[1]);
			}
		}
		return a;
	}

	/**
	 * Serves a file from the app assets. Supports simple byte ranges given
	 * in the range header.
	 * 
	 * @param uri
	 * @param headers
	 * @return
	 */
	private Response serveAssets(String uri, Map<String, String> headers) {
		Response res = null;

		String mime = null;
		// Normalizes the path: "/a/b.html?x=1" becomes "a/b.html", and "/" becomes "index.html".
		String s = uri.trim().replace(File.separatorChar, '/');
		if (s.startsWith("/")) {
			s = s.substring(1, s.length());
		}
		// Remove URL arguments
		if (s.indexOf('?') >= 0)
			s = s.substring(0, s.indexOf('?'));

		// Prohibit getting out of current directory
		if (s.startsWith("..") || s.endsWith("..") || s.indexOf("../") >= 0)
			res = new Response(Response.Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT,
					"FORBIDDEN: Won't serve ../ for security reasons.");

		if (s.endsWith("/") || s.equalsIgnoreCase("")) {
			s += "index.html";
		}
		// check if file exists and readable
		InputStream file = null;
		try {
			if (res == null)
				file = myAssets.open(s);
		} catch (IOException e) {

		}
		// Any failure to open the asset is answered 404.
		if (res == null && file == null)
			res = new Response(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT,
					"Error 404, file not found.");

		// Support (simple) skipping:
		if (res == null) {
			try {
				// Get MIME type from file name extension, if possible
				if (s.indexOf('.') >= 0) {
					mime = (String) theMimeTypes.get(s.substring(s.lastIndexOf('.') + 1).toLowerCase());
				}
				if (mime == null) {
					mime = MIME_DEFAULT_BINARY;
				}

				// The ETag hashes the path together with the stream's available length, so it
				// changes when either does.
				String etag = Integer.toHexString((s + "" + file.available()).hashCode());

				long start = 0;
				long end = -1;
				String range = headers.get("range");

				if (range != null) {
					if (range.startsWith("bytes=")) {
						range = range.substring("bytes=".length());
						int minus = range.indexOf('-');
						try {
							// For "bytes=100-199" start is 100 and end 199. For "bytes=100-" start
							// is set before parsing the empty end fails, so end stays -1. For
							// "bytes=-500" minus is 0, so start stays 0 and end -1.
							if (minus > 0) {
								start = Long.parseLong(range.substring(0,
										minus));
								end = Long.parseLong(range.substring(minus + 1));
							}
						} catch (NumberFormatException ignored) {
						}
					}
				}

				// get the size of this file
				long fileLen = file.available();

				if (range != null && start >= 0) {
					// A start at or past the length answers 416 with the total size in
					// Content-Range.
					if (start >= fileLen) {
						res = new Response(
								Response.Status.RANGE_NOT_SATISFIABLE,
								NanoHTTPD.MIME_PLAINTEXT, "");
						res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
						res.addHeader("ETag", etag);
						file.close();
					} else {
						if (end < 0) {
							// An open end runs to the last byte; with fileLen 1000 and
							// "bytes=100-", end is 999 and newLen 900.
							end = fileLen - 1;
						}
						long newLen = end - start + 1;
						if (newLen < 0) {
							newLen = 0;
						}

						final long dataLen = newLen;
						// NanoHTTPD sends as many bytes as available() gives, so
						// this stops the answer at the range's end.
						InputStream part = new FilterInputStream(file) {
							@Override
							public int available() {
								return (int) dataLen;
							}
						};

						// Skipping before the response is built makes the body begin at start.
						file.skip(start);

						res = new Response(Response.Status.PARTIAL_CONTENT, mime,
								part);
						res.addHeader("Content-Length", "" + dataLen);
						res.addHeader("Content-Range", "bytes " + start + "-"
								+ end + "/" + fileLen);
						res.addHeader("ETag", etag);
					}
				} else {
					
					// Without a range header the whole asset is sent with status 200.
					res = new Response(Response.Status.OK, mime, file);
					res.addHeader("Content-Length", "" + fileLen);
					res.addHeader("ETag", etag);

				}
			} catch (IOException ioe) {
				res = new Response(Response.Status.FORBIDDEN,
						NanoHTTPD.MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
			}
		}

		// Every response from this method, errors included, advertises byte ranges.
		res.addHeader("Accept-Ranges", "bytes"); // Announce that the file
													// server accepts partial
													// content requestes
		return res;
	}
}
