/*
 * When photo taking is enabled for purchase and stock-in, sets up an embedded photo grid and
 * labels the photo area. Photos taken or deleted in the grid are written into the shared data
 * model. Once the model is ready, the photo grid is refilled from the model's saved photo list.
 * Each nested PurchaseAndStockInAddBaseFragment child is handed the same model, told it is ready
 * and has its waiting view hidden, so the children work on one model instance.
 */
package net.fentalio.vsfa.v117v.stock.add;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.List;

import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public class PurchaseAndStockInAddAllInOneFragment extends PurchaseAndStockInAddBaseFragment {
    @Override
    public int getLayoutResId() {
        return R.layout.activity_purchase_stock_in_add_allinone;
    }

    @Override
    public  void initDefaultView(){
        if(CM01_LesseeCM.isEnableTakePhoto4PurchaseAndStockIn()) {
            // Registered before the photo stub is made visible, because making a ViewStub visible
            // inflates it. Any PhotoTakerGridViewFragment attached from then on gets the watermark
            // arguments and the photo listeners.
            getChildFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) -> {
                if (fragment instanceof PhotoTakerGridViewFragment) {
                    PhotoTakerGridViewFragment photoTakerFragment = (PhotoTakerGridViewFragment) fragment;
                    photoTakerFragment.setWaterMarkArgs(new PhotoPanelArgs());
                    photoTakerFragment.setOnPhotoTakedListener(new PhotoTakerGridViewFragment.onPhotoChangedListener() {
                        @Override
                        public void onPhotoTaked(@NonNull List<PhotoPanelEntity> allTakedPhotoFileInfoList) {
                            // Both callbacks receive the full current photo list, so the model is
                            // handed the whole list rather than a single added or removed photo.
                            requireDataModel().setTakedPhotoList(allTakedPhotoFileInfoList);
                        }

                        @Override
                        public void onPhotoDeleted(@NonNull List<PhotoPanelEntity> allTakedPhotoFileInfoList) {
                            requireDataModel().setTakedPhotoList(allTakedPhotoFileInfoList);
                        }
                    });
                }
            });
            ((ViewStub) getView(R.id.photo_taker)).setOnInflateListener((stub, inflate) -> ((TextView) inflate.findViewById(R.id.txvName))
                    .setText(TextUtils.getString(R.string.z2101)));
            ((ViewStub) getView(R.id.photo_taker)).setVisibility(View.VISIBLE);
        }

    }

    @SuppressLint("WrongThread")
    @Override
    public void onModelReady() {
        for(Fragment fragment : getChildFragmentManager().getFragments()){
            if(fragment instanceof PhotoTakerGridViewFragment){
                ((PhotoTakerGridViewFragment)fragment).setTakedPhotoList(requireDataModel().getTakedPhotoList());
            }else if(fragment instanceof PurchaseAndStockInAddBaseFragment){
                // setDataModel comes before onModelReady so that the child's onModelReady sees
                // this fragment's model.
                PurchaseAndStockInAddBaseFragment f = (PurchaseAndStockInAddBaseFragment) fragment;
                f.setDataModel(requireDataModel());
                f.onModelReady();
                f.hideWaitingView();
            }
        }
    }

}
