/*
 * A single yes-or-no setting: whether system DNS is to be used.
 */
package app.api.config;

public interface DnsPolicy {
	boolean usesSystemDns();
}
