/*
 * Turns the app's server calls into ApiResult values. Almost every endpoint method either builds a
 * small JSON body or forwards a JSON string from the caller, picks a versioned URL from
 * UrlBuilder, and hands both to request. request adds the session token, locale and app key
 * headers, posts, checks the HTTP status, and unpacks the code/status/msg/data envelope into the
 * result. Only context is kept between calls; the token, app key and region are read from
 * NetConfigStore each time, so a stored change applies to the next call. File uploads take a
 * separate path through postMultipart, which writes a multipart body by hand and returns the first
 * line of the reply as plain text.
 */
package eldano.linkhome.api;

import android.content.Context;
import android.text.TextUtils;

import eldano.linkhome.pair.network.HttpRequest;
import eldano.linkhome.pair.network.NetConfigStore;
import eldano.linkhome.pair.util.HomeUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the server API. All endpoint methods follow a single
 * request/parse pattern:
 * 1. Build the body:   endpoint-specific request/JSON construction.
 * 2. Send:             request(url, body, Class, isList) sends it via HttpRequest.
 * 3. Parse:            request() extracts code/status/msg and the data payload.
 * 4. Return a typed ApiResult: data as a single object or a list of items.
 * <p/>
 * Every method returns an ApiResult<T>. When T is String.class and no list is
 * expected, the raw data string is kept as the data and no JSON parsing occurs.
 */
class ApiClient {
    /**
     * Source of resources and stored settings for every call. The headers read the current locale
     * through it, and NetConfigStore and UrlBuilder take it to look up the token, app key, region
     * and URLs. It is set once in the constructor and is only read by the methods shown.
     */
    Context context;

    /**
     * Milliseconds before connection/read operations time out (30 seconds).
     */
    private int timeoutMs = 30000;

    /**
     * Keeps only the context. No request is sent and no setting is read until an endpoint method
     * runs, so a token stored after construction is still picked up.
     */
    ApiClient(Context context) {
        this.context = context;
    }

    /**
     * send a request to cloud server (with parse result).
     * The common path of all endpoints: send the JSON body, parse and extract the response data.
     *
     * @param url     the full URL to send the request to.
     * @param request the JSON string to send as the request body.
     * @param type    the expected class of the response's data field.
     * @param isList  true if the data field should be parsed as a JSON array (list);
     *                false if it should be parsed as a single object.
     * @param <T>     the expected Java type of the response data.
     * @return ApiResult containing the parsed code/status/msg/data.
     */
    private <T> ApiResult<T> request(String url, String request, Class<T> type, boolean isList) {
        // The result is created first and tagged with the URL, so every exit below returns an
        // object rather than null, the catch path included. Fields not set on a given path keep
        // whatever defaults ApiResult gives them.
        ApiResult<T> result = new ApiResult<T>(url);
        try {
            // Build request: headers (auth token, language, country, app key), timeouts, body.
            HttpRequest httpRequest = new HttpRequest(url);
            // The JSON content type matches the body, which every caller passes as JSON text,
            // either "{}", a caller-built string, or a JSONObject's toString().
            httpRequest.addHeader("Content-type", "application/json; charset=UTF-8");
            // The token is fetched from NetConfigStore on each call rather than held by the
            // client. A token stored after login or refresh is therefore sent on the next request
            // without rebuilding ApiClient.
            httpRequest.addHeader("ws_auth_token", NetConfigStore.getToken(context));
            // The language comes from the device's current configuration locale; for example, a
            // locale of en_US yields "en".
            httpRequest.addHeader("language", context.getResources().getConfiguration().locale.getLanguage());
            // The locale's country, e.g. "US" for en_US, is passed as the default value for the
            // lookup of the stored "region" setting.
            httpRequest.addHeader("country", NetConfigStore.getSetting(context, "region",
                    context.getResources().getConfiguration().locale.getCountry()));
            // The app key is looked up again on every call, just like the token, and is not cached
            // in this class.
            httpRequest.addHeader("appKey", NetConfigStore.getAppKey(context));
            // Both the connect limit and the read limit use timeoutMs, so a stalled server can
            // hold this call for about 30 seconds per phase. If the wait ends in an exception,
            // that exception lands in the catch below.
            httpRequest.setConnectTimeout(timeoutMs);
            httpRequest.setReadTimeout(timeoutMs);
            httpRequest.setBody(request);
            // The hostname verifier is installed before the send so that it governs this
            // connection. The check it applies is defined by HttpRequest.LbcxHostnameVerifier with
            // the argument shown.
            httpRequest.setHostnameVerifier(new HttpRequest.LbcxHostnameVerifier("jini"));

            // Send and read the raw response.
            HttpRequest.HttpResponse response = httpRequest.send(request);

            // Non-200 transport errors are reported immediately with the HTTP status code.
            result.code = response.getStatusCode();
            // Any status other than exactly 200 is treated as a transport failure, including other
            // 2xx values such as 204. code keeps the HTTP status and message gets the response
            // text. The body is not parsed as the JSON envelope, so success and data are not set
            // on this path.
            if (result.code != 200) {
                result.message = response.getText();
                return result;
            }

            // Parse the server's JSON response structure:
            // { "code": int, "status": boolean, "msg": String, "data": Object/Array }
            String content = response.readString();

            // A body that is not a JSON object throws here. The catch below then leaves code at
            // 200 from the HTTP status and puts the parser's message in message; an HTML error
            // page served with status 200 ends this way.
            JSONObject json = new JSONObject(content);
            // From here on, code holds the server's own code from the envelope, overwriting the
            // HTTP status 200 set above. A caller therefore sees a single code field whose meaning
            // depends on which path filled it.
            result.code = json.getInt("code");
            // getBoolean, getString and getInt throw when a key is missing, so an envelope without
            // status, msg or data ends in the catch block. Fields already read are kept there. For
            // example, with data missing, code and success are set, but message is replaced by the
            // exception text.
            result.success = json.getBoolean("status");
            result.message = json.getString("msg");
            // The payload is read as text so that HomeUtils can parse it into the caller's type.
            // The same text is kept unparsed when String.class is requested.
            String data = json.getString("data");
            // When status is false this branch is skipped and the method falls through to the
            // final return. A rejected call thus carries the server's code and msg, but no data or
            // items.
            if (result.success) {
                if (data != null) {
                    // Extract the typed payload.
                    // Special case: when T is String, keep the raw data string as-is.
                    if (isList) {
                        // List mode fills the items only and leaves data unset. Callers that pass
                        // isList true must read the items, not the data.
                        result.setItems(HomeUtils.parseList(data, type));
                        return result;
                    }
                    // String.class skips parsing. With data text "abc" and type String, the
                    // result's data is "abc" itself; with any other class the text goes through
                    // HomeUtils.parseObject. The cast to T holds because type equals String.class
                    // on that branch.
                    result.setData(!type.equals(String.class) ? HomeUtils.parseObject(data, type) : (T) data);
                    return result;
                }
                // Reached only when data is null; success then stands with an explicitly null
                // data.
                result.setData(null);
                return result;
            }
        } catch (Exception ex) {
            // Every Exception inside the try ends here, whether it comes from the network, from
            // parsing or from a helper, so none escapes request to its callers. The exception's
            // message, which may itself be null, becomes the result's message.
            ex.printStackTrace();
            result.message = ex.getMessage();
        }

        // Reached after a caught exception or when status was false. success is not set to true by
        // this method on either path.
        return result;
    }

    /**
     * send a file to cloud server.
     * Uploads a local file via multipart/form-data POST to the upload endpoint.
     *
     * @param path      the local file path to upload.
     * @param strUrlPath the upload endpoint URL.
     * @param token     the authentication token for the request header.
     * @return the first line of the server's response, or null on error.
     */
    private String postMultipart(String path, String strUrlPath, String token) {
        // null is returned whenever anything fails, because the catch below does not assign
        // result.
        String result = null;
        // Fixed boundary text, written both in the Content-Type header and around the single file
        // part. The two must stay identical, or the body cannot be split at the boundary.
        String boundaryStr = "******";
        try {
            URL url = new URL(strUrlPath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            // The token comes from the caller; both callers shown read it from NetConfigStore at
            // call time.
            conn.setRequestProperty("ws_auth_token", token);
            conn.setRequestProperty("appKey", NetConfigStore.getAppKey(context));
            // The boundary declared here is the one that delimits the part written below; changing
            // one without the other breaks the body framing.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundaryStr);

            // Build the multipart body: boundary + content-disposition header + file bytes,
            // then close with the end marker and read the server's response.
            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());

            // Opening delimiter: "--" plus the boundary, then CRLF, as multipart framing requires
            // before each part.
            ds.writeBytes("--" + boundaryStr + "\r\n");
            // The filename is the text after the last '/'; for example, "/sdcard/logs/app.txt"
            // gives "app.txt". A path with no '/' gives lastIndexOf -1, so substring(0) keeps the
            // whole path. writeBytes keeps only the low byte of each char, so non-ASCII names are
            // not written as UTF-8.
            ds.writeBytes("Content-Disposition: form-data; "
                    + "name=\"file\"" + "; filename=\"" + path.substring(path.lastIndexOf("/") + 1)
                    + "\"" + "\r\n");
            // The blank line ends the part headers, and the file bytes start right after it. No
            // Content-Type is given for the part.
            ds.writeBytes("\r\n");

            // An exception while opening or reading the file, such as a missing path, jumps to the
            // catch, and the method returns null.
            FileInputStream fStream = new FileInputStream(path);
            int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];
            int length;
            // Copies the file in 8192-byte chunks and writes only the count read each time, so the
            // last partial chunk adds no padding. A 20000-byte file goes out as 8192 + 8192 +
            // 3616.
            while ((length = fStream.read(buffer)) != -1) {
                ds.write(buffer, 0, length);
            }
            fStream.close();

            // The CRLF after the file bytes belongs to the delimiter that follows, so the file
            // content itself is sent unchanged.
            ds.writeBytes("\r\n");

            // Closing delimiter: the boundary with a trailing "--" marks the end of the only part.
            ds.writeBytes("--" + boundaryStr + "--" + "\r\n");

            // The body is flushed before getInputStream, which completes the request and waits for
            // the server's reply. Reading first would leave buffered bytes unsent.
            ds.flush();
            InputStream is = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "utf-8");
            BufferedReader br = new BufferedReader(isr);
            // Only the first line of the reply is kept. A multi-line body is cut at the first line
            // break, and an empty body gives null.
            result = br.readLine();

            ds.close();
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The text is returned unparsed, so uploads give callers no ApiResult envelope, only a
        // string or null.
        return result;
    }

    /**
     * Call delay save interface
     *
     * @param request: save request
     * @return: the server's result
     */
    <T> ApiResult<T> setDeviceDelay(String request, Class<T> type) {
        // Delay endpoints use the V3 URL base. The caller supplies the whole JSON body, and the
        // data is parsed as a single object.
        return request(UrlBuilder.getV3Url(context, "device/delay/set"), request, type, false);
    }

    /**
     * Call the schedule delete interface to delete the schedule.
     * @param id the schedule's unique identifier.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the delete confirmation.
     */
    <T> ApiResult<T> deleteSchedule(String id, Class<T> type) {
        // The id goes under "_id". If put fails, the exception is only printed, and the request
        // still goes out with "{}" as its body.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request(UrlBuilder.getV1Url(context, "device/schd/del"), jsonObject.toString(), type, false);
    }

    /**
     * Call the interface to check for firmware updates.
     * @param id the device's unique identifier to check the firmware version for.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the firmware version/check result.
     */
    <T> ApiResult<T> checkRomVersion(String id, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same "_id" body shape as deleteSchedule, sent to the V1 firmware version check path and
        // parsed as one object.
        return request(UrlBuilder.getV1Url(context, "device/rom/verCheck"), jsonObject.toString(), type, false);
    }

    /**
     * Call the interface to trigger a firmware upgrade for the given device.
     * @param id the device's unique identifier to upgrade.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the upgrade result.
     */
    <T> ApiResult<T> upgradeFirmware(String id, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Uses the same "_id" body as checkRomVersion but a separate path; this call asks for the
        // upgrade rather than only reporting the version.
        return request(UrlBuilder.getV1Url(context, "device/firmware/upgrade"), jsonObject.toString(), type, false);
    }

    /**
     * Call the interface to update the device's title.
     * @param request JSON body containing the updated device fields.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the update confirmation.
     */
    <T> ApiResult<T> updateDeviceTitle(String request, Class<T> type) {
        // Unlike most device calls here, title updates go to the V2 base. The body is forwarded
        // untouched from the caller.
        return request(UrlBuilder.getV2Url(context, "device/title/update"), request, type, false);
    }

    /**
     * Call the interface to get cumulative power consumption for a device.
     * @param deviceId the device's unique identifier.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the power consumption sum value(s).
     */
    <T> ApiResult<T> getLoadSum(String deviceId, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Only the device id is sent, under "deviceId". The reply is parsed as one object, not
            // as a list.
            jsonObject.put("deviceId", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request(UrlBuilder.getV2Url(context, "device/load/sum"), jsonObject.toString(), type, false);
    }

    /**
     * Call the interface to get monthly power consumption totals for a device.
     * @param request JSON body of the query.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing a list of monthly power consumption data.
     */
    <T> ApiResult<T> getLoadMonthSum(String request, Class<T> type) {
        // isList is true, so the data must be a JSON array, and results arrive in the items, not
        // in data.
        return request(UrlBuilder.getV2Url(context, "device/load/month/sum"), request, type, true);
    }

    /**
     * Call the interface to get daily power consumption for a device.
     * @param request JSON body of the query.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing a list of daily power consumption data.
     */
    <T> ApiResult<T> getLoadMonthDay(String request, Class<T> type) {
        // Same V2 load family as getLoadMonthSum and also list mode; only the endpoint path
        // differs.
        return request(UrlBuilder.getV2Url(context, "device/load/month/day"), request, type, true);
    }

    /**
     * Call the interface to rename a light/bed scene.
     * @param request JSON body with the scene and its new name.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the rename confirmation.
     */
    <T> ApiResult<T> changeLightBedSceneTitle(String request, Class<T> type) {
        // V2 base with a caller-built body. The path string is sent exactly as written.
        return request(UrlBuilder.getV2Url(context, "device/light/bed/sence/title/chg"), request, type, false);
    }

    /**
     * Call the interface to save a multi-control group.
     * @param request JSON body with the group control configuration.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the save confirmation.
     */
    <T> ApiResult<T> saveMultiControl(String request, Class<T> type) {
        // V2 base, single-object parsing. deleteMultiOrLinkage and getMultiOrLinkage with kind 0
        // reach the same multictl family.
        return request(UrlBuilder.getV2Url(context, "device/multictl/save"), request, type, false);
    }

    /**
     * Call the interface to save a linkage rule.
     * @param request JSON body with the linkage configuration.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the save confirmation.
     */
    <T> ApiResult<T> saveLinkage(String request, Class<T> type) {
        // V2 base, single-object parsing. Kind values other than 0 in deleteMultiOrLinkage and
        // getMultiOrLinkage reach the same linkage family.
        return request(UrlBuilder.getV2Url(context, "device/linkage/save"), request, type, false);
    }

    /**
     * Call the interface to joins the specified family.
     *
     * @param id: family's id
     * @return: the server's result
     */
    <T> ApiResult<T> joinFamily(String id, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The family id is sent under "familyId", the same key that listFamily uses.
            jsonObject.put("familyId", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request(UrlBuilder.getV1Url(context, "account/family/join"), jsonObject.toString(), type, false);
    }

    /**
     * Call the interface to list all members of the specified family.
     * @param familyId the family's unique identifier.
     * @param type the expected class of each list item.
     * @param <T> the expected Java type.
     * @return ApiResult containing a list of family members.
     */
    <T> ApiResult<T> listFamily(String familyId, Class<T> type) {
            JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("familyId", familyId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // List mode: each array element is parsed into type and collected into the items.
        return request(UrlBuilder.getV1Url(context, "account/family/list"), jsonObject.toString(), type, true);
    }

    /**
     * Call the interface to delete another member from the family.
     * @param accountId the account ID of the member to be removed from the family.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the deletion confirmation.
     */
    <T> ApiResult<T> deleteOtherFamilyMember(String accountId, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The member to remove goes under "deleteAccId", and no family id is included in the
            // body.
            jsonObject.put("deleteAccId", accountId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request(UrlBuilder.getV1Url(context, "account/family/del/other"), jsonObject.toString(), type, false);
    }

    /**
     * Call the interface to check the app version.
     * Adds the app type and the current time zone ID to the given JSON body.
     * @param request JSON body of the query.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the version check result, or null if the body is not valid JSON.
     */
    <T> ApiResult<T> checkAppVersion(String request, Class<T> type) {
        try {
            // request must be the text of a JSON object. An array or malformed text throws
            // JSONException here, and the method returns null instead of an ApiResult, so callers
            // must check for null.
            JSONObject jsonrequest = new JSONObject(request);
            // These two keys are added after parsing, so any values the caller put under "appType"
            // or "locale" are overwritten.
            jsonrequest.put("appType", "Android");
            // Although the key is "locale", the value is the default time zone's ID, such as
            // "Asia/Tokyo", not a language tag.
            jsonrequest.put("locale", Calendar.getInstance().getTimeZone().getID());
            // The rebuilt object is serialized again, so the server receives the caller's fields
            // plus the two added ones, in JSONObject's own key order.
            return request(UrlBuilder.getV2Url(context, "sys/app/verCheck"), jsonrequest.toString(), type, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    <T> ApiResult<T> setTemperatureUnit(String request, Class<T> type) {
        // The temperature setters all go to the V5 base with a caller-built body and single-object
        // parsing; only the path differs among them.
        return request(UrlBuilder.getV5Url(context, "tempr/unit/set"), request, type, false);
    }

    <T> ApiResult<T> setTemperatureTmp(String request, Class<T> type) {
        // Same V5 pattern as setTemperatureUnit, with the tmp path.
        return request(UrlBuilder.getV5Url(context, "tempr/tmp/set"), request, type, false);
    }

    <T> ApiResult<T> setTemperatureTime(String request, Class<T> type) {
        // Same V5 pattern as setTemperatureUnit, with the time path.
        return request(UrlBuilder.getV5Url(context, "tempr/time/set"), request, type, false);
    }

    <T> ApiResult<T> deleteTemperatureTmp(String request, Class<T> type) {
        // Deletes on the tmp path; the caller's body decides which entry is meant.
        return request(UrlBuilder.getV5Url(context, "tempr/tmp/del"), request, type, false);
    }

    <T> ApiResult<T> deleteTemperatureTime(String request, Class<T> type) {
        // Deletes on the time path; the caller's body decides which entry is meant.
        return request(UrlBuilder.getV5Url(context, "tempr/time/del"), request, type, false);
    }

    <T> ApiResult<T> newTemperaturePred(String request, Class<T> type) {
        // Creation goes to the pred/new path. deleteTemperaturePred and getSysPred instead build
        // their body from an fNo.
        return request(UrlBuilder.getV5Url(context, "tempr/pred/new"), request, type, false);
    }

    <T> ApiResult<T> updateTemperaturePred(String request, Class<T> type) {
        // Updates go to the pred/update path with the caller's body, unchanged.
        return request(UrlBuilder.getV5Url(context, "tempr/pred/update"), request, type, false);
    }

    /**
     * Call the interface to delete a temperature prediction profile.
     * @param fNo the prediction profile's number to delete.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the deletion confirmation, or null on error.
     */
    <T> ApiResult<T> deleteTemperaturePred(int fNo, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            // fNo is written as a JSON number. The catch covers only the work outside request,
            // because request handles its own exceptions.
            jsonObject.put("fNo", fNo);
            return request(UrlBuilder.getV5Url(context, "tempr/pred/del"), jsonObject.toString(), type, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null here means something before the request failed, such as the put or building the
        // URL. Callers must handle both null and an unsuccessful ApiResult.
        return null;
    }

    /**
     * Call the interface to delete a multi-control group or linkage.
     * Kind 0 = multi-control, any other kind = linkage.
     * @param kind 0 for multi-control group, otherwise linkage rule.
     * @param deviceId the device's unique identifier.
     * @param nodeId the node's unique identifier (may be empty).
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the deletion confirmation.
     */
    <T> ApiResult<T> deleteMultiOrLinkage(int kind, String deviceId, String nodeId, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", deviceId);
            // nodeId is included only when it is non-empty. TextUtils.isEmpty treats null and ""
            // alike, so both leave the key out of the body.
            if (!TextUtils.isEmpty(nodeId)) jsonObject.put("nodeId", nodeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only kind 0 selects multi-control; any other value, such as 1 or -1, selects linkage.
        if (kind == 0) {
            return request(UrlBuilder.getV2Url(context, "device/multictl/del"), jsonObject.toString(), type, false);
        } else {
            return request(UrlBuilder.getV2Url(context, "device/linkage/del"), jsonObject.toString(), type, false);
        }
    }

    /**
     * Call the interface to get a multi-control group or linkage.
     * @param kind 0 for multi-control group, otherwise linkage rule.
     * @param deviceId the device's unique identifier.
     * @param nodeId the node's unique identifier (may be empty).
     * @param houseId the family/house's unique identifier.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the group or linkage information.
     */
    <T> ApiResult<T> getMultiOrLinkage(int kind, String deviceId, String nodeId, String houseId, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", deviceId);
            // Same optional nodeId rule as deleteMultiOrLinkage: null or "" leaves the key out.
            if (!TextUtils.isEmpty(nodeId)) jsonObject.put("nodeId", nodeId);
            // houseId is always put. A null houseId still leaves the key out, because
            // JSONObject.put with a null value removes the mapping.
            jsonObject.put("houseId", houseId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is the same for both kinds; kind only chooses between the V2 multictl and
        // linkage get paths.
        if (kind == 0) {
            return request(UrlBuilder.getV2Url(context, "device/multictl/get"), jsonObject.toString(), type, false);
        } else {
            return request(UrlBuilder.getV2Url(context, "device/linkage/get"), jsonObject.toString(), type, false);
        }
    }

    /**
     * Call the interface to list all houses/families.
     * @param type the expected class of each list item.
     * @param <T> the expected Java type.
     * @return ApiResult containing a list of houses.
     */
    <T> ApiResult<T> listHouses(Class<T> type) {
        // The body is an empty JSON object, so the list depends only on what request sends in the
        // headers, such as the token.
        return request(UrlBuilder.getV1Url(context, "house/list"), "{}", type, true);
    }

    /**
     * Call the interface to list temperature prediction profiles.
     * @param type the expected class of each list item.
     * @param isList true to expect a JSON array; false to expect a single object.
     * @param <T> the expected Java type.
     * @return ApiResult containing the temperature prediction profile data.
     */
    <T> ApiResult<T> listTemperaturePred(Class<T> type, boolean isList) {
        // The caller chooses isList. true yields items and false yields a single data object, so
        // the same endpoint can be read either way.
        return request(UrlBuilder.getV5Url(context, "tempr/pred/list"), "{}", type, isList);
    }

    /**
     * Call the interface to list all rooms in a house.
     * @param houseId the house/family's unique identifier.
     * @param type the expected class of each list item.
     * @param <T> the expected Java type.
     * @return ApiResult containing a list of rooms.
     */
    <T> ApiResult<T> listRooms(String houseId, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("houseId", houseId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only the house id is sent. The rooms arrive as items, each parsed into type.
        return request(UrlBuilder.getV1Url(context, "house/room/list"), jsonObject.toString(), type, true);
    }

    /**
     * Call the interface to list temperature alarm history for a device.
     * @param deviceId the device ID.
     * @param type the expected class of each list item.
     * @param isList true to expect a JSON array; false to expect a single object.
     * @param <T> the expected Java type.
     * @return ApiResult containing the alarm history records, or null on error.
     */
    <T> ApiResult<T> listTemperatureAlarmHistory(String deviceId, Class<T> type, boolean isList) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", deviceId);
            // request is called inside the try, so the catch handles only failures from put or
            // from building the URL.
            return request(UrlBuilder.getV5Url(context, "tempr/alarm/hist"), jsonObject.toString(), type, isList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning null rather than an ApiResult, as with deleteTemperaturePred; callers must
        // check for it.
        return null;
    }

    /**
     * Call the interface to list all devices in a specific room.
     * @param houseId the house/family's unique identifier.
     * @param roomId the room's unique identifier.
     * @param type the expected class of each list item.
     * @param <T> the expected Java type.
     * @return ApiResult containing a list of devices in the room.
     */
    <T> ApiResult<T> listRoomDevices(String houseId, String roomId, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("houseId", houseId);
            jsonObject.put("roomId", roomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both ids are sent, under "houseId" and "roomId", and the devices come back as items in
        // list mode.
        return request(UrlBuilder.getV1Url(context, "house/room/device/list"), jsonObject.toString(), type, true);
    }

    /**
     * Call the interface to get a multi-control group.
     * @param deviceId the device's unique identifier.
     * @param nodeId the node's unique identifier (may be empty).
     * @param houseId the family/house's unique identifier.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the group information.
     */
    <T> ApiResult<T> getMultiCtl(String deviceId, String nodeId, String houseId, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", deviceId);
            // Same optional nodeId rule as the multi-control and linkage calls above.
            if (!TextUtils.isEmpty(nodeId)) jsonObject.put("nodeId", nodeId);
            jsonObject.put("houseId", houseId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same body and URL as getMultiOrLinkage with kind 0, so both return the same data shape.
        return request(UrlBuilder.getV2Url(context, "device/multictl/get"), jsonObject.toString(), type, false);
    }

    /**
     * Call the interface to upload a file to the upload server.
     * @param path the local file path to upload.
     * @return the first line of the server's response, or null on error.
     */
    public String uploadFile(String path) {
        // The upload URL and the token are looked up at call time. The result is the raw first
        // line of the reply, or null.
        return postMultipart(path, NetConfigStore.getImageUploadUrl(context), NetConfigStore.getToken(context));
    }

    /**
     * Call the interface to get system temperature prediction data.
     * @param fNo the prediction profile's number.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the system prediction data, or null on error.
     */
    <T> ApiResult<T> getSysPred(int fNo, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fNo", fNo);
            // Same fNo body and null-on-failure contract as deleteTemperaturePred, but on the
            // sys/pred path.
            return request(UrlBuilder.getV5Url(context, "tempr/sys/pred"), jsonObject.toString(), type, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null appears only when something outside request throws; a server-side failure still
        // returns an ApiResult.
        return null;
    }

    <T> ApiResult<T> getPeerList(int kind, String deviceId, String nodeId, String houseId, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", deviceId);
            if (!TextUtils.isEmpty(nodeId)) jsonObject.put("nodeId", nodeId);
            jsonObject.put("houseId", houseId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Kind 0 lists multi-control peers and any other kind lists linkage subs. Both use list
        // mode, so results come back in the items.
        if (kind == 0) {
            return request(UrlBuilder.getV2Url(context, "device/multictl/peer/list"), jsonObject.toString(), type, true);
        } else {
            String url = UrlBuilder.getV2Url(context, "device/linkage/sub/list");
            return request(url, jsonObject.toString(), type, true);
        }
    }

    <T> ApiResult<T> listDevices(Class<T> type) {
        // Empty body and list mode; the devices come back as items.
        return request(UrlBuilder.getV1Url(context, "device/list"), "{}", type, true);
    }

    <T> ApiResult<T> addRoom(String request, Class<T> type) {
        // The caller builds the room body; the reply is parsed as one object.
        return request(UrlBuilder.getV1Url(context, "house/room/add"), request, type, false);
    }

    /**
     * Call the interface to delete a room from a house.
     * @param houseId the house/family's unique identifier.
     * @param roomId the room's unique identifier.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the deletion confirmation.
     */
    <T> ApiResult<T> deleteRoom(String houseId, String roomId, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("houseId", houseId);
            // Here the room id is sent as "_id" next to houseId, while listRoomDevices sends it as
            // "roomId".
            jsonObject.put("_id", roomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request(UrlBuilder.getV1Url(context, "house/room/del"), jsonObject.toString(), type, false);
    }

    /**
     * Call the interface to list all device models from the server.
     * @param type the expected class of each list item.
     * @param <T> the expected Java type.
     * @return ApiResult containing a list of device models.
     */
    <T> ApiResult<T> listDeviceModels(Class<T> type) {
        // An empty body lists every model; the models come back in list mode.
        return request(UrlBuilder.getV1Url(context, "device/model/list"), "{}", type, true);
    }

    /**
     * Call the interface to delete a house/family by ID.
     * @param id the house's unique identifier to delete.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the deletion confirmation.
     */
    <T> ApiResult<T> deleteHouse(String id, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The house id goes under "_id", the same shape as deleteScene and deleteSchedule.
        return request(UrlBuilder.getV1Url(context, "house/del"), jsonObject.toString(), type, false);
    }

    /**
     * Call the interface to get a single scene's details.
     * @param houseId the house/family's unique identifier.
     * @param id the scene's unique identifier.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the scene details.
     */
    <T> ApiResult<T> getScene(String houseId, String id, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_id", id);
            // The scene id goes under "_id" and the house id under "houseId"; listSceneDevices
            // sends the same pair.
            jsonObject.put("houseId", houseId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request(UrlBuilder.getV1Url(context, "scene/get"), jsonObject.toString(), type, false);
    }

    /**
     * Call the interface to create a new family.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the created family details.
     */
    <T> ApiResult<T> addFamily(Class<T> type) {
        // The body is an empty object, so nothing in it names the family.
        return request(UrlBuilder.getV1Url(context, "account/family/add"), "{}", type, false);
    }

    /**
     * Call the interface to add a new house/family.
     * @param request JSON body with the house information.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the created house details.
     */
    <T> ApiResult<T> addHouse(String request, Class<T> type) {
        // The caller builds the body; the created house is parsed as one object.
        return request(UrlBuilder.getV1Url(context, "house/add"), request, type, false);
    }

    /**
     * Call the interface to list all devices in a scene.
     * @param houseId the house/family's unique identifier.
     * @param id the scene's unique identifier.
     * @param type the expected class of each list item.
     * @param <T> the expected Java type.
     * @return ApiResult containing a list of devices in the scene.
     */
    <T> ApiResult<T> listSceneDevices(String houseId, String id, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_id", id);
            jsonObject.put("houseId", houseId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same body as getScene, but on the V2 base and in list mode, so the devices arrive as
        // items.
        return request(UrlBuilder.getV2Url(context, "scene/device/list"), jsonObject.toString(), type, true);
    }

    /**
     * Call the interface to delete the current family.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the deletion confirmation.
     */
    <T> ApiResult<T> deleteFamily(Class<T> type) {
        // Empty body, like addFamily; nothing in the body names the family to delete.
        return request(UrlBuilder.getV1Url(context, "account/family/del"), "{}", type, false);
    }

    /**
     * Call the interface to update a house's information.
     * @param request JSON body with the updated house fields.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the update confirmation.
     */
    <T> ApiResult<T> updateHouse(String request, Class<T> type) {
        // V1 base, with the caller's body forwarded unchanged.
        return request(UrlBuilder.getV1Url(context, "house/update"), request, type, false);
    }

    /**
     * Call the interface to move a device to a different room.
     * @param roomId the target room's unique identifier.
     * @param id the device's unique identifier.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the move confirmation.
     */
    <T> ApiResult<T> moveDevice(String roomId, String id, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_id", id);
            // The device id goes under "_id" and the target room under "roomId".
            jsonObject.put("roomId", roomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request(UrlBuilder.getV1Url(context, "device/move"), jsonObject.toString(), type, false);
    }

    /**
     * Call the interface to update a room's information.
     * @param request JSON body with updated room fields.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the update confirmation.
     */
    <T> ApiResult<T> updateRoom(String request, Class<T> type) {
        // V1 base; the caller's JSON decides which room and which fields change.
        return request(UrlBuilder.getV1Url(context, "house/room/update"), request, type, false);
    }

    /**
     * Call the interface to list all schedules for a device or node.
     * Uses a different URL depending on whether nodeId is specified:
     * - No nodeId: getV1Url device/schd/list
     * - With nodeId: getV2Url device/schd/list
     * @param deviceId the device's unique identifier.
     * @param nodeId the node identifier (may be empty).
     * @param type the expected class of each list item.
     * @param <T> the expected Java type.
     * @return ApiResult containing a list of schedule records.
     */
    <T> ApiResult<T> listSchedules(String deviceId, String nodeId, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", deviceId);
            // nodeId is added only when it is non-empty; this choice is tied to the URL chosen
            // below.
            if (!TextUtils.isEmpty(nodeId)) jsonObject.put("nodeId", nodeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The URL is chosen by the same isEmpty test used for the body. An empty nodeId therefore
        // always pairs the V1 path with a body without nodeId, and a set nodeId pairs the V2 path
        // with a body that includes it.
        String url = TextUtils.isEmpty(nodeId) ? UrlBuilder.getV1Url(context, "device/schd/list")
                : UrlBuilder.getV2Url(context, "device/schd/list");
        return request(url, jsonObject.toString(), type, true);
    }

    /**
     * Call the interface to list all scenes in a house.
     * @param houseId the house/family's unique identifier.
     * @param type the expected class of each list item.
     * @param <T> the expected Java type.
     * @return ApiResult containing a list of scenes.
     */
    <T> ApiResult<T> listScenes(String houseId, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("houseId", houseId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only houseId is sent; the scenes come back as items.
        return request(UrlBuilder.getV1Url(context, "scene/list"), jsonObject.toString(), type, true);
    }

    /**
     * Call the interface to add a new scene.
     * @param request JSON body with the scene configuration.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the created scene details.
     */
    <T> ApiResult<T> addScene(String request, Class<T> type) {
        // The scene body is built by the caller and sent to the V2 base.
        return request(UrlBuilder.getV2Url(context, "scene/add"), request, type, false);
    }

    /**
     * Call the interface to execute a scene.
     * @param id the scene's unique identifier to execute.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the execution confirmation.
     */
    <T> ApiResult<T> runSceneAction(String id, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_id", id);
            // action is fixed at 1; this method offers no way to send another value.
            jsonObject.put("action", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request(UrlBuilder.getV2Url(context, "scene/action"), jsonObject.toString(), type, false);
    }

    /**
     * Call the interface to update a scene's information.
     * @param request JSON body with the scene fields to update.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the update confirmation.
     */
    <T> ApiResult<T> updateScene(String request, Class<T> type) {
        // V2 base, like addScene; the caller's body is sent as is.
        return request(UrlBuilder.getV2Url(context, "scene/update"), request, type, false);
    }

    /**
     * Call the interface to delete a scene.
     * @param id the scene's unique identifier to delete.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the deletion confirmation.
     */
    <T> ApiResult<T> deleteScene(String id, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The delete goes to V1 while add and update use V2; the body is only "_id".
        return request(UrlBuilder.getV1Url(context, "scene/del"), jsonObject.toString(), type, false);
    }

    /**
     * Call the interface to get single device info (from server).
     *
     * @param deviceId the device's unique identifier.
     */
    <T> ApiResult<T> getDevice(String deviceId, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The device id goes under "deviceId", and the reply is read as one object.
        return request(UrlBuilder.getV1Url(context, "device/get"), jsonObject.toString(), type, false);
    }

    /**
     * Call the interface to get a model by its product code (pcode).
     * @param id the model's unique identifier (`_id`).
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the model details.
     */
    <T> ApiResult<T> getModelByPcode(String id, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Sent under "_id" despite the method name; the value is whatever the caller passes as
            // id.
            jsonObject.put("_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request(UrlBuilder.getV1Url(context, "device/model/get/pcode"), jsonObject.toString(), type, false);
    }

    /**
     * Call the interface to list devices that are not in the given room.
     * @param roomId the room's unique identifier.
     * @param type the expected class of each list item.
     * @param <T> the expected Java type.
     * @return ApiResult containing a list of devices.
     */
    <T> ApiResult<T> listUnassignedDevices(String roomId, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("roomId", roomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only the room id is sent, and the devices come back as items in list mode.
        return request(UrlBuilder.getV1Url(context, "house/room/notdevice/list"), jsonObject.toString(), type, true);
    }

    /**
     * Call the interface to bind a secondary device.
     * @param request JSON body with the secondary device's binding parameters.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the binding confirmation.
     */
    <T> ApiResult<T> bindSecDevice(String request, Class<T> type) {
        // Binding uses the V5 base, while updateSecDevice and deleteSecDevice use V1.
        return request(UrlBuilder.getV5Url(context, "device/sec/sdk/bind"), request, type, false);
    }

    /**
     * Call the interface to update a secondary device's configuration.
     * @param request JSON body with the updated secondary device fields.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the update confirmation.
     */
    <T> ApiResult<T> updateSecDevice(String request, Class<T> type) {
        // V1 base with the caller's body; the reply is parsed as one object.
        return request(UrlBuilder.getV1Url(context, "device/sec/update"), request, type, false);
    }

    /**
     * Call the interface to delete a secondary device.
     * @param id the secondary device's unique identifier to delete.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the deletion confirmation.
     */
    <T> ApiResult<T> deleteSecDevice(String id, Class<T> type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The secondary device id goes under "_id".
        return request(UrlBuilder.getV1Url(context, "device/sec/del"), jsonObject.toString(), type, false);
    }

    /**
     * Call the interface to add a one-time schedule (getV1Url endpoint).
     * @param request JSON body with the schedule.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the created schedule details.
     */
    <T> ApiResult<T> addSingleSchedule(String request, Class<T> type) {
        // Schedule add and update come in pairs. The plain method uses the V1 base and the Alt
        // method the V2 base, with identical bodies and parsing.
        return request(UrlBuilder.getV1Url(context, "device/schd/single/add"), request, type, false);
    }

    /**
     * Call the interface to add a one-time schedule (getV2Url endpoint).
     * @param request JSON body with the schedule.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the created schedule details.
     */
    <T> ApiResult<T> addSingleScheduleAlt(String request, Class<T> type) {
        // The V2 twin of addSingleSchedule. listSchedules picks V2 when a nodeId is set, which
        // suggests pairing these by whether a nodeId is present.
        return request(UrlBuilder.getV2Url(context, "device/schd/single/add"), request, type, false);
    }

    /**
     * Call the interface to add a periodic schedule (getV1Url endpoint).
     * @param request JSON body with the schedule.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the created schedule details.
     */
    <T> ApiResult<T> addPeriodSchedule(String request, Class<T> type) {
        // The V1 periodic add; the body is supplied whole by the caller.
        return request(UrlBuilder.getV1Url(context, "device/schd/period/add"), request, type, false);
    }

    /**
     * Call the interface to add a periodic schedule (getV2Url endpoint).
     * @param request JSON body with the schedule.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the created schedule details.
     */
    <T> ApiResult<T> addPeriodScheduleAlt(String request, Class<T> type) {
        // The V2 twin of addPeriodSchedule.
        return request(UrlBuilder.getV2Url(context, "device/schd/period/add"), request, type, false);
    }

    /**
     * Call the interface to update a one-time schedule (getV1Url endpoint).
     * @param request JSON body with the updated schedule.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the update confirmation.
     */
    <T> ApiResult<T> updateSingleSchedule(String request, Class<T> type) {
        // The V1 single-schedule update.
        return request(UrlBuilder.getV1Url(context, "device/schd/single/update"), request, type, false);
    }

    /**
     * Call the interface to update a one-time schedule (getV2Url endpoint).
     * @param request JSON body with the updated schedule.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the update confirmation.
     */
    <T> ApiResult<T> updateSingleScheduleAlt(String request, Class<T> type) {
        // The V2 twin of updateSingleSchedule.
        return request(UrlBuilder.getV2Url(context, "device/schd/single/update"), request, type, false);
    }

    /**
     * Call the interface to update a periodic schedule (getV1Url endpoint).
     * @param request JSON body with the updated schedule.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the update confirmation.
     */
    <T> ApiResult<T> updatePeriodSchedule(String request, Class<T> type) {
        // The V1 periodic update.
        return request(UrlBuilder.getV1Url(context, "device/schd/period/update"), request, type, false);
    }

    /**
     * Call the interface to update a periodic schedule (getV2Url endpoint).
     * @param request JSON body with the updated schedule.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the update confirmation.
     */
    <T> ApiResult<T> updatePeriodScheduleAlt(String request, Class<T> type) {
        // The V2 twin of updatePeriodSchedule.
        return request(UrlBuilder.getV2Url(context, "device/schd/period/update"), request, type, false);
    }

    /**
     * Call the interface to delete a device delay timer.
     * @param request JSON body of the delete request.
     * @param type the expected class of the response's data field.
     * @param <T> the expected Java type.
     * @return ApiResult containing the deletion confirmation.
     */
    <T> ApiResult<T> deleteDeviceDelay(String request, Class<T> type) {
        // Shares the V3 base with setDeviceDelay; the caller's body identifies what to delete.
        return request(UrlBuilder.getV3Url(context, "device/delay/del"), request, type, false);
    }

    /**
     * Log in; the reply carries the account with its session token.
     */
    <T> ApiResult<T> login(String account, String password, Class<T> type) {
        // The account goes under "mobile", and the value 2 under "platform" is sent as a number;
        // jsonOf takes keys and values in alternating order. request still adds whatever token is
        // stored at this moment as a header.
        return request(UrlBuilder.getV1Url(context, "sec/login"),
                HomeUtils.jsonOf("mobile", account, "password", password, "platform", 2), type, false);
    }

    /**
     * A new token for this session; the old one expires.
     */
    <T> ApiResult<T> refreshToken(Class<T> type) {
        // The body is empty; the current token travels in the ws_auth_token header that request
        // adds.
        return request(UrlBuilder.getV1Url(context, "sec/token/refresh"), "{}", type, false);
    }

    <T> ApiResult<T> getSchedule(String id, Class<T> type) {
        // The schedule id goes under "_id"; the reply is parsed as one object.
        return request(UrlBuilder.getV1Url(context, "device/schd/get"), HomeUtils.jsonOf("_id", id), type, false);
    }

    <T> ApiResult<T> getHouse(String id, Class<T> type) {
        // The house id goes under "_id", the same shape as deleteHouse.
        return request(UrlBuilder.getV1Url(context, "house/get"), HomeUtils.jsonOf("_id", id), type, false);
    }

    <T> ApiResult<T> addFamilyMember(String houseId, String account, Class<T> type) {
        // The account to add is sent alongside the house id, under "account".
        return request(UrlBuilder.getV1Url(context, "account/family/add/other"), HomeUtils.jsonOf("houseId", houseId,
                "account", account), type, false);
    }

    <T> ApiResult<T> shareDevice(String deviceId, String account, Class<T> type) {
        // The device id and the account to share with are sent together.
        return request(UrlBuilder.getV1Url(context, "device/share/add"), HomeUtils.jsonOf("deviceId", deviceId,
                "account", account), type, false);
    }

    <T> ApiResult<T> listShares(String deviceId, Class<T> type) {
        // Read in single-object mode, so type must describe the whole data payload; pass
        // String.class to get the raw text.
        return request(UrlBuilder.getV1Url(context, "device/share/list"),
                HomeUtils.jsonOf("deviceId", deviceId), type, false);
    }

    <T> ApiResult<T> deleteShare(String id, Class<T> type) {
        // The share's own id goes under "_id", not the device id.
        return request(UrlBuilder.getV1Url(context, "device/share/del"), HomeUtils.jsonOf("_id", id), type, false);
    }

    /**
     * Messages of one type, or of all types when the type is empty.
     */
    <T> ApiResult<T> listMessages(String messageType, Class<T> type) {
        // An empty or null messageType is turned into null before it reaches jsonOf; any other
        // value is sent as given.
        return request(UrlBuilder.getV1Url(context, "msg/list"),
                HomeUtils.jsonOf("type", TextUtils.isEmpty(messageType) ? null : messageType), type, false);
    }

    <T> ApiResult<T> deleteMessage(String id, Class<T> type) {
        // The message id goes under "_id".
        return request(UrlBuilder.getV1Url(context, "msg/del"), HomeUtils.jsonOf("_id", id), type, false);
    }

    <T> ApiResult<T> deleteTemperatureAlarms(String deviceId, Class<T> type) {
        // V5 base. Only the device id is sent, so the body names no single alarm.
        return request(UrlBuilder.getV5Url(context, "tempr/alarm/del"),
                HomeUtils.jsonOf("deviceId", deviceId), type, false);
    }

    <T> ApiResult<T> listDeviceLogs(String deviceId, Class<T> type) {
        // Single-object mode like listShares, so type must match the whole payload.
        return request(UrlBuilder.getV1Url(context, "device/log/list"),
                HomeUtils.jsonOf("deviceId", deviceId), type, false);
    }

    <T> ApiResult<T> getLoadYearSum(String deviceId, Class<T> type) {
        // Unlike getLoadSum, which takes the same deviceId body, this call uses list mode, so
        // results arrive in the items.
        return request(UrlBuilder.getV2Url(context, "device/load/year/sum"),
                HomeUtils.jsonOf("deviceId", deviceId), type, true);
    }

    <T> ApiResult<T> listLeakages(String deviceId, Class<T> type) {
        // Single-object parsing on the V2 base; pass String.class to keep the raw payload text.
        return request(UrlBuilder.getV2Url(context, "device/leakage/list"),
                HomeUtils.jsonOf("deviceId", deviceId), type, false);
    }

    /**
     * Uploads a log file to the resource server, as uploadFile does an image.
     */
    String uploadLog(String path) {
        // Same multipart path as uploadFile, with the URL taken from NetConfigStore's log setting.
        // It returns the raw first line or null.
        return postMultipart(path, NetConfigStore.getLogUploadUrl(context), NetConfigStore.getToken(context));
    }

    <T> ApiResult<T> listFeedback(String feedbackType, Class<T> type) {
        // feedbackType is passed through as given, without the empty-to-null step that
        // listMessages applies.
        return request(UrlBuilder.getV1Url(context, "sys/feedback/list"),
                HomeUtils.jsonOf("type", feedbackType), type, false);
    }
}
