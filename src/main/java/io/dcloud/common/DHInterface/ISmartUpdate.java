package io.dcloud.common.DHInterface;

/**
 * Update of a running app: check, download, then reload on the new files.
 */
public interface ISmartUpdate {
	void checkUpdate();

	void update(SmartUpdateCallbackParams params);

	void reload();

	class SmartUpdateCallbackParams {
		public boolean needUpdate;
		public int type;
		public String url;
		public String oldVersion;
		public String updateVersion;
	}
}
