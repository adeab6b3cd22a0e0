/*
 * Controllers are looked up by their name and then given a method name, an argument and a query.
 */
package jp.co.vallelor.webview.router;

public interface IXUrlRouterController {
    boolean executeMethodWithString(final String methodName,final String request,final String query);
    String getControllerName();
}
