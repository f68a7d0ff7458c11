/*
 * First edit page. When the lessee setting enables photos, it shows a photo taker and makes every
 * attached PhotoTakerGridViewFragment write its photo list into the shared model. That is the same
 * list the activity's save check reads. onModelReady gives the model's photos to the taker and
 * passes the model on to nested edit fragments.
 */
package net.fentalio.vsfa.v117v.stock.edit;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

public class PurchaseAndStockInEditAllInOneFragment extends PurchaseAndStockInEditBaseFragment{
    @Override
    public int getLayoutResId() {
        return R.layout.activity_purchase_stock_in_edit_allinone;
    }

    @Override
    public void initDefaultView() {
        boolean isEnableTakePhoto4PurchaseAndStockIn = CM01_LesseeCM.isEnableTakePhoto4PurchaseAndStockIn();
        if (isEnableTakePhoto4PurchaseAndStockIn) {
            // The attach listener is registered before the ViewStub is made visible, so a photo
            // fragment attached during inflation still gets its watermark arguments and its
            // callbacks.
            getChildFragmentManager().addFragmentOnAttachListener(((fragmentManager, fragment) -> {
                if (fragment instanceof PhotoTakerGridViewFragment) {
                    PhotoTakerGridViewFragment fragment1 = (PhotoTakerGridViewFragment) fragment;
                    fragment1.setWaterMarkArgs(new PhotoPanelArgs());
                    fragment1.setOnPhotoTakedListener(new PhotoTakerGridViewFragment.onPhotoChangedListener() {
                        @Override
                        public void onPhotoDeleted(List<PhotoPanelEntity> mTakedPhotoList) {
                            // Deleting and taking a photo both replace the model's list with the
                            // fragment's current list.
                            requireDataModel().setTakedPhotoList(mTakedPhotoList);
                        }

                        @Override
                        public void onPhotoTaked(List<PhotoPanelEntity> mTakedPhotoList) {
                            requireDataModel().setTakedPhotoList(mTakedPhotoList);
                        }
                    });
                }
            }));

            ((ViewStub) getView(R.id.photo_taker)).setOnInflateListener((ViewStub viewstub1, View view) -> ((TextView) view.findViewById(R.id.txvName)).setText("拍照举证:"));
            ((ViewStub) getView(R.id.photo_taker)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs after the activity has set this fragment's model. Nested edit fragments get the same
     * model and the same ready and waiting-view calls as the activity gives its pages. The photo
     * list is passed on as is, even when null.
     */
    @Override
    public void onModelReady() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof PhotoTakerGridViewFragment) {
                PhotoTakerGridViewFragment taker = (PhotoTakerGridViewFragment) fragment;
                taker.setTakedPhotoList(requireDataModel().getTakedPhotoList());
            } else if (fragment instanceof PurchaseAndStockInEditBaseFragment) {
                ((PurchaseAndStockInEditBaseFragment) fragment).setDataModel(requireDataModel());
                ((PurchaseAndStockInEditBaseFragment) fragment).onModelReady();
                ((PurchaseAndStockInEditBaseFragment) fragment).hideWaitingView();
            }
        }
    }
}
