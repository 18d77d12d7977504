package com.apple.transporter.core.util;

import com.apple.transporter.params.api.ParamCheck;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A utility class for navigating a nested hierarchy of {@link Map} objects via a "key path", or list of keys.
 */
public class KeyPathUtil {
	
	/**
	 * Cannot instantiate {@link KeyPathUtil}
	 */
	private KeyPathUtil() {}
	
	/**
	 * Low-level value-lookup method.  You generally should use the keyPath variant if you can.
	 * 
	 * @param klass the expected type for the object found at the end of the key path
	 * @param map the {@link Map} whose hierarchy will be traversed
	 * @param keys the ordered List of keys that comprise the key path
	 * @return an {@link Optional} containing the found object, else empty if not found
	 * @throws ClassCastException thrown if an object of the wrong type is found for the terminal node in the key path
	 * @throws IllegalArgumentException thrown if an object along the way is not null and not a nested Map
	 */
	public static <T> Optional<T> value(@Nonnull Class<T> klass, @Nonnull Map<String, ?> map, @Nonnull List<String> keys) {
		ParamCheck.requireNonNull(klass, "klass");
		ParamCheck.requireNonNull(map, "map");
		ParamCheck.requireNonNullNonEmpty(keys, "keys");
		
		int count = 0;
		StringBuilder	keyPath = new StringBuilder();

		Map<?, ?> currentMap = map;
		
		// The key path is rebuilt as we go so that error messages name exactly how far the
		// traversal got.
		for(String key:keys) {
			if(keyPath.length() != 0) {
				keyPath.append('.');
			}
			
			keyPath.append(key);
			
			Object obj = currentMap.get(key);
			
			// A missing or null value at any level ends the lookup with an empty result rather
			// than an exception.
			if(null == obj) {
				break;
			}
			
			++count;
			
			// Only the final key is type-checked against klass; intermediate values must be Maps.
			if(count == keys.size()) {
				if(klass.isInstance(obj)) {
					return Optional.of(klass.cast(obj));
				}
				
				// For example, with keys [a, b] and map {a:{b:5}} and klass String, the message is
				// "a.b results in the wrong type of object".
				throw new ClassCastException(keyPath + " results in the wrong type of object, expected: " + klass.getName() + ", found a: " + obj.getClass().getName());
			}
			
			if(obj instanceof Map) {
				currentMap = (Map<?, ?>) obj;
			} else {
				// A non-Map value before the last key means the path cannot continue, which
				// differs from a missing value.
				throw new IllegalArgumentException(keyPath + " does not resolve to a Map object, found a: " + obj.getClass().getName());
			}
		}
		
		return Optional.empty();
	}
	
	/**
	 * Given a map and a key path, find the value in the {@link Map} specified by the key path.
	 * 
	 * @param klass the expected type for the object found at the end of the key path
	 * @param map the {@link Map} whose hierarchy will be traversed
	 * @param keyPath the key path that identifies which key path to traverse
	 * @return an {@link Optional} containing the found object, else empty if not found
	 * @throws ClassCastException thrown if an object of the wrong type is found for the terminal node in the key path
	 * @throws IllegalArgumentException thrown if an object along the way is not null and not a nested Map
	 */
	public static <T> Optional<T> value(@Nonnull Class<T> klass, @Nonnull Map<String, ?> map, @Nonnull String keyPath) {
		// A "." always separates keys, so keys that themselves contain dots cannot be reached
		// through this variant; for example "a.b.c" becomes [a, b, c].
		String[] keys = ParamCheck.requireNonNullNonEmpty(keyPath, "keyPath").split("\\.");
		List<String>	keyList = Arrays.stream(keys).collect(Collectors.toList());
		return value(klass,  map, keyList);
	}
}
