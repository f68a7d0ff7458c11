package net.fentalio.vsfa.v003v.component;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.v002v.entity.ProductPinLeiOrFenLeiEntity;

/**
 * 从客户渠道树(C403)中选择一个节点;每次显示时重新读取本地数据,并定位到当前选中的节点
 */
public class TreeDialog4Channel {
    public void show(@NonNull Context context, @Nullable String selectedId, @NonNull TreeDialog.OnTreeNodeClickListener onTreeNodeClickListener) {
        Map<String, TreeNode> idAndNodeMap = new HashMap<>();
        List<TreeNode> nodes = new ProductPinLeiOrFenLeiEntity.Dao(context).getChannelList(idAndNodeMap);
        new TreeDialog(context, "选择渠道", nodes, onTreeNodeClickListener).show(idAndNodeMap.get(selectedId));
    }
}
