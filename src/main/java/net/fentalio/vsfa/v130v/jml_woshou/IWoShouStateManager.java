/*
 * Extends IStateManager with the state a promotion-agreement screen keeps: which promotion TID was
 * last used to add products and whether that was in gift mode, the set of valid promotion TIDs,
 * totals, taken photos, the AI OCR product list, the rules to save and the unit DAO. Most setters
 * return the manager itself, so several can be chained before commit().
 */
package net.fentalio.vsfa.v130v.jml_woshou;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Set;

import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.v001v.common.IStateManager;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v003v.component.ProductTotalInfoHelper;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public interface IWoShouStateManager extends IStateManager {

    IWoShouStateManager setLastClickAddProductJML135Tid(String TID);

    String getLastClickAddProductJML135Tid();

    Set<String> getValidPromotionTidList();

    void setValidPromotionTidList(Set<String> validTidList);

    IWoShouStateManager setTotalInfoOfWoShou(ProductTotalInfoHelper.TotalInfo4All totalInfo);

    IWoShouStateManager setTotalAmountOfWoShou(String totalAmount);

    /**
     * May return null, so callers must check before iterating.
     */
    @Nullable
    List<PhotoPanelEntity> getTakedPhotoList();

    void setAllAiOcrProductList(List<KeyValueEntity> allAiOcrProductList);

    List<KeyValueEntity> getAllAiOcrProductList();

    String getMP_WSXY_Rules();

    boolean commit();

    List<WoShouNeedSaveData_Rule> getNeedSavedRuleList();

    IWoShouStateManager setNeedSavedRuleList(List<WoShouNeedSaveData_Rule> ruleList);

    IWoShouStateManager setTakedPhotoList(List<PhotoPanelEntity> takedPhotoList);

    IWoShouStateManager setLastClickAddProductIsGiftMode(boolean lastClickAddProductIsGiftMode);

    boolean isLastClickAddProductIsGiftMode();

    ProductUnitEntity.Dao getUnitDao();
}
