// Stand-in for the platform SDK's HTTP response handler (not served): a non-null Result answers
// the response, null leaves it to the parser's mapper.
package com.taptap.sdk.kit.internal.http.hanlder;

import com.taptap.sdk.kit.internal.bean.TapHttpResponse;

import kotlin.Result;
import kotlinx.serialization.json.JsonObject;

public interface ITapHttpResponseHandler<T> {
    Result<T> handleResponse(TapHttpResponse<JsonObject> response);
}
