package vsfa.backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the server's H5 modules (/H5/Module/..., /API/H5/...): the path a menu (MenuUrl
 * "H5;{content_url...}"), the login's h5ModeUrl or the app itself names is answered with one plain
 * HTML page that names the module, shows the identity arguments the app appended
 * (did/aid/pid/DomainID/AccountID/PersonID/CustomerID) and calls the app through its JavaScript
 * bridge "azyk": login entity, pick a customer, scan, open a native menu, close; the app answers
 * through the page functions onCustomerSelected / onScanned. The agreement renewal (OneKeyNewFee, opened with
 * "#/?...&FeeId=" which the page reads from its address) has a page of its own: it shows the agreement from the
 * server (FeeAgreement.GetFeeAgreement.FeeAgreementDetails) and renews it (JML.FeeAgreement.Renew), then closes.
 */
public final class H5Pages {
    private H5Pages() {
    }

    /** True for the paths this class answers. */
    public static boolean isH5Path(String path) {
        return path != null && (path.startsWith("/H5/") || path.startsWith("/API/H5/"));
    }

    /** Content type of the pages. */
    public static final String CONTENT_TYPE = "text/html; charset=utf-8";

    /** The page for an H5 path (its raw query string may be null). */
    public static String page(String path, String rawQuery) {
        String module = path.substring(path.lastIndexOf('/', path.length() - 2) + 1).replace("/", "");
        int dot = module.indexOf('.');
        if (dot > 0) module = module.substring(0, dot);
        if (module.equals("OneKeyNewFee")) return renewPage(path);
        StringBuilder args = new StringBuilder();
        for (Map.Entry<String, String> e : query(rawQuery).entrySet()) {
            args.append("<tr><td>").append(html(e.getKey())).append("</td><td>").append(html(e.getValue())).append("</td></tr>");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + html(module) + "</title></head><body>"
                + "<h3 id=\"module\">" + html(module) + "</h3>"
                + "<p id=\"path\">" + html(path) + "</p>"
                + "<table id=\"args\">" + args + "</table>"
                + "<p><button onclick=\"showLogin()\">登录信息</button>"
                + " <button onclick=\"azyk.selectCustomer()\">选择客户</button>"
                + " <button onclick=\"azyk.startScan()\">扫码</button></p>"
                + "<p><input id=\"menuKey\" value=\"MD01\"> <button onclick=\"azyk.openMenu(document.getElementById('menuKey').value)\">打开菜单</button>"
                + " <button onclick=\"azyk.close()\">关闭</button></p>"
                + "<pre id=\"out\"></pre>"
                + "<script>"
                + "function show(t){document.getElementById('out').textContent=t;}"
                + "function showLogin(){var e=JSON.parse(azyk.getLoginEntity()||'{}');show('personName='+e.personName+'\\ndomainID='+e.domainID);}"
                + "function onCustomerSelected(json){var c=JSON.parse(json);show('customer='+JSON.stringify(c));}"
                + "function onScanned(text){show('scanned='+text);}"
                + "if(typeof azyk=='undefined')show('not inside the app');"
                + "</script></body></html>";
    }

    /** The renewal page: the app's arguments follow the "?" of its hash route; both calls go to the app's API. */
    private static String renewPage(String path) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>协议续签</title></head><body>"
                + "<h3 id=\"module\">OneKeyNewFee</h3>"
                + "<p id=\"path\">" + html(path) + "</p>"
                + "<table id=\"fee\"><tr><td>协议编号</td><td id=\"FeeNumber\"></td></tr><tr><td>客户</td><td id=\"CustomerName\"></td></tr>"
                + "<tr><td>金额</td><td id=\"Amount\"></td></tr><tr><td>开始日期</td><td id=\"StartDate\"></td></tr><tr><td>结束日期</td><td id=\"EndDate\"></td></tr></table>"
                + "<p><button id=\"renew\" onclick=\"renew()\" disabled>续签</button> <button onclick=\"azyk.close()\">关闭</button></p>"
                + "<pre id=\"out\"></pre>"
                + "<script>"
                + "var args={};(location.hash.split('?')[1]||location.search.substring(1)).split('&').forEach(function(p){var i=p.indexOf('=');"
                + "if(i>0)args[decodeURIComponent(p.substring(0,i))]=decodeURIComponent(p.substring(i+1));});"
                + "function show(t){document.getElementById('out').textContent=t;}"
                + "function api(action,params,done){var x=new XMLHttpRequest();x.open('POST',azyk.getApiUrl()+'?type=Product&action='+action);"
                + "x.onload=function(){var r=JSON.parse(x.responseText);if(r.ResultCode!=0)show(r.Message);else done(r.Data);};"
                + "x.onerror=function(){show('网络错误');};"
                + "x.send(JSON.stringify({AccountID:args.AccountID,DomainID:args.DomainID,PersonID:args.PersonID,Parameters:params}));}"
                + "api('FeeAgreement.GetFeeAgreement.FeeAgreementDetails',{AgreementID:args.FeeId},function(d){"
                + "['FeeNumber','Amount','StartDate','EndDate'].forEach(function(k){document.getElementById(k).textContent=d.FeeAgreementInfo[k]||'';});"
                + "document.getElementById('CustomerName').textContent=d.CustomerName||'';document.getElementById('renew').disabled=false;});"
                + "function renew(){document.getElementById('renew').disabled=true;api('JML.FeeAgreement.Renew',{FeeId:args.FeeId},function(){azyk.close();});}"
                + "</script></body></html>";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
