/*
 * Stand-in for the gateway client's cache item (nothing is called on it).
 */
package mtopsdk.mtop.cache;

public class SplitedCacheItem {
}
