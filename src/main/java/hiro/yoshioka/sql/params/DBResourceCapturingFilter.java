package hiro.yoshioka.sql.params;

/**
 * How ConnectionProperties.isCapturingTarget treats its patterns.
 */
public enum DBResourceCapturingFilter {
	/** Everything is captured. */
	NOTHING,
	/** Names that match a pattern are left out. */
	IGNORE,
	/** Only names that match a pattern are captured. */
	MATCHES
}
