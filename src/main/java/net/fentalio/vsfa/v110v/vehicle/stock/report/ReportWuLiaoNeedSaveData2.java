/*
 * Holds the per-SKU form state that ReportWuLiaoManager2 reads. This covers the SKU statuses on
 * the report, user counts, AI counts per photo, separate user-taken and AI photo lists per status,
 * and the AI photos the user deleted. AI counts are keyed by status plus photo URL, so
 * getAiTotalCount() can sum them over whichever URL list it is given. getAllPhotoList() and
 * setAllPhotoList() form a round trip: the getter puts AI photos ahead of the user's photos, and
 * the setter strips those AI photos back out before storing. As a result, AI photos live only in
 * SkuStatusAndAiPhotoUrlListMap.
 */
package net.fentalio.vsfa.v110v.vehicle.stock.report;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v001v.common.INeedSaveData;
import net.fentalio.vsfa.v002v.entity.ProductSKUEntity;
import net.fentalio.vsfa.v002v.entity.ProductSKUStockEntity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public class ReportWuLiaoNeedSaveData2 implements INeedSaveData {
    // <editor-fold desc="需要保存的数据">
    public String CustomerId;
    public String CustomerName;
    /** SkuStatus列表，包括从货架上来的与手动添加 */
    public final ArrayList<String> AllSkuStatusList = new ArrayList<>();
    /** 产品添加的时间戳 */
    public final Map<String, Long> SkuStatusAndAddTimestampList = new HashMap<>();

    /** 记录用户手动输入的数量, <KEY>{productId}{storeStatusId}, String> */
    public final Map<String, String> SkuStatusAndUserInputCountMap = new HashMap<>();

    /**
     * SkuStatus+图片地址,与每张图片对应的AI数量, <KEY>{productId}{storeStatusId}{PhotoUrl}, String>
     */
    public final Map<String, String> SkuStatusPhotoUrlAndAiCountMap = new HashMap<>();
    /** 识别出来的SkuStatus数据的集合 */
    public final Set<String> AiSkuStatusSet = new HashSet<>();
    /** 上传识别接口的图片数据 */
    public final Set<String> AiPhotoUrlSet = new HashSet<>();
    // </editor-fold>

    /** SkuStatus and UserTaked Photo list */
    public final HashMap<String, List<PhotoPanelEntity>> SkuStatusAndUserTakedPhotoListMap = new HashMap<>();

    /** SkuStatus and AI Photo list */
    public final HashMap<String, List<String>> SkuStatusAndAiPhotoUrlListMap = new HashMap<>();
    /** SkuStatus and AI Photo list(Deleted by User) */
    public final HashMap<String, List<String>> SkuStatusAndAiPhotoUrlListMapOfDeleted = new HashMap<>();
    public String LastFilledAiOcrImageUUID;
    /** 标识AI的结果是否被用户修改过 */
    public boolean isAiPhotoHadChanged;

    public int getAiTotalCount(String skuStatus) {
        // Totals the AI counts over the status's current AI photos; a status with no AI photo list
        // yields 0.
        return getAiTotalCount(skuStatus, this.SkuStatusAndAiPhotoUrlListMap.get(skuStatus));
    }

    public int getAiTotalCount(String skuStatus, List<String> photoUrlList) {
        int aiTotalCount = 0;
        // Blank counts are skipped. With photos u1 and u2 stored as "3" and "" under status s, the
        // keys "su1" and "su2" give a total of 3.
        if (photoUrlList == null || photoUrlList.isEmpty()) return aiTotalCount;
        for (String photoUrl : photoUrlList) {
            String aiCount = this.SkuStatusPhotoUrlAndAiCountMap.get(skuStatus + photoUrl);
            if (TextUtils.isEmptyOrOnlyWhiteSpace(aiCount)) continue;
            aiTotalCount += Utils.obj2int(aiCount);
        }
        return aiTotalCount;
    }

    /** 获取用户上传的SkuStatus对应的所有图片列表 */
    @NonNull
    public List<PhotoPanelEntity> getAllPhotoList(String skuStatus) {
        // Returns a new list on each call, with AI URLs wrapped as PhotoPanelEntity first and user
        // photos after, so adding or removing items does not change the stored maps.
        ArrayList<PhotoPanelEntity> allPhotoList = new ArrayList<>();
        // 先保存AI图片
        List<String> iPhotoUrlList = this.SkuStatusAndAiPhotoUrlListMap.get(skuStatus);
        if (iPhotoUrlList != null && iPhotoUrlList.size() > 0) {
            for (String photoUrl : iPhotoUrlList) {
                allPhotoList.add(new PhotoPanelEntity(photoUrl));
            }
        }
        // 再保存用户上传照片
        List<PhotoPanelEntity> photoList = SkuStatusAndUserTakedPhotoListMap.get(skuStatus);
        if (photoList != null && photoList.size() > 0) {
            allPhotoList.addAll(photoList);
        }
        return allPhotoList;
    }

    @NonNull
    public List<ProductSKUStockEntity> getSelectedProductSKUEntityList(@NonNull Map<String, ProductSKUEntity> skuMap)
    {
        List<ProductSKUStockEntity> result = new ArrayList<>();
        for (String skuAndStatus : AllSkuStatusList)
        {
            String skuFromSkuStatus = ProductSKUStockEntity.getSkuFromSkuStatus(skuAndStatus);
            ProductSKUEntity productSKUEntity = skuMap.get(skuFromSkuStatus);
            // Statuses whose SKU is absent from skuMap are skipped.
            if(productSKUEntity == null) continue;
            result.add(new ProductSKUStockEntity(productSKUEntity, ProductSKUStockEntity.getStockStatusKeyFromSkuStatus(skuAndStatus)));
        }
        return result;
    }

    public void setAllPhotoList(String skuStatus, List<PhotoPanelEntity> photoPanelEntityList) {
        // A null or empty list clears the user photos for the status and leaves its AI photos
        // untouched.
        if (photoPanelEntityList == null || photoPanelEntityList.isEmpty()) {
            SkuStatusAndUserTakedPhotoListMap.remove(skuStatus);
            return;
        }
        // 去掉AI图片
        List<String> iPhotoUrlList = this.SkuStatusAndAiPhotoUrlListMap.get(skuStatus);
        if (iPhotoUrlList == null || iPhotoUrlList.isEmpty()){
            SkuStatusAndUserTakedPhotoListMap.put(skuStatus, photoPanelEntityList);
            return;
        }
        // Removes, from the caller's own list, every photo whose save path matches one of the
        // status's AI URLs. Passing back the result of getAllPhotoList() therefore stores only the
        // user photos.
        Iterator<PhotoPanelEntity> iterator = photoPanelEntityList.iterator();
        while (iterator.hasNext()) {
            PhotoPanelEntity photoPanelEntity = iterator.next();
            if (iPhotoUrlList.contains(photoPanelEntity.getOriginalPath4save())) {
                iterator.remove();
            }
        }
        SkuStatusAndUserTakedPhotoListMap.put(skuStatus, photoPanelEntityList);
    }

}
