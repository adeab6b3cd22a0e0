/*
 * Carries the outcome of a purchase as an onEndPurchase message: the constructor stores the store
 * and server results, and the base toString adds urlSchemeParameter to the object built here.
 */
package jp.co.vallelor.webview.json;

import org.json.JSONObject;

public class JsonMessageParamOnEndPurchase extends XJsonMessageParam {
    private final int mResponseCode;
    private final JSONObject mAndroidStoreResponse;
    private final String mGameServerResponseData;

    public JsonMessageParamOnEndPurchase(int responseCode, JSONObject androidStoreResponse,
                                         String gameServerResponse, String urlSchemeParameter) {
        super("onEndPurchase", urlSchemeParameter);
        mResponseCode = responseCode;
        mAndroidStoreResponse = androidStoreResponse;
        mGameServerResponseData = gameServerResponse;
    }

    @Override
    protected JSONObject toParamString() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("responseCode", mResponseCode);
            // In org.json, putting a null value removes the key, so a null store or server
            // response is left out of the payload.
            jsonObj.put("androidStoreResponse", mAndroidStoreResponse);
            jsonObj.put("gameServerResponse", mGameServerResponseData);
            return jsonObj;
        }
		catch(Exception e)
		{
			// Any failure yields null, and the base toString then returns null too.
			return null;
		}
    }
}
