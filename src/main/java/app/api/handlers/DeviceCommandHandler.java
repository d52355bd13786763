/*
 * Serves device-control API calls. The constructor fixes an action number, and execute or
 * executeAsText switch on it to pick a private method; that method then checks the inherited
 * apiName to choose the exact operation. The methods that change device state work through helper
 * classes, record outcome text in the shared messages and errors lists, and return null.
 * getLogcatFile and getScreenShot build a downloadable Response directly, and the text methods
 * return JSON strings. Download and install jobs are kept in static instance lists and found again
 * by the token returned when they start; actions matched in neither switch fall through to the
 * BaseHandler versions.
 */
package app.api.handlers;

import app.core.ActionRunnable;
import app.core.ApkTask;
import app.core.AppUtils;
import app.core.Bounds;
import app.core.DownloadTask;
import app.core.ErrorLogger;
import app.core.LedDevice;
import app.core.ProcessInfo;
import app.core.SettingsHolder;
import app.info.DeviceInfo;
import device.screen.DisplayUtil;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.synonor.api.ForegroundService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class DeviceCommandHandler extends BaseHandler
{
	/**
	 * Selects the branch in execute and executeAsText. Numbers with no case there go to
	 * BaseHandler, so one handler instance serves one action family.
	 */
	public final int action;
	
	public DeviceCommandHandler(int action)
	{
		this.action = action;
	}
	
	/**
	 * Matches apiName exactly. Any other name under this action adds neither a message nor an
	 * error and still returns null.
	 */
	private Response showSystemBars()
	{
		if (apiName.equals("showSystemBars"))
		{
			DisplayUtil.setSystemBars(service, true);
			messages.add("Show system bars");
		}
		else if (apiName.equals("hideSystemBars"))
		{
			DisplayUtil.setSystemBars(service, false);
			messages.add("Hide system bars");
		}
		return null;
	}
	
	/**
	 * Proceeds only when AppUtils reports system privileges for this package; otherwise it records
	 * an error and nothing else happens.
	 */
	private Response rebootDevice()
	{
		if (apiName.equals("rebootDevice"))
		{
			boolean root = AppUtils.hasSystemPrivileges(service, service.getPackageName());
			
			if (root)
			{
				LedDevice.showMessage(service, "Rebooting...");
				// The reboot runs from ActionRunnable(3, this) one second later on the main
				// looper. This method returns with its message added, and the LED text is shown
				// before the runnable runs.
				new Handler(Looper.getMainLooper())
						.postDelayed(new ActionRunnable(3, this), 1000L);
				messages.add("Rebooting the device");
			}
			else
				errors.add("Missing system signed privileges to reboot the device");
		}
		return null;
	}
	
	/**
	 * Same privilege check and one-second main-looper delay as rebootDevice, but the delayed work
	 * is a ShutdownRunnable.
	 */
	private Response shutdown()
	{
		if (apiName.equals("shutdownDevice"))
		{
			boolean root = AppUtils.hasSystemPrivileges(service, service.getPackageName());
			
			if (root)
			{
				LedDevice.showMessage(service, "Shutting down...");
				new Handler(Looper.getMainLooper())
						.postDelayed(new ShutdownRunnable(), 1000L);
				messages.add("Shutdown the device");
			}
			else
				errors.add("Missing system signed privileges to shutdown the device");
		}
		
		return null;
	}
	
	private Response sleep()
	{
		if (apiName.equals("sleepDevice"))
		{
			PowerManager pm = (PowerManager) service.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			// Refuses when PowerManager already reports the device as non-interactive.
			boolean interactive = pm.isInteractive();
			if (!interactive)
			{
				errors.add("Device looks like already sleeping");
				return null;
			}
			else
			{
				// LedDevice gets power state 2 before the sleep call, and wakeup sets 1. If the
				// reflective call below fails, this state change is not undone.
				LedDevice.setPowerState(service, 2);
				
				PowerManager powerManager = (PowerManager) service.getApplicationContext().getSystemService(Context.POWER_SERVICE);
				// invoke the hidden PowerManager.goToSleep(long) via reflection
				try
				{
					Method m = powerManager.getClass().getMethod("goToSleep", long.class);
					m.setAccessible(true);
					m.invoke(powerManager, SystemClock.uptimeMillis());
				}
				catch (Exception e)
				{
					ErrorLogger.log(e, new StringBuilder("Failed to invoke PowerManager.goToSleep() due to "), "l");
					errors.add("Failed to put the device to sleep");
					return null;
				}
				messages.add("Hibernating the device");
			}
		}
		
		return null;
	}
	
	private Response setLeds()
	{
		// A missing LED implementation is reported before apiName is examined, so on such a device
		// any name under this action gets that error.
		LedDevice led = LedDevice.getInstance();
		if (led == null)
			errors.add("No LED implementation found for this device " + Build.MODEL);
		else if (apiName.equals("setAllLedsOff"))
		{
			try
			{
				led.turnOff();
				messages.add("All LED set off");
			}
			catch (Exception e)
			{
				Log.e(tag, "Failed to set LEDs off due to " + e.getMessage());
				errors.add(e.getMessage());
			}
		}
		else if (apiName.equals("setAllLeds") || apiName.equals("setLeds"))
		{
			String colors = params.get("lrgb");
			try
			{
				// An absent or empty lrgb is thrown rather than recorded here, so it ends in the
				// same catch as parse errors and is reported as a failed LED setting.
				if (colors == null || colors.isEmpty())
					throw new IllegalArgumentException("Missing parameter lrgb");
				
				ArrayList<Bounds> bounds = new ArrayList<>();
				// Entries are separated by ';'. setAllLeds needs exactly one entry, and setLeds
				// needs exactly one per LED from getLedCount; with 3 LEDs,
				// "0xFF000000;255,0,0,0;0" passes the count check.
				String[] colorList = colors.split(";");
				if (apiName.equals("setAllLeds") && (colorList.length != 1))
					throw new IllegalArgumentException("Parameter lrgb must contain only one LED");
				
				int ledCount = led.getLedCount();
				if (apiName.equals("setLeds") && (colorList.length != ledCount))
					throw new IllegalArgumentException("Parameter lrgb must contain " + ledCount + " LEDs, found: " + colorList.length);
				
				for (String color : colorList)
				{
					Bounds bound = new Bounds(0, 0, 0, 0);
					String[] parts = color.split(",");
					
					// Example: "255,0,128,64" gives level 255, red 0, green 128, blue 64. Any part
					// outside 0..255 aborts the whole call.
					if (parts.length == 4)
					{
						// components are given in the order l, r, g, b
						int index = 0;
						for (String part : parts)
						{
							// Integer.decode accepts hex and octal forms such as 0x80 or 010 in
							// each part. A non-number throws NumberFormatException, which the
							// catch below records.
							int value = Integer.decode(part);
							if (value < 0 || value > 255)
								throw new IllegalArgumentException("Only values 0..255 are allowed for lrgb, found: " + part);
							
							switch (index++)
							{
								case 0:
									bound.level = value;
									break;
								case 1:
									bound.red = value;
									break;
								case 2:
									bound.green = value;
									break;
								case 3:
									bound.blue = value;
									break;
							}
						}
					}
					else
					{
						if (parts.length != 1)
							throw new IllegalArgumentException("Parameter lrgb must be in form 255,255,255,255 or 0xFFFFFFFF, found: " + color);
						
						// A single part is one 32-bit value packed from high byte to low.
						// Long.decode keeps 0xFFFFFFFF positive, which an int could not hold, and
						// negatives are rejected.
						long value = Long.decode(parts[0]);
						if (value > 4294967295L || value < 0L)
							throw new IllegalArgumentException("Parameter lrgb value must be in range 0x0..0xFFFFFFFF, found: " + parts[0]);
						
						// Example: 0x80FF0040 yields level 0x80 = 128, red 255, green 0, blue 64.
						bound.level = (int) (value >> 24) & 0xff;
						bound.red = (int) (value >> 16) & 0xff;
						bound.green = (int) (value >> 8) & 0xff;
						bound.blue = (int) value & 0xff;
					}
					
					bounds.add(bound);
				}
				
				// No LED call is made until every entry has parsed, so a bad entry leaves the LEDs
				// untouched.
				if (apiName.equals("setAllLeds"))
				{
					led.setAllLeds(bounds.get(0));
					messages.add("All LED set to " + bounds.get(0));
				}
				if (apiName.equals("setLeds"))
				{
					led.setLeds(bounds);
					messages.add("LEDs set");
				}
			}
			catch (Exception e)
			{
				Log.e(tag, "Failed setting LEDs because " + e.getMessage());
				errors.add("Failed setting LEDs because " + e.getMessage());
			}
		}
		return null;
	}
	
	/**
	 * On success returns a text attachment instead of null. The body holds a local-time line, the
	 * device info JSON and the filtered log, in that order.
	 */
	private Response getLogcatFile()
	{
		if (apiName.equals("getLogcatFile"))
		{
			StringBuilder txt = new StringBuilder();
			
			StringBuilder log = new StringBuilder();
			try
			{
				// -d dumps the current buffer and exits, so the read loop below ends. threadtime
				// adds date, time, pid and tid to each line.
				String[] command = {"logcat", "-d", "-v", "threadtime"};
				Process process = Runtime.getRuntime().exec(command);
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null)
				{
					// keep only lines of this app
					if (line.contains(ProcessInfo.pid) || line.contains(service.getPackageName()))
						log.append(line + "\n");
				}
				reader.close();
				process.destroy();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// A read failure still produces a file, with this note in place of the log.
				log.append("Failed to read logcat");
			}
			
			txt.append("Local time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault()).format(new Date()) + "\n");
			try
			{
				// toString(2) indents by two spaces. org.json writes each slash with a backslash
				// before it, and the replace undoes that; a failure here only omits this section.
				txt.append(DeviceInfo.collect(service).toString(2).replace("\\/", "/") + "\n\n");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			txt.append(log.toString() + "\n\n");
			
			String filename = null;
			
			try
			{
				filename = "_logcat_";
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				// The file name uses UTC, while the header line above uses the local zone with its
				// offset.
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				// Colons become a colon-like character and the space becomes an underscore. The
				// result is the model, _logcat_, the timestamp and .log.
				filename = Build.MODEL + filename + format
						.format(new Date()).replace(":", "꞉").replace(" ", "_") + ".log";
				
				InputStream is = new ByteArrayInputStream(txt.toString().getBytes(StandardCharsets.UTF_8));
				Response res = new Response(ResponseStatus.OK, ResponseBuilder.getMimeType(filename), is, -1L);
				if (cookies != null)
					cookies.verifyEmpty();
				// An attachment disposition tells clients to save the body under this file name.
				res.headers.put("content-disposition", "attachment; filename=\"" + filename + "\"");
				return res;
			}
			catch (Exception e)
			{
				Log.e(tag, "Failed to get logcat due to " + e.getMessage());
				errors.add("Failed to get logcat");
			}
		}
		
		return null;
	}
	
	/**
	 * Captures the screen with screencap into a temporary PNG and streams it back. Each step runs
	 * only while the shared errors list is empty, so an error recorded earlier in the request also
	 * skips the capture.
	 */
	private Response getScreenShot()
	{
		File tmp = null;
		
		if (apiName.equals("getScreenShot"))
		{
			try
			{
				tmp = File.createTempFile("screenshot", ".png");
			}
			catch (Exception e)
			{
				Log.e(tag, "Failed to create a temporary file due to " + e.getMessage());
				errors.add("Failed to create a temporary file");
			}
			
			if (errors.isEmpty())
			{
				try
				{
					Process screenshot = Runtime.getRuntime().exec("screencap -p " + tmp.getAbsolutePath());
					// waitFor blocks until screencap ends, so the file is complete before it is
					// read. A nonzero exit code is turned into an exception and recorded.
					screenshot.waitFor();
					if (screenshot.exitValue() != 0)
						throw new IOException("screencap exited with " + screenshot.exitValue());
				}
				catch (Exception e)
				{
					Log.e(tag, "Failed to take screenshot by screencap due to " + e.getMessage());
					errors.add("Failed to take screen shot");
				}
			}
			if (errors.isEmpty())
			{
				try
				{
					String filename = "_screenshot_";
					DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					filename = Build.MODEL + filename + format
							.format(new Date()).replace(":", "꞉").replace(" ", "_") + ".png";
					
					InputStream is = new FileInputStream(tmp);
					// The open stream still reads the file once it is deleted.
					tmp.delete();
					Response res = new Response(ResponseStatus.OK, ResponseBuilder.getMimeType(filename), is, -1L);
					if (cookies != null)
						cookies.verifyEmpty();
					res.headers.put("content-disposition", "attachment; filename=\"" + filename + "\"");
					return res;
				}
				catch (Exception e)
				{
					Log.e(tag, "Failed to send screen shot due to " + e.getMessage());
					errors.add("Failed to send screen shot");
				}
			}
			// Reached only after a failure, since success returns above. It removes any temporary
			// file left behind, and tmp is null if creation failed.
			try
			{
				if (tmp != null && tmp.exists())
					tmp.delete();
			}
			catch (Exception e)
			{
				ErrorLogger.log(e, new StringBuilder("Failed to delete temporary file due to "), tag);
			}
		}
		return null;
	}
	
	private Response wakeup()
	{
		if (apiName.equals("wakeupDevice"))
		{
			// Refuses when the device already reports being interactive.
			boolean interactive = ((PowerManager) service.getApplicationContext().getSystemService(Context.POWER_SERVICE)).isInteractive();
			if (interactive)
			{
				errors.add("Device looks like not sleeping already");
				return null;
			}
			else
			{
				PowerManager pm = (PowerManager) service.getApplicationContext().getSystemService(Context.POWER_SERVICE);
				
				if (!pm.isInteractive())
				{
					// ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken, and
					// ON_AFTER_RELEASE keeps it on for a while afterwards, so the immediate
					// release still leaves the device awake.
					PowerManager.WakeLock w = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "DeviceApi:Wakeup");
					w.acquire(1000L);
					w.release();
				}
				
				// Power state 1 is set after the wake lock and is the counterpart of state 2 in
				// sleep.
				LedDevice.setPowerState(service, 1);
				messages.add("Waking up the device");
			}
		}
		
		return null;
	}
	
	/**
	 * Expects certificate as Base64 of a PKCS12 keystore, and only the certificate under the first
	 * alias listed is read. On success the text is stored through AppUtils and in the
	 * apiCertificate preference, and the HTTP server is asked to restart.
	 */
	private Response installApiCertificate()
	{
		if (apiName.equals("installApiCertificate"))
		{
			SettingsHolder sh = new SettingsHolder(service, 0);
			
			X509Certificate certificateX509 = null;
			Certificate cc = null;
			
			String certBase64 = params.get("certificate");
			
			if (certBase64 != null)
			{
				try
				{
					String pw = "<keystore-password>";
					char[] password = pw.toCharArray();
					
					KeyStore keystore = null;
					// An empty parameter skips loading, leaves cc null and so reports that the
					// certificate could not be read. Bad data or a keystore that will not open
					// throws into the outer catch.
					if (!certBase64.isEmpty())
					{
						byte[] certBuffer = Base64.decode(certBase64, Base64.DEFAULT);
						InputStream certIS = new ByteArrayInputStream(certBuffer);
						keystore = KeyStore.getInstance("PKCS12");
						keystore.load(certIS, password);
						
						Enumeration<String> aliasEnum = keystore.aliases();
						while (aliasEnum.hasMoreElements())
						{
							cc = keystore.getCertificate(aliasEnum.nextElement());
							break;
						}
					}
					
					if (cc == null)
						errors.add("Failed to read certificate");
					else
					{
						// The fingerprint is the hex SHA-256 of the certificate's encoded form. It
						// appears in the log and in the returned message.
						String digest = LedDevice.toHex(MessageDigest.getInstance("SHA-256").digest(cc.getEncoded()));
						Log.i(tag, "SSL CA Fingerprint: " + digest);
						
						// A non-X509 certificate is still installed; only the CN log line is
						// skipped.
						if (cc instanceof X509Certificate)
						{
							certificateX509 = (X509Certificate) cc;
							SslCertificate sslCert = new SslCertificate(certificateX509);
							Log.i(tag, "SSL CN: " + sslCert.getIssuedTo().getCName());
						}
						
						AppUtils.storeCertificate(certBase64);
						
						// the wrapper holds the settings, which hold the shared preferences
						SharedPreferences.Editor editor = ((SharedPreferences) ((SettingsHolder) sh.value).value).edit();
						editor.putString("apiCertificate", certBase64);
						try
						{
							// apply updates the in-memory preferences at once and writes to disk
							// in the background.
							editor.apply();
						}
						catch (Exception e)
						{
							Log.e("t", "Failed to save the setting due to " + e.getMessage());
						}
						
						messages.add("Certificate " + digest + " installed and HTTPs enabled");
						// Sends the restart_http_server action to ForegroundService, so the server
						// restarts with the stored certificate setting.
						Intent restart = new Intent(service, ForegroundService.class);
						restart.setAction("com.synonor.api.action.restart_http_server");
						service.startService(restart);
					}
				}
				catch (Exception e)
				{
					errors.add("Certificate check failed due to " + e.getMessage());
				}
			}
			else
				errors.add("Missing parameter certificate");
		}
		else if (apiName.equals("uninstallApiCertificate"))
		{
			// The inner holder is taken here at once, so sh.value is the SharedPreferences that
			// the install branch reaches through two casts.
			SettingsHolder sh = (SettingsHolder) new SettingsHolder(service, 0).value;
			
			String cert = "";
			try
			{
				cert = ((SharedPreferences) sh.value).getString("apiCertificate", "");
			}
			catch (Exception e)
			{
				// treat an unreadable setting as no certificate
			}
			// With no stored certificate, nothing changes: no restart is sent and neither a
			// message nor an error is added.
			if (!cert.isEmpty())
			{
				SharedPreferences.Editor editor = ((SharedPreferences) sh.value).edit();
				// The key is cleared to an empty string rather than removed, and the isEmpty check
				// above treats that as not installed.
				editor.putString("apiCertificate", "");
				try
				{
					editor.apply();
				}
				catch (Exception e)
				{
					ErrorLogger.log(e, new StringBuilder("Failed to save the setting due to "), "t");
				}
				messages.add("Certificate uninstalled and HTTPs disabled");
				Intent restart = new Intent(service, ForegroundService.class);
				restart.setAction("com.synonor.api.action.restart_http_server");
				service.startService(restart);
			}
		}
		
		return null;
	}
	
	private Response enableDisableWatchdog()
	{
		try
		{
			if (apiName.equals("enableWatchdog"))
			{
				// Writing ctl.start or ctl.stop asks Android init to start or stop the named
				// service, here watchdogd.
				LedDevice.setSystemProperty("ctl.start", "watchdogd");
				messages.add("Enable watchdog");
			}
			if (apiName.equals("disableWatchdog"))
			{
				LedDevice.setSystemProperty("ctl.stop", "watchdogd");
				messages.add("Disable watchdog");
			}
		}
		catch (Exception e)
		{
			Log.e(tag, "Failed to set watchdog due to " + e.getMessage());
			errors.add("Failed to set watchdog due to " + e.getMessage());
		}
		
		return null;
	}
	
	private Response enableDisableTouch()
	{
		try
		{
			// Exceptions from DisplayUtil are recorded as errors carrying their message.
			if (apiName.equals("enableTouchScreen"))
			{
				DisplayUtil.setTouchEnabled(true);
				messages.add("Enable touchscreen");
			}
			if (apiName.equals("disableTouchScreen"))
			{
				DisplayUtil.setTouchEnabled(false);
				messages.add("Disable touchscreen");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			errors.add("Failed to set touch screen mode due to " + e.getMessage());
		}
		
		return null;
	}
	
	private Response showHideSystemBarButtons()
	{
		// Below Android 10, every call under this action records this error, whatever apiName is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			if (apiName.equals("showSystemBarButtons"))
			{
				DisplayUtil.setSystemBarButtons(service, true);
				messages.add("Show system bar buttons");
			}
			else if (apiName.equals("hideSystemBarButtons"))
			{
				DisplayUtil.setSystemBarButtons(service, false);
				messages.add("Hide system bar buttons");
			}
		}
		else
		{
			errors.add("Only available for Android 10+");
		}
		
		return null;
	}
	
	private Response setScreenBacklight()
	{
		// Each direction catches its own failure, so the error text says which switch failed.
		if (apiName.equals("setScreenBacklightOn"))
		{
			try
			{
				DisplayUtil.setScreenBacklight(service, true);
				messages.add("Turn screen backlight on");
			}
			catch (Exception e)
			{
				errors.add("Failed to switch backlight on due to " + e.getMessage());
			}
		}
		else if (apiName.equals("setScreenBacklightOff"))
		{
			try
			{
				DisplayUtil.setScreenBacklight(service, false);
				messages.add("Turn screen backlight off");
			}
			catch (Exception e)
			{
				errors.add("Failed to switch backlight off due to " + e.getMessage());
			}
		}
		
		return null;
	}
	
	private Response setScreenBrightness()
	{
		
		if (apiName.equals("setScreenBrightness"))
		{
			String level = params.get("level");
			if (level != null)
			{
				// The literal auto only switches the mode to automatic and leaves the stored
				// brightness value unchanged.
				if (level.equals("auto"))
				{
					LedDevice.setSettingsInt(service, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
					messages.add("Screen brightness set to auto");
				}
				else
				{
					try
					{
						// Any float from 5 to 100 is accepted, e.g. 37.5. Values outside that
						// range add an error and change nothing.
						float pct = Float.parseFloat(level);
						if (pct < 5 || pct > 100)
							errors.add("Only level in range 5..100% is allowed");
						else
						{
							// Scales the percentage to the device maximum: with a maximum of 255,
							// 50 gives round(127.5) = 128.
							int value = Math.round(pct * DisplayUtil.getMaxScreenBrightness(service) / 100);
							// A computed value of -1 switches to automatic mode instead of writing
							// a value.
							if (value == -1)
								LedDevice.setSettingsInt(service, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
							else
							{
								// Manual mode is written before the value, so the value written
								// next is the brightness in effect.
								LedDevice.setSettingsInt(service, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
								LedDevice.setSettingsInt(service, Settings.System.SCREEN_BRIGHTNESS, value);
							}
							// The message reads the setting back, so it shows what was stored. For
							// example, 128 of 255 reports round(50.2) = 50%, followed by the raw
							// value.
							messages.add("Screen brightness set to "
									+ Math.round(LedDevice.getSettingFloat(service, Settings.System.SCREEN_BRIGHTNESS)
									* 100 / DisplayUtil.getMaxScreenBrightness(service)) + "%"
									+ " (internal: " + LedDevice.getSettingFloat(service, Settings.System.SCREEN_BRIGHTNESS) + ")"
							);
						}
					}
					catch (NumberFormatException nfe)
					{
						errors.add("Parameter level must be a number");
					}
				}
			}
			else
				errors.add("Missing parameter level");
		}
		
		return null;
	}
	
	private Response setDeviceKey()
	{
		if (apiName.equals("setDeviceKey"))
		{
			String deviceKey = params.get("deviceKey");
			
			if (deviceKey != null)
			{
				// Keys shorter than 5 characters are rejected. Longer ones are stored under
				// deviceKey exactly as given.
				if (deviceKey.length() < 5)
					errors.add("Device key must be min 5 chars long");
				else
				{
					SharedPreferences.Editor editor = ((SharedPreferences) ((SettingsHolder) new SettingsHolder(service, 0).value).value).edit();
					editor.putString("deviceKey", deviceKey);
					try
					{
						// A failure caught around apply is only logged, and the message below is
						// still added.
						editor.apply();
					}
					catch (Exception e)
					{
						ErrorLogger.log(e, new StringBuilder("Failed to save the setting due to "), "t");
					}
					messages.add("Device key set");
				}
			}
			else
				errors.add("Missing parameter deviceKey");
		}
		
		return null;
	}
	
	private Response enableDisableRemoteApiCall()
	{
		if (apiName.equals("enableRemoteApiCall"))
		{
			// Both branches write the remoteApiCallEnabled flag. As elsewhere, a failed apply is
			// only logged and the message is still added.
			SharedPreferences.Editor editor = ((SharedPreferences) ((SettingsHolder) new SettingsHolder(service, 0).value).value).edit();
			editor.putBoolean("remoteApiCallEnabled", true);
			try
			{
				editor.apply();
			}
			catch (Exception e)
			{
				ErrorLogger.log(e, new StringBuilder("Failed to save the setting due to "), "t");
			}
			messages.add("Remote API calls enabled");
		}
		else if (apiName.equals("disableRemoteApiCall"))
		{
			SharedPreferences.Editor editor = ((SharedPreferences) ((SettingsHolder) new SettingsHolder(service, 0).value).value).edit();
			editor.putBoolean("remoteApiCallEnabled", false);
			try
			{
				editor.apply();
			}
			catch (Exception e)
			{
				ErrorLogger.log(e, new StringBuilder("Failed to save the setting due to "), "t");
			}
			messages.add("Remote API calls disabled");
		}
		
		return null;
	}
	
	/**
	 * Throws on every call, so action 0 never returns a response; the exception leaves execute to
	 * its caller.
	 */
	private Response crashApp()
	{
		throw new IllegalStateException("Test crash");
	}
	
	/**
	 * Answers 404 with a JSON error body naming the requested apiName.
	 */
	private Response unknownApi()
	{
		return ResponseBuilder.newResponse(ResponseStatus.NOT_FOUND,
									 "application/json",
									 errorResponse("Error", "Unknown API " + apiName)
		);
	}
	
	@Override
	public Response execute()
	{
		// Action 2 and any number not listed here fall through to BaseHandler.execute.
		switch (action)
		{
			case 9:
				return showSystemBars();
			case 15:
				return enableDisableTouch();
			case 11:
				return enableDisableRemoteApiCall();
			case 16:
				return enableDisableWatchdog();
			case 7:
				return installApiCertificate();
			case 6:
				return rebootDevice();
			case 20:
				return wakeup();
			case 17:
				return shutdown();
			case 19:
				return unknownApi();
			case 8:
				return setDeviceKey();
			case 10:
				return setLeds();
			case 18:
				return sleep();
			case 3:
				return getLogcatFile();
			case 4:
				return getScreenShot();
			case 0:
				return crashApp();
			case 14:
				return showHideSystemBarButtons();
			case 13:
				return setScreenBrightness();
			case 12:
				return setScreenBacklight();
			case 1:
				// Only checks that a download with this token exists. An unknown or absent token
				// gets a 404 here, and a known one returns null rather than calling super.execute.
				if (apiName.equals("getDownloadInfo"))
				{
					String token = params.get("downloadToken");
					DownloadTask downloadTask = null;
					for (DownloadTask task : DownloadTask.instances)
					{
						if (task.token.equals(token))
						{
							downloadTask = task;
							break;
						}
					}
					if (downloadTask == null)
						return ResponseBuilder.newResponse(ResponseStatus.NOT_FOUND, "application/json",
													 errorResponse("Error", "Download not found for token " + token));
				}
				return null;
			case 5:
				if (apiName.equals("getInstallInfo"))
				{
					String token = params.get("installToken");
					// Same existence check for install jobs, done through ApkTask.findByKey.
					if (ApkTask.findByKey(token) == null)
						return ResponseBuilder.newResponse(ResponseStatus.NOT_FOUND, "application/json",
													 errorResponse("Error", "Installation not found for token " + token));
				}
				return null;
		}
		return super.execute();
	}
	
	
	/**
	 * Both url and dir are required. The task joins DownloadTask.instances before start so
	 * getDownloadInfo can find it by token; if start throws IllegalStateException, it is removed
	 * again and the message is returned as an error.
	 */
	private String downloadFile()
	{
		String downloadUrl = params.get("url");
		String downloadDir = params.get("dir");
		
		if (downloadUrl != null && downloadDir != null)
		{
			DownloadTask downloader = new DownloadTask(downloadUrl, downloadDir);
			
			DownloadTask.instances.add(downloader);
			
			try
			{
				downloader.start();
				try
				{
					JSONObject json = new JSONObject();
					json.put("status", "OK");
					json.put("statustext", "Starting download...");
					json.put("downloadUrl", downloadUrl);
					json.put("downloadToken", downloader.token);
					// org.json puts a backslash before each slash, and the replace removes it so
					// URLs read plainly.
					return json.toString().replace("\\/", "/");
				}
				catch (Exception e)
				{
					return errorResponse("Error", "Something went wrong: " + e.getMessage());
				}
			}
			catch (IllegalStateException e)
			{
				Log.e(tag, "Failed to start download due to " + e.getMessage());
				DownloadTask.instances.remove(downloader);
				return errorResponse("Error", e.getMessage());
			}
		}
		else
			return errorResponse("Error", "Missing parameters url or dir");
	}
	
	private String getDownloadInfo()
	{
		String token = params.get("downloadToken");
		if (token == null)
			return errorResponse("Error", "Missing parameter downloadToken");
		else
		{
			try
			{
				DownloadTask downloadTask = null;
				// Linear search by token in which the first match wins.
				for (DownloadTask task : DownloadTask.instances)
				{
					if (task.token.equals(token))
					{
						downloadTask = task;
						break;
					}
				}
				
				JSONObject json = new JSONObject();
				json.put("status", "OK");
				json.put("downloadUrl", downloadTask.url);
				json.put("downloadDir", downloadTask.destDir);
				
				String status;
				// States 1 to 5 map to names. Any other state throws, and the catch below turns
				// that into a Something went wrong error.
				switch (downloadTask.state)
				{
					case 1:
						status = "CREATED";
						break;
					case 2:
						status = "CHECKED";
						break;
					case 3:
						status = "PROGRESS";
						break;
					case 4:
						status = "FINISHED";
						break;
					case 5:
						status = "ERROR";
						break;
					default:
						throw new NullPointerException();
				}
				json.put("downloadStatus", status);
				if (downloadTask.state == 5)
				{
					json.put("downloadStatustext", downloadTask.statusText);
				}
				if (downloadTask.state == 3)
				{
					json.put("downloadProgress", downloadTask.progress);
				}
				// The size is added only for states 3 and 4 and only when known, meaning neither 0
				// nor -1; the file path is added in both states.
				if (downloadTask.state == 3 || downloadTask.state == 4)
				{
					if (downloadTask.fileSize != 0 && downloadTask.fileSize != -1)
						json.put("downloadFileSize", downloadTask.fileSize);
					json.put("downloadFilePath", downloadTask.filePath);
				}
				
				return json.toString().replace("\\/", "/");
			}
			catch (Exception e)
			{
				return errorResponse("Error", "Something went wrong: " + e.getMessage());
			}
		}
	}
	
	private String installFile()
	{
		String installFile = params.get("file");
		// Only the exact strings true or 1 enable running after install; anything else, including
		// TRUE, means false.
		boolean runAfterInstall = params.get("runAfterInstall") != null &&
				(params.get("runAfterInstall").equals("true") || params.get("runAfterInstall").equals("1"));
		
		if (installFile != null)
		{
			ApkTask task = new ApkTask(service, installFile, runAfterInstall);
			// Registered before startInstall and removed again if that throws
			// IllegalStateException, as in downloadFile.
			ApkTask.instances.add(task);
			
			try
			{
				task.startInstall();
				try
				{
					JSONObject json = new JSONObject();
					json.put("status", "OK");
					json.put("statustext", "Starting installation...");
					json.put("installFile", installFile);
					json.put("installToken", task.key);
					return json.toString().replace("\\/", "/");
				}
				catch (Exception e)
				{
					return errorResponse("Error", "Something went wrong: " + e.getMessage());
				}
			}
			catch (IllegalStateException e)
			{
				Log.e(tag, "Failed to start install due to " + e.getMessage());
				ApkTask.instances.remove(task);
				return errorResponse("Error", e.getMessage());
			}
		}
		else
			return errorResponse("Error", "Missing parameter file");
	}
	
	private String getInstallInfo()
	{
		String token = params.get("installToken");
		if (token == null)
			return errorResponse("Error", "Missing parameter installToken");
		else
		{
			try
			{
				ApkTask apkTask = ApkTask.findByKey(token);
				
				JSONObject json = new JSONObject();
				json.put("status", "OK");
				json.put("installFile", apkTask.apkPath);
				
				String status;
				// States 1 to 7 map to names, and unknown states throw into the catch below.
				switch (apkTask.state)
				{
					case 1:
						status = "CREATED";
						break;
					case 2:
						status = "CHECKED";
						break;
					case 3:
						status = "READING";
						break;
					case 4:
						status = "INSTALLING";
						break;
					case 5:
						status = "FINISHED";
						break;
					case 6:
						status = "RUN";
						break;
					case 7:
						status = "ERROR";
						break;
					default:
						throw new NullPointerException();
				}
				json.put("installStatus", status);
				if (apkTask.state == 7)
				{
					json.put("installStatustext", apkTask.statusText);
				}
				// packageName is added only for FINISHED or RUN, and only when it is set.
				if (apkTask.state == 5 || apkTask.state == 6)
				{
					if (apkTask.packageName != null)
						json.put("packageName", apkTask.packageName);
				}
				
				return json.toString().replace("\\/", "/");
			}
			catch (Exception e)
			{
				return errorResponse("Error", "Something went wrong: " + e.getMessage());
			}
		}
	}
	
	private String getDeviceInfo()
	{
		String response;
		// Guarded by apiName, so another name under action 2 returns a generic error string
		// instead of device info.
		if (apiName.equals("getDeviceInfo"))
		{
			try
			{
				response = DeviceInfo.collect(service).toString().replace("\\/", "/");
			}
			catch (Exception e)
			{
				response = errorResponse("Error", "Something went wrong: " + e.getMessage());
			}
		}
		else
			response = errorResponse("Error", "Something went wrong");
		
		return response;
	}
	
	@Override
	public String executeAsText()
	{
		// Handles actions 2, 1 and 5 as text. For 1 and 5, an apiName other than the two listed
		// returns null, and all other actions go to BaseHandler.executeAsText.
		switch (action)
		{
			case 2:
				return getDeviceInfo();
			case 1:
				if (apiName.equals("downloadFile"))
					return downloadFile();
				else if (apiName.equals("getDownloadInfo"))
					return getDownloadInfo();
				return null;
			case 5:
				if (apiName.equals("installFile"))
					return installFile();
				else if (apiName.equals("getInstallInfo"))
					return getInstallInfo();
				return null;
		}
		
		return super.executeAsText();
	}
}
