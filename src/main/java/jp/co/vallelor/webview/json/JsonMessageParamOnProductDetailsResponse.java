/*
 * Reports a product-details query as an onProductDetailsResponse message. It keeps the response
 * code, the store's raw response and the SKU list. When serialized, it turns each SKU into text
 * and bundles all three into one object, and the base toString adds urlSchemeParameter to that
 * object.
 */
package jp.co.vallelor.webview.json;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JsonMessageParamOnProductDetailsResponse extends XJsonMessageParam {
    private final int mResponseCode;
    private final List<SkuDetails> mProductDetailList;
    private final JSONObject mAndroidStoreResponse;

    public JsonMessageParamOnProductDetailsResponse(int responseCode,
                                                    JSONObject androidStoreResponse,
                                                    List<SkuDetails> productDetailList,
                                                    String urlSchemeParameter) {
        super("onProductDetailsResponse", urlSchemeParameter);
        mResponseCode = responseCode;
        mAndroidStoreResponse = androidStoreResponse;
        mProductDetailList = productDetailList;
    }

    @Override
    protected JSONObject toParamString() {
        // A null product list still produces an empty list under productDetailList rather than a
        // missing key.
        final List<String> productDetailStringList = new ArrayList<>();

        if (mProductDetailList != null) {
            for (final SkuDetails skuDetails : mProductDetailList) {
                // Strips the leading "SkuDetails: " label from each SKU's text; the pattern holds
                // no regex metacharacters, so replaceFirst matches it literally.
                final String productDetailString = skuDetails.toString().replaceFirst("SkuDetails: ", "");
                productDetailStringList.add(productDetailString);
            }
        }

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("responseCode", mResponseCode);
            jsonObj.put("androidStoreResponse", mAndroidStoreResponse);
            jsonObj.put("productDetailList", productDetailStringList);
            return jsonObj;
        }
		catch(Exception e)
		{
			return null;
		}
    }
}
