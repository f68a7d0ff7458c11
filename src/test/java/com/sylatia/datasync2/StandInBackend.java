package com.sylatia.datasync2;

import com.google.gson.JsonObject;
import com.sylatia.datasync2.config.DataSyncConfigInfo;

import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.ZstdHelper;

import org.junit.rules.ExternalResource;

import vsfa.backend.BackendServer;

/**
 * Starts the stand-in backend (stubs/server) on a free port. login() posts the login request as
 * the login screen does (zstd with the login dictionary); loginForSync() then hands the sync
 * settings of the reply to SyncTaskManager, as a successful login does.
 */
public class StandInBackend extends ExternalResource {
    public BackendServer server;

    @Override
    protected void before() throws Throwable {
        server = new BackendServer(0, Paths.get("stubs/server/data"), Paths.get("src/main"));
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public JsonObject login(String companyCode, String accountName, String password) throws Exception {
        Map<String, String> request = new LinkedHashMap<>();
        request.put("DomainCode", companyCode);
        request.put("AccountName", accountName);
        request.put("Password", Utils.computeMd5(password));
        return ZstdHelper.postWithObjByJson4Login("http://127.0.0.1:" + server.getPort() + "/API/Api/Login.ashx?t=1", request, JsonObject.class, false);
    }

    public JsonObject loginForSync() throws Exception {
        JsonObject entity = login("DEMO", "zhangsan", "123456");
        SyncRequest request = new SyncRequest();
        request.setDomainID(entity.get("domainID").getAsString());
        request.setPersonID(entity.get("personID").getAsString());
        request.setAccountID(entity.get("accountID").getAsString());
        request.setToken(entity.get("Token").getAsString());
        request.setSchemaVersion("1");
        String syncUrl = entity.get("syncUrl").getAsString();
        DataSyncConfigInfo config = new DataSyncConfigInfo();
        config.setDataSyncUrl(syncUrl);
        config.setToken(request.getToken());
        config.setUploadImageUrl(syncUrl.substring(0, syncUrl.lastIndexOf('/') + 1) + "FileUploadHandler.ashx");
        config.setApiUrl(entity.get("apiUrl").getAsString());
        config.setLocaStorageEnvironmentPath(BaseApplication.getInstance().getFilesDir() + "/photos/");
        SyncTaskManager.init(BaseApplication.getInstance(), request, config);
        return entity;
    }
}
