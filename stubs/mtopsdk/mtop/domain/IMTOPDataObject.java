/*
 * Stand-in for the gateway client's marker of a request or reply object: its upper-case fields (API_NAME, VERSION, ...) describe the call, the others are its data.
 */
package mtopsdk.mtop.domain;

public interface IMTOPDataObject {
}
