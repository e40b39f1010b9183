/*
 * Contract for returning cached string content under a directory, creating it through the
 * supplier.
 */
package delight.nashornsandbox;

import java.util.function.Supplier;

public interface StringCache {

	String getOrCreate(final String cacheDirPath, boolean useNativeCache, Supplier<String> fileContentsCreator);

}
