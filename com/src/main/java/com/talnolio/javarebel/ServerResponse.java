/*
 * Reads a license server's JSON answer into public fields. Each public constructor parses the body
 * once and hands the JSONObject to a private constructor. The subclasses pass that same object up
 * to ServerResponse and then read their own keys from it.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A license server's answer, read from its JSON body. A body that is no JSON object throws
 * org.json.JSONException.
 */
public class ServerResponse {
  public final String resultCode;
  public final String resultMessage;
  public final String protocolVersion;
  public final String signature;
  public final String randomness;

  public ServerResponse(String body) {
    this(new JSONObject(body));
  }

  private ServerResponse(JSONObject json) {
    // optString with a null default gives null for a missing key, so callers test each field for
    // null.
    resultCode = json.optString("resultCode", null);
    resultMessage = json.optString("resultMessage", null);
    protocolVersion = json.optString("protocolVersion", null);
    signature = json.optString("signature", null);
    randomness = json.optString("randomness", null);
  }

  public static class StatusResponse extends ServerResponse {
    public StatusResponse(String body) {
      super(body);
    }
  }

  public static class FailoverResponse extends ServerResponse {
    public final String failoverUrl;

    public FailoverResponse(String body) {
      // Going through the private constructor lets super and this class read one parsed object;
      // calling super(body) instead would leave this class no JSONObject to read failoverUrl from.
      this(new JSONObject(body));
    }

    private FailoverResponse(JSONObject json) {
      super(json);
      failoverUrl = json.optString("failoverUrl", null);
    }
  }

  public static class LeaseResponse extends ServerResponse {
    public final String leaseId;
    public final Integer seatType;
    public final String registeredTo;
    public final String orderId;
    public final String serverVersion;
    public final String serverGuid;
    /**
     * Always a list, which stays empty when "zeroIds" is missing or is not an array.
     */
    public final List<String> zeroIds = new ArrayList<>();
    public final Long validFrom;
    public final Long validUntil;

    public LeaseResponse(String body) {
      this(new JSONObject(body));
    }

    private LeaseResponse(JSONObject json) {
      super(json);
      leaseId = json.optString("id", null);
      // isNull is true for a missing key and for JSON null, so both give null; any other value
      // goes to getInt, which throws JSONException when it cannot read a number.
      seatType = json.isNull("seatType") ? null : json.getInt("seatType");
      registeredTo = json.optString("company", null);
      orderId = json.optString("orderId", null);
      serverVersion = json.optString("serverVersion", null);
      serverGuid = json.optString("serverGuid", null);
      JSONArray ids = json.optJSONArray("zeroIds");
      // optJSONArray gives null for a missing or non-array value, and the ids != null test then
      // ends the loop before any read.
      for (int i = 0; ids != null && i < ids.length(); i++) {
        zeroIds.add(ids.getString(i));
      }
      // Read like seatType: missing or null gives null, and anything else must read as a number.
      validFrom = json.isNull("validFrom") ? null : json.getLong("validFrom");
      validUntil = json.isNull("validUntil") ? null : json.getLong("validUntil");
    }
  }
}
