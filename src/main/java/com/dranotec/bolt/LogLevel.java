package com.dranotec.bolt;

/**
 * Order matters: Logger compares ordinals, so a new level must sit where its amount of detail
 * fits, from least to most.
 */
public enum LogLevel {
	// The Major log level records only the most important entries.
	MAJOR,
	// The Minor log level records more detailed entries.
	MINOR,
	// The Verbose log level records every entry, including step-by-step progress.
	VERBOSE
}
