/*
 * Stand-in for the gateway client's cache event (nothing is called on it).
 */
package mtopsdk.mtop.common;

public class MtopCacheEvent {
}
