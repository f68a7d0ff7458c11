package net.fentalio.framework.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NLevelTreeViewTest {

    /** 陈列/竞品采集的指标树:点分组展开其子项,再点收起;不可收起时保持展开;过滤后按过滤结果显示 */
    @Test
    public void clickExpandsCollapsesAndFilters() {
        Application app = RuntimeEnvironment.getApplication();
        NLevelTreeView.NLevelTreeNode shelf = new NLevelTreeView.NLevelTreeNode("货架");
        NLevelTreeView.NLevelTreeNode fridge = new NLevelTreeView.NLevelTreeNode("冰柜");
        shelf.addChilds(Arrays.asList(new NLevelTreeView.NLevelTreeNode("排面"), new NLevelTreeView.NLevelTreeNode("价签")));
        fridge.addChild(new NLevelTreeView.NLevelTreeNode("温度"));
        List<NLevelTreeView.NLevelTreeNode> roots = new ArrayList<>(Arrays.asList(shelf, fridge));
        assertEquals("货架.价签", shelf.getChilds().get(1).getNodeGuid());
        assertEquals(1, shelf.getChilds().get(1).getLevel());

        NLevelTreeView tree = new NLevelTreeView(app);
        NLevelTreeView.NLevelTreeNodeAdapter adapter = new NLevelTreeView.NLevelTreeNodeAdapter(app, tree, android.R.layout.simple_list_item_1, roots) {
            @Override
            public void convertView(@NonNull ViewHolder holder, @NonNull NLevelTreeView.NLevelTreeNode item) {
                ((TextView) holder.convertView).setText(item.getName());
            }

            @Override
            protected List<NLevelTreeView.NLevelTreeNode> performFiltering(@NonNull List<NLevelTreeView.NLevelTreeNode> originalValues, CharSequence constraint, Object... args) {
                List<NLevelTreeView.NLevelTreeNode> result = new ArrayList<>();
                for (NLevelTreeView.NLevelTreeNode node : originalValues) {
                    if (node.getName().toString().contains(constraint)) result.add(node);
                }
                return result;
            }
        };
        tree.setAdapter(adapter);
        assertEquals(2, adapter.getCount());

        tree.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("货架", "排面", "价签", "冰柜"), names(adapter));
        assertEquals(Arrays.asList(shelf), adapter.getExpandedNodeList());
        tree.performItemClick(null, 0, 0);
        assertEquals(2, adapter.getCount());

        tree.setNoCollapsible(true);
        tree.expandAllGroup();
        tree.performItemClick(null, 0, 0);
        assertEquals(5, adapter.getCount());

        adapter.filter("冰");
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 50 && adapter.getCount() != 2; i++) {
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Arrays.asList("冰柜", "温度"), names(adapter));

        LinkedHashMap<String, NLevelTreeView.NLevelTreeNode> all = new LinkedHashMap<>();
        NLevelTreeView.NLevelTreeNode.flatTreeNodes(roots, all);
        assertEquals(Arrays.asList("货架", "货架.排面", "货架.价签", "冰柜", "冰柜.温度"), new ArrayList<>(all.keySet()));
    }

    private static List<String> names(NLevelTreeView.NLevelTreeNodeAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(String.valueOf(adapter.getItem(i).getName()));
        return names;
    }
}
