/*
 * Stand-in for the gateway client's cache split callback.
 */
package mtopsdk.mtop.cache;

import java.util.List;

import mtopsdk.mtop.domain.MtopResponse;

public interface CacheResponseSplitListener {
	List<SplitedCacheItem> onSplit(MtopResponse response);
}
