/*
 * Finds the class passed as a type argument to a class's generic superclass, either by position or
 * as the first argument assignable to a wanted supertype. Each lookup starts at an object's class
 * or at a given class and climbs through plain superclasses until it reaches a parameterized one.
 */
package net.fentalio.framework.utils;

import androidx.annotation.Nullable;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class ReflectUtils {
    @SuppressWarnings("unchecked")
    @Deprecated
    @Nullable
    public static <T> Class<T> getActualParameterizedType(Object object, final int index) {
        return getActualParameterizedType(object.getClass(), index);
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    @Nullable
    public static <T> Class<T> getActualParameterizedType(Class<?> cls, final int index) {
        // Only the nearest parameterized superclass is examined: for Bar extends Foo and Foo
        // extends Base<String, Integer>, index 1 gives Integer.class. A type variable or
        // parameterized argument gives null, as does reaching a null generic superclass.
        Type genType = cls.getGenericSuperclass();
        if(genType != null) {
            if (genType instanceof ParameterizedType){
                // 返回表示此类型实际类型参数的 Type 对象的数组.
                Type[] parameters = ((ParameterizedType) genType).getActualTypeArguments();
                if (parameters.length > 0) {
                    // An index past the last argument throws ArrayIndexOutOfBoundsException; only
                    // an empty list is checked.
                    Type ret = parameters[index];
                    if (ret instanceof Class<?>) {
                        return (Class<T>) ret;
                    }
                }
            }else if(genType instanceof Class<?>){
                return getActualParameterizedType((Class<?>)genType,index);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T> Class<T> getActualParameterizedType(Object object, final Class<?> superType){
        return getActualParameterizedType(object.getClass(), superType);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T> Class<T> getActualParameterizedType(Class<?> cls, final Class<?> superType){
        Type genType = cls.getGenericSuperclass();
        if(genType != null) {
            if (genType instanceof ParameterizedType) {
                // 返回表示此类型实际类型参数的 Type 对象的数组.
                Type[] parameters = ((ParameterizedType) genType).getActualTypeArguments();
                // Arguments are tried in declaration order, so Base<String, Integer> with
                // superType Number yields Integer.class; if none fits, null is returned without
                // climbing further.
                for (Type classType : parameters) {
                    if (classType instanceof Class<?>) {
                        Class<?> ret = (Class<?>) classType;
                        if (superType.isAssignableFrom(ret)) {//确保该类型是superType的子类
                            return (Class<T>) ret;
                        }
                    }
                }
            }else if(genType instanceof Class<?>){
                return getActualParameterizedType((Class<?>)genType,superType);
            }
        }
        return null;
    }
}
