/*
 * Parsed response of the AI image service. It holds per-image results for duplicates, blur and
 * recapture, plus recognition lists for products and scenes. Each list getter creates and stores
 * an empty list when its field is null. Callers can therefore iterate without null checks, and
 * items added through a getter stay on the object.
 */
package net.fentalio.vsfa.v121v.ai.jycommon;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;

@Keep
public class JyCommonOcrAiResult extends AsyncBaseEntity<JyCommonOcrAiResult> {
    public String BatchId;
    public List<RequestParamItem> RequestParam;
    public List<DuplicateImage> DuplicateImageList;
    public List<FuzzyImage> FuzzyImageList;
    public List<FakeImage> FakeResultList;
    public List<OcrResult> SkuList;
    public List<OcrResult> SceneList;
    public List<OcrResult> Statistics;
    public List<SkuSceneItem> SkuScene;

    public String getBatchId() {
        return BatchId;
    }

    @NonNull
    public List<DuplicateImage> getDuplicateImageList(){
        if(DuplicateImageList == null){
            DuplicateImageList = new ArrayList<>();
        }
        return DuplicateImageList;
    }

    /**
     * The recapture detector reads this list through the response's Data member. An empty list
     * there leads to an API-error exception rather than a verdict.
     */
    @NonNull
    public List<FakeImage> getFakeResultList(){
        if(FakeResultList == null){
            FakeResultList = new ArrayList<>();
        }
        return FakeResultList;
    }

    @NonNull
    public List<FuzzyImage> getFuzzyImageList(){
        if(FuzzyImageList == null){
            FuzzyImageList = new ArrayList<>();
        }
        return FuzzyImageList;
    }

    @NonNull
    public List<RequestParamItem> getRequestParam(){
        if(RequestParam == null){
            RequestParam = new ArrayList<>();
        }
        return RequestParam;
    }
    @NonNull
    public List<OcrResult> getSceneList(){
        if(SceneList == null){
            SceneList = new ArrayList<>();
        }
        return SceneList;
    }
    @NonNull
    public List<OcrResult> getSkuList(){
        if(SkuList == null){
            SkuList = new ArrayList<>();
        }
        return SkuList;
    }
    @NonNull
    public List<SkuSceneItem> getSkuScene(){
        if(SkuScene == null){
            SkuScene = new ArrayList<>();
        }
        return SkuScene;
    }
    @NonNull
    public List<OcrResult> getStatistics(){
        if(Statistics == null){
            Statistics = new ArrayList<>();
        }
        return Statistics;
    }


    public static class SkuSceneItem {
        public String Code;
        public String Name;
        public String Scene;
        public int SkuCount;
    }

    /**
     * Mirrors the Index and ImageUrl pair that the detector sends for each entry of ImageList.
     */
    public static class RequestParamItem {
        public String Index;
        public String ImageUrl;
    }

    public static class DuplicateImage {
        public String StoreCode;
        public String Index;
        public String Reindex;
        public String RestoreCode;
        public String ImageUrl;
    }

    public static class FuzzyImage {
        public String Index;
        public String ImageUrl;
        public boolean FuzzyResult;
        public float FuzzyValue;
        public float FuzzyThreshold;
    }

    @Keep
    public static class FakeImage {
        public String Index;
        public String ImageUrl;
        public boolean Result;//是否翻拍 ,true为翻拍
        public String IdentityId;
    }

    public static class PriceTag {
        public String price;
        public int Index;
        public int Left;
        public int Top;
        public int Width;
        public int Height;
    }

    public static class OcrLocation {
        public int Index;
        public int Left;
        public int Top;
        public int Width;
        public int Height;
    }

    /**
     * Shared shape for the SkuList, SceneList and Statistics lists. Its nested lists have no
     * guarding getters and may be null.
     */
    public static class OcrResult {
        public String Name;
        public String Code;
        public String Value;
        public List<LayerCountDetail> LayerCountDetail;
        public List<PriceTag> PriceTags;
        public List<OcrLocation> Location;
    }

    public static class LayerCountDetail {
        public int Layer;
        public int Count;
    }
}
