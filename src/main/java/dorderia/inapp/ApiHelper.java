/*
 * Static helpers for HTTPS calls and device reporting. getJson and postJson prefix an endpoint
 * path with a base URL built from the stored munchkinId, then call initTls to set the process-wide
 * TLS socket factory. They prepare the connection through DeviceUtils, run it with sendRequest and
 * turn the body into a JSONObject with parseResponse, mapping failures to MktoException.
 * registerFcm stores sender ids and a channel name, creating a notification channel on newer API
 * levels. captureDeviceState assembles a JSON description of device, screen, software, network and
 * last known location.
 */
package dorderia.inapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dorderia.Dorderia;
import com.dorderia.errors.MktoException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import com.dorderia.util.DeviceUtils;
import com.dorderia.util.HttpResponse;
import com.dorderia.util.RequestMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper {
    /**
     * Six layout choices; InAppDialogFragment switches on a message's value to pick the matching
     * renderer.
     */
    public enum LayoutType {
        LAYOUT_1,
        LAYOUT_2,
        LAYOUT_3,
        LAYOUT_4,
        LAYOUT_5,
        LAYOUT_6;
    }

    /**
     * Formats the munchkinId preference as the subdomain of a fixed HTTPS host. The result has no
     * trailing slash, so endpoint paths appended by getJson and postJson need their own leading
     * slash. A null or empty preference throws before any network work starts.
     */
    public static String buildBaseUrl(Context context) throws MktoException {
        String munchkinId = DeviceUtils.getStringPref(context, "mkto.munchkinid");
        if (!TextUtils.isEmpty(munchkinId)) {
            return String.format("https://%s.mktomma.com", new Object[]{munchkinId});
        }
        throw new MktoException("Invalid munchkinId or endpoint");
    }

    /**
     * Masks screenLayout down to its size bits. Small, normal and large count as a phone, and
     * xlarge as a tablet. An undefined size leaves "unknown".
     */
    public static String getDeviceType(Configuration configuration) {
        String deviceType = "unknown";
        switch (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                deviceType = "android_phone";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                deviceType = "android_tablet";
                break;
        }
        return deviceType;
    }

    /**
     * Configures and runs one request on a connection the caller opened, returning the status code
     * and the body. The connection is disconnected in the finally block whatever happens, and
     * IOExceptions propagate to the caller.
     */
    public static HttpResponse sendRequest(HttpURLConnection cn, RequestMethod verb, String data) throws IOException {
        HttpResponse response = new HttpResponse();
        try {
            cn.setReadTimeout(Dorderia.getNetworkTimeout());
            cn.setConnectTimeout(Dorderia.getNetworkTimeout());
            cn.setRequestProperty("User-Agent", "DorderiaSDK 0.8.4");
            cn.setDoInput(true);
            switch (verb) {
                case GET:
                    cn.setRequestMethod("GET");
                    // A GET sends no body, so this Content-Type only labels the request.
                    cn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    break;
                case PLANE_POST:
                    cn.setRequestMethod("POST");
                    cn.setDoOutput(true);
                    cn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    cn.setRequestProperty("Accept-Charset", "utf-8");
                    break;
                case FORM_POST:
                    cn.setRequestMethod("POST");
                    cn.setDoOutput(true);
                    cn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    cn.setRequestProperty("Accept-Charset", "utf-8");
                    break;
            }
            // A body is written only for the two POST kinds, and only when it is non-empty; data
            // passed with GET is ignored. getBytes uses the platform default charset, which on
            // Android is UTF-8, matching the declared charset.
            if ((verb == RequestMethod.PLANE_POST || verb == RequestMethod.FORM_POST) && !TextUtils.isEmpty(data)) {
                BufferedOutputStream out = new BufferedOutputStream(new BufferedOutputStream(cn.getOutputStream()));
                out.write(data.getBytes());
                out.flush();
            }
            cn.connect();
            // For a status of 400 or above, getInputStream throws an IOException, so such
            // responses end in an exception rather than a body.
            response.statusCode = cn.getResponseCode();
            BufferedInputStream in = new BufferedInputStream(cn.getInputStream());
            StringBuilder result = new StringBuilder("");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            // readLine strips line terminators, so a multi-line body is joined without newlines.
            // This does not change how the JSON parses.
            while (true) {
                    String line = reader.readLine();
                    if(line != null) {
                        result.append(line);
                    } else {
                        break;
                    }
            }
            reader.close();
            response.body = result.toString();
        } finally {
            cn.disconnect();
        }
        return response;
    }

    /**
     * Accepts only a JSON object whose success field is true. Otherwise error_message becomes the
     * exception text, e.g. {"success":false,"error_message":"x"} throws MktoException("x"), and a
     * missing message gives "unknown error". MktoException is caught and rethrown first, so the
     * generic catch below cannot replace its message.
     */
    public static JSONObject parseResponse(String result) throws MktoException {

        try {
            JSONObject json = new JSONObject(result);
            if (json.optBoolean("success", false)) {
                return json;
            }
            if (json.has("error_message")) {
                throw new MktoException(json.getString("error_message"));
            }
            throw new MktoException("unknown error");
        } catch (MktoException e) {
            throw e;
        } catch (JSONException e) {
            throw new MktoException("JSONException");
        } catch (Exception e) {
            throw new MktoException("Internal error occurred.");
        }
    }

    /**
     * Sends a GET to the endpoint path and returns the parsed JSON. A 304 short-circuits to a
     * synthetic {"success":true} with no etag. A normal success gets the response ETag header
     * copied into the result under "etag".
     */
    public static JSONObject getJson(String endpoint, Context context) throws MktoException {

        if (TextUtils.isEmpty(endpoint)) {
            throw new MktoException("Invalid munchkinId or endpoint");
        } else {
            endpoint = buildBaseUrl(context) + endpoint;
        }
        try {
            // Runs on every request, replacing the default socket factory for every
            // HttpsURLConnection in the process each time.
            initTls();
            HttpsURLConnection cn = null;
            try {
                cn = (HttpsURLConnection) new URL(endpoint).openConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
            DeviceUtils.prepareConnection(context, true, cn);
            HttpResponse response = sendRequest(cn, RequestMethod.GET, null);
            // Not modified: report success without parsing a body
            if (response.statusCode != 0 &&
                    response.statusCode == 304) {
                JSONObject json = new JSONObject();
                try {
                    json.put("success", true);
                    return json;
                } catch (JSONException e) {
                    e.getMessage();
                    throw new MktoException("Internal error occurred");
                }
            }
            // Reached only for responses whose body could be read; parseResponse throws unless
            // success is true.
            JSONObject json = parseResponse(response.body);
            try {
                String etag = cn.getHeaderField("ETag");
                if (etag != null) {
                    json.put("etag", etag);
                }
                return json;
            } catch (Exception e) {
                throw new MktoException("Internal error occurred");
            }
        } catch (IOException e) {
            throw new MktoException("IOException");
        }
    }

    /**
     * Follows the same flow as getJson but sends a text/plain POST, with no ETag handling and no
     * 304 shortcut. An empty body is rejected up front with the same message as an empty endpoint.
     */
    public static JSONObject postJson(String endpoint, String body, Context context) throws MktoException {
        if (TextUtils.isEmpty(body) || TextUtils.isEmpty(endpoint)) {
            throw new MktoException("Invalid munchkinId or endpoint");
        } else {
            endpoint = buildBaseUrl(context) + endpoint;
        }
        try {
            initTls();
            HttpsURLConnection cn = null;
            try {
                cn = (HttpsURLConnection) new URL(endpoint).openConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
            DeviceUtils.prepareConnection(context, true, cn);
            HttpResponse response = sendRequest(cn, RequestMethod.PLANE_POST, body);
            return parseResponse(response.body);
        } catch (IOException e) {
            throw new MktoException("IOException");
        }
    }

    /**
     * Exceptions here are only printed, so if the protocol is unavailable the previous default
     * factory stays in place and requests use it.
     */
    public static void initTls() {
        try {
            // Installs a process-wide socket factory, preferring TLS 1.3 where available
            SSLContext sc;
            // An SDK_INT above P means API 29 or later.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                sc = SSLContext.getInstance("TLSv1.3");
            } else {
                sc = SSLContext.getInstance("TLSv1.2");
            }
            // Null key and trust managers make the context use the platform defaults.
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Joins the sender ids with commas, e.g. ("a","b") becomes "a,b", and stores them together
     * with the channel name. With no ids or a null context it only logs an error.
     */
    public static void registerFcm(Context context, String channelName, String... senderId) {
        String strSenderId = null;
        if (senderId.length != 0) {
            StringBuilder strSenderIdBuilder = new StringBuilder(senderId[0]);
            for (int i = 1; i < senderId.length; i++) {
                strSenderIdBuilder.append(',').append(senderId[i]);
            }
            strSenderId = strSenderIdBuilder.toString();
        }
        if(context != null && !TextUtils.isEmpty(strSenderId)) {
            try {
                // A null or empty name falls back to "MKTO", and that fallback is also the value
                // stored below.
                if (TextUtils.isEmpty(channelName))
                    channelName = "MKTO";

                // Notification channels exist only from API 26, so older devices skip straight to
                // storing the prefs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel id is fixed as "default". Creating a channel whose id already
                    // exists only updates its name and description.
                    NotificationChannel mChannel = new NotificationChannel("default", channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    mChannel.setDescription("Dorderia notification ");
                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (mNotificationManager != null) {
                        mNotificationManager.createNotificationChannel(mChannel);
                    }
                }
                DeviceUtils.putStringPref(context, "mkto.sender_id", strSenderId);
                DeviceUtils.putStringPref(context, "mkto.channel_name", channelName);
            } catch (Exception e) {
                Log.e("MKTO", "Failed to start FCM registration " + e.getMessage());
            }
        } else {
            Log.e("MKTO", "Failed to start FCM registration ");
        }
    }

    /**
     * Builds a best-effort snapshot. A null context yields an empty object, and a failure partway
     * returns the keys added so far instead of throwing.
     */
    public static JSONObject captureDeviceState(Context context) {

        JSONObject deviceObject = new JSONObject();
        if(context != null) {
            try {
                Resources rs = context.getResources();
                deviceObject.put("manufacturer", Build.MANUFACTURER);
                deviceObject.put("model", Build.MODEL);

                JSONObject hardwareInfo = new JSONObject();
                JSONObject screenInfo = new JSONObject();
                Configuration configuration = rs.getConfiguration();
                // Stores the raw size bucket here, while device_type collapses it, e.g. a large
                // screen gives screen-size "large" with device_type "android_phone".
                switch (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        screenInfo.put("screen-size", "small");
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        screenInfo.put("screen-size", "normal");
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        screenInfo.put("screen-size", "large");
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        screenInfo.put("screen-size", "xlarge");
                        break;
                    default:
                        screenInfo.put("screen-size", "");
                        break;
                }
                screenInfo.put("device_type", getDeviceType(configuration));
                hardwareInfo.put("screen", screenInfo);
                deviceObject.put("hardware", hardwareInfo);

                deviceObject.put("software", DeviceUtils.getSoftwareInfo());

                deviceObject.put("network_info", DeviceUtils.getNetworkInfo(context));

                Location location = null;
                JSONObject geoInfo = new JSONObject();

                try {
                    // Either location permission is enough because only the network provider is
                    // queried. getLastKnownLocation returns a cached fix, which may be null.
                    if ((DeviceUtils.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION") || DeviceUtils.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION"))) {
                        try {
                            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        } catch (Exception e) {
                            Log.e("MKTO", "Failed to get location");
                        }
                    }

                    if(location != null) {
                        geoInfo.put("latitude", location.getLatitude());
                        geoInfo.put("longitude", location.getLongitude());
                    } else {
                        // JSONObject.put with a null value removes the key, so with no fix or a
                        // failure the "location" key is simply absent.
                        geoInfo = null;
                    }
                } catch (Exception e) {
                    Log.e("MKTO", "Error getting location");
                    geoInfo = null;
                }

                deviceObject.put("location", geoInfo);

                // Reports the stored new-user flag, or false when it was never set.
                deviceObject.put("new_install", DeviceUtils.getBooleanPref(context, "mkto.newuser", false));
            }catch (Exception e) {
                Log.w("MKTO", "Failed to capture device state");
            }
        }

        return deviceObject;
    }
}
