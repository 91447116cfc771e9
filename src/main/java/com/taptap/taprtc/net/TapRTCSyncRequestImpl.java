/*
 * Blocking HTTP client for the RTC backend. Each call builds an https GET to host/rtc/v1/<method>
 * with deviceId, provider=GME and the given query parameters, adds the app id and key headers, and
 * returns the body text when the status is 200. initialize stores the app id, key and device id
 * that every later request sends, and acquireRoomToken and transformOpenID reuse the same request
 * path. A call made on the main looper is run on a dedicated handler thread while the caller
 * blocks; on any other thread it runs directly.
 */
package com.taptap.taprtc.net;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.taptap.taprtc.DeviceID;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.UserID;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TapRTCSyncRequestImpl implements TapRTCSyncRequest {
    /**
     * 5000 ms limit on the whole call, covering connect, write and read together.
     */
    private static final long TIMEOUT_MS = 5 * 1000L;
    private final Handler requestHandler;
    private final OkHttpClient httpClient;
    private final String hostUrl;
    private String appId;
    private String appKey;
    private String deviceId;

    public TapRTCSyncRequestImpl(String hostUrl) {
        this.hostUrl = hostUrl;
        this.httpClient = new OkHttpClient.Builder()
                .callTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();

        // Started once per instance; its looper runs every request issued from the main thread,
        // one at a time.
        HandlerThread thread = new HandlerThread("TapRTC Http");
        thread.start();
        this.requestHandler = new Handler(thread.getLooper());
    }

    /**
     * method may contain slashes: addPathSegments turns "room/token" into two segments, giving
     * /rtc/v1/room/token. Extra headers are added after the app id and key.
     */
    private String request(String method, Map<String, String> headers, Map<String, String> params) throws TapNetException {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(this.hostUrl)
                .addPathSegment("rtc")
                .addPathSegment("v1")
                .addPathSegments(method)
                .addQueryParameter("deviceId", this.deviceId)
                .addQueryParameter("provider", "GME");
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request.Builder requestBuilder = new Request.Builder()
                .url(urlBuilder.build())
                .addHeader("X-LC-Id", this.appId)
                .addHeader("X-LC-Key", this.appKey)
                .get();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        final Call call = this.httpClient.newCall(requestBuilder.build());
        final Response[] response = new Response[1];
        // Android forbids network I/O on the main thread, so there the call is posted to the
        // handler thread and the caller waits on the condition. The one-element arrays carry the
        // response or IOException out of the lambda.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ConditionVariable condition = new ConditionVariable();
            IOException[] es = new IOException[1];
            this.requestHandler.post(() -> {
                try {
                    response[0] = call.execute();
                } catch (IOException e) {
                    es[0] = e;
                }
                // Opened after both the success and the IOException path, so block() returns in
                // either case.
                condition.open();
            });
            condition.block();
            if (es[0] != null) {
                throw new TapNetException(es[0]);
            }
        } else {
            try {
                response[0] = call.execute();
            } catch (IOException e) {
                throw new TapNetException(e);
            }
        }

        // Any status other than 200, such as 201 or 404, closes the response and raises
        // TapNetException with its code and message.
        if (response[0].code() != 200) {
            response[0].close();
            throw new TapNetException(response[0].code(), response[0].message());
        }
        try {
            //noinspection ConstantConditions
            return response[0].body().string();
        } catch (Exception e) {
            throw new TapNetException(e);
        }
    }

    @Override
    public JoinRoomResult acquireRoomToken(UserID userId, RoomID roomId, String auth) throws TapNetException {
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId.value());
        map.put("authBuffer", auth);
        map.put("roomId", roomId.value());
        JSONObject object;
        try {
            // For room "r1" this GETs
            // /rtc/v1/room/token?deviceId=…&provider=GME&userId=…&authBuffer=…&roomId=r1. The JSON
            // fields authBuffer and roomId become the token and room id of the result.
            object = new JSONObject(request("room/token", null, map));
        } catch (JSONException e) {
            throw new TapNetException(e);
        }
        try {
            return new JoinRoomResult(
                    object.getString("authBuffer"),
                    object.getString("roomId")
            );
        } catch (JSONException e) {
            throw new TapNetException(e);
        }
    }

    @Override
    public InitResult initialize(String appId, String appKey, UserID userId, DeviceID deviceId) throws TapNetException {
        // Stored before the request so the sdkAppId call itself already carries these headers and
        // the deviceId.
        this.appId = appId;
        this.appKey = appKey;
        this.deviceId = deviceId.value();
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId.value());
        JSONObject object;
        try {
            object = new JSONObject(request("sdkAppId", null, map));
        } catch (JSONException e) {
            throw new TapNetException(e);
        }
        try {
            return new InitResult(
                    object.getString("providerId"),
                    object.getString("userId")
            );
        } catch (JSONException e) {
            throw new TapNetException(e);
        }
    }

    @Override
    public UserID transformOpenID(String openId) throws TapNetException {
        Map<String, String> map = new HashMap<>();
        map.put("userId", openId);
        // The raw response body is taken as the user id, with no JSON parsing.
        return new UserID(request("room/convertUser", null, map));
    }
}
