/*
 * Uploads local image and video files to a bucket-based object store through signed HTTP requests,
 * while subclasses supply the configuration keys, endpoint, URL prefix and code name. The
 * constructor reads the bucket, region, custom domain and CDN flag from the lessee configuration,
 * and it fails at once if the bucket, region or local directory is blank. Upload first makes sure
 * the lazily created token manager holds a valid credential. It then builds the target URL with
 * getFullUri, probes it with an unsigned HEAD, gives UploadResumable a chance, and otherwise PUTs
 * the whole file with headers signed by getRequestHeaders. The constructor calls abstract hooks,
 * so subclasses must answer them without relying on their own fields.
 */
package com.sylatia.datasync2.network;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.sylatia.datasync.R;
import com.sylatia.datasync2.SyncState;
import com.sylatia.datasync2.CustomExceptionCode;
import com.sylatia.datasync2.SyncTaskException;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.SimpleTimeZone;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.StreamUtils;
import net.fentalio.framework.utils.TextUtils;

public abstract class BaseOSSFileTransferor implements IFileTransferor {
    protected static final String TAG = "DataSync|" + BaseOSSFileTransferor.class.getSimpleName();
    protected final Context mContext;
    protected final SyncState mSyncState;

    protected final String mBucketName;
    public String getBucketName() { return mBucketName; }

    protected final String mRegion;

    /**
     * Optional base URL. When it is not blank, getFullUri uses it in place of
     * mUploadImageUrlPrefix, and its host replaces the bucket name in the signed canonical
     * resource, so it must be a full URL that java.net.URL can parse.
     */
    protected final String mCustomDomain;
    /**
     * 获取自定义域名 的配置键
     */
    protected String getCm01KeyOfCustomDomain() {return "CustomDomain." + getCodeName();}
    public String getCustomDomain() { return mCustomDomain; }
    /**
     * These hooks supply the configuration keys and token API action names.
     * getAuthUrlApiActionName defaults to null and is passed unchanged to the token manager.
     */
    protected abstract String getCm01KeyOfBucketName();
    protected abstract String getCm01KeyOfRegion();
    protected abstract String getTokenApiActionName();
    protected  String getAuthUrlApiActionName(){return null;}

    /**
     * 本地的图片存放目录地址
     */
    protected final String mLocalImageDirPath;

    protected final String mUploadImageEndpoint;

    /**
     * 云上的访问全路径 = 本前缀 + 文件相对路径
     */
    protected final String mUploadImageUrlPrefix;
    /**
     * When true, getFullUri exchanges each URL it builds for an authorised one through the token
     * manager, which adds a network call for each upload or probe.
     */
    protected boolean isEnableCDNAuthMode;
    /**
     * getTokenManger creates this on first use, and it is then shared by header signing, URL
     * authorisation and the token check.
     */
    protected OSSTokenManger mTokenManger;


    protected abstract String getUploadImageUrlPrefix(String bucketName,String region);
    protected abstract String getUploadImageEndpoint(String region);
    public String getUploadImageUrlPrefix(){return mUploadImageUrlPrefix;}

    public BaseOSSFileTransferor(Context context, SyncState syncState) throws SyncTaskException {
        mContext = context;
        mSyncState = syncState;
        // All settings come from the same lessee configuration query with "MAIN" as the first
        // argument and the subclass key as the second. The CDN flag key is the custom-domain key
        // plus ".IsCDNDomainJQ", and only the value 1 enables it.
        mBucketName = DBHelper.getStringByArgs(R.string.sql_getLesseeCMValue,new String[]{"MAIN",getCm01KeyOfBucketName()});
        mRegion = DBHelper.getStringByArgs(R.string.sql_getLesseeCMValue,new String[]{"MAIN" ,getCm01KeyOfRegion()});
        mCustomDomain = DBHelper.getStringByArgs(R.string.sql_getLesseeCMValue,new String[]{"MAIN",getCm01KeyOfCustomDomain()});
        // 是否启用CDN强制鉴权模式（1为是|0为否）
        isEnableCDNAuthMode = DBHelper.getIntByArgs(R.string.sql_getLesseeCMValue,new String[]{"MAIN",getCm01KeyOfCustomDomain()+".IsCDNDomainJQ"}) == 1;
        // A missing sync config leaves the local directory null, which the check below then
        // rejects.
        mLocalImageDirPath = mSyncState.getDataSyncConfigInfo() == null ? null : mSyncState.getDataSyncConfigInfo().getLocaStorageEnvironmentPath();
        // Both hooks run after the bucket and region are read, so they see the loaded values,
        // which may still be blank at this point.
        mUploadImageEndpoint = getUploadImageEndpoint(mRegion);
        mUploadImageUrlPrefix = getUploadImageUrlPrefix(mBucketName,mRegion);

        // The custom domain is not required. A blank bucket, region or local directory aborts
        // construction with SyncTaskException.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(mBucketName)
                || TextUtils.isEmptyOrOnlyWhiteSpace(mRegion)
                || TextUtils.isEmptyOrOnlyWhiteSpace(mLocalImageDirPath)){
            LogEx.w(TAG,getCodeName(),"上传图片时 缺少配置参数",mBucketName, mRegion,mLocalImageDirPath);
            throw new SyncTaskException("上传图片时 缺少配置参数");
        }
        LogEx.i(TAG,getCodeName(),"图片上传服务方式");
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. It is
     * fixed to GMT and the US locale, so day and month names stay in English whatever the device
     * locale.
     */
    protected static String getCurrentFixedSkewedTimeInRFC822Format() {
        DateFormat rfc822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        rfc822DateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        return rfc822DateFormat.format(InnerClock.getCurrentDate());
    }

    /**
     * 计算生成相关请求头
     * (例如：
    *    Content-Length: 0
    *    Authorization: OSS AK :<signature>
    *    Date: Mon, 25 Nov 2019 08:49:44 GMT
    *    x-oss-security-token:<security-token>
    *    Content-Type:image/jpeg
    * )
     * @param httpVerb 请求方法 例如"PUT"
     * @param accessKeyId AK
     * @param accessKeySecret SK
     * @param securityToken 安全Token
     * @param accessCodeName AccessToken 获取的项目名称 例如：OSS
     * @param contentType 例如"image/jpeg"
     * @param canonicalResource 标准资源名 由Bucket和File组成 例如"/mybucket/myfile"
     * @return 请求头
     */
    public static String[][] getRequestHeaders(String httpVerb, String accessKeyId, String accessKeySecret, String securityToken, String accessCodeName, String contentType, String canonicalResource) {
        //规定格式 必须为以下顺序
        // "x-oss-security-token:<security-token>\n"
        String acsXOSSSecurityTokenHeaderName = String.format("x-%s-security-token", accessCodeName.toLowerCase(Locale.ROOT));
        // The token header line is part of the signed string, so the header sent must use exactly
        // this lowercased name. For example, a code name "Abc" gives "x-abc-security-token".
        String securityTokenHeaderStr = acsXOSSSecurityTokenHeaderName + ":" + securityToken + "\n";
        String rfc822Date = getCurrentFixedSkewedTimeInRFC822Format();
        // The string to sign is the verb, an empty second line, the content type, the date, the
        // token header line and the canonical resource, each joined by a newline. Any change to
        // the headers sent must be matched here.
        String signature = new HmacSHA1Signature().computeSignature(accessKeySecret, httpVerb + "\n" +
                "" + "\n" +
                contentType + "\n" +
                rfc822Date + "\n" +
                securityTokenHeaderStr +
                canonicalResource);

        // The Authorization value is the upper-cased code name, a space, then keyId:signature. For
        // example, code name "abc", key "k1" and signature "s" give "ABC k1:s".
        String auth = String.format("%s %s:%s", accessCodeName.toUpperCase(Locale.ROOT), accessKeyId, signature);
        // With a blank content type, no Content-Type header is sent, while the signed string still
        // holds the blank value on its line.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(contentType)) {
            return new String[][]{
                    {"Authorization", auth},
                    {acsXOSSSecurityTokenHeaderName, securityToken},
                    {"Date", rfc822Date}
            };
        }else {
            return new String[][]{
                    {"Authorization", auth},
                    {acsXOSSSecurityTokenHeaderName, securityToken},
                    {"Content-Type", contentType},
                    {"Date", rfc822Date}
            };
        }
    }

    /**
     * Used in log lines, in the custom-domain configuration key, by the token manager and as the
     * signing scheme name. Because the constructor calls it, it must not depend on subclass
     * fields.
     */
    public abstract String getCodeName();

    @Override
    public void Upload(String fileName, String extra) throws Exception {
        // A failed credential check aborts only this file. The next Upload call checks the
        // credential again.
        if(!getTokenManger().ensureHadValidToken(mSyncState)){
            LogEx.w(TAG,getCodeName(), "OSS临时凭证无效,本张图片已跳过上传,上传下一张图片时,会再次尝试获取有效凭证!");
            throw new SyncTaskException("无法获取上传凭证");
        }

        // This URL may already be CDN-authorised, and it serves both the existence probe and the
        // PUT.
        String pFileUrl = getFullUri(fileName);
        LogEx.i(TAG,getCodeName(),"上传文件url",pFileUrl);

        // fileName is appended to the directory with no separator, so one of the two must supply
        // the slash.
        final File pFile = new File(mLocalImageDirPath + fileName);
        if(pFile.exists()) {
            // A file that is already present is skipped. A failed probe counts as absent, so the
            // upload goes ahead.
            if (isHadExistOnServerByFullUri(pFileUrl)) {
                LogEx.d(TAG,getCodeName(), "待上传文件经已经存在服务器,已忽略上传",pFileUrl);
                return;
            }
            // The base UploadResumable returns false, so without an override the whole file goes
            // up in one PUT.
            if(UploadResumable(fileName, pFile))
            {
                return;
            }
            // The whole file is read into memory. Headers are signed per request, so the Date
            // header is fresh for each upload.
            byte[] result = net.fentalio.framework.utils.NetUtils.put(pFileUrl, StreamUtils.readAllBytes(new FileInputStream(pFile),true)
                        ,false,getRequestHeaders("PUT", fileName));
            // Success means an empty, non-null response body; a null or non-empty body is treated
            // as failure.
            if (result == null || result.length != 0) {
                String responseStr = result==null?null:new String(result,"UTF-8");
                LogEx.e(TAG, getCodeName(),"正常请求成功后返回内容长度为0，其他情况抛异常","返回值=",responseStr,"pSourceFilePath=",fileName);
                throw new SyncTaskException("OSS正常请求成功后返回内容长度为0，其他情况抛异常，结果居然出现了没抛异常长度不为0的情况");
            }
        }else {
            // With no local file, a signed HEAD that does not throw is taken as proof the file was
            // uploaded before. Any exception from the probe becomes the missing-local-file error
            // code.
            LogEx.w(TAG, getCodeName(), String.format("检测到本地文件[%1$s]不存在,将检查服务器", pFile.getName()));
            try {
                //检测服务端相应文件是否存在 如果照片本地不存在 但是服务端存在 则认为已上传成功了
                NetUtils.head(pFileUrl, getRequestHeaders("HEAD", fileName));
                LogEx.w(TAG, getCodeName(), String.format("检测服务器端存在[%1$s]文件", pFile.getName()));
            } catch (NetUtils.NetException e) {
                LogEx.w(TAG, getCodeName(), String.format("检测到本地文件[%1$s]不存在,检测服务器后发现也不存在.", pFile.getName()), e.getMessage());
                throw new SyncTaskException(CustomExceptionCode.ERROR_MESSAGE_NO_OF_LOACAL_FILE, "手机里的图片不存在" + pFile.getName());
            } catch (Exception e){
                LogEx.w(TAG, getCodeName(), String.format("检测到本地文件[%1$s]不存在,检测服务器时出现未知异常", pFile.getName()),e);
                throw new SyncTaskException(CustomExceptionCode.ERROR_MESSAGE_NO_OF_LOACAL_FILE, "手机里的图片不存在" + pFile.getName());
            }
        }

    }

    /**
     * The URL is the base plus fileName with nothing inserted between them. For example, prefix P
     * and name "a/1.jpg" give P followed by "a/1.jpg", so the base must end with a slash.
     */
    protected String getFullUri(String fileName) throws Exception {
        String pFileUrl = (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mCustomDomain) ? mCustomDomain : mUploadImageUrlPrefix) + fileName;
        if(isEnableCDNAuthMode) {
            pFileUrl = getTokenManger().getAuthUrlOnlineSync(mSyncState, pFileUrl);
        }
        return pFileUrl;
    }

    /**
     * Any name containing ".mp4", in any case, is signed as video/mp4, and everything else as
     * image/jpeg. The canonical resource is "/" + host or bucket + "/" + fileName, so bucket "b"
     * and "x/1.jpg" give "/b/x/1.jpg". MalformedURLException comes from parsing the custom domain.
     */
    protected String[][] getRequestHeaders(String httpVerb, String fileName) throws MalformedURLException {
        return getRequestHeaders(httpVerb
                , getTokenManger().getAccessKeyId()
                , getTokenManger().getAccessKeySecret()
                , getTokenManger().getSecurityToken()
                , getCodeName()
                , fileName.toLowerCase(Locale.ROOT).contains(".mp4")?"video/mp4":"image/jpeg"
                , String.format("/%s/%s",TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mCustomDomain) ? (new URL(mCustomDomain)).getHost() : mBucketName, fileName));
    }

    /**
     * 获取TokenManger 首次调用时才创建
     */
    public final OSSTokenManger getTokenManger() {
        if(null==mTokenManger) {
            mTokenManger = new OSSTokenManger(mContext, getCodeName(),getTokenApiActionName(),getAuthUrlApiActionName());
        }
        return mTokenManger;
    }

    /**
     * This public probe takes a relative file name and may block on the network. It goes through
     * getFullUri, so the custom domain and CDN authorisation apply.
     */
    @WorkerThread
    public boolean isHadExistOnServer(String fileName) throws Exception {
        return isHadExistOnServerByFullUri(getFullUri(fileName));
    }

    protected boolean isHadExistOnServerByFullUri(String fullUri) {
        // This placeholder remains in the log if the connection fails before a status code is
        // read.
        int responseCode = -3115;
        long startAt = SystemClock.elapsedRealtime();
        HttpURLConnection c = null;
        try {
            final URL url = new URL(fullUri);

            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("HEAD");
            c.setReadTimeout(60000);
            c.setConnectTimeout(60000);
            // Identity encoding, no keep-alive, no redirects and no caches make the probe report
            // the target's own status, so a 3xx counts as absent.
            c.setRequestProperty("Accept-Encoding", "identity");
            //不保持长连接
            c.setRequestProperty("Connection", "Close");
            c.setInstanceFollowRedirects(false);
            c.setDefaultUseCaches(false);
            c.setUseCaches(false);
            c.connect();
            responseCode = c.getResponseCode();
            // Only 200 means present; any other status returns false.
            boolean result = responseCode == HttpURLConnection.HTTP_OK;
            if(result) {
                LogEx.w(TAG, getCodeName(),"isHadExistOnServer", "居然已经存在OSS里了!", "探测耗时(毫秒)=", SystemClock.elapsedRealtime() - startAt, url.getPath());
            }else {
                LogEx.i(TAG, getCodeName(),"isHadExistOnServer", "没有该图片路径", "探测耗时(毫秒)=", SystemClock.elapsedRealtime() - startAt, "responseCode=", responseCode, url.getPath());
            }
            return result;
        } catch (Exception e) {
            // 404,403是预期内的非异常
            String message = TextUtils.valueOfNoNull(e.getMessage());
            // Other failures are logged but still return false, so callers upload rather than
            // stop.
            if(!message.contains("404") && !message.contains("403")){
                LogEx.w(TAG, getCodeName(),"isHadExistOnServer", "出现请求异常,当作图片不存在来返回", "探测耗时(毫秒)=", SystemClock.elapsedRealtime() - startAt, "responseCode=", responseCode, e.getMessage());
            }
            return false;
        } finally {
            // The connection is disconnected on every path, success or exception.
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * Subclass hook. Return true once the file has been fully uploaded, so Upload skips the single
     * PUT; return false to let Upload continue.
     */
    protected boolean UploadResumable(String fileName,@NonNull File pFile) throws Exception {
            return false;
    }

}
