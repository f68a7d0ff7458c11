package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fentalio.framework.BaseDialog;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v008v.utils.HanziToPinyinUtils;

/**
 * 树形选择对话框:列表显示当前一级的节点,上方是从根到当前级的导航,可按名称(含拼音)搜索全部节点.
 * 点叶子节点即选中;有下级的节点:Normal 模式下点它选中、点右侧箭头进入下级,LeafNodeOnly 模式下点它进入下级.
 */
public class TreeDialog extends BaseDialog {
    public enum ClickMode {
        Normal,
        LeafNodeOnly
    }

    public interface OnTreeNodeClickListener {
        void onTreeNodeClick(TreeNode node);
    }

    private final CharSequence mTitle;
    private final List<TreeNode> mRootNodes;
    private final OnTreeNodeClickListener mOnTreeNodeClickListener;
    private ClickMode mClickMode = ClickMode.Normal;
    /** 当前显示其下级的节点,null为根 */
    private TreeNode mCurrentParent;
    private String mSearchText = "";

    protected ListView mListView;
    protected OnItemClickListenerEx<TreeNode> mOnTreeItemClickListener;
    /** 当前列表显示的节点 */
    protected final TreeAdapter mTreeAdapter = new TreeAdapter();
    protected final TreeAdapter mInnerAdapter = mTreeAdapter;

    public TreeDialog(@NonNull Context context, @NonNull CharSequence title, @NonNull List<TreeNode> nodes, @NonNull OnTreeNodeClickListener onTreeNodeClickListener) {
        super(context);
        mTitle = title;
        mRootNodes = nodes;
        mOnTreeNodeClickListener = onTreeNodeClickListener;
    }

    public TreeDialog(@NonNull Context context, @NonNull CharSequence title, @NonNull List<TreeNode> nodes, @NonNull final Runnable1<TreeNode> onTreeNodeClick) {
        this(context, title, nodes, new OnTreeNodeClickListener() {
            @Override
            public void onTreeNodeClick(TreeNode node) {
                onTreeNodeClick.run(node);
            }
        });
    }

    public TreeDialog setClickMode(@NonNull ClickMode clickMode) {
        mClickMode = clickMode;
        return this;
    }

    /**
     * 显示,并直接定位到默认选中节点所在的那一级
     */
    public void show(@Nullable TreeNode defaultSelectedNode) {
        mCurrentParent = defaultSelectedNode == null ? null : defaultSelectedNode.getParent();
        mSearchText = "";
        show();
        if (mListView != null) {
            EditText edtSearch = findViewById(R.id.search);
            if (edtSearch != null) edtSearch.setText(null);
            refreshList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tree_dialog);
        TextView txvTitle = findViewById(R.id.title);
        txvTitle.setText(mTitle);
        txvTitle.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());
        ((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mSearchText = s.toString().trim();
                refreshList();
            }
        });
        mListView = findViewById(android.R.id.list);
        mListView.setAdapter(mTreeAdapter);
        mListView.setOnItemClickListener(mOnTreeItemClickListener = new OnItemClickListenerEx<TreeNode>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, TreeNode item) {
                if (!item.isLeaf() && mClickMode == ClickMode.LeafNodeOnly) {
                    showChilds(item);
                } else {
                    dismiss();
                    mOnTreeNodeClickListener.onTreeNodeClick(item);
                }
            }
        });
        refreshList();
    }

    private void showChilds(@Nullable TreeNode parent) {
        mCurrentParent = parent;
        if (mSearchText.length() > 0) {
            ((EditText) findViewById(R.id.search)).setText(null);//清空搜索后会刷新列表
        } else {
            refreshList();
        }
    }

    private void refreshList() {
        if (mSearchText.length() > 0) {
            List<TreeNode> result = new ArrayList<>();
            search(mRootNodes, mSearchText, result);
            mTreeAdapter.setItems(result);
        } else {
            mTreeAdapter.setItems(mCurrentParent == null ? mRootNodes : mCurrentParent.getChilds());
        }
        refreshNav();
    }

    private static void search(@Nullable List<TreeNode> nodes, String keyword, List<TreeNode> result) {
        if (nodes == null) return;
        for (TreeNode node : nodes) {
            String name = TextUtils.valueOfNoNull(node.getName());
            if (name.toLowerCase().contains(keyword.toLowerCase())
                    || HanziToPinyinUtils.matchKeyWord2PinYin(name, keyword, name.length())) {
                result.add(node);
            }
            search(node.getChilds(), keyword, result);
        }
    }

    /** 导航:根 > 一级 > 二级 ... ,点哪一级就显示哪一级的下级;搜索时隐藏 */
    private void refreshNav() {
        LinearLayout layoutNav = findViewById(R.id.layoutTreeDialogNav);
        layoutNav.removeAllViews();
        findViewById(R.id.hsvTreeDialogNav).setVisibility(mSearchText.length() > 0 || mCurrentParent == null ? View.GONE : View.VISIBLE);
        LinkedList<TreeNode> path = new LinkedList<>();
        for (TreeNode p = mCurrentParent; p != null; p = p.getParent()) {
            path.addFirst(p);
        }
        path.addFirst(null);
        for (final TreeNode node : path) {
            TextView btn = new TextView(getContext());
            btn.setPadding(16, 16, 16, 16);
            btn.setTextColor(getContext().getResources().getColorStateList(R.color.tree_dialog_nav_btn_text_color_selector));
            btn.setText(node == null ? "全部" : TextUtils.valueOfNoNull(node.getName()) + "");
            btn.setSelected(node == mCurrentParent);
            btn.setOnClickListener(v -> showChilds(node));
            if (layoutNav.getChildCount() > 0) {
                TextView separator = new TextView(getContext());
                separator.setText(">");
                layoutNav.addView(separator);
            }
            layoutNav.addView(btn);
        }
    }

    public class TreeAdapter extends BaseAdapter {
        private List<TreeNode> mItems = new ArrayList<>();

        @NonNull
        public List<TreeNode> getItems() {
            return mItems;
        }

        void setItems(@Nullable List<TreeNode> items) {
            mItems = items == null ? new ArrayList<TreeNode>() : items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public TreeNode getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tree_dialog_list_item, parent, false);
            }
            final TreeNode item = getItem(position);
            ((TextView) convertView.findViewById(R.id.txvName)).setText(item.getName());
            TextView txvTips = convertView.findViewById(R.id.txvTips);
            String tips = mSearchText.length() > 0 ? TreeNode.getFullTreeNodePathDisplayString(item) : item.getTips();
            txvTips.setText(tips);
            txvTips.setVisibility(TextUtils.isEmptyOrOnlyWhiteSpace(tips) ? View.GONE : View.VISIBLE);
            View btnShowChilds = convertView.findViewById(R.id.btnShowChilds);
            btnShowChilds.setVisibility(item.isLeaf() ? View.GONE : View.VISIBLE);
            btnShowChilds.setOnClickListener(v -> showChilds(item));
            return convertView;
        }
    }
}
