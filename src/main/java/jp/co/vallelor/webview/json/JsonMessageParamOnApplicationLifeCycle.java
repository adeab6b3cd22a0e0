/*
 * Builds the onApplicationLifeCycle message for one life-cycle event, and formats it in its own
 * toString rather than through the base JSON path.
 */
package jp.co.vallelor.webview.json;

import jp.co.vallelor.webview.XApplicationLifeCycle;

import org.json.JSONObject;

public class JsonMessageParamOnApplicationLifeCycle extends XJsonMessageParam {
	private static final String MethodName = "onApplicationLifeCycle";
	private XApplicationLifeCycle.LifeCycleEvent mEvent = XApplicationLifeCycle.LifeCycleEvent.UNKNOWN;
	
	public JsonMessageParamOnApplicationLifeCycle(XApplicationLifeCycle.LifeCycleEvent event) {
		super(MethodName, "");
		mEvent = event;
	}

	@Override
	protected JSONObject toParamString() {
		return null;
	}

	@Override
	public String toString() {
		// Produces 'onApplicationLifeCycle', followed by the event's code; a null event throws
		// here.
		return "'" + MethodName + "', " + mEvent.code;
	}

}
