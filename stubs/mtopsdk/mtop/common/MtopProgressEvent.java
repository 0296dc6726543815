/*
 * Stand-in for the gateway client's progress event (nothing is called on it).
 */
package mtopsdk.mtop.common;

public class MtopProgressEvent {
}
