package net.fentalio.vsfa;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Contract for a window tied to a model of type TModel. setModel requires a non-null model, but
 * getModel may still return null.
 */
public interface IBaseWindowView<TModel extends IBaseModel>
{
    /**
     * 指定本Activity所使用的布局（通过setContentView被调用）,
     * 此方法必须在onCreate之前有效地返回
     * 布局ID
     * @return 本Activity所使用的布局的ID
     */
    @LayoutRes
    int getWindowViewLayoutResId();
    /**
     * 指定此窗口是否应该立即finish，
     * 一般用在Intent没有传递数据的情况
     * @return true表示此Intent应该立即退出
     */
    boolean isInvalid();

    void initDefaultView();

    /**
     * 一般是指与此窗口所配套的Model
     * @param model 此窗口所配套的Model
     */
    void setModel(@NonNull TModel model);

    /**
     * 一般是指与此窗口所配套的Model
     * @return 此窗口所配套的Model，
     * 可能为null
     */
    @Nullable
    TModel getModel();

    void onModelReady();

    /**
     * 在setModel之后被异步调用
     * 异步在加载外部配置数据时出现异常
     * @param ex 当前抛出的异常
     */
    void onInitModelAsyncException(Exception ex);

    void hideWaitingView();
    /**
     * One overload takes a string resource ID and the other takes literal text. hideWaitingView
     * closes either one.
     */
    void showWaitingView(int labelResId);
    void showWaitingView(@NonNull CharSequence labelText);
}
