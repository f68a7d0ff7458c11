/*
 * Runs a form screen for filing an account application. The user picks a dealer, duty, role,
 * personnel group and recruitment type from dialogs, and takes three photos: the hand-held ID, the
 * ID front and the bank card. The user also types personal and bank details. Each photo comes back
 * through onActivityResult, is resized, rotated and re-saved, and the ID-front and bank-card
 * photos are sent to online OCR to prefill text fields. The selection fields (mSelected*) and the
 * three photo entities are shared between the dialog callbacks and the save validation. Saving
 * goes in this order: validate and copy values into the model's request, confirm, post to the
 * server, then queue the three photos for upload under one shared id.
 */
package net.fentalio.vsfa.v122v.account.add;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.Editable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sylatia.datasync2.SyncTaskManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.fentalio.framework.InnerClock;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.CheckUtils;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.IdCardUtil;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.PermissionUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;
import net.fentalio.framework.utils.ViewUtils;
import net.fentalio.vsfa.BuildConfig;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity3;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;
import net.fentalio.vsfa.v003v.component.TreeDialog;
import net.fentalio.vsfa.v003v.component.TreeNode;
import net.fentalio.vsfa.v004v.camera.BuiltInCameraStartHelper;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v109v.jmlb.adapter.WebApi4AlipayBackCard;
import net.fentalio.vsfa.v109v.jmlb.setting.BankCardAddActivity;
import net.fentalio.vsfa.v109v.jmlb.setting.OpenCameraTakeIDCardActivity;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduOcrBankCardApi;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduOcrIdCardApi;

/**
 * 说明：
 *    填写申请资料页面。
 */
public class AccountAddActivity extends VSfaBaseActivity3<AccountAddModel> {
    /**
     * Log tag used by onActivityResult_SaveIt and onModelReady; other log calls use the runtime
     * class name instead.
     */
    private static final String TAG = "AccountAddActivity";

    @Override
    public int getLayoutResId() {
        return R.layout.activity_account_add;
    }

    /**
     * Kept for the life of the activity and handed to the role dialog each time it opens, so roles
     * fetched for one dealer can be reused until the dealer changes.
     */
    private final List<KeyValueEntity> mCachedRoleListOnline = new ArrayList<>();
    /**
     * Null until a dealer is picked in the dialog. Its TID feeds the dealer-info request, the role
     * query and the DealerID sent on save.
     */
    private CustomerEntity mSelectedDealer;
    /**
     * Only read when CM01_LesseeCM.isAccountAddNeedSelectPersonBelong() is true; otherwise it
     * stays null and BelongKey is never set.
     */
    private KeyValueEntity mSelectedPersonBelong;
    /** 记录当前选中的职务。*/
    private KeyValueEntity mSelectedDuty;
    /** 记录当前选中的招聘方式。*/
    private KeyValueEntity mSelectedRecruitType;
    /** 记录当前选中的岗位。*/
    private KeyValueEntity mSelectedRole;
    /** 开户行名称输入框当前挂载的监听。*/
    private DebounceHelper.TextWatcherEx mBankNameWatcher;

    /**
     * Wires every click handler on the form; the selection callbacks write the mSelected* fields
     * that onSaveAndCheckIsHadError later reads.
     */
    @Override
    public void initDefaultView() {
        // Routes the title-bar back button through onBackPressed so it gets the same
        // leave-confirmation dialog as the system back key.
        getView(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getTextView(R.id.txvTitle).setText(R.string.label_account_add);
        getTextView(R.id.btnRight).setText(TextUtils.getString(R.string.label_save));
        // The right title button is relabelled as Save and runs the validate-confirm-save sequence
        // in onSaveClick.
        getTextView(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });

        // Dealer picker: lists the model's dealer list and marks the current mSelectedDealer as
        // checked.
        getView(R.id.txvSelectOrg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageUtils.showSingleChoiceListDialog(getContext(),
                        TextUtils.getString(R.string.h1146),
                        getDataModel().getDealerList(),
                        mSelectedDealer,
                        new MessageUtils.OnItemDisplayListener<CustomerEntity>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull CustomerEntity item) {
                                return item.getCustomerName();
                            }
                        },
                        new MessageUtils.OnItemEqualsListener<CustomerEntity>() {
                            @Override
                            public boolean equals(@NonNull CustomerEntity lhs, @NonNull CustomerEntity rhs) {
                                // Items are matched by TID rather than by object identity, so the
                                // current dealer is still shown as selected even when the list
                                // holds a different instance.
                                return lhs.getTID().equals(rhs.getTID());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<CustomerEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable CustomerEntity newSelectedItem) {

                                // 切换经销商时清除岗位缓存
                                if (BuildConfig.IS_DEV_FOR_JMLMP || BuildConfig.IS_DEV_FOR_JMLMP_JXS) {
                                    // Clearing both the role field and the role text matters
                                    // because the save check rejects the form when either is
                                    // empty, forcing a new role choice for the new dealer.
                                    mCachedRoleListOnline.clear();
                                    mSelectedRole = null;
                                    getTextView(R.id.txvModelName).setText(null);
                                }

                                // A null result clears the dealer text and skips the server query
                                // below.
                                mSelectedDealer = newSelectedItem;
                                if (newSelectedItem == null)
                                    getTextView(R.id.txvSelectOrg).setText(null);
                                else {
                                    getTextView(R.id.txvSelectOrg).setText(newSelectedItem.getCustomerName());
                                    // Asks the server action "Account.Dealer.IsJXC" about the
                                    // chosen dealer while showing a progress dialog. A true answer
                                    // shows txvTips and false hides it; request errors appear in a
                                    // message box with an empty title.
                                    new AsyncGetInterface4.AsyncGetInterface4Api.Builder<AsyncBooleanEntity>()
                                            .setActionName("Account.Dealer.IsJXC")
                                            .addRequestParams("TID", newSelectedItem.getTID())
                                            .setOnError(e -> MessageUtils.showOkMessageBox(mContext, "", e.getMessage()))
                                            .setOnSuccess(response -> {
                                                // Both levels are checked because Data is a boxed
                                                // Boolean, and unboxing a null in the ternary would
                                                // throw NullPointerException.
                                                if (response.Data != null && response.Data.Data != null) {
                                                    getView(R.id.txvTips).setVisibility(response.Data.Data ? View.VISIBLE : View.GONE);
                                                }
                                            })
                                            .requestAsyncWithDialog(mContext, AsyncBooleanEntity.class);
                                }
                            }
                        });
            }
        });

        // The role row and the view one position after it are shown only when role selection is
        // required; otherwise the click listener is set to null, so tapping the role text does
        // nothing.
        ViewUtils.getSiblingView((View) getView(R.id.txvModelName).getParent(),1).setVisibility(CM01_LesseeCM.isAccountAddNeedSelectRole()?View.VISIBLE:View.GONE);
        ((View)getView(R.id.txvModelName).getParent()).setVisibility(CM01_LesseeCM.isAccountAddNeedSelectRole()?View.VISIBLE:View.GONE);
        getView(R.id.txvModelName).setOnClickListener(!CM01_LesseeCM.isAccountAddNeedSelectRole() ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Under these two build flags the role list depends on the dealer, so without one
                // the user gets a toast and the dialog is not opened.
                if ((BuildConfig.IS_DEV_FOR_JMLMP||BuildConfig.IS_DEV_FOR_JMLMP_JXS) && mSelectedDealer == null) {
                    ToastEx.makeTextAndShowShort(TextUtils.getString(R.string.p1516));//未选择经销商时提示先选择经销商
                    return ;
                }

                // Passes the dealer TID, or null when none is chosen, together with the shared
                // role cache and the current role so the dialog can mark it.
                WebApi4QueryRole.showSelectDialog(mContext,
                        mSelectedDealer == null ? null : mSelectedDealer.getTID(),
                        mCachedRoleListOnline,
                        mSelectedRole, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnSingleItemsSelected(KeyValueEntity keyValueEntity) {
                                // The chosen role's value is shown as text; the key is what save
                                // sends as RoleID.
                                mSelectedRole = keyValueEntity;
                                if (keyValueEntity == null) {
                                    getTextView(R.id.txvModelName).setText(null);
                                } else {
                                    getTextView(R.id.txvModelName).setText(keyValueEntity.getValue());
                                }
                            }
                        });
            }
        });

        getView(R.id.txvName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Duty picker. After a choice, the required marker next to the dealer follows
                // WebApi4QueryDuty.isRequiredItem, the same test that makes the dealer mandatory
                // on save.
                WebApi4QueryDuty.showSelectDialog(mContext, mSelectedDuty, new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                    @Override
                    public void OnSingleItemsSelected(KeyValueEntity newFeedBack) {
                        mSelectedDuty = newFeedBack;
                        if (newFeedBack == null) {
                            getTextView(R.id.txvName).setText(null);
                        } else {
                            getTextView(R.id.txvName).setText(newFeedBack.getValue());
                        }
                        getView(R.id.txvRequired).setVisibility(
                                WebApi4QueryDuty.isRequiredItem(mSelectedDuty) ? View.VISIBLE : View.INVISIBLE);
                        //银行卡开户行为"工商银行"时,隐藏开户地址
                        if (mSelectedDuty != null && CM01_LesseeCM.isDutyHSYDs(mSelectedDuty.getKey())) {
                            // For duties that CM01_LesseeCM.isDutyHSYDs accepts, the view two
                            // positions before the bank-name box is shown and the bank address and
                            // entry city rows appear, matching the extra checks at the end of save
                            // validation.
                            ViewUtils.getSiblingView(getView(R.id.edtBankCardName), -2).setVisibility(View.VISIBLE);
                            // The previous watcher is removed before a new one is made, so
                            // choosing such a duty several times never stacks more than one
                            // watcher on the bank-name box.
                            getTextView(R.id.edtBankCardName).removeTextChangedListener(mBankNameWatcher);
                            mBankNameWatcher = new DebounceHelper.TextWatcherEx() {
                                @Override
                                public void afterTextChangedEx(Editable s) {
                                    // While the bank name contains the fixed bank text, the view
                                    // two positions before the address box is hidden; the save
                                    // check uses the same test to skip requiring the address for
                                    // that bank.
                                    if (s.toString().contains("工商银行")) {
                                        ViewUtils.getSiblingView(getView(R.id.edtAddress), -2)
                                                .setVisibility(View.INVISIBLE);
                                    } else {
                                        ViewUtils.getSiblingView(getView(R.id.edtAddress), -2)
                                                .setVisibility(View.VISIBLE);
                                    }
                                }
                            };
                            // A TextWatcher only reacts to later edits, so the address marker
                            // keeps its current state until the bank name next changes.
                            getTextView(R.id.edtBankCardName).addTextChangedListener(mBankNameWatcher);
                            ((View) getView(R.id.edtAddress).getParent()).setVisibility(View.VISIBLE);
                            ViewUtils.getSiblingView(getView(R.id.layoutAddress), -1)
                                    .setVisibility(View.VISIBLE);
                            getView(R.id.layoutAddress).setVisibility(View.VISIBLE);
                            // The city tree is loaded lazily from the DAO on the first click and
                            // then kept in the listener, so later clicks reuse the same list
                            // without querying again.
                            getTextView(R.id.txvAddress).setOnClickListener(new View.OnClickListener() {
                                List<TreeNode> mTreeNodeList;
                                @Override
                                public void onClick(View view) {
                                    if (mTreeNodeList == null) {
                                        ProductPinLeiOrFenLeiEntity.Dao dao = new ProductPinLeiOrFenLeiEntity.Dao(mContext);
                                        mTreeNodeList = dao.getListByCode("C407", null);
                                    }
                                    // The city dialog lets only leaf nodes be chosen. The chosen
                                    // node is stored as the tag of txvAddress, and its ID is what
                                    // save sends as EntryAddressKey.
                                    new TreeDialog(mContext, "入职城市", mTreeNodeList, new Runnable1<TreeNode>() {
                                        @Override
                                        public void run(TreeNode node) {
                                            getTextView(R.id.txvAddress).setTag(node);
                                            getTextView(R.id.txvAddress).setText(node.getName());
                                        }
                                    })
                                            .setClickMode(TreeDialog.ClickMode.LeafNodeOnly)
                                            .show((TreeNode)getTextView(R.id.txvAddress).getTag());
                                }
                            });
                        } else {
                            // For other duties the bank-name watcher is dropped and the address
                            // and city rows are hidden. Any chosen city stays in the tag, but save
                            // only reads it for the HSYDs duties.
                            ViewUtils.getSiblingView(getView(R.id.edtBankCardName), -2).setVisibility(View.INVISIBLE);
                            getTextView(R.id.edtBankCardName).removeTextChangedListener(mBankNameWatcher);
                            mBankNameWatcher = null;
                            ((View) getView(R.id.edtAddress).getParent()).setVisibility(View.GONE);
                            ViewUtils.getSiblingView(getView(R.id.layoutAddress), -1)
                                    .setVisibility(View.GONE);
                            getView(R.id.layoutAddress).setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        // The personnel-group row, the view before it and its click handler are set up only when
        // this setting is on; otherwise the row keeps its layout visibility.
        if(CM01_LesseeCM.isAccountAddNeedSelectPersonBelong()) {
            ViewUtils.getSiblingView((View) (getView(R.id.txvBelongPerson).getParent()), -1).setVisibility(View.VISIBLE);
            ((View) getView(R.id.txvBelongPerson).getParent()).setVisibility(View.VISIBLE);
            getView(R.id.txvBelongPerson).setOnClickListener(new OnNoRepeatClickListener.OnClickListener() {
                @Override
                public void onClickEx(View v) {
                    // Items are shown by value and matched by key; picking nothing clears both the
                    // field and the text.
                    MessageUtils.showSingleChoiceListDialog(getContext(),
                            TextUtils.getString(R.string.h1138),
                            requireDataModel().getPersonBelongList(),
                            mSelectedPersonBelong,
                            KeyValueEntity::getValue,
                            (lhs, rhs) -> lhs.getKey().equals(rhs.getKey()),
                            newItem -> {
                                mSelectedPersonBelong = newItem;
                                getTextView(R.id.txvBelongPerson).setText(newItem == null ? null : newItem.getValue());
                            });
                }
            });
        }

        // Recruitment-type picker, with items matched by key so the current choice is marked.
        getView(R.id.txvType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtils.showSingleChoiceListDialog(getContext(),
                        TextUtils.getString(R.string.p1581),
                        getDataModel().getRecruitTypeList(),
                        mSelectedRecruitType,
                        new MessageUtils.OnItemDisplayListener<KeyValueEntity>() {
                            @Override
                            public CharSequence onItemDisplay(@NonNull KeyValueEntity item) {
                                return item.getValue();
                            }
                        },
                        new MessageUtils.OnItemEqualsListener<KeyValueEntity>() {
                            @Override
                            public boolean equals(@NonNull KeyValueEntity lhs, @NonNull KeyValueEntity rhs) {
                                return lhs.getKey().equals(rhs.getKey());
                            }
                        },
                        new MessageUtils.OnSingleItemsSelectedListener<KeyValueEntity>() {
                            @Override
                            public void OnSingleItemsSelected(@Nullable KeyValueEntity newSelectedItem) {
                                mSelectedRecruitType = newSelectedItem;
                                if (newSelectedItem == null) {
                                    getTextView(R.id.txvType).setText(null);
                                } else {
                                    getTextView(R.id.txvType).setText(newSelectedItem.getValue());
                                }
                                // The remark marker follows isMustInputRemark, the same rule save
                                // uses to demand a remark; a null choice is passed straight to the
                                // model.
                                getView(R.id.txvRemark).setVisibility(getDataModel().isMustInputRemark(newSelectedItem) ? View.VISIBLE : View.INVISIBLE);
                            }
                        }
                );
            }
        });

        // Button-to-slot mapping: btnTakePhoto3 fills imgPhoto03 with the hand-held ID photo,
        // btnTakePhoto1 fills imgPhoto01 with the ID front, and btnTakePhoto2 fills imgPhoto02
        // with the bank card.
        imgPhoto03 = (ImageView) findViewById(R.id.imgPhoto03);
        findViewById(R.id.btnTakePhoto3).setOnClickListener(
                new OnNoRepeatClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePhoto(REQUEST_CODE_SFZ_SC);
                    }
                })
        );

        imgPhoto01 = (ImageView) findViewById(R.id.imgPhoto01);
        findViewById(R.id.btnTakePhoto1).setOnClickListener(
                new OnNoRepeatClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePhoto(REQUEST_CODE_SFZ_ZM);
                    }
                })
        );

        imgPhoto02 = (ImageView) findViewById(R.id.imgPhoto02);
        findViewById(R.id.btnTakePhoto2).setOnClickListener(
                new OnNoRepeatClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePhoto(REQUEST_CODE_BANK_CARD);
                    }
                })
        );
    }

    /**
     * These three distinct codes both start the camera in takePhotoNow and choose the branch in
     * onActivityResult; each code owns exactly one photo field and one ImageView.
     */
    private static final int REQUEST_CODE_SFZ_SC = 7790;
    private static final int REQUEST_CODE_SFZ_ZM = 7791;
    private static final int REQUEST_CODE_BANK_CARD = 7792;
    private ImageView imgPhoto01;
    private ImageView imgPhoto02;
    private ImageView imgPhoto03;

    /**
     * Handles camera results. Any result other than RESULT_OK returns at once, so a cancelled
     * capture keeps the photo taken before.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }

        // The path list and the timestamp list are read by the same index, so the timestamp list
        // must be at least as long as the path list.
        List<String> takedPhotoFilePathList = BuiltInCameraStartHelper.getTakedPhotoFilePathList(data);
        List<String> takedPhotoDateTimeInMillisecondsList = BuiltInCameraStartHelper.getTakedPhotoDateTimeInMillisecondsList(data);
        final int count;
        switch (requestCode) {
            case REQUEST_CODE_SFZ_SC://身份证 手持照片
                // Each returned path is processed and the last result wins. If processing fails
                // the field becomes null; if no paths come back the loop does not run and the
                // earlier photo is kept and redrawn.
                count = takedPhotoFilePathList.size();
                for (int i = 0; i < count; i++) {
                    mLastPhotoPanelEntity_SFZ_SC = onActivityResult_SaveIt(takedPhotoFilePathList.get(i), takedPhotoDateTimeInMillisecondsList.get(i));
                }
                if (mLastPhotoPanelEntity_SFZ_SC != null) {
                    if (!ImageUtils.setImageViewBitmap(imgPhoto03, mLastPhotoPanelEntity_SFZ_SC.getOriginalPath())) {
                        LogEx.w(getClass().getSimpleName(), "身份证 手持照片 显示失败", mLastPhotoPanelEntity_SFZ_SC.getOriginalPath());
                    }
                } else {
                    // A null photo puts back the example image, so the user can see the slot is
                    // empty again.
                    imgPhoto03.setImageResource(R.drawable.shenfenzheng_sc_eg);
                }
                break;
            case REQUEST_CODE_SFZ_ZM://身份证 正面
                count = takedPhotoFilePathList.size();
                for (int i = 0; i < count; i++) {
                    mIdCardPhotoEntity = onActivityResult_SaveIt(takedPhotoFilePathList.get(i), takedPhotoDateTimeInMillisecondsList.get(i));
                }
                if (mIdCardPhotoEntity != null) {
                    if (!ImageUtils.setImageViewBitmap(imgPhoto01, mIdCardPhotoEntity.getOriginalPath())) {
                        LogEx.w(getClass().getSimpleName(),"身份证 正面 显示失败", mIdCardPhotoEntity.getOriginalPath());
                    }
                } else {
                    imgPhoto01.setImageResource(R.drawable.shenfenzheng_zm_eg);
                }
                // After the ID-front photo is handled, OCR is requested; its callback writes the
                // value as the person's name and the key as the ID number.
                BaiduOcrIdCardApi.ocrOnline(mContext, mIdCardPhotoEntity, new Runnable1<KeyValueEntity>() {
                    @Override
                    public void run(KeyValueEntity idCardInfo) {
                        getTextView(R.id.edtPersonName).setText(idCardInfo.getValue());
                        getTextView(R.id.edtIdCardNumber).setText(idCardInfo.getKey());
                    }
                });
                break;
            case REQUEST_CODE_BANK_CARD://银行卡 正面
                count = takedPhotoFilePathList.size();
                for (int i = 0; i < count; i++) {
                    mBankCardPhotoEntity = onActivityResult_SaveIt(takedPhotoFilePathList.get(i), takedPhotoDateTimeInMillisecondsList.get(i));
                }
                if (mBankCardPhotoEntity != null) {
                    if (!ImageUtils.setImageViewBitmap(imgPhoto02, mBankCardPhotoEntity.getOriginalPath())) {
                        LogEx.w(getClass().getSimpleName(),"银行卡 正面 显示失败", mBankCardPhotoEntity.getOriginalPath());
                    }
                } else {
                    imgPhoto02.setImageResource(R.drawable.bank_card_eg);
                }
                // Bank-card OCR writes the key as the card number and the value as the bank name.
                // When the bank name comes back blank, a second online lookup by card number fills
                // it in.
                BaiduOcrBankCardApi.ocrOnline(mContext, mBankCardPhotoEntity, new Runnable1<KeyValueEntity>() {
                    @Override
                    public void run(KeyValueEntity bankCardInfo) {
                        getTextView(R.id.edtBankCardNumber).setText(bankCardInfo.getKey());
                        getTextView(R.id.edtBankCardName).setText(bankCardInfo.getValue());
                        if (TextUtils.isEmptyOrOnlyWhiteSpace(bankCardInfo.getValue())) {
                            WebApi4AlipayBackCard.resquestValidateBankCardNumberOnline(mContext,
                                    bankCardInfo.getKey(),
                                    new Runnable1<String>() {
                                        @Override
                                        public void run(String bankName) {
                                            getTextView(R.id.edtBankCardName).setText(bankName);
                                        }
                                    });
                        }
                    }
                });
                break;
        }
    }

    /**
     * Turns one raw photo into a PhotoPanelEntity. The image is downscaled to
     * VSfaConfig.getImageMaxSize(), rotated by the angle read from the file, and re-saved at the
     * configured quality. Each failing step logs, shows a toast and returns null.
     */
    protected PhotoPanelEntity onActivityResult_SaveIt(String takedPhotoFilePath, String takedPhotoDateTimeInMilliseconds) {
        Bitmap bitmap = ImageUtils.getResizedImage(takedPhotoFilePath, VSfaConfig.getImageMaxSize());
        if (bitmap == null) {
            LogEx.e(TAG, "拍照处理失败", takedPhotoFilePath);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1291));
            return null;
        }
        bitmap = ImageUtils.rotaingImageView(ImageUtils.readPictureDegree(takedPhotoFilePath), bitmap);
        if (bitmap == null) {
            LogEx.e("自动旋转照片失败", takedPhotoFilePath);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1465));
            return null;
        }
        // The calendar is only used for its time, which is overwritten with the photo's timestamp;
        // Utils.obj2long falls back to 0 when the string cannot be read as a long.
        Calendar calendar = InnerClock.getCurrentCalendar();
        calendar.setTimeInMillis(Utils.obj2long(takedPhotoDateTimeInMilliseconds, 0L));
        // The returned path is only used as a success check; the entity records the taken file
        // path.
        String newPicPath = ImageUtils.saveBitmapToSd(bitmap, VSfaConfig.getImageQuantity(), takedPhotoFilePath);
        // The bitmap is recycled straight after saving, since nothing below uses it.
        ImageUtils.recycleQuietly(bitmap);
        if (TextUtils.isEmptyOrOnlyWhiteSpace(newPicPath)) {
            LogEx.e(getClass().getName(),
                    "saveBitmapToSd失败！返回的新路径为空！", takedPhotoFilePath);
            ToastEx.makeTextAndShowLong(TextUtils.getString(R.string.p1080));
            return null;
        }

        PhotoPanelEntity photoPanelEntity = new PhotoPanelEntity();
        // The capture time is stored with milliseconds, in the pattern year-month-day
        // hour:minute:second millis.
        photoPanelEntity.setPhotoDate(DateTimeUtils.getFormatedDateTime("yyyy-MM-dd HH:mm:ss SSS", calendar));
        photoPanelEntity.setOriginalPath(takedPhotoFilePath);
        return photoPanelEntity;
    }

    /**
     * Back always asks first: cancel only closes the dialog, and confirm finishes the activity
     * without saving anything.
     */
    @Override
    public void onBackPressed() {
        MessageUtils.showQuestionMessageBox(this, R.string.label_sure_back, R.string.label_cancel, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, R.string.label_sure, new OnNoRepeatDialogClickListener() {
            @Override
            public void onClickEx(DialogInterface dialog, int which) {
                AccountAddActivity.this.finish();
            }
        });
    }

    /**
     * Runs once the model has loaded. The dealer, duty and recruitment-type lists are checked in
     * that order, and only the first empty one gets an error box, since applying is impossible
     * without it.
     */
    @Override
    public void onModelReady() {
        if (getDataModel() == null)
            return;
        if (getDataModel().getDealerList().isEmpty()) {
            LogEx.w(TAG, "无法申请", "可选择的经销商为空");
            MessageUtils.showErrorMessageBox(mContext,
                    TextUtils.getString(R.string.h1084),
                    TextUtils.getString(R.string.h1180), true);
        } else if (getDataModel().getDutyList().isEmpty()) {
            LogEx.w(TAG, "无法申请", "可选择的职务为空");
            MessageUtils.showErrorMessageBox(mContext,
                    TextUtils.getString(R.string.h1084),
                    TextUtils.getString(R.string.h1181), true);
        } else if (getDataModel().getRecruitTypeList().isEmpty()) {
            LogEx.w(TAG, "无法申请", "可选择的招聘方式为空");
            MessageUtils.showErrorMessageBox(mContext,
                    TextUtils.getString(R.string.h1084),
                    TextUtils.getString(R.string.h1179), true);
        }
    }

    /**
     * Posts the request that validation built to the server. Errors are shown in a message box and
     * the screen stays open.
     */
    protected void onSave() {
        getDataModel().save2server(mContext, new AsyncGetInterface4.OnRequestErrorListener() {
                    @Override
                    public void onRequestError(@NonNull Exception e) {
                        MessageUtils.showErrorMessageBox(mContext,
                                TextUtils.getString(R.string.h1014),
                                e.getMessage(), false);
                    }
                },
                new AsyncGetInterface4.OnRequestSuccessListener<AccountAddModel.SaveResponse>() {
                    @Override
                    public void onRequestSuccess(@NonNull AccountAddModel.SaveResponse response) {
                        try {
                            // On success, the three upload tasks are created inside one database
                            // transaction. If it throws, the user sees a toast and the screen
                            // stays open, even though the server already accepted the request.
                            DBHelper.runInTransaction(db -> {
                                // One random id groups all three images, and the upload service is
                                // started for that id under the "IdCardPhotos" type.
                                String imageUUIDs = RandomUtils.getRrandomUUID();
                                // The three photo entities are read without null checks;
                                // onSaveClick only reaches onSave after validation has required
                                // all three.
                                SyncTaskManager.createUploadImage(imageUUIDs, mLastPhotoPanelEntity_SFZ_SC.getOriginalPath4save());
                                SyncTaskManager.createUploadImage(imageUUIDs, mIdCardPhotoEntity.getOriginalPath4save());
                                SyncTaskManager.createUploadImage(imageUUIDs, mBankCardPhotoEntity.getOriginalPath4save());
                                SyncService.startUploadImageService(mContext, "IdCardPhotos", imageUUIDs);
                                return null;
                            });

                            // RESULT_OK tells the calling screen that an application was saved.
                            ToastEx.show(TextUtils.getString(R.string.info_save_success));
                            setResult(RESULT_OK);
                            finish();
                        } catch (Exception e) {
                            ToastEx.makeTextAndShowLong(e.getMessage());
                            LogEx.e(getClass().getSimpleName(), "save", e);
                        }
                    }
                });
    }

    /**
     * Hand-held ID photo: null until a photo is captured and processed, or again after processing
     * fails.
     */
    private PhotoPanelEntity mLastPhotoPanelEntity_SFZ_SC;

    private PhotoPanelEntity mIdCardPhotoEntity;
    private PhotoPanelEntity mBankCardPhotoEntity;

    /**
     * Validates the form top to bottom and copies each value into the model's request as it goes.
     * It toasts and returns true at the first problem, and returns false when everything passes.
     * On failure the request keeps the values copied so far.
     */
    protected boolean onSaveAndCheckIsHadError() {
        AccountAddSavedData requestEntity = getDataModel().getRequestData();
        // PhotoUrls is cleared on every run so repeated save attempts do not pile up paths. The
        // URLs are then added in the order hand-held, ID front, bank card.
        requestEntity.PhotoUrls.clear();
        if (mLastPhotoPanelEntity_SFZ_SC == null) {
            ToastEx.show(TextUtils.getString(R.string.p1526));
            return true;
        }
        requestEntity.PhotoUrls.add(mLastPhotoPanelEntity_SFZ_SC.getOriginalPath4save());

        if (mIdCardPhotoEntity == null) {
            ToastEx.show(TextUtils.getString(R.string.p1529));
            return true;
        }
        requestEntity.PhotoUrls.add(mIdCardPhotoEntity.getOriginalPath4save());

        // A name of only blanks counts as empty; the text is stored exactly as typed.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtPersonName).getText())) {
            ToastEx.show(TextUtils.getString(R.string.p1546));
            return true;
        }
        requestEntity.PersonName = getTextView(R.id.edtPersonName).getText().toString();
        String idCardNumber = getTextView(R.id.edtIdCardNumber).getText().toString();
        if (TextUtils.isEmptyOrOnlyWhiteSpace(idCardNumber)) {
            ToastEx.show(TextUtils.getString(R.string.s1629));
            return true;
        } else {
            // A non-zero code from isCorrect means the ID number is invalid; the same toast is
            // used for an unknown sex below.
            IdCardUtil idCardUtil = new IdCardUtil(idCardNumber);
            int errorCode = idCardUtil.isCorrect();
            if (errorCode != 0) {
                ToastEx.show(TextUtils.getString(R.string.p1322));
                return true;
            } else {
                // The age range depends on sex. For example, age 62 passes for "男" (18 to 65) but
                // fails for "女" (18 to 60), and age 17 fails for both.
                int age = idCardUtil.getAge();
                int minAge = 0;
                int maxAge = 0;
                String sex = idCardUtil.getSexName();
                switch (sex) {
                    case "男":
                        minAge = 18;
                        maxAge = 65;
                        break;
                    case "女":
                        minAge = 18;
                        maxAge = 60;
                        break;
                    // Any sex name other than the two handled is rejected as an invalid ID rather
                    // than accepted without an age check.
                    default:
                        ToastEx.show(TextUtils.getString(R.string.p1322));
                        return true;

                }

                if (age < minAge || age > maxAge) {
                    ToastEx.show(TextUtils.getString(R.string.p1221));
                    return true;
                }
            }
        }
        requestEntity.IDCard = idCardNumber;

        // The phone number must be present and also pass CheckUtils.isMobilePhoneNumber; both are
        // checked on the raw text.
        if (TextUtils.isEmptyOrOnlyWhiteSpace(this.getTextView(R.id.edtPhone).getText())) {
            ToastEx.show(TextUtils.getString(R.string.jmlcoin_apply_exchangeCash_detail_telephone));
            return true;
        }
        if (!CheckUtils.isMobilePhoneNumber(getTextView(R.id.edtPhone).getText().toString())) {
            ToastEx.show(TextUtils.getString(R.string.p1318));
            return true;
        }
        requestEntity.Phone = getTextView(R.id.edtPhone).getText().toString();

        // Both the duty field and its text must be set, so a cleared text with a stale field still
        // fails.
        if (mSelectedDuty == null || TextUtils.isEmptyOrOnlyWhiteSpace(this.getTextView(R.id.txvName).getText())) {
            ToastEx.show(TextUtils.getString(R.string.p1590));
            return true;
        }
        requestEntity.Duty = mSelectedDuty.getKey();
        // A dealer is mandatory only for duties that isRequiredItem accepts; for the rest,
        // DealerID may be sent as null.
        if(WebApi4QueryDuty.isRequiredItem(mSelectedDuty)){
            if(mSelectedDealer == null
                    || TextUtils.isEmptyOrOnlyWhiteSpace(this.getTextView(R.id.txvSelectOrg).getText())){
                ToastEx.show(TextUtils.getString(R.string.p1578));
                return true;
            }
        }
        requestEntity.DealerID = mSelectedDealer == null ? null : mSelectedDealer.getTID();

        // The role is checked and sent only when role selection is enabled, matching the row's
        // visibility set up in initDefaultView.
        if (CM01_LesseeCM.isAccountAddNeedSelectRole()) {
            if(mSelectedRole == null
                    || TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvModelName).getText())){
                ToastEx.show(TextUtils.getString(R.string.p1591));
                return true;
            }
            requestEntity.RoleID =mSelectedRole.getKey();
        }

        if (CM01_LesseeCM.isAccountAddNeedSelectPersonBelong()) {
            if (mSelectedPersonBelong == null) {
                ToastEx.show(TextUtils.getString(R.string.h1138));
                return true;
            }
            requestEntity.BelongKey = mSelectedPersonBelong.getKey();
        }

        // The recruitment type is required; the remark is required only when the model's
        // isMustInputRemark says so for this type.
        if (mSelectedRecruitType == null || TextUtils.isEmptyOrOnlyWhiteSpace(this.getTextView(R.id.txvType).getText())) {
            ToastEx.show(TextUtils.getString(R.string.p1581));
            return true;
        }
        requestEntity.RecruitTypeKey = mSelectedRecruitType.getKey();

        if (getDataModel().isMustInputRemark(mSelectedRecruitType) && TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtRemark))) {
            ToastEx.show(TextUtils.getString(R.string.p1521));
            return true;
        }
        // The remark is always copied, even when it is empty and not required.
        requestEntity.ApplyRemark = getTextView(R.id.edtRemark).getText().toString();

        // The bank-card photo is checked here, after the text fields, so its URL is the third
        // entry in PhotoUrls.
        if (mBankCardPhotoEntity == null) {
            ToastEx.show(TextUtils.getString(R.string.p1536));
            return true;
        }
        requestEntity.PhotoUrls.add(mBankCardPhotoEntity.getOriginalPath4save());

        // The card number is trimmed and all spaces are removed, then written back to the field,
        // so "1234 5678 " becomes "12345678" both on screen and in the request.
        getTextView(R.id.edtBankCardNumber).setText(getTextView(R.id.edtBankCardNumber).getText().toString().trim().replace(" ", ""));
        if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtBankCardNumber).getText())) {
            ToastEx.show(TextUtils.getString(R.string.p1559));
            return true;
        }
        // The Luhn check runs only while the server setting "DisableLUHNCheck" is blank or
        // whitespace; any non-blank value skips it.
        if(TextUtils.isEmptyOrOnlyWhiteSpace(CM01_LesseeCM.getValueOnlyFromMainServer("DisableLUHNCheck"))){
            if (!BankCardAddActivity.LuhnUtil.checkString(getTextView(R.id.edtBankCardNumber).getText().toString())) {
                ToastEx.show(TextUtils.getString(R.string.p1323));
                return true;
            }
        }

        // Even a number that passes Luhn can still be rejected by the lessee-specific rule in
        // isNotExpectedBankCardNumber.
        if (CM01_LesseeCM.isNotExpectedBankCardNumber(mContext, getTextView(R.id.edtBankCardNumber).getText().toString())) {
            ToastEx.showLong(TextUtils.getString(R.string.p1625));
            return true;
        }
        requestEntity.BankCardNO = getTextView(R.id.edtBankCardNumber).getText().toString();
        // For the HSYDs duties three more fields are required: the bank name, the opening-bank
        // address unless the name contains the fixed bank text, and the entry city, which needs
        // both its text and its tree-node tag.
        if (CM01_LesseeCM.isDutyHSYDs(mSelectedDuty.getKey())) {
            if (TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtBankCardName))) {
                ToastEx.showLong(TextUtils.getString(R.string.p1234));
                return true;
            }
            requestEntity.BankName = getTextView(R.id.edtBankCardName).getText().toString();
            if (!requestEntity.BankName.contains("工商银行")
                    && TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.edtAddress))) {
                ToastEx.showLong(TextUtils.getString(R.string.p1236));
                return true;
            }
            requestEntity.OpeningBankName = getTextView(R.id.edtAddress).getText().toString();
            if(TextUtils.isEmptyOrOnlyWhiteSpace(getTextView(R.id.txvAddress))
                    || getTextView(R.id.txvAddress).getTag() == null){
                ToastEx.showLong(TextUtils.getString(R.string.p1104));
                return true;
            }
            // The city key is the ID of the TreeNode that the city dialog stored as the tag.
            requestEntity.EntryAddressKey = ((TreeNode)getTextView(R.id.txvAddress).getTag()).getID();
        }

        return false;
    }

    /**
     * Runs the validation first, so input errors appear without a dialog. Only a clean form gets
     * the confirmation, and only "yes" calls onSave.
     */
    private void onSaveClick() {
        // Ignores the click while the activity is finishing, for example after a successful save
        // or a confirmed back.
        if (isFinishing())
            return;

        if (onSaveAndCheckIsHadError())
            return;

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_save)
                .setCancelable(true)
                .setMessage(TextUtils.getString(R.string.f1039))
                .setNegativeButton(R.string.answer_no, null)
                .setPositiveButton(R.string.answer_yes, new OnNoRepeatDialogClickListener() {
                    @Override
                    public void onClickEx(DialogInterface dialog, int which) {
                        AccountAddActivity.this.onSave();
                    }
                })
                .create()
                .show();
    }

    /**
     * Response type for the "Account.Dealer.IsJXC" request; its nested Data is a nullable Boolean,
     * which is why the callback checks it for null.
     */
    public static class AsyncBooleanEntity extends AsyncBaseEntity<AsyncBooleanDataEntity> {

    }

    public static class AsyncBooleanDataEntity {
        public Boolean Data;
    }

    /**
     * Starts a capture for one of the three request codes. A code of -1 and a missing SD card both
     * stop early, the latter with a toast and a log of the storage state.
     */
    protected void takePhoto(int requestCode) {
        if (requestCode == -1) {
            return;
        }

        if (!Utils.checkIsHasSdcard()) {

            ToastEx.makeTextAndShowLong(net.fentalio.framework.R.string.info_sdcard_unmouonted);
            LogEx.w(getClass().getSimpleName(),"takePhoto","No SDcard","Environment.getExternalStorageState()=",Environment.getExternalStorageState());
            return;
        }

        //进行照相权限判断，申请权限
        PermissionUtils.showResonTipsThenRequestPermissions(this.getContext(), ()->takePhotoNow(requestCode), "android.permission.CAMERA");
    }

    //获得照相权限后按请求码启动对应的拍照界面
    protected void takePhotoNow(int requestCode) {
        // Each code first shows a hint toast, then asks for one photo, saved under the user's
        // "IdCard" or "BankCard" photo folder. The ID front uses the dedicated ID-card capture
        // screen; the other two use the built-in camera.
        switch (requestCode) {
            case REQUEST_CODE_SFZ_SC:
                ToastEx.show(TextUtils.getString(R.string.p1526));
                BuiltInCameraStartHelper.takePhotoWithOpenCamera(this,
                        VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("IdCard")),
                        REQUEST_CODE_SFZ_SC, 1);
                break;
            case REQUEST_CODE_SFZ_ZM:
                ToastEx.show(TextUtils.getString(R.string.p1534));
                OpenCameraTakeIDCardActivity.takePhotoWithOpenCamera(this,
                        false,
                        VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("IdCard")),
                        REQUEST_CODE_SFZ_ZM, 1);
                break;
            case REQUEST_CODE_BANK_CARD:
                ToastEx.show(TextUtils.getString(R.string.p1535));
                BuiltInCameraStartHelper.takePhotoWithOpenCamera(this,
                        VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath("BankCard")),
                        REQUEST_CODE_BANK_CARD, 1);
                break;
        }
    }
}
