/*
 * Represents a code row of category C404 or C403 (constants named for chain stores and channels),
 * with KEY as its ID and NAME, ParentID and Tips columns, loaded with the getPinleiFenleiList
 * query for the current language and category. The Dao gives each category in two shapes: a
 * TreeNode list built by TreeNode.buildTree from an extractor over these columns, optionally with
 * already selected items, and a list of root entities whose children and levels the Dao links
 * itself. The self-built path groups rows by ParentID, tries to reattach rows whose parent is not
 * among the loaded IDs, then links children recursively from the roots, which get level 0.
 */
package net.fentalio.vsfa.v102v.customer.jml;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.BaseEntityDao;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.ITreeNode;
import net.fentalio.vsfa.v003v.component.TreeNode;

public class ProductPinLeiOrFenLeiEntity extends BaseEntity implements ITreeNode {
    private static final String ChainStoreCodeCategory = "C404";
    private static final String ChannelCodeCategory = "C403";
    /**
     * Null until the private addChilds runs, so getChilds returns null for leaves and for roots
     * with no children.
     */
    private List<ITreeNode> mChilds;
    /**
     * Depth in the self-built tree: 0 for roots and one more for each level down.
     */
    private int mLevel;
    /**
     * Does nothing, so children are attached only through the private overload below.
     */
    @Override
    public <T extends ITreeNode> void addChilds(List<T> list) {

    }
    /**
     * Replaces mChilds with the given list, gives each child the level passed in, and recurses
     * into any child whose ID keys a list in hashMap. For example, root A at level 0 with child B
     * and grandchild C gives B level 1 and C level 2.
     */
    private void addChilds(List<ProductPinLeiOrFenLeiEntity> list,HashMap<String,List<ProductPinLeiOrFenLeiEntity>> hashMap,int level){
        this.mChilds = new ArrayList<>(list.size());
        for(ProductPinLeiOrFenLeiEntity item:list){
            item.setLevel(level);
            mChilds.add(item);
            if (hashMap.containsKey(item.getID())){
                item.addChilds(hashMap.get(item.getID()),hashMap,level+1);
            }

        }
    }

    @Override
    public List<ITreeNode> getChilds() {
        return mChilds;
    }


    public String getCodeCategory() {
        return getValue("CodeCategory");
    }

    public void setCodeCategory(String CodeCategory) {
        setValue("CodeCategory",CodeCategory);
    }

    /**
     * Does nothing; the ID always comes from the KEY column.
     */
    @Override
    public void setID(String id) {

    }

    /**
     * getID and getKey both read KEY, so the tree ID and the code key are the same value.
     */
    @Override
    public String getID() {
        return getValue("KEY");
    }
    public String getKey() {
        return getValue("KEY");
    }

    @Override
    public int getLevel() {
        return mLevel;
    }

    @Override
    public void setLevel(int level) {
        mLevel = level;
    }

    @Override
    public String getName() {
        return getValue("NAME");
    }

    @Override
    public void setName(String name) {
        setValue("NAME",name);
    }

    private  String getParentID(){
        return getValue("ParentID");
    }

    private String getTips(){
        return  getValue("Tips");
    }

    public static class Dao extends BaseEntityDao<ProductPinLeiOrFenLeiEntity>{

        public Dao(Context context) {
            super(context);
        }
        public List<ProductPinLeiOrFenLeiEntity> getChainStoreList(){
            return getListByCode(ChainStoreCodeCategory);
        }

        public List<TreeNode> getChainStoreList(@Nullable Map<String, TreeNode> ExistSelectedItems){
            return getListByCode(ChainStoreCodeCategory,ExistSelectedItems);
        }

        public List<ProductPinLeiOrFenLeiEntity> getChannelList(){
            return getListByCode(ChannelCodeCategory);
        }

        public List<TreeNode> getChannelList(@Nullable Map<String, TreeNode> ExistSelectedItems){
            return getListByCode(ChannelCodeCategory,ExistSelectedItems);
        }

        /**
         * Builds TreeNodes from the same query through buildTree; ExistSelectedItems may be null.
         */
        private List<TreeNode> getListByCode(String code, @Nullable Map<String, TreeNode> ExistSelectedItems){
            List<ProductPinLeiOrFenLeiEntity> list = getList(R.string.getPinleiFenleiList, VSfaConfig.getLanguageCode(), code);
            return TreeNode.buildTree(list, ExistSelectedItems, new TreeNode.OnTreeNodeFieldDataExtractListener<ProductPinLeiOrFenLeiEntity>() {
                @NonNull
                @Override
                public String getID(@NonNull ProductPinLeiOrFenLeiEntity productPinLeiOrFenLeiEntity) {
                    return productPinLeiOrFenLeiEntity.getID();
                }

                @NonNull
                @Override
                public String getName(@NonNull ProductPinLeiOrFenLeiEntity productPinLeiOrFenLeiEntity) {
                    return productPinLeiOrFenLeiEntity.getName();
                }

                @NonNull
                @Override
                public String getParentId(@NonNull ProductPinLeiOrFenLeiEntity productPinLeiOrFenLeiEntity) {
                    return productPinLeiOrFenLeiEntity.getParentID();
                }

                @Nullable
                @Override
                public String getTips(@NonNull ProductPinLeiOrFenLeiEntity productPinLeiOrFenLeiEntity) {
                    return productPinLeiOrFenLeiEntity.getTips();
                }
            });
        }
        /**
         * Rebuilt on each call to getListByCode(code) and read by findParentNode, so the two share
         * state on one Dao instance.
         */
        private HashMap<String,ProductPinLeiOrFenLeiEntity> allList2Map;
        private List<ProductPinLeiOrFenLeiEntity> getListByCode(String code){
            List<ProductPinLeiOrFenLeiEntity> list = getList(R.string.getPinleiFenleiList, VSfaConfig.getLanguageCode(), code);
            List<ProductPinLeiOrFenLeiEntity> parentNodeList = new ArrayList<>(); // 所有父节点list
            HashMap<String,List<ProductPinLeiOrFenLeiEntity>> hashMap = new HashMap<>(list.size()); // 所有结论节点map
            List<ProductPinLeiOrFenLeiEntity> childList = null; // 子节点list
            // Rows with an empty or whitespace-only ParentID become roots, and the rest are
            // grouped by ParentID. For example, A with no parent and B and C with parent A give
            // roots [A] and hashMap {A: [B, C]}.
            for (ProductPinLeiOrFenLeiEntity entity:list){
                if (TextUtils.isEmptyOrOnlyWhiteSpace(entity.getParentID())){
                    parentNodeList.add(entity);
                }else{
                    childList = hashMap.get(entity.getParentID());
                    if(childList==null){
                        childList = new ArrayList<>();
                        hashMap.put(entity.getParentID(),childList);
                    }
                    childList.add(entity);
                }
            }

            List<ProductPinLeiOrFenLeiEntity> orphanchildList = new ArrayList<>(); // 问题子节点list
            HashMap<String,ProductPinLeiOrFenLeiEntity> allNodeMap = new HashMap<>(); // 所有节点map
            // Indexes every loaded row by ID so that each parent key can be checked against it.
            for (ProductPinLeiOrFenLeiEntity entity:list){
                allNodeMap.put(entity.getID(),entity);
            }
            // A parent key that matches no row's ID marks its children as orphans. For example, D
            // with parent X and no X row puts D in the list, and D cannot be reached from any root
            // as things stand.
            for(String entity:hashMap.keySet()){
                if(!allNodeMap.containsKey(entity)){
                    orphanchildList.addAll(hashMap.get(entity));
                }
            }

            // Runs the same query again and indexes its rows by ID into allList2Map, which
            // findParentNode also reads.
            List<ProductPinLeiOrFenLeiEntity> list2 = getList(R.string.getPinleiFenleiList, VSfaConfig.getLanguageCode(), code);
            allList2Map = new HashMap<>(list2.size());
            for (ProductPinLeiOrFenLeiEntity entity:list2){
                allList2Map.put(entity.getID(),entity);
            }
            HashMap<String,List<ProductPinLeiOrFenLeiEntity>> hashMapErr = new HashMap<>(list.size()); // 需要补全部分结论的节点map
            // Each orphan's parent is looked up in allList2Map; when it is absent the orphan is
            // skipped, otherwise the upward walk starts from that parent.
            for (ProductPinLeiOrFenLeiEntity entity:orphanchildList){
                ProductPinLeiOrFenLeiEntity entityTemp = allList2Map.get(entity.getParentID());
                if(entityTemp == null) continue;
                findParentNode(entityTemp,hashMapErr,hashMap,parentNodeList);
            }
            // Entries in hashMapErr replace any list that hashMap already holds under the same
            // parent key.
            hashMap.putAll(hashMapErr);
            // Roots without children are still returned, with level 0 and null children.
            for (ProductPinLeiOrFenLeiEntity item:parentNodeList) {
                if (!hashMap.containsKey(item.getID())){
                    continue;
                }
                item.setLevel(0);
                item.addChilds(hashMap.get(item.getID()),hashMap,1);
            }
            return parentNodeList;
        }

        /**
         * Walks upward from a node. With an empty ParentID the node is added as a root if the list
         * does not already contain it; a whitespace-only ParentID is not treated as empty here.
         * Otherwise the node becomes the only child recorded for its parent in errHashMap,
         * replacing any earlier entry. If the parent's ID already keys a list in HashMap, the
         * parent entity is appended to that list and the walk stops; if not, the walk goes on from
         * the parent.
         */
        private void findParentNode(ProductPinLeiOrFenLeiEntity orphanNode,
                                    HashMap<String,List<ProductPinLeiOrFenLeiEntity>> errHashMap,
                                    HashMap<String,List<ProductPinLeiOrFenLeiEntity>> HashMap,
                                    List<ProductPinLeiOrFenLeiEntity> parentNodeList){
            String parentId = orphanNode.getParentID();
            if (TextUtils.isEmpty(parentId)){
                if (!parentNodeList.contains(orphanNode)){
                    parentNodeList.add(orphanNode);
                }
                return;
            }
            List<ProductPinLeiOrFenLeiEntity> childList = new ArrayList<>();
            childList.add(orphanNode);
            errHashMap.put(orphanNode.getParentID(),childList);
            ProductPinLeiOrFenLeiEntity entity = allList2Map.get(parentId);
            if(entity!=null){
                if(HashMap.containsKey(entity.getID())){
                    HashMap.get(entity.getID()).add(entity);
                }else{
                    findParentNode(entity,errHashMap,HashMap,parentNodeList);
                }
            }
        }

    }


}
