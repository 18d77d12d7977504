/*
 * Names a public method by its name and parameter types, and looks it up by reflection on a
 * target's class. A failed lookup returns null instead of throwing. The invoke overloads wrap
 * their arguments into an array and all route through invoke(Object, Object[]), which turns a
 * missing method into NoSuchMethodException.
 */
package com.apple.transporter.foundation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Selector {
	private String _methodName;
	private Class<?>[] _parameterTypes;

	public Selector(String methodName) {
		this(methodName,null);
	}
	
	public Selector(String methodName, Class<?>[] parameterTypes) {
		_methodName = methodName;
		_parameterTypes = parameterTypes;
	}

	@Override
	public int hashCode() {
		// The name hash fills the upper bits and the array hash fills the low byte. For example, a
		// name hash of 0x12345678 shifted gives 0x34567800, and the array hash masked to 0xff is
		// ORed in.
		int hashCode = _methodName.hashCode() << 8;
		if (_parameterTypes != null) {
			hashCode |= _parameterTypes.hashCode() & 0xff;
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		} else if (object == this) {
			return true;
		} else if (!(object instanceof Selector)) {
			return false;
		} else {
			Selector other = (Selector)object;
			if (_methodName.equals(other.getName())) {
				if (_parameterTypes != null) {
					// Arrays compare by identity here, so two selectors match only when they share
					// the same array instance or both have none.
					if (_parameterTypes.equals(other.getParameterTypes())) {
						return true;
					}
				} else if (_parameterTypes == other.getParameterTypes()) {
					//both null
					return true;
				}
			}
		}
		return false;
	}


	public boolean isImplementedByClass(Class<?> targetClass) {
		Method method = getMethodOnClass(targetClass);
		if (method == null) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isImplementedByObject(Object target) {
		return isImplementedByClass(target.getClass());
	}

	/**
	 * Returns the invoked method's return value, or null for a void method.
	 */
	public Object invoke(Object target, Object[] arguments) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		Method method = getMethodOnObject(target);
		if (method == null) {
			throw new NoSuchMethodException(toString());
		} 
		Object result = method.invoke(target, arguments);
		return result;
	}

	public Object invoke(Object target) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// Method.invoke accepts a null argument array for a zero-parameter method.
		return invoke(target,(Object[])null);
	}

	public Object invoke(Object target, Object argument) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return invoke(target,new Object[] {argument});
	}

	public Object invoke(Object target, Object argument1, Object argument2) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return invoke(target,new Object[] {argument1,argument2});
	}


	public Method getMethodOnClass(Class<?> targetClass) {
		Method method = null;
		try {
			// getMethod finds only public methods, inherited ones included, and treats null
			// parameter types as no parameters.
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
		StringBuilder buf = new StringBuilder();
		
		buf.append(_methodName);
		buf.append("(");
		if (_parameterTypes != null) {
			for (int i = 0; i < _parameterTypes.length; i++) {
				if (i > 0) {
					buf.append(", ");
				}
				Class<?> c = _parameterTypes[i];
				// Null entries print as "null", so a selector for handleNotification with one
				// Notification parameter renders as handleNotification(<that class's full name>).
				buf.append(c == null ? "null" : c.getName());
			}
		}
		buf.append(")");
		
		return buf.toString();
	}

}
