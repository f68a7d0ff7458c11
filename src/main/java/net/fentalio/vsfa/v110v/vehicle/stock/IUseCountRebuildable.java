/*
 * One callback that receives a context, an argument bundle, the operation to update and the
 * earlier operation.
 */
package net.fentalio.vsfa.v110v.vehicle.stock;

import android.content.Context;
import android.os.Bundle;

/**
 * 重建使用数量的接口。 <br/>
 * 根据前一个操作的结果重建当前操作的使用数量。
 */
public interface IUseCountRebuildable {
    void onRebuildUseCount(Context context, Bundle args, StockOperationPresentation_MPU curOperation, StockOperationPresentation_MPU preOperation);
}
