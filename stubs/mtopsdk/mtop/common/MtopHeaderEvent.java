/*
 * Stand-in for the gateway client's header event (nothing is called on it).
 */
package mtopsdk.mtop.common;

public class MtopHeaderEvent {
}
