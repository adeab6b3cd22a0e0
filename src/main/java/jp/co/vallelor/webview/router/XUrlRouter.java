/*
 * Routes a URL to a registered controller. The scheme must have been attached, the host selects
 * the controller, and the first path segment names the method.
 */
package jp.co.vallelor.webview.router;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XUrlRouter {

    List<String> schemeList = new ArrayList<String>();
    Map<String, IXUrlRouterController> routeCtrlMap = new HashMap<String, IXUrlRouterController>();

    public boolean execute(String url){
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if(schemeList.indexOf(scheme) == -1){
            return false;//todo: schemeが登録されていないschemeが流れてきた時の処理
        }
        String controllerName = uri.getHost();
        String path = uri.getPath();
        if(path == null){
            return false;
        }
        // "/buy/x" splits into ["", "buy", "x"], so the method is at index 1. A bare "/" yields an
        // empty array and is rejected.
        String[] pathSegments = path.split("/");
        if(pathSegments.length < 2){
            return false;
        }
        String methodName = pathSegments[1];
        // Only "argument" is decoded; the raw query is passed as well, and either may be null.
        String argument = uri.getQueryParameter("argument");

        if(routeCtrlMap.containsKey(controllerName) == false){
            return false; //todo: controllerが何か無いってことだ。
        }

        return routeCtrlMap.get(controllerName).executeMethodWithString(methodName,argument,uri.getQuery());

    }

    public void attachScheme(String scheme){
        this.schemeList.add(scheme);
    }

    public void attachController(IXUrlRouterController pController){
        // A controller whose name is already registered replaces the earlier one.
        this.routeCtrlMap.put(pController.getControllerName(), pController);
    }
}
