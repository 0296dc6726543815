/*
 * Stand-in for the gateway client's request methods.
 */
package mtopsdk.mtop.domain;

/**
 * Only GET is defined here, while the real client's enum also offers POST.
 */
public enum MethodEnum {
	GET
}
