/*
 * Runs work against an object that is held only weakly and skips that work once the object is
 * collected. Construction stores the weak reference, then uses reflection to clear the subclass's
 * synthetic final field that points to its enclosing instance, so the subclass no longer holds
 * that instance strongly. run() fetches the referent and passes it to run(weakThis).
 */
package net.fentalio.framework;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.fentalio.framework.exception.LogEx;

public abstract class WeakRunnable<WeakThisType> implements Runnable {
    private WeakReference<WeakThisType> mWeakThisReference;

    public WeakRunnable(WeakThisType weakThis) {
        mWeakThisReference = new WeakReference<>(weakThis);
        hackFixNoDefaultThisReferenceLeaked();
    }

    /**
     * 某种内存检查工具使用了非常HACK的反射方式强制在没有override的Runnable中报此警告
     * 需要在所有Runnable 的子类中都hack 掉其默认的指向Activity  的 final reference,这样才能
     * 添加移除后退出Activity时不再报Activity leked
     * 注意：子类（即使匿名子类）字段中也存在非final的对外部类this的reference,但不影响它不检验不报错
     */
    private void hackFixNoDefaultThisReferenceLeaked() {
        try {
            // Detection assumes the sole constructor's first parameter is the enclosing instance.
            // For example, an anonymous subclass created inside an activity has that activity
            // class there, and the field of that type is set to null. After that, subclass code
            // must reach the object only through weakThis.
            Constructor<?>[] constructors = this.getClass().getDeclaredConstructors();
            if (constructors.length != 1)//只支持有非常简单的构造函数的类
                return;

            Class<?>[] types = constructors[0].getParameterTypes();
            if (types.length == 0)
                return;

            Class<?> outerClass = types[0];
            if (outerClass == null)
                return;

            for (Field field : this.getClass().getDeclaredFields()) {
                String name = field.getName();
                if (field.isSynthetic()//只能Hack Synthetic 字段，+$其实是以$开头，但有可能会和用户冲突，所以同时要求是this$开头
                        && name.startsWith("this$")
                        && Modifier.isFinal(field.getModifiers())//非final就不用再设了
                        && field.getType() == outerClass) {
                    field.setAccessible(true);
                    field.set(this, null);
                    return;
                }
            }
        } catch (Throwable ex) {
            LogEx.e(this.getClass().getSimpleName(), ex);
        }
    }

    /**
     * True only while the referent is still reachable.
     */
    public boolean isHadReference() {
        return mWeakThisReference != null && mWeakThisReference.get() != null;
    }

    @Override
    public void run() {
        if (mWeakThisReference == null) return;
        final WeakThisType weakThis = mWeakThisReference.get();
        if (weakThis == null) return;

        run(weakThis);
    }

    public abstract void run(@NonNull WeakThisType weakThis);
}
