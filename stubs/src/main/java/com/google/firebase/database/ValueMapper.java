// Stand-in for Firebase Realtime Database: turns the values the app stores into the tree's
// values (maps of String to values, String, Long, Double, Boolean; objects through their public
// getters and fields, lists by index) and reads them back into the app's classes (public
// no-argument constructor, then setters or public fields named after the keys).
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class ValueMapper {

	// keys that are 32-bit whole numbers come first in numeric order, then the others in text order
	private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
		@Override
		public int compare(String a, String b) {
			Integer na = number(a);
			Integer nb = number(b);
			if (na != null && nb != null) {
				return na.compareTo(nb);
			}
			if (na != null) {
				return -1;
			}
			if (nb != null) {
				return 1;
			}
			return a.compareTo(b);
		}
	};

	private ValueMapper() {
	}

	private static Integer number(String key) {
		try {
			return Integer.valueOf(key);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static Map<String, Object> newNode() {
		return new TreeMap<String, Object>(KEY_ORDER);
	}

	static Object copy(Object value) {
		if (!(value instanceof Map)) {
			return value;
		}
		Map<String, Object> node = newNode();
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
			node.put((String) entry.getKey(), copy(entry.getValue()));
		}
		return node;
	}

	static Object toTree(Object value) {
		return toTree(value, new IdentityHashMap<Object, Boolean>());
	}

	private static Object toTree(Object value, IdentityHashMap<Object, Boolean> seen) {
		if (value == null || value instanceof String || value instanceof Boolean) {
			return value;
		}
		if (value instanceof Double || value instanceof Float) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Character || value instanceof Enum) {
			return value.toString();
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		// A reference loop is dropped silently here, whereas Firebase's own mapper throws once
		// nesting passes its depth limit.
		if (seen.containsKey(value)) {
			// a loop back to an object being written: left out
			return null;
		}
		seen.put(value, Boolean.TRUE);
		Map<String, Object> node = newNode();
		try {
			Class<?> type = value.getClass();
			if (value instanceof Map) {
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
					putChild(node, String.valueOf(entry.getKey()), toTree(entry.getValue(), seen));
				}
			} else if (value instanceof Collection) {
				int i = 0;
				for (Object item : (Collection<?>) value) {
					putChild(node, String.valueOf(i++), toTree(item, seen));
				}
			} else if (type.isArray()) {
				// Arrays become index-keyed children here, e.g. {7, 8} gives "0" -> 7L and "1" ->
				// 8L, whereas Firebase's own mapper rejects arrays and asks for Lists.
				for (int i = 0; i < Array.getLength(value); i++) {
					putChild(node, String.valueOf(i), toTree(Array.get(value, i), seen));
				}
			} else if (type.getName().startsWith("java.") || type.getName().startsWith("android.")) {
				return value.toString();
			} else {
				for (Method method : type.getMethods()) {
					String property = propertyOf(method);
					if (property != null) {
						try {
							putChild(node, property, toTree(method.invoke(value), seen));
						} catch (Exception e) {
							// a getter that fails is left out
						}
					}
				}
				for (Field field : type.getFields()) {
					if (!Modifier.isStatic(field.getModifiers())) {
						putChild(node, field.getName(), toTree(field.get(value), seen));
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new DatabaseException("Cannot store " + value.getClass().getName(), e);
		} finally {
			seen.remove(value);
		}
		return node.isEmpty() ? null : node;
	}

	private static void putChild(Map<String, Object> node, String key, Object value) {
		if (value != null) {
			node.put(key, value);
		}
	}

	/** "getFullName" and "isNew" give "fullName" and "new"; other methods give null. */
	private static String propertyOf(Method method) {
		if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length > 0
				|| method.getDeclaringClass() == Object.class || method.getReturnType() == void.class) {
			return null;
		}
		String name = method.getName();
		String rest;
		if (name.startsWith("get") && name.length() > 3) {
			rest = name.substring(3);
		} else if (name.startsWith("is") && name.length() > 2
				&& (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
			rest = name.substring(2);
		} else {
			return null;
		}
		return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
	}

	@SuppressWarnings("unchecked")
	static <T> T fromTree(Object value, Class<T> type) {
		return (T) convert(value, type);
	}

	private static Object convert(Object value, Type type) {
		if (value == null) {
			return null;
		}
		Class<?> raw = rawClass(type);
		if (raw == Object.class) {
			return value;
		}
		if (raw == String.class) {
			if (value instanceof Map) {
				throw new DatabaseException("Can't convert a node to String");
			}
			// Any value that is not a node becomes its text here, e.g. 42L gives "42", whereas
			// Firebase throws when a non-String value is read as String.
			return value.toString();
		}
		if (raw == Boolean.class || raw == boolean.class) {
			// Text is parsed here, so "yes" gives false, whereas Firebase throws when a
			// non-Boolean value is read as a boolean.
			return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
		}
		if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
			return number(value, raw);
		}
		if (raw.isEnum()) {
			return enumValue(raw, value.toString());
		}
		if (!(value instanceof Map)) {
			throw new DatabaseException("Can't convert " + value.getClass().getSimpleName() + " to " + raw.getName());
		}
		Map<?, ?> node = (Map<?, ?>) value;
		if (Map.class.isAssignableFrom(raw)) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<?, ?> entry : node.entrySet()) {
				map.put((String) entry.getKey(), convert(entry.getValue(), typeArgument(type, 1)));
			}
			return map;
		}
		if (Collection.class.isAssignableFrom(raw)) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : node.values()) {
				list.add(convert(item, typeArgument(type, 0)));
			}
			return list;
		}
		return bean(node, raw);
	}

	private static Object bean(Map<?, ?> node, Class<?> raw) {
		Object bean;
		try {
			Constructor<?> constructor = raw.getDeclaredConstructor();
			constructor.setAccessible(true);
			bean = constructor.newInstance();
		} catch (Exception e) {
			throw new DatabaseException("Class " + raw.getName() + " has no usable no-argument constructor", e);
		}
		for (Map.Entry<?, ?> entry : node.entrySet()) {
			String key = (String) entry.getKey();
			try {
				Method setter = setterOf(raw, key);
				if (setter != null) {
					Object value = convert(entry.getValue(), setter.getGenericParameterTypes()[0]);
					if (value != null || !setter.getParameterTypes()[0].isPrimitive()) {
						setter.invoke(bean, value);
					}
					continue;
				}
				Field field = raw.getField(key);
				if (!Modifier.isStatic(field.getModifiers())) {
					Object value = convert(entry.getValue(), field.getGenericType());
					if (value != null || !field.getType().isPrimitive()) {
						field.set(bean, value);
					}
				}
			} catch (NoSuchFieldException e) {
				// no property of that name: ignored
			} catch (DatabaseException e) {
				throw e;
			} catch (Exception e) {
				throw new DatabaseException("Cannot set " + key + " of " + raw.getName(), e);
			}
		}
		return bean;
	}

	private static Method setterOf(Class<?> raw, String key) {
		for (Method method : raw.getMethods()) {
			if (method.getParameterTypes().length == 1 && !Modifier.isStatic(method.getModifiers())
					&& method.getName().equalsIgnoreCase("set" + key)) {
				return method;
			}
		}
		return null;
	}

	private static Object number(Object value, Class<?> raw) {
		Number n;
		if (value instanceof Number) {
			n = (Number) value;
		} else if (value instanceof String) {
			// Numeric text is parsed here, e.g. "3.5" read as int gives 3, whereas Firebase throws
			// when a String is read as a number.
			n = Double.valueOf((String) value);
		} else {
			throw new DatabaseException("Can't convert " + value.getClass().getSimpleName() + " to " + raw.getName());
		}
		if (raw == int.class || raw == Integer.class) {
			// Values outside the int range are truncated here, e.g. 4294967297L gives 1, whereas
			// Firebase throws for them.
			return n.intValue();
		}
		if (raw == long.class || raw == Long.class) {
			return n.longValue();
		}
		if (raw == float.class || raw == Float.class) {
			return n.floatValue();
		}
		if (raw == short.class || raw == Short.class) {
			return n.shortValue();
		}
		if (raw == byte.class || raw == Byte.class) {
			return n.byteValue();
		}
		return n.doubleValue();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object enumValue(Class<?> raw, String name) {
		return Enum.valueOf((Class) raw, name);
	}

	private static Class<?> rawClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) type).getRawType();
		}
		return Object.class;
	}

	private static Type typeArgument(Type type, int index) {
		if (type instanceof ParameterizedType) {
			Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
			if (index < arguments.length) {
				return arguments[index];
			}
		}
		return Object.class;
	}
}
