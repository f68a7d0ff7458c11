/*
 * Holds the result of the AI recognition service as parsed by JsonUtils.fromJson; the fake-photo
 * check reads it through the Data field inherited from AsyncBaseEntity. Each list getter replaces
 * a null list with a new empty list and stores it in the field, so callers can iterate or add
 * without null checks and later calls return that same list. The nested classes describe single
 * entries: duplicate images, fake-image verdicts, and recognised items with their locations and
 * price tags.
 */
package net.fentalio.vsfa.v121v.ai.xuanwu;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;

/** 玄武AI识别接口返回的结果*/
public class XuanWuOcrAiResult extends AsyncBaseEntity<XuanWuOcrAiResult> {
    /**
     * Unlike the lists, BatchId has no default and may be null.
     */
    protected String BatchId;
    protected List<OcrResult> Statistics;
    protected List<OcrResult> SceneList;
    protected List<OcrResult> SkuList;
    protected List<FakeImage> FakeResultList;
    protected List<DuplicateImage> DuplicateImageList;

    public String getBatchId() {
        return BatchId;
    }

    public @NonNull List<DuplicateImage> getDuplicateImageList() {
        if(DuplicateImageList==null){
            DuplicateImageList = new ArrayList<>();
        }
        return DuplicateImageList;
    }

    /**
     * XuanWuFakeImageDetectorApi reads only the first entry of this list.
     */
    public @NonNull List<FakeImage> getFakeResultList() {
        if(FakeResultList==null){
            FakeResultList = new ArrayList<>();
        }
        return FakeResultList;
    }

    public @NonNull List<OcrResult> getSceneList() {
        if(SceneList==null){
            SceneList = new ArrayList<>();
        }
        return SceneList;
    }

    public @NonNull List<OcrResult> getSkuList() {
        if(SkuList==null){
            SkuList = new ArrayList<>();
        }
        return SkuList;
    }

    public @NonNull List<OcrResult> getStatistics() {
        if(Statistics==null){
            Statistics = new ArrayList<>();
        }
        return Statistics;
    }

    public static class DuplicateImage{
        public String index;
        public String imageurl;
        public String reindex;
        public String storecode;
        public String restorecode;
    }
    /**
     * Only result is read by the detector; index and imageurl echo the request entry.
     */
    public static class FakeImage{
        public String index;
        public String imageurl;
        /**
         * true: 造假图片<br>
         * false: 正常图片<br>
         */
        public boolean result;
    }
    public static class OcrResult {
        public String Name;
        public String Code;
        public List<OcrLocation> Location;
        public String Value;
        public List<PriceTag> PriceTags;
    }
    public static class PriceTag{
        public int Left;
        public int Top;
        public int Height;
        public int Width;
        public String price;
        public int Index;
    }
    public static class OcrLocation{
        public int Left;
        public int Top;
        public int Height;
        public int Width;
        public int Index;
    }
}
