/*
 * Stand-in for the gateway client's listener interfaces, called only by an asynchronous request, which this stand-in does not make.
 */
package mtopsdk.mtop.common;

public interface MtopCallback {

	interface MtopFinishListener {
		void onFinished(MtopFinishEvent event, Object context);
	}

	interface MtopHeaderListener {
		void onHeader(MtopHeaderEvent event, Object context);
	}

	interface MtopProgressListener {
		void onDataReceived(MtopProgressEvent event, Object context);
	}

	interface MtopCacheListener {
		void onCached(MtopCacheEvent event, Object context);
	}
}
