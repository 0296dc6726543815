/*
 * Stand-in for the gateway client's finish event (nothing is called on it).
 */
package mtopsdk.mtop.common;

public class MtopFinishEvent {
}
