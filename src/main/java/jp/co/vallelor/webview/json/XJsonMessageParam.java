/*
 * Base for the messages: each subclass supplies its payload object, and toString adds
 * urlSchemeParameter and puts the quoted method name in front.
 */
package jp.co.vallelor.webview.json;

import org.json.JSONObject;

public abstract class XJsonMessageParam {
	private final String mMethodName;
	private final String mUrlSchemeParameter;

	public XJsonMessageParam(String methodName, String urlSchemeParameter) {
		mMethodName = methodName;
		mUrlSchemeParameter = urlSchemeParameter;
	}

	protected abstract JSONObject toParamString();

	@Override
	public String toString() {
		JSONObject paramJsonObj = toParamString();
		try {
			// A null payload makes this put throw, and the catch returns null.
			paramJsonObj.put("urlSchemeParameter", mUrlSchemeParameter);
		}
		catch (Exception exception) {
			return null;
		}
		if (paramJsonObj == null || paramJsonObj.length() == 0)
			return String.format("\"%s\", null", mMethodName);
		// For example, "onEndPurchase",{"responseCode":0,...}, with no space after the comma.
		return String.format("\"%s\",%s",mMethodName,paramJsonObj.toString());
	}
}
