/*
 * The first page of a customer visit, which shows the customer's balance, the current location, a
 * door photo slot and the last visit and order for this customer. The host activity must implement
 * IStartVisit; every method reaches it through a cast of getActivity(), and it holds the door
 * photo entity and the GPS and collection settings. The balance is fetched on its own thread once
 * per fragment instance, and a tap on the balance text fetches it again. The fetched value and the
 * "already fetched" flag are kept across recreation through the saved state bundle. The photo
 * ImageView's tag holds a Boolean that records whether a real photo is shown; clicks, the context
 * menu and showDoorPhoto all read that tag.
 */
package net.fentalio.vsfa.v104v.work;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.gps.LocationEx;
import net.fentalio.framework.listener.OnNoRepeatClickListener;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.RandomUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.C051;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS140_WorkRecordEntity;
import net.fentalio.vsfa.v031v.worktemplate.entity.TS05_BLLPicEntity;
import net.fentalio.vsfa.v103v.todayvisit.VisitLastEntity;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsGetCustomerBalanceModel;
import net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager;

public class BeginVisitFragment extends WorkBaseFragment<MakeCollectionsManager> implements View.OnClickListener
{
    private static final String TAG = "BeginVisitFragment";
    /**
     * Request code for the photo panel, so that onActivityResult can tell its result apart from
     * the request 100 address result.
     */
    private static final int TAKE_PICTURE = 779;
    /**
     * Once true, onPageSelected no longer fetches the balance. It is set when a fetch completes,
     * whether it succeeded or not, and when the balance row is hidden.
     */
    private boolean isNotFirstRefreshBalance;
    private TextView txvCustomerBalance;

    /**
     * Last balance string from the server. It is set to "" after a network failure and restored in
     * onCreate, so a recreated page shows the old value instead of fetching again.
     */
    private  String mStrBalance;
    private TextView txvShowLocation;
    private ImageView imgTakePhoto;

    /**
     * Throws ClassCastException if the host activity does not implement IStartVisit, and returns
     * null while the fragment is detached.
     */
    private IStartVisit getIStartVisit()
    {
        return (IStartVisit) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null)
        {
            isNotFirstRefreshBalance = savedInstanceState.getBoolean("isNotFirstRefreshBalance", false);
            mStrBalance = savedInstanceState.getString("mStrBalance");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isNotFirstRefreshBalance", isNotFirstRefreshBalance);
        outState.putString("mStrBalance", mStrBalance);
    }

    @Override
    public void onPageSelected()
    {
        super.onPageSelected();
        // The balance is fetched automatically only when collections are enabled and no fetch has
        // completed yet. The door photo is rechecked on every selection, so an entity the host has
        // set meanwhile can appear.
        if (getIStartVisit().isHadMakeCollection() && !isNotFirstRefreshBalance)
        {
            getCustomerBalance();
        }
        showDoorPhoto();
    }

    @Override
    public void onSave()
    {
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.work_begin_visit, container, false);
        View showLocationLayout = rootView.findViewById(R.id.showLocationLay);
        // The location/photo block stays visible if any one of GPS, the door photo setting or the
        // lessee camera flag is on.
        if (getIStartVisit().isGpsEnabled() || getIStartVisit().isTakeDoorPhotoEnabled() || CM01_LesseeCM.getIsCameraShow())
        {
            showLocationLayout.setVisibility(View.VISIBLE);
        } else
        {
            showLocationLayout.setVisibility(View.GONE);
        }

        txvCustomerBalance = (TextView) rootView.findViewById(R.id.txvCustomerBalance);
        txvCustomerBalance.setOnClickListener(new OnNoRepeatClickListener(this));
        // On a first creation mStrBalance is null, so the "no data" text shows. After recreation
        // the restored value is shown, formatted as a price.
        txvCustomerBalance.setText(TextUtils.isEmptyOrOnlyWhiteSpace(mStrBalance) ? getString(R.string.info_TemporarilyNoData) : NumberUtils.getPrice(mStrBalance));
        // Hiding the row also sets the flag, which keeps the fetch from running, for example in
        // FangXiao mode where isHadMakeCollection could still be true.
        if ( VSfaConfig.isTheFangXiaoMode() || !getIStartVisit().isHadMakeCollection())
        {
            isNotFirstRefreshBalance = true;
            rootView.findViewById(R.id.layoutCustomerBalance).setVisibility(View.GONE);
        }

        txvShowLocation = (TextView) rootView.findViewById(R.id.txvShowLocation);
        // The location text appears only when the lessee config does not hide GPS and the
        // per-customer query for the current date-time returns null. Otherwise it is hidden
        // whatever the GPS state.
        if(!CM01_LesseeCM.getGPSIsHidden() && null == DBHelper.getScalar(R.string.sql_get_visit_by_customerID, new Object[]{getCustomerID(), VSfaInnerClock.getCurrentDateTime4DB()}))
        {
            if(getIStartVisit().isGpsEnabled())
            {
                txvShowLocation.setVisibility(View.VISIBLE);
                LocationEx locationEx = getIStartVisit().getCurrentLocation();
                if(locationEx == null)
                {
                    txvShowLocation.setText(R.string.label_ThePositioningFailure);
                }
                else if(locationEx.isHadAddress())
                {
                    txvShowLocation.setText(locationEx.getAddress());
                }
                else
                {
                    // With no resolved address, the raw coordinates are passed to the format
                    // string in longitude, latitude order.
                    txvShowLocation.setText(String.format(TextUtils.getString(R.string.z1096), locationEx.getLongitude(), locationEx.getLatitude()));
                }
            }
            else
            {
                txvShowLocation.setVisibility(View.GONE);
            }
        }
        else
        {
            txvShowLocation.setVisibility(View.GONE);
        }

        imgTakePhoto = (ImageView) rootView.findViewById(R.id.imgTakePhoto);
        // Registering the context menu lets onClick open it with openContextMenu once a photo is
        // shown.
        registerForContextMenu(imgTakePhoto);
        imgTakePhoto.setVisibility(View.VISIBLE);
        imgTakePhoto.setOnClickListener(new OnNoRepeatClickListener(this));

        // wait until the image view has been laid out before showing the door photo
        imgTakePhoto.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() == null) return;
                if (imgTakePhoto.getWidth() <= 0)
                {
                    imgTakePhoto.postDelayed(this, 250);
                    return;
                }
                showDoorPhoto();
            }
        }, 250);

        //开始显示开始工作之前，初始化相关框信息
        //显示上次拜访记录
        TextView txvVisitTime = (TextView) rootView.findViewById(R.id.txvWorkVisitTime);
        TextView txvVisitType = (TextView) rootView.findViewById(R.id.txvWorkVisitType);
        TextView txvVisitRemark = (TextView) rootView.findViewById(R.id.txvWorkVisitMark2);
        //上次拜访及订单
        TextView txvOrderTime = (TextView) rootView.findViewById(R.id.txvWorkOrderTime);
        TextView txvOrderSum = (TextView) rootView.findViewById(R.id.txvWorkOrderAmount);
        TextView txvPaymentType = (TextView) rootView.findViewById(R.id.txvWorkPayWay);

        // Without a work template, the last visit and order come from the VisitLastEntity DAO.
        // With one, they come from MS140 work records and direct queries on MS92/MS93.
        if (getMS137_WorkTemplateEntity() == null)
        {
            //上次拜访
            VisitLastEntity.VisitDao visitDao = new VisitLastEntity.VisitDao((getActivity()));
            VisitLastEntity visitLast = visitDao.getLastVisitInfo(getCustomerID());
            if (visitLast != null)
            {
                txvVisitTime.setText(visitLast.getFormatedEndDateTime("yyyy年MM月dd日 HH:mm"));
                txvVisitType.setText(visitLast.getVisitTypeName());
                txvVisitRemark.setText(visitLast.getRemark());
            }
            //上次订单信息
            VisitLastEntity orderLast = visitDao.getLastVisitOrderInfo(getCustomerID());
            if (orderLast != null)
            {
                txvOrderTime.setText(orderLast.getFormatedOrderDateTime("yyyy年MM月dd日 HH:mm"));
                if (!TextUtils.isEmpty(orderLast.getTotalSum()))
                    txvOrderSum.setText(NumberUtils.getPrice(orderLast.getTotalSum()));
                else
                    txvOrderSum.setText("");
                txvPaymentType.setText(orderLast.getOrderStatusValue());
            }
        }
        else
        {
            //上次拜访
            MS140_WorkRecordEntity visitLast = new MS140_WorkRecordEntity.DAO(getContext()).getLastVisitInfo(getCustomerID());
            if (visitLast != null)
            {
                txvVisitTime.setText(VSfaInnerClock.getNewPatternFromDBDateTime(visitLast.getEndDateTime(), "yyyy年MM月dd日 HH:mm"));
                txvVisitType.setText(TextUtils.valueOfNoNull(DBHelper.getStringByArgs("SELECT\n" +
                        "\tWorkTemplateName \n" +
                        "FROM\n" +
                        "\tMS137_WorkTemplate \n" +
                        "WHERE\n" +
                        "\ttid = ?1", new String[]{visitLast.getWorkTemplateID()})));
                txvVisitRemark.setText(visitLast.getRemark());
            }
            //上次订单信息
            Map<String, String> orderMap = DBHelper.getStringMap(DBHelper.getCursorByArgs("select OrderDate,TotalSum\n" +
                            "from MS92_DeliveryOrder\n" +
                            "where IsDelete=0\n" +
                            "and CustomerID=?1\n" +
                            "order by OrderDate desc\n" +
                            "limit 1\n;",
                    new String[]{getCustomerID()}));
            if(orderMap.size() == 1)
            {
                txvOrderTime.setText(VSfaInnerClock.getNewPatternFromDBDateTime(orderMap.keySet().iterator().next(), "yyyy年MM月dd日 HH:mm"));
                String orderSum = orderMap.values().iterator().next();
                if (!TextUtils.isEmpty(orderSum))
                    txvOrderSum.setText(NumberUtils.getPrice(orderSum));
                else
                    txvOrderSum.setText("");
                // The subquery repeats the same filter and ordering, so the status belongs to the
                // same latest order whose date and total are shown above.
                txvPaymentType.setText(C051.getOrderStatusName(DBHelper.getStringByArgs("\n" +
                        "select OrderStatusKey\n" +
                        "from MS93_DeliveryOrderStatus\n" +
                        "where IsDelete = 0\n" +
                        "  and DeliveryOrderID =\n" +
                        "      (select TID\n" +
                        "       from MS92_DeliveryOrder\n" +
                        "       where IsDelete = 0\n" +
                        "         and CustomerID = ?1\n" +
                        "       order by OrderDate desc\n" +
                        "       limit 1);", new String[]{getCustomerID()})));
            }
        }
        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Menu item ids reuse the string resource ids, which onContextItemSelected compares
        // against. The order arguments 0, 1 and 2 put "view big picture" first, then retake, then
        // delete.
        menu.add(0, R.string.label_ReTakePhoto, 1, R.string.label_ReTakePhoto);
        menu.add(0, R.string.label_ViewBigPic, 0, R.string.label_ViewBigPic);
        menu.add(0, R.string.label_delete, 2, R.string.label_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.string.label_ReTakePhoto)
        {
            takeDoorPhoto();
        } else if (itemId == R.string.label_ViewBigPic)
        {
            TS05_BLLPicEntity entity = getIStartVisit().getTakedDoorPhotoEntity();
            ShowBigPicActivity.showImage(getActivity(), entity.getPhotocURL());
        } else if (itemId == R.string.label_delete)
        {
            // Deleting clears the host's entity and resets the tag to false, so the next click on
            // the image opens the camera instead of this menu.
            getIStartVisit().setTakedDoorPhotoEntity(null);
            imgTakePhoto.setTag(false);
            imgTakePhoto.setImageResource(R.drawable.ic_take_photo);
        }
        return true;
    }

    private void refreshBalanceTextView(String balance)
    {
        // The null check covers a callback that arrives before the view has been created. An empty
        // balance here shows the failure label, while onCreateViewEx shows the "no data" label.
        if (txvCustomerBalance != null)
            txvCustomerBalance.setText(TextUtils.isEmptyOrOnlyWhiteSpace(balance) ? getString(R.string.label_ForFailure) : NumberUtils.getPrice(balance));
    }

    /**
     * 获取终端余额
     */
    private void getCustomerBalance()
    {
        // Shows a loading text right away. The callback then handles three outcomes: a null
        // response, a result without an error, and a result with an error.
        if (txvCustomerBalance != null)
            txvCustomerBalance.setText(R.string.info_ToBbtainThe);
		MakeCollectionsGetCustomerBalanceModel.executeGetCustomerBalance(getActivity(), getCustomerID(), new AsyncGetInterface.OnAsyncGetInterfaceCompletedListener<MakeCollectionsGetCustomerBalanceModel.AsyncResponseChild>()
        {
            @Override
            public void onAsyncGetInterfaceCompleted(@Nullable MakeCollectionsGetCustomerBalanceModel.AsyncResponseChild asyncResponse)
            {
                // The flag is set on every completion, failures included, so a failed fetch is not
                // retried when the page is selected again; the user can tap the balance to retry.
                isNotFirstRefreshBalance = true;
                if (asyncResponse == null)
                {
                    ToastEx.makeTextAndShowShort(R.string.label_Net_error_info_message);
                    // A null response means the request failed. The balance is cleared to "",
                    // which both saves that state and makes refreshBalanceTextView show the
                    // failure label.
                    refreshBalanceTextView(mStrBalance = "");
                } else if (!asyncResponse.isResultHadError())
                {
                    mStrBalance = asyncResponse.Data.CustomerBalance;
                    // The fetched balance is also handed to the MakeCollectionsManager, so that
                    // the collection state receives the value shown here.
                    getStateManager(MakeCollectionsManager.class).setCustomerQianKuan(mStrBalance);
                    refreshBalanceTextView(mStrBalance);
                    if (TextUtils.isEmptyOrOnlyWhiteSpace(mStrBalance))
                    {
                        ToastEx.makeTextAndShowLong(R.string.info_PleaseTryAgainLater);
                        LogEx.e("MakeCollectionsFragment.getCustomerBalance()", "获取到空的终端余额，理论上此问题不会出现");
                    }
                } else
                {
                    // When the server reports an error, its message is logged and the text goes
                    // back to the previous balance, which replaces the loading text.
                    LogEx.w(TAG, asyncResponse.Message);
                    refreshBalanceTextView(mStrBalance);
                }
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.imgTakePhoto)
        {
            // A null tag means showDoorPhoto has not run yet and is treated like false, so the
            // camera opens.
            Boolean isHadTakePhoto = (Boolean) imgTakePhoto.getTag();
            if (isHadTakePhoto == null || !isHadTakePhoto)
            {
                takeDoorPhoto();
            } else
            {
                getActivity().openContextMenu(imgTakePhoto);
            }
        }
        else if (id == R.id.txvCustomerBalance)
        {
            getCustomerBalance();
        }
    }

    /**
     * Contract between this page and its host activity. The host owns the GPS state, the
     * collection and door photo settings, the located address and the door photo entity this page
     * reads and replaces.
     */
    public static interface IStartVisit
    {
        boolean isGpsEnabled();

        boolean isHadMakeCollection();

        boolean isTakeDoorPhotoEnabled();

        LocationEx getCurrentLocation();

        void setLocatedAddress(String address);

        TS05_BLLPicEntity getTakedDoorPhotoEntity();

        void setTakedDoorPhotoEntity(TS05_BLLPicEntity takePhotoEntity);
    }

    private void showDoorPhoto()
    {
        if(getActivity() == null) return;
        if(imgTakePhoto == null) return;

        Boolean isHadTakePhoto = (Boolean) imgTakePhoto.getTag();
        // If a photo is already shown, the bitmap is not loaded again. A host entity that changes
        // while the tag is true is therefore not shown until the tag is reset to false.
        if(isHadTakePhoto != null && isHadTakePhoto) return;
        TS05_BLLPicEntity door_picture = getIStartVisit().getTakedDoorPhotoEntity();
        if (door_picture == null)
        {
            imgTakePhoto.setImageResource(R.drawable.ic_take_photo);
            imgTakePhoto.setTag(false);
        } else if (!ImageUtils.setImageViewBitmap(imgTakePhoto, door_picture.getPhotocURL()))
        {
            imgTakePhoto.setTag(false);
            imgTakePhoto.setImageResource(R.drawable.ic_take_photo);
        } else
        {
            imgTakePhoto.setTag(true);
        }
    }

    private void takeDoorPhoto()
    {
        ToastEx.makeTextAndShowShort(R.string.info_TakeDoorPictureing);
        PhotoPanelArgs args = new PhotoPanelArgs();
        args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        args.PhotoQuantity = VSfaConfig.getImageQuantity();
        // The panel is limited to one photo. Size and quality come from VSfaConfig, and four
        // watermark entries carry the customer's name, number, address and distance.
        args.MaxPhotoTakeCount = 1;

        args.StartMode = 1;
        args.PhotoList = null;
        args.addWaterMark("03", getCustomerName());
        args.addWaterMark("04", getCustomerNumber());
        args.addWaterMark("05", getAddress());
        args.addWaterMark("DISTANCE", getDistance());
        // Photos are saved in the parent directory of the image file path that VSfaConfig builds
        // from the user's photo path.
        args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        PhotoPanelActivity.openPhotoPanel(this, TAKE_PICTURE, args);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case TAKE_PICTURE:
                if (resultCode != Activity.RESULT_OK)
                {
                    return;
                }
                PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(data);
                // A cancelled or empty result leaves the current image and entity untouched. Only
                // the first photo in the list is used.
                if(args.PhotoList == null || args.PhotoList.isEmpty()) return;
                PhotoPanelEntity photoPanelEntity = args.PhotoList.get(0);
                if (!ImageUtils.setImageViewBitmap(imgTakePhoto,  photoPanelEntity.getOriginalPath()))
                {
                    imgTakePhoto.setTag(false);
                    imgTakePhoto.setImageResource(R.drawable.ic_take_photo);
                } else
                {
                    imgTakePhoto.setTag(true);
                    // The new entity gets a random UUID, IsDelete "0", the photo's original path,
                    // the current DB time and type "04". It goes to the host, which from then on
                    // holds it for showDoorPhoto and the context menu.
                    TS05_BLLPicEntity entity = new TS05_BLLPicEntity();
                    entity.setTID(RandomUtils.getRrandomUUID());
                    entity.setIsDelete("0");
                    entity.setPhotocURL(photoPanelEntity.getOriginalPath());
                    entity.setPhotoDateTime(VSfaInnerClock.getCurrentDateTime4DB());
                    entity.setPhotoType("04");
                    getIStartVisit().setTakedDoorPhotoEntity(entity);
                    ToastEx.show(R.string.info_TakeDoorPictureSuccess);
                }
                break;
            // A result carrying an "address" extra replaces the shown location and passes the
            // address to the host. A null Intent is ignored.
            case 100:
                if(data == null) return;
                Bundle bundle = data.getExtras();
                String address = bundle.getString("address");
                txvShowLocation.setText(address);
                getIStartVisit().setLocatedAddress(address);
                break;
        }
    }
}
