package net.fentalio.vsfa.v003v.component;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.vsfa.v002v.entity.SCM05_LesseeTreeEntity3;

/**
 * 从组织树中选择一个节点;每次显示时重新读取本地数据,并定位到当前选中的节点
 */
public class TreeDialog4Organization {
    public void show(@NonNull Context context, @Nullable String selectedId, @NonNull TreeDialog.OnTreeNodeClickListener onTreeNodeClickListener) {
        Map<String, TreeNode> idAndNodeMap = new HashMap<>();
        List<TreeNode> nodes = new SCM05_LesseeTreeEntity3.Dao(context).getListOrganizationEntity(idAndNodeMap);
        new TreeDialog(context, "选择组织", nodes, onTreeNodeClickListener).show(idAndNodeMap.get(selectedId));
    }
}
