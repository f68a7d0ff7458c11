package net.fentalio.js.core;

/**
 * 宿主侧 API 注入脚本.
 *
 * <p>在宿主全局对象 (self / window / globalThis) 上注入:
 * <ul>
 *   <li>{@code dmsRequest(action, params, opts)}</li>
 *   <li>{@code getLoginEntity()} / {@code getCurrentRoleId()} — 会话上下文</li>
 *   <li>{@code getDBHelper()} — 5 个查询方法</li>
 *   <li>{@code readFile(path)} / {@code listFiles(path)} — 文件</li>
 *   <li>{@code localStorage} — kv 桥</li>
 *   <li>{@code console.log/warn/error} — 仅在引擎没有 console 时注入, 转发到宿主日志</li>
 * </ul>
 * 并把 {@code Date.now} 换成宿主时钟, 无法替换时抛错.
 *
 * <p>所有注入都经 {@code hostCall(name, argsJson)} 访问宿主.
 */
public final class JsHostApi {

    /**
     * 宿主 API 注入脚本, 整段作为 IIFE 执行.
     */
    public static final String SOURCE =
        "(function(){\n" +
        // 确定宿主全局对象, 并在缺失时补上 self / globalThis.
        "  var __host = (typeof self!=='undefined' && self)?self\n" +
        "            :(typeof window!=='undefined' && window)?window\n" +
        "            :(typeof globalThis!=='undefined' && globalThis)?globalThis\n" +
        "            :{};\n" +
        "  try{ if(typeof self==='undefined') self = __host; }catch(e){ }\n" +
        "  try{ if(typeof globalThis==='undefined') globalThis = __host; }catch(e){ }\n" +
        // hostCall 不可用时抛错.
        "  function __hc(name, argsJson){\n" +
        "    if(typeof hostCall!=='function') throw new Error('easyjs_hostcall_unavailable');\n" +
        "    return hostCall(name, argsJson);\n" +
        "  }\n" +
        // 以对象形式 {action, params, dialog, dialogMessage} 发送; 空返回视为 null.
        "  __host.dmsRequest = function(action, params, opts){\n" +
        "    var body = { action: action, params: (params||{}) };\n" +
        "    if(opts && opts.dialog){ body.dialog = true; if(opts.dialogMessage) body.dialogMessage = opts.dialogMessage; }\n" +
        "    var raw = __hc('dmsRequest', JSON.stringify(body));\n" +
        "    return (raw===null||raw===undefined||raw==='')?null:JSON.parse(raw);\n" +
        "  };\n" +
        // 会话上下文.
        "  __host.getLoginEntity = function(){\n" +
        "    return __hc('session', JSON.stringify({ method:'getLoginEntity' }));\n" +
        "  };\n" +
        "  __host.getCurrentRoleId = function(){\n" +
        "    return __hc('session', JSON.stringify({ method:'getCurrentRoleId' }));\n" +
        "  };\n" +
        // 数据库 5 个查询方法.
        "  __host.getDBHelper = function(){\n" +
        "    return {\n" +
        "      getListAsJsonByArgs: function(sql,args){ return __hc('db', JSON.stringify({ method:'getListAsJsonByArgs', sql:sql, args:args||[] })); },\n" +
        "      getMapAsJsonByArgs: function(sql,args){ return __hc('db', JSON.stringify({ method:'getMapAsJsonByArgs', sql:sql, args:args||[] })); },\n" +
        "      getRowListAsJsonByArgs: function(sql,args){ return __hc('db', JSON.stringify({ method:'getRowListAsJsonByArgs', sql:sql, args:args||[] })); },\n" +
        "      getIdAndRowMapAsJsonByArgs: function(sql,args){ return __hc('db', JSON.stringify({ method:'getIdAndRowMapAsJsonByArgs', sql:sql, args:args||[] })); },\n" +
        "      getStringByArgs: function(sql,args){ return __hc('db', JSON.stringify({ method:'getStringByArgs', sql:sql, args:args||[] })); }\n" +
        "    };\n" +
        "  };\n" +
        // 文件读取 / 列目录.
        "  __host.readFile = function(path){ return __hc('fs', JSON.stringify({ method:'readFile', path:path })); };\n" +
        "  __host.listFiles = function(path){ return __hc('fs', JSON.stringify({ method:'listFiles', path:(path||'') })); };\n" +
        // localStorage -> kv 桥.
        "  var __ls = {\n" +
        "    getItem: function(k){ var r=__hc('kvGet', JSON.stringify([String(k)])); return (r===undefined?null:r); },\n" +
        "    setItem: function(k,v){ __hc('kvSet', JSON.stringify([String(k), String(v)])); },\n" +
        "    removeItem: function(k){ __hc('kvRemove', JSON.stringify([String(k)])); }\n" +
        "  };\n" +
        "  try{ __host.localStorage = __ls; }catch(e){ }\n" +
        // console: 把 args 拼成空格串交给 hostCall('log').
        "  try{\n" +
        "    if(typeof console==='undefined'){\n" +
        "      var __fmt=function(a){ try{ return (typeof a==='string')?a:JSON.stringify(a); }catch(e){ return String(a); } };\n" +
        "      __host.console = {\n" +
        "        log: function(){ var p=[]; for(var i=0;i<arguments.length;i++){ p.push(__fmt(arguments[i])); } __hc('log', p.join(' ')); },\n" +
        "        warn: function(){ var p=[]; for(var i=0;i<arguments.length;i++){ p.push(__fmt(arguments[i])); } __hc('log', '[warn] '+p.join(' ')); },\n" +
        "        error: function(){ var p=[]; for(var i=0;i<arguments.length;i++){ p.push(__fmt(arguments[i])); } __hc('log', '[error] '+p.join(' ')); }\n" +
        "      };\n" +
        "    }\n" +
        "  }catch(e){ }\n" +
        // Date.now 换成宿主时钟 (宿主返回非数字时退回原生); 无法替换时抛错.
        "  if(typeof Date==='undefined' || typeof Date.now!=='function')\n" +
        "    throw new Error('easyjs HostApi: Date.now unavailable — host clock bridge cannot be installed');\n" +
        "  var __nowNative = Date.now;\n" +
        "  var __hostNow = function(){ var t=__hc('now', '[]'); var n=parseInt(t,10); return isNaN(n)?__nowNative():n; };\n" +
        "  try{\n" +
        "    Date.now = __hostNow;\n" +
        "  }catch(e){\n" +
        "    throw new Error('easyjs HostApi: Date.now is not writable (' + e + ') — anti-spoof clock cannot be installed; ' +\n" +
        "      'platform must expose a writable Date.now');\n" +
        "  }\n" +
        "  if(Date.now !== __hostNow)\n" +
        "    throw new Error('easyjs HostApi: Date.now override ineffective (still native)' +\n" +
        "      ' — anti-spoof clock cannot be installed');\n" +
        "})();\n";
}
