/*
 * Builds the onBackKeyPressed message, which has no arguments.
 */
package jp.co.vallelor.webview.json;

import org.json.JSONObject;

public class JsonMessageParamOnBackKeyPressed extends XJsonMessageParam {
	private final static String MethodName = "onBackKeyPressed";
	public JsonMessageParamOnBackKeyPressed() {
		super(MethodName, "");
	}

	@Override
	protected JSONObject toParamString() {
		return null;
	}

	@Override
	public String toString() {
		// Yields 'onBackKeyPressed' in single quotes, skipping the base class's double-quoted JSON
		// format and its URL scheme parameter.
		return String.format("'%s'", MethodName);
	}

}
