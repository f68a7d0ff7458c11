/*
 * Drives the screen where a user builds a stock report for the current customer by choosing
 * products, each paired with a stock status. The search list with its status dialog and the
 * product picker activity both funnel into updateSelectedProduct; the scanner only fills the
 * search box. The selection is held twice in mNeedSaveData, as SKU-plus-status key strings and as
 * ReportStockProduct rows, and both delete and update paths edit the two together. initData must
 * run before initView because the views bind adapters it creates, and onSave hands the state to
 * the manager, where initData picks it up again when present.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v003v.component.RecyclerListView;
import net.fentalio.vsfa.v003v.component.RecyclerViewAdapterDataOnAnythingChangedObserver;
import net.fentalio.vsfa.v004v.camera.QrScanHelper;
import net.fentalio.vsfa.v104v.work.WorkBaseFragment;
import net.fentalio.vsfa.v110v.vehicle.add.ProductEntity;
import net.fentalio.vsfa.v110v.vehicle.add.SearchResultAdapter;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectStockSatusDialog;

public class ReportProductStockFragment extends WorkBaseFragment<ReportProductStockManager>
{
    /**
     * Every product from the local product table, keyed by SKU; updateSelectedProduct looks rows
     * up here after splitting a key, and the search adapter is built from its values.
     */
    private final Map<String , ProductEntity> mProductSkuAndProductEntityMap=new HashMap<>();
    private SearchResultAdapter mSearchResultAdapter;
    /**
     * Built over mNeedSaveData.ReportStockProducts in initData, so it is null until initData has
     * run.
     */
    private ReportProductStockAdapter mReportProductsAdapter;

    public ReportProductStockFragment()
    {
    }

    /**
     * Removes one row and its key, where the key is the small product ID followed by the status
     * key. Nothing is notified here, so callers must refresh the adapter afterwards, as the delete
     * dialog does.
     */
    public void deleteProduct(ReportStockProduct product)
    {
        mReportProductsAdapter.getData().remove(product);
        mNeedSaveData.SelectedProductSkuAndStatusList.remove(product.getProductIDSmall() + product.getProductStatusKey());
    }

    /**
     * Replaced in initData by the manager's saved copy when one exists, so this default instance
     * only serves a first visit.
     */
    private ReportProductStockNeedSaveData mNeedSaveData=new ReportProductStockNeedSaveData();

    private void initData()
    {
        ReportProductStockNeedSaveData needSaveData=getStateManager().getNeedSaveData();
        if(needSaveData!=null)
        {
            mNeedSaveData=needSaveData;
        }
        // The customer fields are overwritten on every load, so restored data always carries the
        // current customer.
        mNeedSaveData.CustomerId= getCustomerID();
        mNeedSaveData.CustomerName=getCustomerName();

        // Cleared before refilling so a re-created view does not keep entries from an earlier
        // load.
        mProductSkuAndProductEntityMap.clear();
        mProductSkuAndProductEntityMap.putAll(new ProductEntity.Dao(getContext()).getAllSkuAndProductEntityMap());

        mSearchResultAdapter = new SearchResultAdapter(getContext() ,new ArrayList<>(mProductSkuAndProductEntityMap.values()));
        mSearchResultAdapter.setSelectedProductSkuAndStatusList(mNeedSaveData.SelectedProductSkuAndStatusList);

        mReportProductsAdapter=new ReportProductStockAdapter(mNeedSaveData.ReportStockProducts);
    }
      /**
       * Inflates the layout, wires the search bar and the delete buttons of the report list, and
       * adds an observer that switches between the list and the empty view when the adapter
       * reports a change.
       */
      private View initView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {

       View result =inflater.inflate(R.layout.report_product_stock_fragment, container, false) ;
        initView_SearchBar();
        RecyclerListView rvReportProductList=(RecyclerListView) getView(R.id.rvReportProductList);
        rvReportProductList.setAdapter(mReportProductsAdapter);
        rvReportProductList.addOnItemTouchListener(new OnItemChildClickListener()
        {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position)
            {
                ReportStockProduct recycleProduct=mReportProductsAdapter.getItem(position);
                if(view.getId() == R.id.ivDelete)
                {
                    // Deletion happens only after the user confirms, and it removes the row
                    // captured at click time, not whatever sits at that position later.
                    new AlertDialog.Builder(getContext()).setTitle(R.string.label_warning_infomation).setMessage(R.string.label_info_DeleteEnsure).setNegativeButton(R.string.label_cancel, null).setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            deleteProduct(recycleProduct);
                            mReportProductsAdapter.notifyDataSetChanged();
                        }
                    }).show();
                }
            }
        });
        mReportProductsAdapter.registerAdapterDataObserver(new RecyclerViewAdapterDataOnAnythingChangedObserver()
        {
            @Override
            public void onAnythingChanged()
            {
                // The empty view is shown only when there are no rows and the layout provides one;
                // without it the list stays visible even when empty.
                boolean showEmptyView =  mReportProductsAdapter == null || mReportProductsAdapter.getItemCount() == 0;
                View emptyView = getView(android.R.id.empty);
                if (showEmptyView)
                {
                    if(emptyView != null)
                    {
                        emptyView.setVisibility(View.VISIBLE);
                        rvReportProductList.setVisibility(View.GONE);
                    } else {
                        rvReportProductList.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(emptyView != null)
                    {
                        emptyView.setVisibility(View.GONE);
                    }
                    rvReportProductList.setVisibility(View.VISIBLE);
                }
            }
        });
        // Notifies once after the observer is registered, so the visibility logic also runs for
        // the rows present at start, including restored ones.
        mReportProductsAdapter.notifyItemChanged(0);
        return result;
    }

    /**
     * Connects the search box, the scan button, the search results list and the add-product
     * button; the results panel stays hidden while the box is blank.
     */
    private void initView_SearchBar()
    {
        getView(R.id.btnScanCode).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {onScanClick();}});
        getEditText(R.id.edSearch).addTextChangedListener(new DebounceHelper.TextWatcherEx()
        {
            @Override
            public void afterTextChangedEx(Editable s)
            {
                // Blank or whitespace-only text hides the results panel instead of filtering;
                // otherwise the adapter gets the current selection list and filters on the trimmed
                // text, so "  abc " filters on "abc".
                if (TextUtils.isEmptyOrOnlyWhiteSpace(s.toString()))
                {
                    getView(R.id.rlSearchResult).setVisibility(View.GONE);
                } else {
                    getView(R.id.rlSearchResult).setVisibility(View.VISIBLE);
                    mSearchResultAdapter.setSelectedProductSkuAndStatusList(mNeedSaveData.SelectedProductSkuAndStatusList);
                    mSearchResultAdapter.filter(s.toString().trim());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
        ListView lvSearchResult =  (ListView) getView(R.id.lvSearchResult);
        lvSearchResult.setAdapter(mSearchResultAdapter);
        lvSearchResult.setEmptyView(getView(R.id.ll_vehicle_search_empty));
        lvSearchResult.setOnItemClickListener(new OnItemClickListenerEx<ProductEntity>(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, final ProductEntity entity)
            {
                hideSoftKeyboard();
              // The dialog receives the product and the current selection list; its callback
              // returns a whole selection list, which updateSelectedProduct treats as complete.
              new SelectStockSatusDialog(getContext(), entity,mNeedSaveData.SelectedProductSkuAndStatusList,new SelectStockSatusDialog.UseTypeChangeListener(){
                  @Override
                  public void changeSelectedProduct(ArrayList<String> selectedProductList) {
                      updateSelectedProduct(selectedProductList);
                  }
              });
            }
        });

        View addProductBtn=getView(R.id.btnAddProduct);
        addProductBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onAddProductClick();
            }
        });
    }

    /**
     * Opens the product picker with the current selection; only an OK result carrying data
     * replaces the selection, so cancelling leaves the report unchanged.
     */
    public void onAddProductClick()
    {
        Intent intent = SelectProductActivity.getStartIntent(getContext(), getCustomerID(), mNeedSaveData.SelectedProductSkuAndStatusList, 4, getProductCustomerGroupdIDownloaded());
        intent.putExtra("INTENT_KEY_SHOW_PROMOTION", false);
        startActivityForResult(intent, new AvoidOnActivityResultListener()
        {
            @Override
            public void onActivityResult(int resultCode, Intent data)
            {
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    updateSelectedProduct(data.getStringArrayListExtra("INTENT_KEY_SELCTED_PRODUCTS"));
                }
            }
        });
    }

    /**
     * initData comes first because initView binds the adapters that initData creates.
     */
    @Nullable
    @Override
    public View onCreateViewEx(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        initData();
        return initView(inflater,container,savedInstanceState);
    }

    /**
     * Hands the current state to the manager, which initData reads back when the view is created
     * again and whose save turns it into report records.
     */
    @Override
    public void onSave()
    {
        getStateManager().setNeedSaveData(mNeedSaveData);
    }

    /**
     * Writes the scan result into the search box, which starts the same debounced search as
     * typing, then moves the cursor to the end of the text.
     */
    public void onScanClick()
    {
        Intent intent = new Intent(getContext(), CaptureActivity.class);
        startActivityForResult(intent, new AvoidOnActivityResultListener()
        {
            @Override
            public void onActivityResult(int resultCode, Intent data)
            {
                getEditText(R.id.edSearch).setText(QrScanHelper.onResult(0, resultCode, data));
                getEditText(R.id.edSearch).setSelection(getEditText(R.id.edSearch).getText().toString().length());
            }
        });
    }

    /**
     * Treats the given list as the complete new selection, so null counts as empty and removes
     * every row. Example: with rows for A1XY and B2XY and input [B2XY, C3XY], A1XY is dropped,
     * B2XY is kept and C3XY is added as SKU C1 split from status XY.
     */
    public void updateSelectedProduct(ArrayList<String> selectedProductSkuAndStatusList)
    {
        if (selectedProductSkuAndStatusList == null)
        {
            selectedProductSkuAndStatusList = new ArrayList<>();
        }
        // Rows to drop are collected first and removed in a second loop, because removing from the
        // adapter's list while iterating it risks a ConcurrentModificationException.
        List<ReportStockProduct> deletedProductList = new ArrayList<>();
        for(ReportStockProduct product:mReportProductsAdapter.getData())
        {
            if (!selectedProductSkuAndStatusList.contains(product.getProductIDSmall()+product.getProductStatusKey()))
            {
                deletedProductList.add(product);
            }
        }
        for (ReportStockProduct product : deletedProductList)
        {
            mReportProductsAdapter.getData().remove(product);
            mNeedSaveData.SelectedProductSkuAndStatusList.remove(product.getProductIDSmall()+product.getProductStatusKey());
        }

        for (String SelectedProductSkuAndStatus : selectedProductSkuAndStatusList)
        {
            // The key is recorded before the next iteration, so a key repeated in the input adds
            // only one row.
            if (!mNeedSaveData.SelectedProductSkuAndStatusList.contains(SelectedProductSkuAndStatus))
            {
                // the last two characters are the stock status key, the rest is the SKU
                String productSku=SelectedProductSkuAndStatus.substring(0, SelectedProductSkuAndStatus.length() - 2);
                String statusKey=SelectedProductSkuAndStatus.substring(SelectedProductSkuAndStatus.length() - 2);
                mNeedSaveData.SelectedProductSkuAndStatusList.add(SelectedProductSkuAndStatus);
                // The row is built from the product map entry for the split-off SKU.
                mReportProductsAdapter.addData(ReportStockProduct.newInstance(mProductSkuAndProductEntityMap.get(productSku),statusKey));
            }
        }
        mReportProductsAdapter.notifyDataSetChanged();
        // Each update ends by hiding the search results and clearing the search box, so the next
        // search starts empty.
        getView(R.id.rlSearchResult).setVisibility(View.GONE);
        getEditText(R.id.edSearch).setText(null);
        getEditText(R.id.edSearch).clearFocus();
    }
}
