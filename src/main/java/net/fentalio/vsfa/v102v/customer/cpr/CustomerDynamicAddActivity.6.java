package net.fentalio.vsfa.v102v.customer.cpr;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.ParallelAsyncTask4CpuWithDialog;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.gps.LocationReceivedListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.ScreenUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.widget.NoScrollGridView;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaI18N;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.CM11_BasiceDataConfigEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity;
import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeKey;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.WatermarkUtils;
import net.fentalio.vsfa.v030v.main.MyWorkFragment;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.RrepeatCustomerDialog;
import net.fentalio.vsfa.v102v.customer.TS25_CustomerPicEntity;
import net.fentalio.vsfa.v102v.customer.list.OtherSysCustomersManager;
import net.fentalio.vsfa.v103v.todayvisit.TodayVisitManagerActivity;
import net.fentalio.vsfa.v121v.ai.CustomerDoorPhotosCompareWithNearbyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerDynamicAddActivity extends VSfaBaseActivity implements LocationReceivedListener, Handler.Callback,
		CM11_BasiceDataConfigEntity.OnRelativeFieldValueChangedListener
{
	private LocationEx mLastLocation;
	private final ArrayList<TS25_CustomerPicEntity> mPicList = new ArrayList<>();
	private String mOtherSysCustomerId;
	private CustomerEntity mOtherSysCustomerEntity;
	/**
	 * Made once per screen, so the AI upload, the binding and the saved customer all share the
	 * same TID.
	 */
	private final String mNewCustomerTid = RandomUtils.getRrandomUUID();
	private String mNewCustomerNumber;
	private CustomerAddOrEditMode mCustomerAddOrEditMode = CustomerAddOrEditMode.AddMode;
	private String mInvalidCompareDoorPhotoPathAndRemark;

	private List<CM11_BasiceDataConfigEntity> mCPREntityList;

    //region checkRepeatCustomer
    public static class CheckCustomerResponse
	{
		public String ResultMsg;
		public String Customers;
		public String NewCustomerNumber;
		public String Code;
	}
	public static class CheckRepeatChild extends AsyncBaseEntity<CheckCustomerResponse>
	{
	}


	public void onSave_CheckOnline()
	{
		new AsyncGetInterface<>(this,
				"BaseData.Customer.RepeatCheck",
				invokeAsync_getAsyncParams(),
				new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<CheckRepeatChild>()
				{
					@Override
					public void onAsyncGetInterfaceCompleted(@Nullable CheckRepeatChild object)
					{
						//请求出错
						if(object == null)
						{
							ToastEx.makeTextAndShowLong(getString(R.string.info_CheckStoresFailure));
							LogEx.w(mActivity.getClass().getSimpleName(),"onAsyncGetInterfaceCompleted=","object==null大概率网络异常");
							return;
						}
						//请求无结果(未知错误)
						if(object.isResultHadError()||object.Data==null)
						{
							ToastEx.makeTextAndShowLong(object.Message);
							LogEx.w(mActivity.getClass().getSimpleName(),"onAsyncGetInterfaceCompleted=",object.Message,object.ResultCode);
							return;
						}

						LogEx.d(mActivity.getClass().getSimpleName(),"onAsyncGetInterfaceCompleted=", JsonUtils.toJson(object));

						// A missing or non-numeric code becomes 0, which matches no case and so
						// falls to default, where Customers is parsed as a list of repeat
						// customers.
						int code = Utils.obj2int(object.Data.Code,0);
						// Stays null when no field is named CustomerName.
						String CustomerName = null;
						for(CM11_BasiceDataConfigEntity tempEntity : mCPREntityList)
						{
							if (tempEntity.getFieldName().equals("CustomerName"))
							{
								CustomerName = tempEntity.getInputValueForShow();
								break;
							}
						}
						switch(code)
						{
							case 301://可以正常提交
								// Kept for the save that follows this confirmation.
								mNewCustomerNumber = object.Data.NewCustomerNumber;
								onSave_ShowSaveConfirmDialog();
								return;
							case 303://同名门店存在，无法提交
								ToastEx.makeTextAndShowLong(CustomerName + getString(R.string.label_HadExitSameName));
								return;
							case 300:
								ToastEx.makeTextAndShowLong(object.Data.ResultMsg);
								return;
							case 304:
								ToastEx.makeTextAndShowLong(getString(R.string.label_NoHadGroupInfotoSave));
								return;
							case 302:
								ToastEx.makeTextAndShowLong(CustomerName + getString(R.string.label_text_HadTooMuchSameNameCantSave));
								return;

							// Code 99 with no Customers does nothing; with Customers it falls
							// through to default on purpose to show the repeat list.
							case 99:
								if (object.Data.Customers == null) return;
								//继续显示重复客户列表
							default:
								// If the JSON fails part way, the entries parsed so far are still
								// shown in the dialog. Each entry must have all four keys, or
								// getString throws and stops the parse there.
								List<CustomerEntity> repeatTestCustomers = new ArrayList<>();
								try
								{
									JSONArray array = new JSONArray(object.Data.Customers);
									for (int i = 0; i < array.length(); i++)
									{
										CustomerEntity entity = new CustomerEntity();
										JSONObject item = array.getJSONObject(i);
										entity.setCustomerName(item.getString("CustomerName"));
										entity.setAddress(item.getString("Address"));
										entity.setChannel(item.getString("Channel"));
										entity.setContactor(item.getString("Contactor"));
										repeatTestCustomers.add(entity);
									}
								} catch (JSONException e)
								{
									LogEx.e("CustomerDynamicAddActivity", e);
								}
								new RrepeatCustomerDialog(mContext,repeatTestCustomers,new RrepeatCustomerDialog.CustomerRepeatListener()
								{
									@Override
									public void onPositiveListener()
									{
										// Going on past the repeat warning calls onSave directly,
										// so this path skips the save confirmation and any binding
										// to another system's customer.
										onSave();
									}
								}).show();
								return;

						}
					}
				},
				CheckRepeatChild.class)
				.setDialogMessage(getString(R.string.info_IsTesting))
				.execute();
	}

	//endregion

	private void onSave_ShowSaveConfirmDialog()
	{
		MessageUtils.showQuestionMessageBox(this,
				R.string.info_ensure_save,
				net.fentalio.framework.R.string.label_No,
				new OnNoRepeatDialogClickListener()
				{
					@Override
					public void onClickEx(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				},
				net.fentalio.framework.R.string.label_Yes,
				new OnNoRepeatDialogClickListener()
				{
					@Override
					public void onClickEx(DialogInterface dialog, int which)
					{
						if(mCustomerAddOrEditMode == CustomerAddOrEditMode.AddMode)
						{
							if(OtherSysCustomersManager.isEnableOtherSysCustomersFromGTM())
							{
								// With the GTM source on and an id given, onSave runs from the
								// bind callback; with no id it falls to the plain onSave below.
								if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mOtherSysCustomerId))
								{
									OtherSysCustomersManager.isEnableOtherSysCustomersFromGTM_bind2GTM(
											mContext,
											mOtherSysCustomerId,
											mNewCustomerTid,
											()->{onSave();});
									return;
								}
							}
							else
							{
								// A true result means the save is left to the callback handed in,
								// so it returns here instead of calling onSave again.
								if(OtherSysCustomersManager.bindCustomer(
										mContext,
										mOtherSysCustomerId,
										mOtherSysCustomerEntity,
										mNewCustomerTid,
										()->{onSave();}))
								{
									return;
								}
							}
						}
						onSave();
					}
				});
	}


	/**
	 * Needs a location first; without one, or without watermark args, it returns and onNext is
	 * never called.
	 */
	private void onSave_UploadBaiduCustomerDoorPhoto(final Runnable onNext)//必须先有定位数据
	{
		if(mLastLocation == null)
		{
			LogEx.w("CustomerDoorPhotosCompareWithNearbyManager 请先定位当前位置");
			MessageUtils.showOkMessageBox(mContext,null,getString(R.string.info_ensure_locate_first));
			return;
		}
		final PhotoPanelArgs argsOfWatermark = getPhotoPanelArgsOfWatermark();
		if(argsOfWatermark == null)
		{
			return;
		}
		final long startTimeOfAll = SystemClock.elapsedRealtime();
		new ParallelAsyncTask4CpuWithDialog(this,TextUtils.getString(R.string.h1308))
		{

			@Override
			protected Boolean doInBackground_ProcessIt()
			{
				try
				{
					LogEx.d(mActionName,"ProcessIt");

					//是否有照片正好是拍照识别失败的那张
					boolean isInvalidDoorPhoto = false;
					// A door photo is skipped for the AI provider only when the feature switch is
					// on and the stored remark begins with that photo's path.
					if(CM01_LesseeCM.getBoolFromSecondServerFirstThenMainServer("InvalidBaiduCustomerDoorPhotoNoNeedSubmit",true) &&//功能码开关控制
							TextUtils.isNotEmptyAndNotOnlyWhiteSpace(mInvalidCompareDoorPhotoPathAndRemark))//有带门店拍照失败备注
					{
						for(TS25_CustomerPicEntity picEntity : mPicList)
						{
							if(!TextUtils.isEmptyOrOnlyWhiteSpace(picEntity.getPhotoURL())
									&& mInvalidCompareDoorPhotoPathAndRemark.startsWith(picEntity.getPhotoURL()))
							{
								isInvalidDoorPhoto = true;
								break;
							}
						}
					}
					if(isInvalidDoorPhoto)
					{
						LogEx.d(mActionName,"检测到不是正常的店招,没法将原始照片保存到百度的底库,因为会直接调用失败,所以不再无谓重试");
					}else
					{
						updateWaitingDialogMessage("在线保存中");
						// Only the first photo is sent, so an empty mPicList throws here; the
						// catch below turns that into null and onNext never runs.
						if (!CustomerDoorPhotosCompareWithNearbyManager.save2AiProviderServerSync(mPicList.get(0).getPhotoURL(), mNewCustomerTid, argsOfWatermark.getWaterMark("03"), mLastLocation))
						{
							LogEx.w(mActionName,"将原始照片再保存到百度的底库失败了");
							// By default a failed upload stops the save; a main-server switch can
							// let it go on to watermarking.
							if(!CM01_LesseeCM.getBoolOnlyFromMainServer("新增门店保存到百度去重底库失败时继续保存门店",false))
							{
								return Boolean.FALSE;
							}
						}
					}
					updateWaitingDialogMessage("加水印中");
					LogEx.d(mActionName,"加水印处理","数量=",mPicList.size());
					long startTimeOfWatermark = SystemClock.elapsedRealtime();
					for(int i=0;i<mPicList.size();i++)
					{
						TS25_CustomerPicEntity picEntity = mPicList.get(i);
						if(!TextUtils.isEmpty(picEntity.getPhotoURL()))
						{
							String picSavePath = VSfaConfig.getImageSDFile(picEntity.getPhotoURL()).getAbsolutePath();
							Bitmap bitmap = BitmapFactory.decodeFile(picSavePath);
							// Watermarked files overwrite the originals, which is why the AI
							// upload above must come first and gets its own watermark text
							// separately.
							bitmap = WatermarkUtils.addWatermarkWhenNeed(bitmap,argsOfWatermark, VSfaInnerClock.getCurrentCalendar());
							ImageUtils.saveBitmapToSd(bitmap,VSfaConfig.getImageQuantity(),picSavePath);
						}
					}
					LogEx.d(mActionName,"加水印处理完毕耗时=",SystemClock.elapsedRealtime()-startTimeOfWatermark);

					return Boolean.TRUE;
				} catch (Exception e)
				{
					ToastEx.makeTextAndShowLong("门头照后期加水印出现未知异常"+e.getMessage());
					LogEx.e("门头照后期加水印出现未知异常:",e);
					// Null, like FALSE, keeps onNext from running; only TRUE goes on.
					return null;
				}
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);
				LogEx.d(mActionName,"onPostExecute",result,"耗时=",SystemClock.elapsedRealtime()-startTimeOfAll);
				if(result!=null && result)
				{
					onNext.run();
				}
			}
		}.execute();
	}

    private void onSave_afterSaveThenVisit(final CustomerEntity customerEntity)
    {
        MS137_WorkTemplateEntity workTemplate = getMS137_WorkTemplateEntity();
        // With no work template, the visit list opens with this customer's id so the visit can
        // start straight away.
        if(workTemplate==null)
        {
            Intent intent = new Intent(this,TodayVisitManagerActivity.class);
            intent.putExtra("由新增客户传递的客户ID以便直接拜访",customerEntity.getTID());
            startActivity(intent);
            finish();
        }
        else
        {
			// An unfinished run of the same template blocks the visit and the screen stays open.
			if(MyWorkFragment.haveUnWorkTemplate(workTemplate.getTID()))
			{
				MessageUtils.showErrorMessageBox(this,
						TextUtils.getString(R.string.h1205),
						VSfaI18N.getGlobalReplacedString(R.string.info_workUnFinishedCanNotVisit, workTemplate.getWorkTemplateName())
						,true);
			}
			else
			{
				customerEntity.PersonInCharge = new String[]{VSfaConfig.getLastLoginEntity().getPersonName()};//默认保存为负责人
				WorkStepManagerActivity.start(mContext, BundleHelper.getArgs(this), workTemplate.getTID(), customerEntity);
				setResult(RESULT_OK);
				finish();
			}
        }

    }

	private void onSave_afterSaveThenWork(final CustomerEntity customerEntity)
	{
		customerEntity.PersonInCharge = new String[]{VSfaConfig.getLastLoginEntity().getPersonName()};//默认保存为负责人
		LogEx.d("保存后启动普查问卷",customerEntity.getCustomerName(), CM01_LesseeCM.getCustomerAddAfterSaveStartWorkTemplateId());

		Bundle args = BundleHelper.getArgs(CustomerDynamicAddActivity.this);
		//将JSON格式的工作模版Entity传递给工作执行
		args.putString("当前工作模版Entity对应的JSON",
				JsonUtils.toJson(CM01_LesseeCM.getCustomerAddAfterSaveStartWorkTemplateEntity()));
		WorkStepManagerActivity.start(mContext, args, CM01_LesseeCM.getCustomerAddAfterSaveStartWorkTemplateId(), customerEntity);
		setResult(RESULT_OK);
		finish();
	}

	private void onSave_whenType07连锁IsNew(String CustomerTID,CM11_BasiceDataConfigEntity fieldConfig)
	{
		// The typed title is both the TID and the Key of the new code entry.
		String newCodeTitle = fieldConfig.getHadInputValue().trim();
		if(TextUtils.isEmptyOrOnlyWhiteSpace(newCodeTitle))return;

		//已存在则不再重复新增
		if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(SCM05_LesseeTreeKey.getValueByKeyCacheFirst("C404",newCodeTitle)))
			return;

		String selectedValue = TextUtils.valueOfNoNull(fieldConfig.getSingleChoiceValue());
		// The cache is filled before the database write, so later lookups in this session see the
		// entry at once.
		SCM05_LesseeTreeKey.getKeyValuesCacheFirst("C404").put(newCodeTitle, selectedValue);

		//将新增码表直接写入到数据库
		SCM05_LesseeTreeEntity codeValue = new SCM05_LesseeTreeEntity();
		codeValue.setValue("TID",newCodeTitle);
		codeValue.setValue("IsDelete","0");
		codeValue.setValue("IsEnabled","1");
		codeValue.setValue("Key",newCodeTitle);
		codeValue.setValue("LanguageKey", VSfaConfig.getLanguageCode());
		codeValue.setValue("CodeCategory","C404");
		codeValue.setValue("Value",selectedValue);
		codeValue.setValue("ParentID","99999999-0000-0000-0000-000000000000");
		new SCM05_LesseeTreeEntity.Dao(this).save(codeValue);

		// The upload record is tied to the customer's TID, so it goes up together with that
		// customer.
		SyncTaskManager.createUploadData(
				CustomerTID,
				"SCM05_LesseeTreeKey",
				codeValue.getValue("TID"));
	}



    //调整照片列表的高度
	private void refreshGridViewPicListHeight(GridView gvPicList)
	{
		int picListHeightInPixels;
		// Example on a 1080 px wide screen: more than 3 photos gives 1080*1.6/3 = 576 px plus 4
		// dp; 3 or fewer gives 360 px plus 4 dp.
		if(mPicList.size() > 3)
		{
			picListHeightInPixels = (int)(ScreenUtils.getWidthPixels()*1.6/3.0) + ScreenUtils.dip2px(4.0F);
		} else
		{
			picListHeightInPixels = ScreenUtils.getWidthPixels()/3 + ScreenUtils.dip2px(4.0F);
		}
		// The max height must match the layout height, or a NoScrollGridView could grow past it.
		if (gvPicList instanceof NoScrollGridView)
		{
			((NoScrollGridView) gvPicList).setMaxHeight(picListHeightInPixels);
		}
		gvPicList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, picListHeightInPixels));
	}

}
