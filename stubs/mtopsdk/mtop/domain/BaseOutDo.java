/*
 * Stand-in for the gateway client's base of a reply object.
 */
package mtopsdk.mtop.domain;

public abstract class BaseOutDo {
	public abstract Object getData();
}
