package io.dcloud.common.DHInterface;

public interface IActivityHandler {
	/** Whether the activity runs a stream app. */
	boolean isStreamAppMode();
}
