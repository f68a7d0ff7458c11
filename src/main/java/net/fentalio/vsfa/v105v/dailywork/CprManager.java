/*
 * Stages one CPR collection's data as JSON strings in preferences and later moves it into the
 * database and the upload queue. Each setter stores under a caller's key plus a suffix such as
 * .Data, .DataDetail, .Photo, .ErrorList, .LastData or .LastDataDetail, and it removes that entry
 * when given a null or empty list, so an absent entry means no data. save and check read these
 * entries under the tab entity's RS33_TID, so the setters must be called with that same id as the
 * key. The history adapter list and the model index use keys of their own.
 */
package net.fentalio.vsfa.v105v.dailywork;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v105v.dailywork.entity.DailyWorkObjectGroupAndKpiGroupEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.DailyWorkSimpleObjectEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.MS60_DailyWorkCollectEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.TS16_DailyWorkCollectDetailEntity;
import net.fentalio.vsfa.v105v.dailywork.entity.TS18_DailyWorkCollectPhotoEntity;

public class CprManager extends DailyWorkBaseStateManager{
	public CprManager() {
		super("Cpr");
	}

	@Override
	public Boolean save(Context context, Bundle extras) throws Exception{
		// This key from extras is the task key for every createUploadData call below.
		String rs33_TIDKey=extras.getString("接收“管理者界面”传递过来的一次采集活动的主键");
		DailyWorkObjectGroupAndKpiGroupEntity entity = DailyWorkObjectGroupAndKpiGroupEntity.fromJson(extras.getString("管理者传递过来的DailyWorkTabEntity的序列化后的JSON字符串"));
		String savePra_TID=entity.getRS33_TID();

		// When no main rows are staged, there is nothing to save, and the method reports that as
		// null rather than false.
		String json=mPreferences.getString(savePra_TID+".Data",null);
		if(TextUtils.isEmptyOrOnlyWhiteSpace(json)){
			return null;
		}else{
			List<MS60_DailyWorkCollectEntity> dailyWorkCollectList=JsonUtils.fromJson(json, new TypeToken<ArrayList<MS60_DailyWorkCollectEntity>>(){}.getType());
			if(dailyWorkCollectList==null||dailyWorkCollectList.size()==0){
				return null;
			}else{
				// Main rows without detail rows count as broken staging and abort the save before
				// anything is written to the database.
				String dailyWorkCollectDetailJson=mPreferences.getString(savePra_TID+".DataDetail",null);
				if(TextUtils.isEmptyOrOnlyWhiteSpace(dailyWorkCollectDetailJson)){
					throw new RuntimeException("主表DailyWorkCollect有数据，但是子表DailyWorkCollectDetail却没有！");
				}else{
					List<TS16_DailyWorkCollectDetailEntity> dailyWorkCollectDetailList=JsonUtils.fromJson(dailyWorkCollectDetailJson, new TypeToken<ArrayList<TS16_DailyWorkCollectDetailEntity>>(){}.getType());
					if(dailyWorkCollectDetailList==null||dailyWorkCollectDetailList.size()==0){
						throw new RuntimeException("主表DailyWorkCollect有数据，但是子表DailyWorkCollectDetail却没有！");
					}else{
						// Each table is saved locally first and then queued for upload under the
						// same task key, with main rows before detail rows.
						new MS60_DailyWorkCollectEntity.DAO(context).save(dailyWorkCollectList);
						SyncTaskManager.createUploadData(rs33_TIDKey, "MS60_DailyWorkCollect", "TID",dailyWorkCollectList);

                        new TS16_DailyWorkCollectDetailEntity.DAO(context).save(dailyWorkCollectDetailList);
						SyncTaskManager.createUploadData(rs33_TIDKey, "TS16_DailyWorkCollectDetail", "TID",dailyWorkCollectDetailList);

						// Photos are optional; when present, they are saved, queued as data, and
						// also queued as images under a second task key taken from extras.
						String photoDailyWorkCollectJson=mPreferences.getString(savePra_TID+".Photo",null);
						if(!TextUtils.isEmptyOrOnlyWhiteSpace(photoDailyWorkCollectJson)){
							List<TS18_DailyWorkCollectPhotoEntity>photoDailyWorkCollectList=JsonUtils.fromJson(photoDailyWorkCollectJson, new TypeToken<ArrayList<TS18_DailyWorkCollectPhotoEntity>>(){}.getType());
							if(photoDailyWorkCollectList!=null&&photoDailyWorkCollectList.size()>0){
								new TS18_DailyWorkCollectPhotoEntity.DAO(context).save(photoDailyWorkCollectList);
								SyncTaskManager.createUploadData(rs33_TIDKey, "TS18_DailyWorkCollectPhoto", "TID", photoDailyWorkCollectList);
                                SyncTaskManager.createUploadImage(extras.getString("接收“管理者界面”传递过来的 需要上传图片生成的任务主键"), "DailyWorkItemImageUrl", photoDailyWorkCollectList);
							}
						}

						// The previous collection is saved with the stored LastDailyWorkID, which
						// is null if setReviewData never received one, and it is queued under the
						// MS77 table name rather than MS60.
						String lastData=mPreferences.getString(savePra_TID+".LastData",null);
						if(!TextUtils.isEmptyOrOnlyWhiteSpace(lastData)){
							List<MS60_DailyWorkCollectEntity>listLast=JsonUtils.fromJson(lastData,new TypeToken<ArrayList<MS60_DailyWorkCollectEntity>>(){}.getType());
							if(listLast!=null&&listLast.size()>0){
								String lastDailyWorkID=mPreferences.getString(savePra_TID+".LastDailyWorkID",null);
								new MS60_DailyWorkCollectEntity.DAO(context).save(listLast,lastDailyWorkID);
								SyncTaskManager.createUploadData(rs33_TIDKey, "MS77_DailyWorkCollectLast", "TID",listLast);
							}
						}

						// The previous detail rows go through saveLastCollect and are queued under
						// the TS30 table name.
						String lastDataDetail=mPreferences.getString(savePra_TID+".LastDataDetail",null);
						if(!TextUtils.isEmptyOrOnlyWhiteSpace(lastDataDetail)){
							List<TS16_DailyWorkCollectDetailEntity>listDetailLast=JsonUtils.fromJson(lastDataDetail,new TypeToken<ArrayList<TS16_DailyWorkCollectDetailEntity>>(){}.getType());
							if(listDetailLast!=null&&listDetailLast.size()>0){
								new TS16_DailyWorkCollectDetailEntity.DAO(context).saveLastCollect(listDetailLast);
								SyncTaskManager.createUploadData(rs33_TIDKey, "TS30_DailyWorkCollectDetailLast", "TID",listDetailLast);
							}
						}
						// true means that main and detail rows were saved; missing photo or
						// previous-collection data does not change the result.
						return true;
					}
				}
			}
		}
	}
	@Override
	public List<String> check(Context context, Bundle extras) {
		DailyWorkObjectGroupAndKpiGroupEntity entity = DailyWorkObjectGroupAndKpiGroupEntity.fromJson(extras.getString("管理者传递过来的DailyWorkTabEntity的序列化后的JSON字符串"));
		String savePra_TID = entity.getRS33_TID();
		// A missing entry returns null, and because setErrorList removes the entry for an empty
		// list, null means no errors were staged.
		String json=mPreferences.getString(savePra_TID+".ErrorList",null);
		if(json==null){
			return null;
		}else{
			return JsonUtils.fromJson(json,new TypeToken<ArrayList<String>>(){}.getType());
		}
	}
	@Override
	public void clear(Context context) {
		clear();
	}

	public void setData(String key,List<MS60_DailyWorkCollectEntity> list) {
		if(list==null||list.size()==0){
			// Every write is committed immediately, so the staged entry is in place before save
			// reads it back.
			remove(key+".Data").commit();
		}else{
			String json=JsonUtils.toJson(list);
			putString(key+".Data",json).commit();
		}
	}
	public void setDataDetail(String key,List<TS16_DailyWorkCollectDetailEntity> list) {
		if(list==null||list.size()==0){
			remove(key+".DataDetail").commit();
		}else{
			String json=JsonUtils.toJson(list);
			putString(key+".DataDetail",json).commit();
		}
	}

	public void setPhotoData(String key,List<TS18_DailyWorkCollectPhotoEntity> list) {
		if(list==null||list.size()==0){
			remove(key+".Photo").commit();
		}else{
			String json=JsonUtils.toJson(list);
			putString(key+".Photo",json).commit();
		}
	}

	public void setErrorList(String key,List<String> strings) {
		if(strings==null||strings.size()==0){
			remove(key+".ErrorList").commit();
		}else{
			String json=JsonUtils.toJson(strings);
			putString(key+".ErrorList",json).commit();
		}
	}

	public void setReviewData(String key,List<MS60_DailyWorkCollectEntity> list, String DailyWorkID) {
		if(list==null||list.size()==0){
			remove(key+".LastData").commit();
		}else{
			putString(key+".LastData",JsonUtils.toJson(list)).commit();
		}
		// An empty DailyWorkID leaves any earlier .LastDailyWorkID in place, because this method
		// writes that entry but never removes it.
		if(!TextUtils.isEmpty(DailyWorkID)){
			putString(key+".LastDailyWorkID",DailyWorkID).commit();
		}
	}
	public void setReviewDetailData(String key,List<TS16_DailyWorkCollectDetailEntity> list) {
		if(list==null||list.size()==0){
			remove(key+".LastDataDetail").commit();
		}else{
			String json=JsonUtils.toJson(list);
			putString(key+".LastDataDetail",json).commit();
		}
	}


	public void setCprModelKeyStatu( String uniqueStateKey,int selectedIndex ){
		// The index is stored under the raw key with no suffix, and getCprModelKeyStatu reads it
		// back as -1 when it is unset.
		putInt(uniqueStateKey,selectedIndex).commit();
	}
	public List<MS60_DailyWorkCollectEntity> getData(String key) {
		String json=mPreferences.getString(key+".Data",null);
		// Unlike getDetailData and getDetailCollectPhoto, which return an empty list, this returns
		// null when nothing is staged or the stored list is empty.
		if(TextUtils.isEmptyOrOnlyWhiteSpace(json)){
			return null;
		}else{
			List<MS60_DailyWorkCollectEntity> list=JsonUtils.fromJson(json, new TypeToken<ArrayList<MS60_DailyWorkCollectEntity>>(){}.getType());
			if(list==null||list.size()==0){
				return null;
			}else{
				return list;
			}
		}
	}

	public List<TS16_DailyWorkCollectDetailEntity> getDetailData(String key) {
		String json=mPreferences.getString(key+".DataDetail",null);
		// A missing entry, or one that parses to null, gives an empty list, so callers can iterate
		// without a null check.
		if(TextUtils.isEmptyOrOnlyWhiteSpace(json)){
			return new ArrayList<>();
		}else{
			List<TS16_DailyWorkCollectDetailEntity> list=JsonUtils.fromJson(json, new TypeToken<ArrayList<TS16_DailyWorkCollectDetailEntity>>(){}.getType());
			if(list==null){
				return new ArrayList<>();
			}else{
				return list;
			}
		}
	}

	public List<TS18_DailyWorkCollectPhotoEntity> getDetailCollectPhoto(String key) {
		String json=mPreferences.getString(key+".Photo",null);
		if(TextUtils.isEmptyOrOnlyWhiteSpace(json)){
			return new ArrayList<>();
		}else{
			List<TS18_DailyWorkCollectPhotoEntity> list=JsonUtils.fromJson(json, new TypeToken<ArrayList<TS18_DailyWorkCollectPhotoEntity>>(){}.getType());
			if(list==null){
				return new ArrayList<>();
			}else{
				return list;
			}
		}
	}

	public List<DailyWorkSimpleObjectEntity> getHistoryAdapterList(String key) {
		// The key uses the prefix adapter instead of a suffix; an empty stored list comes back as
		// null, which matches setHistoryAdapterList removing the entry for an empty list.
		String json=mPreferences.getString("adapter"+key,null);
		List<DailyWorkSimpleObjectEntity> list=JsonUtils.fromJson(json, new TypeToken<ArrayList<DailyWorkSimpleObjectEntity>>(){}.getType());
		if(list!=null&&list.size()>0){
			return list;
		}
		return null;
	}

	public void setHistoryAdapterList(String key,List<DailyWorkSimpleObjectEntity> adapterObject1List) {
		if(adapterObject1List!=null&&adapterObject1List.size()!=0){
			String json=JsonUtils.toJson(adapterObject1List);
			putString("adapter"+key, json).commit();
		}else{
			remove("adapter"+key).commit();
		}
	}

	public int getCprModelKeyStatu(String key) {
		return mPreferences.getInt(key, -1);
	}

}
