/*
 * Static helpers covering several unrelated areas. They validate location and gravity readings,
 * turn sensor timestamps into wall-clock time, and derive orientation angles and view vectors
 * corrected for magnetic declination. They check HTTPS URLs and open them through Custom Tabs or a
 * browser, map page coordinates to view pixels, and write calendar and sky widget snapshot files.
 * They also check PNG headers, build PNG file names and set up edge-to-edge windows. Most methods
 * stand alone: the orientation methods share normalizeVector, getCustomTabPackages builds its list
 * through collectServicePackages, and writeWidgetSnapshot relies on getWidgetFile and LOCK.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AtomicFile;
import android.view.Surface;
import android.view.View;
import android.view.Window;

import androidx.browser.customtabs.CustomTabsIntent;

import browser.TabIntentBuilder;
import app.plugin.task.JsResult;
import base.BaseActivity;
import viewcompat.InsetsCompat;
import viewcompat.InsetsListener;
import viewcompat.ViewCompatState;
import viewcompat.ViewRunnable;
import viewcompat.WindowModes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppHelpers {

	/**
	 * Accepts only finite values inside fixed ranges: latitude ±90, longitude ±180, and altitude
	 * from -1,000 to 100,000 metres.
	 */
	public static boolean isValidLocation(double latitude, double longitude, double altitudeMeters) {
		return Double.isFinite(latitude) && latitude >= -90.0 && latitude <= 90.0
				&& Double.isFinite(longitude) && longitude >= -180.0 && longitude <= 180.0
				&& Double.isFinite(altitudeMeters) && altitudeMeters >= -1_000.0 && altitudeMeters <= 100_000.0;
	}

	/**
	 * Accepts a vector whose length is between 7 and 13, a band around standard gravity (about
	 * 9.81 m/s²). For example, (0, 0, 9.81) passes and (3, 4, 0), with length 5, fails.
	 */
	public static boolean isNearGravity(double x, double y, double z) {
		double magnitude = Math.sqrt(x * x + y * y + z * z);
		return Double.isFinite(magnitude) && magnitude >= 7.0 && magnitude <= 13.0;
	}

	/**
	 * Converts a monotonic nanosecond sample time to epoch milliseconds by subtracting the
	 * sample's age from the current epoch time. For example, now 5_000_000_000 and sample
	 * 4_998_500_001 give an age of 1_499_999 ns, which rounds up to 2 ms, so an epoch of 1000
	 * yields 998.
	 */
	public static long computeEpochOffset(long sampleNanos, long startNanos,
			long nowNanos, long nowEpochMillis) {
		if (!isValidSampleRange(sampleNanos, startNanos, nowNanos)
				|| nowEpochMillis <= 0) throw new IllegalArgumentException("Invalid orientation sample time");
		// Age of the sample, rounded up to whole milliseconds.
		long ageNanos = nowNanos - sampleNanos;
		long ageMillis = ageNanos / 1_000_000L + (ageNanos % 1_000_000L == 0L ? 0 : 1);
		// The result must stay positive, so an age that reaches or passes the epoch value is
		// rejected.
		if (nowEpochMillis <= ageMillis) throw new IllegalArgumentException("Invalid orientation epoch");
		return nowEpochMillis - ageMillis;
	}

	/**
	 * Returns {pitch, roll} in degrees. The gravity axes are first remapped into screen axes for
	 * the current display rotation. For example, at ROTATION_0 a gravity of (9.81, 0, 0)
	 * normalizes to (1, 0, 0), which gives pitch 0 and roll atan2(1, 0) = 90.
	 */
	public static double[] getDeviceOrientationAngles(double gravityX, double gravityY, double gravityZ, int displayRotation) {
		double[] gravity = normalizeVector(gravityX, gravityY, gravityZ);
		double screenRight;
		double screenUp;
		switch (displayRotation) {
			case Surface.ROTATION_0: screenRight = gravity[0]; screenUp = gravity[1]; break;
			case Surface.ROTATION_90: screenRight = -gravity[1]; screenUp = gravity[0]; break;
			case Surface.ROTATION_180: screenRight = -gravity[0]; screenUp = -gravity[1]; break;
			case Surface.ROTATION_270: screenRight = gravity[1]; screenUp = -gravity[0]; break;
			default: throw new IllegalArgumentException("Invalid display rotation");
		}
		// The clamp keeps asin inside its domain when rounding pushes a normalized component
		// slightly past ±1.
		double pitch = Math.toDegrees(Math.asin(Math.max(-1.0,
				Math.min(1.0, -gravity[2]))));
		double magnitude = Math.hypot(screenRight, screenUp);
		// When gravity lies almost along the screen normal (device flat), the in-plane part is
		// near zero and atan2 would be meaningless, so roll becomes NaN.
		double roll = magnitude < 1e-6 ? Double.NaN : Math.toDegrees(
				Math.atan2(screenRight, screenUp));
		return new double[]{pitch, roll};
	}

	/**
	 * Takes a row-major 3×3 rotation matrix, as produced by SensorManager, and returns the back
	 * and up directions in world axes, corrected for declination. It throws on a wrong length or
	 * any non-finite entry.
	 */
	public static double[][] getOrientationMatrices(float[] android, double declination) {
		if (android.length != 9) throw new IllegalArgumentException("Invalid sensor matrix");
		for (float value : android) if (!Float.isFinite(value)) throw new IllegalArgumentException("Invalid sensor matrix");
		// The device's -Z axis (back camera direction) and +Y axis in world coordinates.
		double[] back = normalizeVector(-android[2], -android[5], -android[8]);
		double[] up = normalizeVector(android[1], android[4], android[7]);
		// A dot product above 0.01 means the two axes are not close to perpendicular, so the
		// matrix is not a usable rotation.
		if (Math.abs(back[0] * up[0] + back[1] * up[1] + back[2] * up[2]) > 0.01)
			throw new IllegalArgumentException("Non-orthogonal sensor frame");
		return new double[][]{applyDeclination(back, declination), applyDeclination(up, declination)};
	}

	/**
	 * Rotates the vector about the vertical axis by declination degrees and leaves z unchanged.
	 * For example, 90 degrees maps (1, 0, 0) to (0, -1, 0). trueVector needs at least three
	 * entries.
	 */
	public static double[] applyDeclination(double[] trueVector, double declination) {
		if (!Double.isFinite(declination)) throw new IllegalArgumentException("Invalid declination");
		double radians = Math.toRadians(declination), cos = Math.cos(radians), sin = Math.sin(radians);
		return new double[]{cos * trueVector[0] + sin * trueVector[1],
				-sin * trueVector[0] + cos * trueVector[1], trueVector[2]};
	}

	public static double[] normalizeVector(double x, double y, double z) {
		double magnitude = Math.sqrt(x * x + y * y + z * z);
		// A length below 1e-6, or one that overflows to infinity or NaN, is rejected before the
		// division.
		if (!Double.isFinite(magnitude) || magnitude < 1e-6)
			throw new IllegalArgumentException("Invalid sensor vector");
		return new double[]{x / magnitude, y / magnitude, z / magnitude};
	}

	/**
	 * The sample must be positive, no earlier than start, no later than now, and at most one
	 * second old. With start 0 and sample 100, now 1_000_000_100 passes; one nanosecond later it
	 * fails.
	 */
	public static boolean isValidSampleRange(long sampleNanos, long startNanos, long nowNanos) {
		return startNanos >= 0 && sampleNanos > 0 && sampleNanos >= startNanos
				&& sampleNanos <= nowNanos
				&& nowNanos - sampleNanos <= 1_000_000_000L;
	}

	public static boolean isValidHttpsUrl(String raw) {
		try { normalizeHttpsUrl(raw); return true; }
		catch (IllegalArgumentException exception) { return false; }
	}

	/**
	 * Returns the ASCII form of a credential-free HTTPS URL, or throws IllegalArgumentException.
	 * Spaces, control characters and DEL are rejected before parsing. After parsing, the scheme
	 * must be https in any case, the host must be present and non-empty, there must be no user
	 * info, and the port must be absent (-1) or within 0–65535.
	 */
	public static String normalizeHttpsUrl(String raw) {
		if (raw == null || raw.isEmpty() || raw.length() > 2048)
			throw new IllegalArgumentException("Invalid HTTPS URL.");
		for (int i = 0; i < raw.length(); i++) {
			if (raw.charAt(i) <= 0x20 || raw.charAt(i) == 0x7f)
				throw new IllegalArgumentException("Invalid HTTPS URL.");
		}
		try {
			URI uri = new URI(raw);
			if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
					|| uri.getHost().isEmpty() || uri.getRawUserInfo() != null
					|| uri.getPort() < -1 || uri.getPort() > 65535) {
				throw new IllegalArgumentException("Only credential-free HTTPS URLs are allowed.");
			}
			// toASCIIString percent-encodes any non-ASCII characters, so callers get a plain ASCII
			// URL.
			return uri.toASCIIString();
		} catch (URISyntaxException exception) {
			throw new IllegalArgumentException("Invalid HTTPS URL.");
		}
	}

	public static boolean isSchemeHandledBy(Context context, String packageName, String scheme) {
		Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme.concat("://")));
		probe.addCategory(Intent.CATEGORY_BROWSABLE);
		probe.setPackage(packageName);
		try {
			ResolveInfo activity = context.getPackageManager().resolveActivity(probe, 0);
			ActivityInfo info = activity == null ? null : activity.activityInfo;
			return info != null && info.enabled && info.exported && info.applicationInfo != null
					&& info.applicationInfo.enabled;
		} catch (RuntimeException exception) {
			return false;
		}
	}

	public static List<String> getCustomTabPackages(Context context) {
		String defaultBrowserPackage = null;
		// If the default browser cannot be read, the list is still built, only without that
		// browser placed first.
		try { defaultBrowserPackage = CustomTabsIntent.defaultBrowserPackage(context); } catch (RuntimeException ignored) {}
		try {
			Intent probe = new Intent("android.support.customtabs.action.CustomTabsService");
			List<ResolveInfo> services = context.getPackageManager().queryIntentServices(probe, 0);
			List<String> packages = collectServicePackages(defaultBrowserPackage, services);
			// Removes every package that the FilterPredicate, built with 0 and the context,
			// accepts.
			packages.removeIf(new FilterPredicate(0, context));
			return packages;
		} catch (RuntimeException exception) {
			// Any runtime failure yields an immutable empty list, whereas success returns a
			// mutable ArrayList.
			return Collections.emptyList();
		}
	}

	/**
	 * Skips null, disabled or unexported services, empty package names and disabled applications.
	 * It drops duplicates and sorts the rest alphabetically for a stable order. For example,
	 * services b, a, c, a with default c give [c, a, b]. A null services list gives an empty list.
	 */
	public static ArrayList<String> collectServicePackages(String defaultBrowserPackage, List<ResolveInfo> services) {
		LinkedHashSet<String> unique = new LinkedHashSet<>();
		if (services != null) for (ResolveInfo resolve : services) {
			ServiceInfo service = resolve == null ? null : resolve.serviceInfo;
			if (service == null || !service.enabled || !service.exported) continue;
			String packageName = service.packageName;
			if (packageName == null || packageName.isEmpty() || service.applicationInfo != null
					&& !service.applicationInfo.enabled) continue;
			unique.add(service.packageName);
		}
		ArrayList<String> packages = new ArrayList<>(unique);
		Collections.sort(packages);
		// The default browser goes first when it offers Custom Tabs.
		if (defaultBrowserPackage != null && packages.remove(defaultBrowserPackage))
			packages.add(0, defaultBrowserPackage);
		return packages;
	}

	/**
	 * Returns "custom-tab", "browser-fallback", or null when the session is no longer active. The
	 * session is read once and rechecked before every attempt, so a session that ends during the
	 * loop stops further launches.
	 */
	public static String openUrl(Activity activity, Uri uri, List<String> customTabPackages,
			SessionActiveSupplier sessionActive) {
		SignInSession currentActive = sessionActive.session;
		// Try each Custom Tabs provider in turn, then fall back to a plain browser intent.
		for (String packageName : customTabPackages) {
			if (!currentActive.isActive()) return null;
			try {
				TabIntentBuilder builder = new TabIntentBuilder();
				builder.intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
				builder.setOption(2);
				CustomTabsIntent customTab = builder.build();
				customTab.intent.setPackage(packageName);
				customTab.intent.addCategory(Intent.CATEGORY_BROWSABLE);
				Intent tabIntent = customTab.intent;
				tabIntent.setData(uri);
				activity.startActivity(tabIntent, customTab.startAnimationBundle);
				return "custom-tab";
			} catch (RuntimeException ignored) {}
		}
		if (currentActive.isActive()) {
			Intent browser = new Intent(Intent.ACTION_VIEW, uri);
			browser.addCategory(Intent.CATEGORY_BROWSABLE);
			// This launch is not wrapped in a try, so its exceptions reach the caller.
			activity.startActivity(browser);
			return "browser-fallback";
		}
		return null;
	}

	/**
	 * Scales page coordinates to view pixels using viewWidth / page, clips the result to the view,
	 * and returns x, y, width and height. For example, (10, 20, 100, 50) with page 400 on a
	 * 1080×1920 view gives scale 2.7 and the rect (27, 54, 270, 135).
	 */
	public static BrowserRect computeBrowserRect(double left, double top, double width, double height,
			double page, int viewWidth, int viewHeight) {
		if (!Double.isFinite(left) || !Double.isFinite(top)
				|| !Double.isFinite(width) || !Double.isFinite(height)
				|| !Double.isFinite(page) || width <= 0 || height <= 0
				|| page <= 0 || viewWidth <= 0 || viewHeight <= 0)
			throw new IllegalArgumentException("Invalid browser bounds.");
		double scale = viewWidth / page;
		double rawLeft = left * scale;
		double rawTop = top * scale;
		double rawRight = (left + width) * scale;
		double rawBottom = (top + height) * scale;
		// Finite inputs can still overflow to infinity once multiplied by the scale, so the
		// products are checked again.
		if (!Double.isFinite(rawLeft) || !Double.isFinite(rawTop)
				|| !Double.isFinite(rawRight) || !Double.isFinite(rawBottom))
			throw new IllegalArgumentException("Invalid browser bounds.");
		// The left and top edges are rounded up and the right and bottom edges rounded down, so
		// the rect never extends past the requested area.
		int clippedLeft = (int) Math.ceil(Math.max(0, Math.min(viewWidth, rawLeft)));
		int clippedTop = (int) Math.ceil(Math.max(0, Math.min(viewHeight, rawTop)));
		int clippedRight = (int) Math.floor(Math.max(0, Math.min(viewWidth, rawRight)));
		int clippedBottom = (int) Math.floor(Math.max(0, Math.min(viewHeight, rawBottom)));
		if (clippedRight <= clippedLeft || clippedBottom <= clippedTop)
			throw new IllegalArgumentException("Browser region is not visible.");
		return new BrowserRect(
				clippedLeft, clippedTop, clippedRight - clippedLeft, clippedBottom - clippedTop);
	}

	/**
	 * Checks the whole payload before touching any file. A sky section that is empty, has more
	 * than 40 entries or has already expired is silently dropped, but a malformed entry inside an
	 * accepted sky section fails the entire write.
	 */
	public static void writeWidgetSnapshot(Context context, JsResult payload, long skyClientDeadlineMillis)
			throws IOException {
		JSONArray days = payload.optJSONArray("days");
		if (payload.optInt("version") != 1 || days == null || days.length() > 120) {
			throw new IllegalArgumentException("Unsupported calendar widget snapshot.");
		}
		String daysJson = days.toString();
		// A deadline of zero or less turns off the sky section entirely.
		JSONObject optional = skyClientDeadlineMillis > 0 ? payload.optJSONObject("sky") : null;
		long skyPublishedAt = System.currentTimeMillis();
		String skyJson = null;
		if (optional != null) {
			JSONArray entries = optional.optJSONArray("entries");
			// A missing expiresAt reads as 0, which is not later than the publish time, so the sky
			// section is dropped.
			long expiresAt = Math.min(skyClientDeadlineMillis, optional.optLong("expiresAt"));
			// At most 48 hours and one minute ahead.
			long coveredUntil = Math.min(optional.optLong("coveredUntil"),
					skyPublishedAt + 172_860_000L);
			if (entries != null && entries.length() > 0 && entries.length() <= 40
					&& expiresAt > skyPublishedAt && coveredUntil > skyPublishedAt) {
				for (int index = 0; index < entries.length(); index++) {
					// A null entry leaves points null and triggers the exception below.
					JSONObject entry = entries.optJSONObject(index);
					JSONArray points = entry == null ? null : entry.optJSONArray("points");
					JSONArray lines = entry == null ? null : entry.optJSONArray("lines");
					JSONArray labels = entry == null ? null : entry.optJSONArray("labels");
					JSONArray references = entry == null ? null : entry.optJSONArray("referenceCircles");
					if (points == null || points.length() > 1250 || lines != null && lines.length() > 500
							|| labels != null && labels.length() > 32 || references != null && references.length() > 2) {
						throw new IllegalArgumentException("Invalid sky widget frame.");
					}
					for (int referenceIndex = 0; references != null && referenceIndex < references.length(); referenceIndex++) {
						JSONObject reference = references.optJSONObject(referenceIndex);
						JSONArray referencePoints = reference == null ? null : reference.optJSONArray("points");
						if (referencePoints == null || referencePoints.length() > 181) {
							throw new IllegalArgumentException("Invalid sky widget chart reference.");
						}
					}
				}
				try {
					skyJson = new JSONObject().put("expiresAt", expiresAt)
							.put("coveredUntil", coveredUntil).put("publishedAt", skyPublishedAt)
							.put("entries", entries).toString();
				} catch (JSONException exception) {
					throw new IllegalArgumentException("Invalid sky widget snapshot.", exception);
				}
			}
		}
		byte[] daysBytes = daysJson.getBytes(StandardCharsets.UTF_8);
		byte[] skyBytes = skyJson == null ? null : skyJson.getBytes(StandardCharsets.UTF_8);
		// The combined limit is 2.5 MiB of UTF-8 bytes.
		if (daysBytes.length + (skyBytes == null ? 0 : skyBytes.length) > 2_621_440) {
			throw new IllegalArgumentException("Calendar widget snapshot is too large.");
		}
		synchronized (LOCK) {
			AtomicFile skyFile = getWidgetFile(context, "sky");
			// The old sky file is deleted first, so a snapshot without a valid sky section, or a
			// failed days write, never leaves a stale sky file next to new days data.
			skyFile.delete();
			AtomicFile daysFile = getWidgetFile(context, "days");
			FileOutputStream daysOut = daysFile.startWrite();
			try { daysOut.write(daysBytes); daysFile.finishWrite(daysOut); }
			catch (IOException exception) { daysFile.failWrite(daysOut); throw exception; }
			if (skyBytes != null) {
				FileOutputStream skyOut = skyFile.startWrite();
				try { skyOut.write(skyBytes); skyFile.finishWrite(skyOut); }
				catch (IOException exception) { skyFile.failWrite(skyOut); throw exception; }
			}
		}
	}

	/**
	 * Creates a new AtomicFile named calendar-widget-<kind>.json in the app's files directory on
	 * each call, so writes coordinate only through LOCK.
	 */
	public static AtomicFile getWidgetFile(Context context, String kind) {
		return new AtomicFile(new File(context.getFilesDir(),
				"calendar-widget-" + kind + ".json"));
	}

	public static boolean isValidPng(byte[] bytes) {
		// Thirty-three bytes is the signature plus one complete IHDR chunk: length, type, 13 data
		// bytes and CRC. The CRC itself is not checked.
		if (bytes == null || bytes.length < 33 || bytes.length > 24 * 1024 * 1024) return false;
		for (int index = 0; index < PNG_SIGNATURE.length; index++) {
			if ((bytes[index] & 0xff) != PNG_SIGNATURE[index]) return false;
		}
		// The first chunk must be a 13-byte IHDR chunk.
		if (bytes[8] != 0 || bytes[9] != 0 || bytes[10] != 0 || bytes[11] != 13
				|| bytes[12] != 'I' || bytes[13] != 'H' || bytes[14] != 'D'
				|| bytes[15] != 'R') return false;
		long width = 0, height = 0;
		// Width and height are read big-endian into longs, so unsigned 32-bit values cannot
		// overflow.
		for (int index = 16; index < 20; index++) width = (width << 8) | (bytes[index] & 0xff);
		for (int index = 20; index < 24; index++) height = (height << 8) | (bytes[index] & 0xff);
		// Each side is capped at 20,000 pixels and the area at 40 million pixels, so 8000×6000 (48
		// million) is rejected.
		return width > 0 && height > 0 && width <= 20_000 && height <= 20_000
				&& width * height <= 40_000_000L;
	}

	/**
	 * Replaces path-unsafe and control characters with '-', drops one trailing ".png" in any case,
	 * and trims dots and whitespace from both ends. For example, "Sky: 3/4.png" becomes "Sky-
	 * 3-4.png". An empty result falls back to a fixed default name.
	 */
	public static String toPngFileName(String title) {
		String sanitized = title == null ? "" : title
				.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "-")
				.replaceFirst("(?i)\\.png$", "")
				.replaceAll("^[.\\s]+|[.\\s]+$", "");
		if (sanitized.isEmpty()) sanitized = "中天图";
		int codePoints = sanitized.codePointCount(0, sanitized.length());
		// Truncating by code points keeps a surrogate pair from being split.
		if (codePoints > 100) sanitized = sanitized.substring(0, sanitized.offsetByCodePoints(0, 100));
		return sanitized + ".png";
	}

	/**
	 * Serializes widget snapshot writes within this process.
	 */
	public static final Object LOCK = new Object();

	/**
	 * Keys the items by their "date" string. A later duplicate overwrites an earlier one,
	 * non-object entries are skipped, and items without a date all share one key.
	 */
	public static HashMap<String, JSONObject> indexByDate(JSONArray items) {
		HashMap<String, JSONObject> result = new HashMap<>();
		for (int index = 0; index < items.length(); index++) {
			JSONObject item = items.optJSONObject(index);
			if (item != null) result.put(item.optString("date"), item);
		}
		return result;
	}

	public static String formatDateKey(Calendar calendar) {
		// Locale.ROOT keeps the digits ASCII. Calendar months are zero-based, so month index 0 is
		// written as 01.
		return String.format(Locale.ROOT, "%04d-%02d-%02d", calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
	}

	/**
	 * Compared against the first eight bytes after masking with 0xff, because Java bytes are
	 * signed and 137 is outside their range.
	 */
	public static final int[] PNG_SIGNATURE = {137, 80, 78, 71, 13, 10, 26, 10};

	/**
	 * Chooses the window mode by SDK level. Below API 30 it sets legacy flags so content lays out
	 * behind the system bars. If the content view exists, it attaches an insets listener and posts
	 * a ViewRunnable to the UI thread.
	 */
	public static void enableEdgeToEdge(BaseActivity activity) {
		Window window = activity.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			WindowModes.applyApi35(window);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowModes.applyApi30(window);
		} else {
			View decorView = window.getDecorView();
			decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		View root = activity.findViewById(android.R.id.content);
		if (root != null) {
			InsetsListener listener = new InsetsListener(5);
			WeakHashMap viewMap = ViewCompatState.viewMap;
			InsetsCompat.setInsetsListener(root, listener);
			View content = activity.findViewById(android.R.id.content);
			if (content != null) content.post(new ViewRunnable(content, 1));
		}
	}
}
