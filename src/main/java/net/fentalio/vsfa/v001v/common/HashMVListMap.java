/*
 * Maps one model to many views and each view back to a single model, holding views only weakly.
 * The view-to-model side is a WeakHashMap and each model's list stores WeakReferences, so bindings
 * do not keep views alive. bindView moves a view between models, while getViewList and
 * requestViewList walk a model's list and drop references whose views were collected. The list map
 * finds models by equals and hashCode, whereas bindView compares both models and views by
 * reference.
 */
package net.fentalio.vsfa.v001v.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fentalio.framework.Runnable1;

/**mv:多View(list)和单Model 对应Map*/
public class HashMVListMap<View, Model>
{
    private final Map<Model,List<WeakReference<View>>> mModelAndViewListMap;
    private final Map<View, Model> mViewAndModelMap;

    public HashMVListMap()
    {
        super();
        mModelAndViewListMap = new HashMap<>();
        mViewAndModelMap = new WeakHashMap<>();
    }

    public void bindView(@Nullable View view, @Nullable Model model){
        if(view == null || model == null)return;
        Model viewAndModel = mViewAndModelMap.get(view);
        if(viewAndModel == model){//如果绑定的是相同的对象，则直接忽略
            return;
        }
        if(viewAndModel != null){//之前有绑定过其他的mModel，则在原来所属组中删除
            List<WeakReference<View>> list = mModelAndViewListMap.get(viewAndModel);
            if(list!=null && list.size()>0){
                // While searching, the loop drops cleared references it passes and stops at the
                // first entry for this view; cleared references after that point stay until a
                // later walk.
                for(Iterator<WeakReference<View>> iterator = list.iterator(); iterator.hasNext();) {
                    WeakReference<View> ref = iterator.next();
                    View item = ref.get();
                    synchronized (mModelAndViewListMap) {
                        if (item == null)  // 引用已被回收，直接从列表中删除
                            iterator.remove();
                        else if (item == view) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }
        mViewAndModelMap.put(view, model);
        //更新绑定关系
        List<WeakReference<View>> list = mModelAndViewListMap.get(model);
        if(list==null) {
            list = new ArrayList<WeakReference<View>>();  // 使用弱引用列表
            mModelAndViewListMap.put(model, list);
        }
        // Rebinding to the same model returns early, and binding elsewhere first takes the view
        // out of its old list, so a view normally appears in only one list.
        list.add(new WeakReference<View>(view));  // 存入弱引用
    }

    @NonNull
    public List<View> getViewList(@Nullable Model model){
        List<View> tmpViewList = new ArrayList<View>();
        if(model == null) return tmpViewList;
        List<WeakReference<View>> viewList = mModelAndViewListMap.get(model);
        if(viewList!=null && !viewList.isEmpty()) {
            for(Iterator<WeakReference<View>> iterator = viewList.iterator(); iterator.hasNext();) {
                WeakReference<View> ref = iterator.next();
                View view = ref.get();
                if (view == null) {  // 引用已被回收，直接从列表中删除
                    synchronized (mModelAndViewListMap) {
                        iterator.remove();
                    }
                } else {
                    tmpViewList.add(view);
                }
            }
        }
        return tmpViewList;
    }

    /**
     * The callback runs while the model's list is still being iterated. A callback that binds a
     * view to or from this model would change that list mid-walk, which ArrayList's iterator
     * rejects with ConcurrentModificationException.
     */
    public void requestViewList(@Nullable Model model, @NonNull Runnable1<View> callback){
        if(model == null) return;
        List<WeakReference<View>> viewList = mModelAndViewListMap.get(model);
        if(viewList!=null && !viewList.isEmpty()) {
            for(Iterator<WeakReference<View>> iterator = viewList.iterator(); iterator.hasNext();) {
                WeakReference<View> ref = iterator.next();
                View view = ref.get();
                if (view == null) {  // 引用已被回收，直接从列表中删除
                    synchronized (mModelAndViewListMap) {
                        iterator.remove();
                    }
                } else {
                    callback.run(view);
                }
            }
        }
    }
}
