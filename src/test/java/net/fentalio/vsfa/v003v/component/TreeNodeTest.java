package net.fentalio.vsfa.v003v.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TreeNodeTest {
    private static final TreeNode.OnTreeNodeFieldDataExtractListener<String[]> ROW = new TreeNode.OnTreeNodeFieldDataExtractListener<String[]>() {
        @NonNull @Override public String getParentId(@NonNull String[] row) { return row[1]; }
        @NonNull @Override public String getID(@NonNull String[] row) { return row[0]; }
        @NonNull @Override public String getName(@NonNull String[] row) { return row[2]; }
        @Nullable @Override public String getTips(@NonNull String[] row) { return null; }
    };

    /** 品类/组织/行政区域树:按 ParentID 组装,父节点不存在的作为根 */
    @Test
    public void buildsTreeWithLevelsParentsAndIdMap() {
        String[] gd = {"44", "", "广东省"}, sz = {"4403", "44", "深圳市"}, ns = {"440305", "4403", "南山区"}, orphan = {"99", "X", "孤儿"};
        Map<String, TreeNode> map = new HashMap<>();
        List<TreeNode> roots = TreeNode.buildTree(Arrays.asList(gd, sz, ns, orphan), map, ROW);

        assertEquals(2, roots.size());
        assertEquals("广东省", roots.get(0).getName());
        assertEquals("孤儿", roots.get(1).getName());
        TreeNode nanShan = map.get("440305");
        assertEquals(2, nanShan.getLevel());
        assertSame(map.get("4403"), nanShan.getParent());
        assertSame(ns, nanShan.getTag());
        assertEquals("广东省/深圳市/南山区", TreeNode.getFullTreeNodePathDisplayString(nanShan));
        assertNull(roots.get(0).getParent());
    }

    /** 选中某节点后按 getAllId 过滤:包含自身和全部下级的ID,不含兄弟 */
    @Test
    public void allIdCoversSelfAndDescendantsOnly() {
        String[] a = {"A", "", "a"}, a1 = {"A1", "A", "a1"}, a11 = {"A11", "A1", "a11"}, b = {"B", "", "b"};
        List<TreeNode> roots = TreeNode.buildTree(Arrays.asList(a, a1, a11, b), null, ROW);
        String allId = TreeNode.getAllId(roots.get(0));
        assertTrue(allId.contains("|A\n") && allId.contains("|A1\n") && allId.contains("|A11\n"));
        assertFalse(allId.contains("|B\n"));
    }
}
