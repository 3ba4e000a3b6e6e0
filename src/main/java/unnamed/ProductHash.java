/*
 * Folds the product id into a long as hash = hash * 31 + char code, left to right, with overflow
 * wrapping silently; for "ab" it gives 97 * 31 + 98 = 3105.
 */
package unnamed;

/**
 * The number that names the product to the licence server.
 */
public final class ProductHash {
	public static long compute(String productId) {
		long hash = 0;
		for(int i = 0; i < productId.length(); i++) {
			hash = hash * 31 + productId.charAt(i);
		}
		return hash;
	}
}
