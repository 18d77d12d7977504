/*
 * Pairs a method name with an optional parameter-type array and finds and calls the matching
 * public method by reflection. getMethodOnClass performs the single lookup that the other lookup
 * and invoke methods rely on. Lookup failures come back as null rather than as exceptions, and
 * invoke turns that null into NoSuchMethodException. equals and hashCode compare the parameter
 * array by identity rather than by element contents.
 */
package com.apple.transporter.foundation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Selector {
    
    private String _methodName;
    private Class<?>[] _parameterTypes;

    public Selector(String methodName) {
        this(methodName, null);
    }

    public Selector(String methodName, Class<?>[] parameterTypes) {
        _methodName = methodName;
        _parameterTypes = parameterTypes;
    }
    
    @Override
    public int hashCode() {
        // The name's hash fills the upper bits, and the low 8 bits come from the array's identity
        // hash. For example, a name hash of 0x1 and an array hash of 0x1234 give 0x100 | 0x34 =
        // 0x134. Bits shifted past the top are lost.
        int hashCode = _methodName.hashCode() << 8;
        if (_parameterTypes != null) {
            hashCode = hashCode | (_parameterTypes.hashCode() & 0xFF);
        }
        return hashCode;
    }
    
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object == this) {
            return true;
        }
        if (!(object instanceof Selector)) {
            return false;
        }
        Selector other = (Selector) object;
        
        if (_methodName.equals(other.getName())) {
            if (_parameterTypes != null) {
                // Array equals is identity, so two selectors are equal here only if they share the
                // same array instance.
                if (_parameterTypes.equals(other.getParameterTypes())) {
                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                // With null types, equality requires the other selector's types to be null as
                // well.
                if (_parameterTypes == other.getParameterTypes()) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
        return false;
    }
    
    public boolean isImplementedByClass(Class<?> targetClass) {
        Method method = getMethodOnClass(targetClass);
        if (method == null) {
            return false;
        }
        return true;
    }

    public boolean isImplementedByObject(Object target) {
        // A null target throws NullPointerException from getClass.
        return isImplementedByClass(target.getClass());
    }

    public Object invoke(Object target, Object[] arguments) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Method method = getMethodOnObject(target);
        if (method == null) {
            throw new NoSuchMethodException(this.toString());
        }
        // The method's return value is passed back to the caller (null for void methods).
        return method.invoke(target, arguments);
    }
    
    public Object invoke(Object target) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // The cast picks the array overload, and Method.invoke treats a null argument array as no
        // arguments, which suits a zero-parameter method.
        return invoke(target, (Object[]) null);
    }
    
    public Object invoke(Object target, Object argument) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // Wraps one argument in an array. A caller whose argument has static type Object[] reaches
        // the array overload instead and has it spread.
        return invoke(target, new Object[] { argument });
    }
    
    public Object invoke(Object target, Object argument1, Object argument2) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return invoke(target, new Object[] { argument1, argument2 });
    }

    public Method getMethodOnClass(Class<?> targetClass) {
        Method method = null;
        try {
            // getMethod finds only public methods, including inherited ones. Null parameter types
            // are treated as an empty list, which matches a zero-parameter method.
            method = targetClass.getMethod(_methodName, _parameterTypes);
        } catch (SecurityException e) {
            method = null;
        } catch (NoSuchMethodException e) {
            method = null;
        }
        return method;
    }

    public Method getMethodOnObject(Object target) {
        Class<?> targetClass = target.getClass();
        return getMethodOnClass(targetClass);
    }

    public String getName() {
        return _methodName;
    }
    
    public Class<?>[] getParameterTypes() {
        return _parameterTypes;
    }
    
    @Override
    public String toString() {
        // For example, a selector named run with null types renders as run(), and null entries in
        // the array print as null.
        StringBuilder buf = new StringBuilder();
        buf.append(_methodName);
        buf.append("(");
        if (_parameterTypes != null) {
            for (int i = 0; i < _parameterTypes.length; i++) {
                if (i > 0) {
                    buf.append(", ");
                }
                Class<?> c = _parameterTypes[i];
                buf.append(c==null ? "null" : c.getName());
            }
        }
        buf.append(")");
        return buf.toString();
    }
}
