package net.fentalio.vsfa.v020v.sync;

import com.sylatia.datasync.DualServerManager;
import com.sylatia.datasync2.SyncRequest;
import com.sylatia.datasync2.SyncTaskManager;
import com.sylatia.datasync2.config.DataSyncConfigInfo;

import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.ZstdHelper;
import net.fentalio.vsfa.v001v.common.ServerConfig;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v010v.login.LoginEntity;

import org.junit.rules.ExternalResource;

import vsfa.backend.BackendServer;

/**
 * Starts the stand-in backend (stubs/server) on a free port and points the app's own server
 * setting at it; login() logs in as the login screen does and keeps the sync settings it leaves.
 */
public class StandInBackend extends ExternalResource {
    public BackendServer server;

    @Override
    protected void before() throws Throwable {
        server = new BackendServer(0, Paths.get("stubs/server/data"), Paths.get("src/main"));
        server.start();
        ServerConfig config = VSfaConfig.getServerConfig();
        config.setServerHostIP("127.0.0.1");
        config.setServerHostPort(server.getPort());
        config.setScheme("http");
        config.setCompanyCode("DEMO");
    }

    @Override
    protected void after() {
        server.stop();
    }

    public LoginEntity login(String accountName, String password) throws Exception {
        Map<String, String> request = new LinkedHashMap<>();
        request.put("DomainCode", VSfaConfig.getServerConfig().getCompanyCode());
        request.put("AccountName", accountName);
        request.put("Password", Utils.computeMd5(password));
        return ZstdHelper.postWithObjByJson4Login(VSfaConfig.getServerConfig().getLoginConnectURL().toString(), request, LoginEntity.class, false);
    }

    /** Logs in as zhangsan and hands the sync settings to SyncTaskManager, as a successful login does. */
    public LoginEntity loginForSync() throws Exception {
        LoginEntity entity = login("zhangsan", "123456");
        VSfaConfig.setLastLoginEntity(entity);
        SyncRequest request = new SyncRequest();
        request.setDomainID(entity.getDomainID());
        request.setPersonID(entity.getPersonID());
        request.setAccountID(entity.getAccountID());
        request.setToken(entity.getToken());
        request.setSchemaVersion(String.valueOf(DualServerManager.getCurrentSyncSchemaVersion(VSfaApplication.getInstance(), "MAIN")));
        DataSyncConfigInfo config = new DataSyncConfigInfo();
        config.setDataSyncUrl(entity.getSyncURL());
        config.setToken(entity.getToken());
        config.setUploadImageUrl(entity.getSyncURL().substring(0, entity.getSyncURL().lastIndexOf('/') + 1) + "FileUploadHandler.ashx");
        config.setApiUrl(entity.getApiUrl());
        config.setLocaStorageEnvironmentPath(VSfaConfig.getImageSDFolderPath());
        SyncTaskManager.init(VSfaApplication.getInstance(), request, config);
        return entity;
    }
}
