/*
 * Tracks where each captured image sits in a grid for stitching, as a map from image index
 * "1".."n" to a two-int position, and persists that map as JSON. The constructor loads the file
 * and checks it against the numbered .bmp files, and only appendPhotoInfo and
 * removeLatestPhotoInfo change the map, always at its highest index, rewriting the file each time.
 * The generate methods and getValidDirection only read the map: getNewPhotoPosition steps from the
 * latest position by a direction code, and getPrimaryValues derives a row count and two direction
 * flags from the first positions that move off zero. Most index logic assumes keys run without
 * gaps from 1 to size.
 */
package com.baidu.ai.mobilestitch;

import android.text.TextUtils;

import com.baidu.ai.easydl.montage.algo.JniParam;
import com.baidu.ai.easydl.montage.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fentalio.ai.Logger;
import net.fentalio.framework.exception.LogEx;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1. 和图片位置描述相关的信息都通过PhotoPositionMap来管理，更改PhotoPositionMap的方法只有两个：appendPhotoInfo()和removeLatestPhotoInfo()，不允许对photoPositionMap进行直接修改
 * 2. 和photoPositionMap以及图片个数相关的信息均通过便捷方法来获取，而不是通过维护类内部的全局变量，避免引入bug
 * 3. 每次修改photoPositionMap之后都会同步到本地的“position.json”中（为了确保正确性，全部重新写入文件，而不是仅写入新增的PhotoPositionInfo）
 * 4. 注意：相关“the latest photo”指“截图顺序中编号最大的那一张”，不是“最后一张相机拍的照片”
 */
public class MobileStitchParams {
    private final Logger logger = Logger.getLogger("sdk.MobileStitchParams");
    /**
     * Directory searched for images named 1.bmp, 2.bmp and so on; it is read only by the startup
     * check.
     */
    private final String imgSavedDirPath;
    private final String photoPositionFilepath;
    /**
     * Keys are decimal strings of 1-based indices and values are [first, second] coordinates; the
     * next index is size + 1, so the keys must stay contiguous for lookups by index to work.
     */
    private Map<String, int[]> photoPositionMap;

    public MobileStitchParams(String imgSavedDirPath, String positionFilePath) {
        this.imgSavedDirPath = imgSavedDirPath;
        this.photoPositionFilepath = positionFilePath;
        prepareTakenPhotoInfo();
    }

    /**
     * 该方法在完成向"photoPositionMap"添加"数据":"新摄入的图片序列号,arr"映射关系之后，
     * 更新"position.json"文件，并返回"图片序号".
     *
     * @param arr 相对于上一张的位置描述
     * @return 当前摄入的图片的序号，（如果添加PhotoInfo的同时刷新文件失败的话，返回回退到的"序列号"）
     */
    public int appendPhotoInfo(int[] arr) {
        // Example: with 3 entries the new key is "4"; if the write fails the entry is taken out
        // again and 3 is returned, the index of the unchanged latest image. The array is stored by
        // reference, so later changes to it by the caller show up in the map.
        int indexOfNew = getIndexOfNow();
        logger.info("appendPhotoInfo: the latest photo now is " + indexOfNew + ".jpg");
        photoPositionMap.put(String.valueOf(indexOfNew), arr);
        if (updatePositionFile()) {
            logger.info("Append succeed: the latest photo now is " + indexOfNew + ".jpg");
        } else {
            photoPositionMap.remove(String.valueOf(indexOfNew));
            logger.severe("Append failed: append " + indexOfNew + ".jpg failed");
            --indexOfNew;
        }
        return indexOfNew;
    }

    /**
     * 将map转换成JSON格式
     *
     * @param map 照片序号到位置描述的映射
     * @return JSON格式的PhotoPositionInfo
     */
    private String fromMapToJson(Map<String, int[]> map) {
        return new JSONObject(map).toString();
    }

    /**
     * json to map
     *
     * @param jsonString JSON格式的PhotoPositionInfo
     * @return Map格式的PhotoPositionInfo，如array为：{"1":[0,0], "2":[0,-1]}
     */
    private Map<String, int[]> fromJsonToMap(String jsonString) {
        Map<String, int[]> map = new HashMap<String, int[]>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> keyIter = jsonObject.keys();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                // Only the first two elements of each array are read. On a JSONException the
                // entries parsed before the error are kept and returned, so a malformed file can
                // produce a partial map rather than an empty one.
                JSONArray jsonArray = jsonObject.getJSONArray(key);
                int[] pos = new int[] {jsonArray.getInt(0), jsonArray.getInt(1)};
                map.put(key, pos);
            }
        } catch (JSONException e) {
            logger.severe("Convert JSON to Map failed");
        }
        return map;
    }

    /**
     * 从PhotoPositionMap中获取JniParam
     */
    public JniParam generateJniParamForMerge() {
        // False mode counts the leading images whose first coordinate is 0. Example: {1:[0,0],
        // 2:[0,-1], 3:[1,-1]} gives rowNum 2, horizontal flag 0 and vertical flag 1.
        int[] primaryInfo = getPrimaryValues(photoPositionMap, false);
        int rowNumber = primaryInfo[0];
        int primaryHorizontalDirection = primaryInfo[1];
        int primaryVerticalDirection = primaryInfo[2];

        JniParam jniParam = new JniParam();
        // getIndexOfNow() - 1 equals the number of stored images, 3 in the example above.
        jniParam.put("imgNum", getIndexOfNow() - 1);
        jniParam.put("rowNum", rowNumber);
        jniParam.put("primaryHorizontalDirection", primaryHorizontalDirection);
        jniParam.put("primaryVerticalDirection", primaryVerticalDirection);
        return jniParam;
    }

    /**
     * 方向枚举（相对于现有截图）：
     * "directionNowList.add(0);//向下移动"
     * "directionNowList.add(1);//向左移动"
     * "directionNowList.add(2);//向右移动"
     * "directionNowList.add(3);//向上移动"
     *
     * @param directionNow 新摄入的照片的方向
     * @return 拼接所需的JniParam，参数无法计算时返回null
     */
    public JniParam generateJniParamForStitch(int directionNow) {
        // With an empty map the direction is not checked at all, because the first image is always
        // placed at [0,0].
        if (photoPositionMap.size() > 0 && directionNow == MobileStitchAPI.DIRECTION_UNKNOWN) {
            logger.severe("generate JniParam for stitch failed: unknown direction");
            return null;
        }

        // 1. 获取参数
        int indexOfNextPhoto = getIndexOfNow();
        int[] latestPhotoPos = getLatestPhotoPosition();
        int[] positionNow = getNewPhotoPosition(latestPhotoPos, directionNow);
        if (positionNow == null) {
            logger.severe("generate JniParam for stitch failed: cannot calculate a position for new photo");
            return null;
        }

        // The candidate goes into a copy so that the primary values count the new image without
        // changing the stored map; only appendPhotoInfo commits a position.
        Map<String, int[]> tmpMap = new HashMap<String, int[]>(photoPositionMap);
        tmpMap.put(String.valueOf(indexOfNextPhoto), positionNow);
        int[] primaryInfo = getPrimaryValues(tmpMap, true);
        int rowNumber = primaryInfo[0];
        int primaryHorizontalDirection = primaryInfo[1];
        int primaryVerticalDirection = primaryInfo[2];
        logger.info("[rowNum,horizontalDirection,verticalDirection]=[" +
                rowNumber + "," + primaryHorizontalDirection + "," + primaryVerticalDirection + "], " +
                "newPhoto=[" + positionNow[0] + "," + positionNow[1] + "], " +
                "lastPhoto=[" +
                ((latestPhotoPos != null) ? (latestPhotoPos[0] + "," + latestPhotoPos[1] + "]") : "]") +
                ", direction=" + directionNow);
        // 2. 设置JniParam
        JniParam jniParam = new JniParam();
        jniParam.put("firstRowDirection", primaryHorizontalDirection);
        jniParam.put("firstColumnDirection", primaryVerticalDirection);
        jniParam.put("directionNow", directionNow);
        jniParam.put("rowNum", rowNumber);
        jniParam.put("positionNowX", positionNow[0]);
        jniParam.put("positionNowY", positionNow[1]);
        // With no previous image both last coordinates are sent as -1.
        jniParam.put("positionLastX", (latestPhotoPos == null) ? -1L : latestPhotoPos[0]);
        jniParam.put("positionLastY", (latestPhotoPos == null) ? -1L : latestPhotoPos[1]);
        return jniParam;
    }

    public synchronized int getIndexOfNow() {
        return photoPositionMap.size() + 1;
    }

    /**
     * 获取最新的一张照片
     *
     * @return 所有照片中编号最大的那张照片的位置描述，如果没有照片，返回null
     */
    public int[] getLatestPhotoPosition() {
        int indexOfNew = getIndexOfNow();
        int[] latestPhotoPosition = null;
        if (indexOfNew > 1) { // now > 1
            int indexOfLatest = indexOfNew - 1;
            // The latest image is the one keyed with the current size, for example "3" when there
            // are three entries.
            latestPhotoPosition = photoPositionMap.get(String.valueOf(indexOfLatest));
        }
        return latestPhotoPosition;
    }

    /**
     * 获取新照片的位置描述
     * <p>
     * 输入新摄入的照片的方向,根据lastPhoto的坐标计算新一张照片的位置描述.
     * 没有任何照片时返回[0,0]；方向为-1时返回null.
     * <p>
     * 方向枚举：
     * directionNowList.add(0);//向下移动
     * directionNowList.add(1);//向左移动
     * directionNowList.add(2);//向右移动
     * directionNowList.add(3);//向上移动
     *
     * @param latestPhotoPosition 包含所有照片的list集合中编号最大的那张照片的位置描述
     * @param directionNow        新摄入的照片的方向
     * @return 新照片的位置描述
     */
    private int[] getNewPhotoPosition(int[] latestPhotoPosition, int directionNow) {
        if (latestPhotoPosition == null) {
            return new int[] {0, 0}; // 没有任何照片
        }
        if (directionNow == MobileStitchAPI.DIRECTION_UNKNOWN) {
            return null; // 待确定
        }

        int lastRow, lastColumn;
        lastRow = latestPhotoPosition[0];
        lastColumn = latestPhotoPosition[1];
        int[] nowPhotoPosition = new int[2];
        // Direction 0 adds 1 to the first coordinate, 1 subtracts 1 from it, 2 subtracts 1 from
        // the second and 3 adds 1 to it. Example: latest [1,-1] with direction 3 gives [1,0].
        switch (directionNow) {
            case 0:
                nowPhotoPosition[0] = lastRow + 1;
                nowPhotoPosition[1] = lastColumn;
                break;
            case 1:
                nowPhotoPosition[0] = lastRow - 1;
                nowPhotoPosition[1] = lastColumn;
                break;
            case 2:
                nowPhotoPosition[0] = lastRow;
                nowPhotoPosition[1] = lastColumn - 1;
                break;
            case 3:
                nowPhotoPosition[0] = lastRow;
                nowPhotoPosition[1] = lastColumn + 1;
                break;
            // Any code other than 0 to 3 and DIRECTION_UNKNOWN returns a fresh [0,0].
            default:
                break;
        }
        return nowPhotoPosition;
    }

    /**
     * 获取整个PhotoPositionMap
     */
    public synchronized Map<String, int[]> getPhotoPositionMap() {
        // Returns the live map rather than a copy, so any change made through it skips
        // updatePositionFile and leaves the file out of step.
        return photoPositionMap;
    }

    /**
     * 根据"照片序列号"与"照片位置"之间的映射关系计算基础参数.
     *
     * @param map                  照片序号到位置描述的映射
     * @param useLastPhotoPosition 为true时按首个行坐标非0的照片计算行数，否则统计开头行坐标为0的照片个数
     * @return 返回[rowNumber, primaryHorizontalDirection, primaryVerticalDirection]数组
     */
    private int[] getPrimaryValues(Map<String, int[]> map, boolean useLastPhotoPosition) {
        int rowNumber = -1;
        int primaryHorizontalDirection = -1;
        int primaryVerticalDirection = -1;

        // An empty map yields [-1, -1, -1]. Every loop below looks up keys 1..size and reads the
        // array directly, so all of those keys must be present.
        if (map.size() > 0) {
            if (useLastPhotoPosition) {
                // True mode: rowNumber is |second coordinate| + 1 of the first image whose first
                // coordinate is nonzero, and it stays -1 if there is none. Example: for {1:[0,0],
                // 2:[0,-1], 3:[1,-1]} image 3 gives |-1| + 1 = 2.
                for (int i = 1; i <= map.size(); i++) {
                    int[] tempArray = map.get(String.valueOf(i));
                    int lastItemValue = tempArray[0];
                    if (lastItemValue != 0) {
                        rowNumber = Math.abs(tempArray[1]) + 1;
                        break;
                    }
                }
            } else {
                // False mode counts images from index 1 up to the first nonzero first coordinate;
                // if every first coordinate is 0, the count equals the map size.
                int offset = 0;
                for (int i = 1; i <= map.size(); i++) {
                    int[] tempArray = map.get(String.valueOf(i));
                    int lastItemValue = tempArray[0];
                    if (lastItemValue != 0) {
                        break;
                    } else {
                        offset++;
                    }
                }
                rowNumber = offset;
            }

            // The flag is 0 when the first nonzero first coordinate is positive, 1 when it is
            // negative, and stays -1 while all are zero.
            for (int i = 1; i <= map.size(); i++) {
                int[] tempArray = map.get(String.valueOf(i));
                int lastItemValue = tempArray[0];
                if (lastItemValue != 0) {
                    if (lastItemValue > 0) {
                        primaryHorizontalDirection = 0;
                    } else {
                        primaryHorizontalDirection = 1;
                    }
                    break;
                }
            }

            // The same rule applied to the second coordinate: 0 for positive, 1 for negative, -1
            // while all are zero.
            for (int i = 1; i <= map.size(); i++) {
                int[] tempArray = map.get(String.valueOf(i));
                int lastItemValue = tempArray[1];
                if (lastItemValue != 0) {
                    if (lastItemValue > 0) {
                        primaryVerticalDirection = 0;
                    } else {
                        primaryVerticalDirection = 1;
                    }
                    break;
                }
            }
        }
        return new int[] {rowNumber, primaryHorizontalDirection, primaryVerticalDirection};
    }

    /**
     * 判断在该条件下,有哪些合理的方向候选
     */
    public List<Integer> getValidDirection() {
        return getValidDirection(photoPositionMap);
    }
    private List<Integer> getValidDirection(Map<String, int[]> map) {
        List<Integer> validDirections = new ArrayList<Integer>();
        int[] primaryInfo = getPrimaryValues(map, true);
        int rowNumber = primaryInfo[0];
        int primaryHorizontalDirection = primaryInfo[1];
        int primaryVerticalDirection = primaryInfo[2];
        // -1 means no image has moved off first coordinate 0 yet, which includes an empty map.
        // Several candidates are offered, leaving out only the code that would send the second
        // coordinate back against its established sign: 2 when the flag is 0, 3 when it is 1.
        if (rowNumber == -1) {
            if (primaryVerticalDirection == 0) {
                validDirections.add(0);//向下移动
                validDirections.add(3);//向上移动
                validDirections.add(1);//向左移动
            } else if (primaryVerticalDirection == 1) {
                validDirections.add(0);//向下移动
                validDirections.add(2);//向右移动
                validDirections.add(1);//向左移动
            } else { // == -1
                validDirections.add(0);//向下移动
                validDirections.add(1);//向左移动
                validDirections.add(3);//向上移动
                validDirections.add(2);//向右移动
            }
        } else {
            // 行数已确定时只给出一个候选方向
            int[] lastPhotoPosition = getLatestPhotoPosition();
            // Reads the stored map rather than the parameter; it is non-null here because a row
            // count other than -1 needs at least one entry, and the only caller passes the stored
            // map.
            int lastRow = lastPhotoPosition[0];
            int lastColumn = lastPhotoPosition[1];
            // These branches trace a serpentine path. Example with rowNumber 2, vertical flag 1
            // and horizontal flag 0: [1,-1] gives 3, [1,0] gives 0, [2,0] gives 2, [2,-1] gives 0.
            // Java's % keeps the sign, so -1 % 2 is -1 and odd negative rows also pass this first
            // test.
            if (lastRow % 2 != 0 && lastColumn != 0) {
                validDirections.add(primaryVerticalDirection != 0 ? 3 : 2);
            } else if (lastRow % 2 == 0 && rowNumber - 1 != Math.abs(lastColumn)) {
                validDirections.add(primaryVerticalDirection == 0 ? 3 : 2);
            } else {
                validDirections.add(primaryHorizontalDirection == 0 ? 0 : 1);
            }
        }
        return validDirections;
    }

    /**
     * 程序启动时初始化photoPositionMap
     * 1. 读取"position.json"，初始化photoPositionMap
     * 2. 校验已保存的图片是否都有位置信息，缺失时记录错误日志
     */
    private void prepareTakenPhotoInfo() {

        /* 1. 读取"position.json", 抛异常或者为null都直接终止 */
        String errorMsg = null;
        try {
            // An IOException leaves the map null, and the check below turns that into a
            // RuntimeException, so construction fails rather than continuing without a map.
            String jsonStr = FileUtil.readJsonFile(photoPositionFilepath);
            if (TextUtils.isEmpty(jsonStr)) {
                logger.info("position.json is empty");
                photoPositionMap = new HashMap<String, int[]>();
            } else {
                LogEx.d("BaiDuAiOcr.sdk.MobileStitchParams", "prepareTakenPhotoInfo", "jsonStr=", jsonStr);
                // Malformed JSON does not throw here, because fromJsonToMap logs the error and
                // returns whatever it managed to parse.
                photoPositionMap = fromJsonToMap(jsonStr);
            }
        } catch (IOException e) {
            errorMsg = e.getMessage();
        }
        if (photoPositionMap == null) {
            throw new RuntimeException("Read position.json failed: " + errorMsg);
        }

        /* 2. 校验是否完全(没有任何照片信息丢失)：有图片缺少位置信息时记录错误 */
        for (int i = 1; true; i++) {
            String filepath = imgSavedDirPath + "/" + i + ".bmp";
            File image = new File(filepath);
            if (!image.exists()) {
                break;
            } else if (photoPositionMap.get(String.valueOf(i)) == null) {
                logger.severe("Prepare taken photo info error: no position for: " + filepath);
                break;
            }
        }

        /* 输出已加载的位置信息 */
        StringBuilder positionMapSimpleStr = new StringBuilder();
        positionMapSimpleStr.append("{");
        // The log lists positions in index order and skips entries that are missing or do not have
        // exactly two elements.
        for (int i = 1; i <= photoPositionMap.size(); i++) {
            int[] positionInfo = photoPositionMap.get(String.valueOf(i));
            if (positionInfo != null && positionInfo.length == 2) {
                positionMapSimpleStr.append("[")
                        .append(positionInfo[0])
                        .append(",")
                        .append(positionInfo[1])
                        .append("]");
            }
        }
        positionMapSimpleStr.append("}");
        logger.info("Prepare taken photo info succeed: " +
                "takenPhotoSize=" + photoPositionMap.size() + ", " +
                "positionMap=" + positionMapSimpleStr.toString());
    }

    /**
     * 该方法在完成从"photoPositionMap"移除"最新一张已经拍摄的图片"之后，
     * 更新"position.json"文件，并返回"图片序号".
     *
     * @return Index of the latest photo<br/>
     * -1 means no photo exists
     */
    public int removeLatestPhotoInfo() {
        // 最新一张没有照片，直接返回没有这个序号
        if (getLatestPhotoPosition() == null) {
            logger.warning("Remove skipped: no taken photo");
            return -1;
        }

        // 从"photoPositionMap"将该张照片的数据更新，并同步到"position.json"
        photoPositionMap.remove(String.valueOf(getIndexOfNow() - 1));
        int updatedIndexOfLatestPhoto = getIndexOfNow() - 1;

        // If the write fails, the entry is not put back, so the returned index follows the
        // in-memory map.
        if (updatePositionFile()) {
            logger.info("Remove succeed: the latest photo now is " + updatedIndexOfLatestPhoto + ".jpg");
        } else {
            int originalIndexOfLatestPhoto = updatedIndexOfLatestPhoto + 1;
            logger.severe("Remove failed: remove " + originalIndexOfLatestPhoto + ".jpg failed");
        }
        return updatedIndexOfLatestPhoto;
    }

    /**
     * photoPositionMap的内容和position.json同步
     * @return 文件更新是否成功
     */
    private boolean updatePositionFile() {
        try {
            // The whole map is rewritten each time. An IOException is logged and reported as
            // false, and each caller decides what to do with the in-memory change.
            FileUtil.writeFileContent(photoPositionFilepath, fromMapToJson(photoPositionMap));
            logger.info("position.json updated");
            return true;
        } catch (IOException e) {
            logger.severe(e.getMessage());
            return false;
        }
    }


}
